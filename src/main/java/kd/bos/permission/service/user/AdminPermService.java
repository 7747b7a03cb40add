package kd.bos.permission.service.user;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.util.PermCommonUtil;

// Permission checks for administrators, judged by admin permission.
public class AdminPermService {

    public static boolean checkAdminPerm(Long userId, String checkPermAppId, String entityNum, String permItemId) {
        return AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
    }

    // Each item's answer goes into resultMap, judged in the app that checks the form's entity.
    public static void checkAdminPermItems(Long adminId, String appId, String formNum, Set<String> itemIds, Map<String, Boolean> resultMap) {
        if (itemIds == null || resultMap == null) {
            return;
        }
        String entityNum = PermCommonUtil.entityOf(formNum);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(PermCommonUtil.getAppIdFromSuspectedAppNum(appId), entityNum);
        for (String itemId : itemIds) {
            resultMap.put(itemId, AdminPermCache.checkAdminPerm(adminId, checkPermAppId, entityNum, itemId));
        }
    }
}
