package kd.bos.permission.cache.util;

// Administrator settings.
public class AdminUtil {

    // Setting "allowAdminBizOperate" in perm_setting; off by default.
    public static boolean isAllowAdminBizOperate() {
        return PermCommonUtil.isSettingOn("allowAdminBizOperate");
    }
}
