package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.permission.model.PermResult;

/**
 * Upgrade: append permission-item grants per app.
 * Each row is {String appId (or app number), String entityNum, String permItemId}: every role, direct grant (per
 * header and dimension) and business role that is granted anything in the app is also granted the item of the entity
 * in that app. The data of the result is the number of rows added.
 */
public class AppendPermItemAuthByAppUpgradeUtil {

    public static PermResult upgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder processInfo) {
        return AppendPermItemAuthUpgradeUtil.upgrade(needAppendAppEntPermItemMapList, 3, false, processInfo,
                r -> new String[] { PermCommonUtil.getAppIdFromSuspectedAppNum(r[0]), null, null, null, r[1], r[2] });
    }
}
