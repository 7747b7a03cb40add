package kd.bos.permission.cache;

import java.util.List;

// A user's business roles.
public class UserBizRoleCache {

    // The enabled business roles the user holds directly (inside their time range) or through a user group.
    public static List<Long> getUserBizRoles(Long userId) {
        return UserHasPermDimObjCache.getUserBizRoleIds(userId);
    }
}
