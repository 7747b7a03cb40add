package kd.bos.permission.cache.util;

// Administrator settings.
public class AdminUtil {

    public static boolean isAllowAdminBizOperate() {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
