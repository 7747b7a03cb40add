package kd.bos.permission.service.user;

import java.util.Map;
import java.util.Set;

// Permission checks for administrators, judged by admin permission.
public class AdminPermService {

    public static boolean checkAdminPerm(Long userId, String checkPermAppId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static void checkAdminPermItems(Long adminId, String appId, String formNum, Set<String> itemIds, Map<String, Boolean> resultMap) {
        throw new UnsupportedOperationException("not yet: admin");
    }
}
