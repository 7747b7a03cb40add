package kd.bos.permission.cache;

import java.util.List;

// A user's business roles.
public class UserBizRoleCache {

    public static List<Long> getUserBizRoles(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
