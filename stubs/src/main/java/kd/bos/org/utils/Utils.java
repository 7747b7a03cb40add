// Stand-in for the platform's org utilities: list and date helpers.
package kd.bos.org.utils;

import java.util.Date;
import java.util.List;

public class Utils {

    public static boolean isListEmpty(List<?> list) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static Date getDate(int dayOffset) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static Date getEndDate() {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
