package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/**
 * Upgrade: append permissions by an app to entity-number mapping.
 * Each row is {String appId (or app number), String entityNum, String mappedEntityNum}: wherever an item of the entity
 * is granted or disabled in the app (as in AppendPermItemAuthUpgradeUtil), the same item is granted or disabled for
 * the mapped entity in that app. The data of the result is the number of rows added.
 */
public class AppendPermByAppEntNumMapAuthorizeUtil {

    public static PermResult upgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder processInfo) {
        return AppendPermItemAuthUpgradeUtil.upgrade(appIdEntNumMapObjList, 3, true, processInfo,
                r -> new String[] { PermCommonUtil.getAppIdFromSuspectedAppNum(r[0]), r[1], null, null, r[2], null });
    }
}
