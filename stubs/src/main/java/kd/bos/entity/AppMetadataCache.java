// Stand-in for the platform's app metadata cache: apps and their menus, read from the "apps" declarations (keyed by app id).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.store.Metadata;

public class AppMetadataCache {

    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        JSONObject apps = Metadata.section("apps");
        Map<String, List<AppMenuInfo>> result = new HashMap<>();
        for (String appId : apps.keySet()) {
            result.put(appId, menus(appId, apps.getJSONObject(appId)));
        }
        return result;
    }

    public static String getAppNumberById(String appId) {
        JSONObject app = Metadata.section("apps").getJSONObject(appId);
        return app == null ? null : app.getString("number");
    }

    // Accepts an app id or an app number; null for an unknown app.
    public static List<AppMenuInfo> getAppMenusInfoByAppId(String appIdOrNum) {
        String appId = findAppId(appIdOrNum);
        return appId == null ? null : menus(appId, Metadata.section("apps").getJSONObject(appId));
    }

    // The app of that id or number, or null.
    public static AppInfo getAppInfo(String appIdOrNum) {
        String appId = findAppId(appIdOrNum);
        return appId == null ? null : new AppInfo(appId, Metadata.section("apps").getJSONObject(appId));
    }

    private static String findAppId(String appIdOrNum) {
        JSONObject apps = Metadata.section("apps");
        if (appIdOrNum == null || apps.containsKey(appIdOrNum)) {
            return appIdOrNum;
        }
        for (String appId : apps.keySet()) {
            if (appIdOrNum.equals(apps.getJSONObject(appId).getString("number"))) {
                return appId;
            }
        }
        return null;
    }

    private static List<AppMenuInfo> menus(String appId, JSONObject app) {
        List<AppMenuInfo> result = new ArrayList<>();
        JSONArray menus = app.getJSONArray("menus");
        if (menus != null) {
            for (int i = 0; i < menus.size(); i++) {
                result.add(new AppMenuInfo(appId, menus.getJSONObject(i)));
            }
        }
        return result;
    }
}
