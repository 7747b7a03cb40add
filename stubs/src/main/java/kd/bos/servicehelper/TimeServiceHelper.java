// Stand-in for the platform's server time service.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
