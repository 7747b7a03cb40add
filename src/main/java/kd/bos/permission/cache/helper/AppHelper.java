package kd.bos.permission.cache.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;

// App metadata: extension and original apps (an extension app names its original app under "extends" in the "apps" declarations).
public class AppHelper {

    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        return getExtAppAndOrgnlAppRelPrivate(Collections.singleton(appId));
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIdSet) {
        return getExtAppAndOrgnlAppRelPrivate(appIdSet);
    }

    // Extension app -> original app, for the extension apps among the given ids or numbers.
    public static Map<String, String> getExtAppAndOrgnlAppRelPrivate(Set<String> appIds) {
        Map<String, String> result = new HashMap<>(8);
        if (appIds != null) {
            for (String appId : appIds) {
                AppInfo appInfo = StringUtils.isEmpty(appId) ? null : getMetaAppInfo(appId);
                String oriAppId = appInfo == null ? null : Metadata.section("apps").getJSONObject(appInfo.getId()).getString("extends");
                if (StringUtils.isNotEmpty(oriAppId)) {
                    result.put(appId, oriAppId);
                }
            }
        }
        return result;
    }

    public static AppInfo getMetaAppInfo(String appIdOrNumber) {
        return AppMetadataCache.getAppInfo(appIdOrNumber);
    }

    // Original app -> its extension apps, for the given apps that have extensions.
    public static Map<String, Set<String>> getOri2ExtAppIdMap(Set<String> appIds) {
        Map<String, Set<String>> result = new HashMap<>(8);
        JSONObject apps = Metadata.section("apps");
        for (String extAppId : apps.keySet()) {
            String oriAppId = apps.getJSONObject(extAppId).getString("extends");
            if (StringUtils.isNotEmpty(oriAppId) && appIds != null && appIds.contains(oriAppId)) {
                result.computeIfAbsent(oriAppId, k -> new HashSet<>(4)).add(extAppId);
            }
        }
        return result;
    }

    // No check is needed for an entity without bound permission items, or one open to all users of its check app.
    public static boolean notNeedCheckPermForEntityInApp(String curViewAppId, String entityNum) {
        if (!PermCommonUtil.hasBindingFunctionPerm(entityNum)) {
            return true;
        }
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(curViewAppId);
        return PermCommonUtil.checkPermInAllUserApp(PermCommonUtil.getCheckPermAppId(appId, entityNum), entityNum);
    }
}
