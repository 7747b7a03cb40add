/*
 * Collects the apps declared in the "apps" metadata section that PermCommonUtil places in a system
 * cloud, returning their ids or their numbers. The three-argument overload delegates to the
 * two-argument form.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.cache.util.PermCommonUtil;

// Admin schemes: the system apps.
public class AdminSchemeHelper {

    // The apps of the system clouds, as numbers or ids.
    public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
        List<String> result = new ArrayList<>(16);
        for (String appId : Metadata.section("apps").keySet()) {
            if (PermCommonUtil.isInSysCloud(appId)) {
                // With returnNum true, each app id is turned into its number through
                // AppMetadataCache.
                result.add(returnNum ? AppMetadataCache.getAppNumberById(appId) : appId);
            }
        }
        return result;
    }

    /**
     * Gives the same result as the two-argument form for the same first two arguments.
     */
    public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp, boolean arg3) {
        return queryAllSysApp(returnNum, includeSpecificApp);
    }
}
