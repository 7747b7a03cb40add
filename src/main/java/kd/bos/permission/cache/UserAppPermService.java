package kd.bos.permission.cache;

// Expiry of a user's app cache.
public class UserAppPermService {

    public static int getAppCacheExp(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
