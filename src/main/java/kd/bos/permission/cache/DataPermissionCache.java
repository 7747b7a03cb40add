package kd.bos.permission.cache;

// The data-permission cache entries.
public class DataPermissionCache {

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4DataPerm());
        CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
    }
}
