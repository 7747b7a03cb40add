/*
 * Each getter loads a localized label from the bos-mservice-permission resources under its own
 * key, passing the literal text with the key.
 */
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

// Operation-button names recorded in the permission log.
public class ConstantsHelper {

    public static String getAdd() {
        return ResManager.loadKDString("新增", "ConstantsHelper_0", "bos-mservice-permission");
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_1", "bos-mservice-permission");
    }

    public static String getUpdate() {
        return ResManager.loadKDString("修改", "ConstantsHelper_2", "bos-mservice-permission");
    }
}
