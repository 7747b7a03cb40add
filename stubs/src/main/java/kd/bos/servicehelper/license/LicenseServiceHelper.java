// Stand-in for the platform's licence service: licence groups of users.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {

    public static void addUserLicGroupByBizAppAndBizObj(long userId, Map<String, List<String>> appEntityMap) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static void addUser2LicGroupDif(Long userId) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
