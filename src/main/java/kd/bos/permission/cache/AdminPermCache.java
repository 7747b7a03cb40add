package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;

import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;

// Administrators' permissions and charged ranges (apps, orgs, extra users).
public class AdminPermCache {

    public static boolean checkAdminPerm(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static AdminAppResult getAdminApps(Long userId) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static List<String> getAdminChargeApps(Long adminUserId, Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static HasPermOrgResult getAdminChargeOrgRange(Long adminUserId, String orgViewNumber) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static HasPermOrgResult getAdminChargeOrgRangeWithParaMap(Long adminUserId, String orgViewType, Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static List<Long> getAdminExtraUser(Long adminUserId) {
        throw new UnsupportedOperationException("not yet: admin");
    }
}
