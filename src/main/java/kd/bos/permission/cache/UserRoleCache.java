package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;

// A user's roles and a role's users.
public class UserRoleCache {

    public static Map<Long, Set<String>> getDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Map<Long, Set<String>> getOrgRoleAssignMap(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Set<String> getRoles(Long userId, Long orgId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Set<String> getRolesByUserId(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Set<String> getRolesByUserIdNoMultiThread(long userId, Object arg2, Object arg3, boolean arg4, boolean arg5) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static List<Long> getUsersByRoleId(String roleId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static List<Long> getUsersByRoleNum(String roleNum) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
