package kd.bos.permission.cache;

import java.util.List;

import kd.bos.permission.model.perm.req.GetPermLevelHashReq;

// The apps a user may use.
public class UserAppCache {

    public static List<String> getCache(GetPermLevelHashReq req) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static void removeCache(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static void removeUserAppCache() {
        CacheMrg.clearCache(CacheMrg.getType4UserApp());
    }
}
