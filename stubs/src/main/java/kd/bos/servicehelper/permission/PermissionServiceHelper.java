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
        return ServiceFactory.getService(PermissionService.class).getCheckPermAllUserAppEntMap();
    }

    public static boolean isAdminUser(long userId, AdminType adminType) {
        return ServiceFactory.getService(PermissionService.class).isAdminUser(userId, adminType);
    }

    public static boolean isAdminUser(long userId, String adminType) {
        return ServiceFactory.getService(PermissionService.class).isAdminUser(userId, adminType);
    }

    public static AdminType getAdminType(long userId) {
        return ServiceFactory.getService(PermissionService.class).getAdminType(userId);
    }
}
