// Stand-in for the platform's permission service helper: cache clearing and admin lookups.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;

import kd.bos.permission.model.AdminType;

public class PermissionServiceHelper {

    public static void clearAllCache() {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        throw new UnsupportedOperationException("not yet: platform services");
    }

    public static boolean isAdminUser(long userId, AdminType adminType) {
        throw new UnsupportedOperationException("not yet: platform services");
    }

    public static boolean isAdminUser(long userId, String adminType) {
        throw new UnsupportedOperationException("not yet: platform services");
    }

    public static AdminType getAdminType(long userId) {
        throw new UnsupportedOperationException("not yet: platform services");
    }
}
