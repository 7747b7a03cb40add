package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;

import kd.bos.permission.model.AdminType;

// Who is an administrator, and of which type.
public class AdminUserCache {

    public static AdminType getAdminType(String userIdStr) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static AdminType getAdminTypeWithParaMap(String userIdStr, Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static boolean isAdminUserWithParaMap(String userIdStr, Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static boolean isAdminUserWithParaMap(String userIdStr, String type, Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static boolean isAdminUserWithParaMap(String userIdStr, AdminType adminType, Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd) {
        throw new UnsupportedOperationException("not yet: admin");
    }
}
