package kd.bos.permission.cache;

// Super users.
public class SuperUserCache {

    public static boolean isSuperUser(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
