// Stand-in for the platform's app metadata cache: apps and their menus.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

public class AppMetadataCache {

    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getAppNumberById(String appId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appIdOrNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
