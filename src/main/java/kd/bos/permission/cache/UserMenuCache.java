package kd.bos.permission.cache;

// The users' menu cache entries.
public class UserMenuCache {

    public static void removeCache(Long userId) {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static void removeUserMenuAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4UserMenu());
    }
}
