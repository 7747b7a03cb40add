package kd.bos.permission.cache.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.cache.model.User;

// Users by type and user info.
public class UserHelper {

    public static Set<Long> getUserIdSet(String arg1, Set<Long> userTypes) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
