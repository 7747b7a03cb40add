package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;

// Roles: maintenance, function permissions and role info.
public class RoleCache {

    public static boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static RoleInfo getRoleInfoById(String roleId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static RoleInfo[] queryRoles(QFilter q) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
