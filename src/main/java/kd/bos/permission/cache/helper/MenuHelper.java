/*
 * Fetches the runtime menus of each given app from AppMetadataCache.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;

// Runtime menus of apps.
public class MenuHelper {

    public static Map<String, List<AppMenuInfo>> getAppIdMenuRuntimeListMap(Set<String> appIds) {
        Map<String, List<AppMenuInfo>> result = new HashMap<>(16);
        if (appIds != null) {
            for (String appId : appIds) {
                List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appId);
                // A null menu list becomes an empty list, so every requested app appears as a key.
                result.put(appId, menus == null ? new ArrayList<>(0) : menus);
            }
        }
        return result;
    }
}
