// Stand-in for the platform's licence service: licence groups of users. Like a licence server that grants
// nothing, it refuses every request (it never assigns a licence) and never throws.
package kd.bos.servicehelper.license;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class LicenseServiceHelper {
    private static final Log logger = LogFactory.getLog(LicenseServiceHelper.class);

    public static void addUserLicGroupByBizAppAndBizObj(long userId, Map<String, List<String>> appEntityMap) {
        logger.info("licence refused: no licence group for user {} (apps {})", userId, appEntityMap);
    }

    public static void addUser2LicGroupDif(Long userId) {
        logger.info("licence refused: no default licence group for user {}", userId);
    }
}
