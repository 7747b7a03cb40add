package kd.bos.permission.cache.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppInfo;

// App metadata: extension and original apps.
public class AppHelper {

    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIdSet) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, String> getExtAppAndOrgnlAppRelPrivate(Set<String> appIds) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static AppInfo getMetaAppInfo(String appIdOrNumber) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIds) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean notNeedCheckPermForEntityInApp(String curViewAppId, String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
