package kd.bos.permission.cache;

import kd.bos.cache.ThreadCache;

// The users' menu cache entries.
public class UserMenuCache {

    // The user's entries ("<userId>" and "<userId>_<appId>") and the threads' memos of them.
    public static void removeCache(Long userId) {
        String key = String.valueOf(userId);
        CacheMrg.removeCache(CacheMrg.getType4UserMenu(), k -> k.equals(key) || k.startsWith(key + "_"));
        ThreadCache.clear();
    }

    public static void removeUserMenuAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4UserMenu());
        ThreadCache.clear();
    }
}
