// Stand-in for the platform's org utilities: list and date helpers.
package kd.bos.org.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

public class Utils {

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    // The start of the day dayOffset days from today (0 = today).
    public static Date getDate(int dayOffset) {
        return toDate(LocalDate.now().plusDays(dayOffset));
    }

    // The default end date of a new user: 2999-12-31.
    public static Date getEndDate() {
        return toDate(LocalDate.of(2999, 12, 31));
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
