package kd.bos.permission.cache.helper;

import java.util.List;

// Admin schemes: the system apps.
public class AdminSchemeHelper {

    public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp, boolean arg3) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
