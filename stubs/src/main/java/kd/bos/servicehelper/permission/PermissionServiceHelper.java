// Stand-in for the platform's permission service helper: cache clearing and admin lookups.
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.Map;

import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.AdminType;
import kd.bos.service.ServiceFactory;

public class PermissionServiceHelper {

    public static void clearAllCache() {
        ServiceFactory.getService(PermissionService.class).clearAllCache();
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
