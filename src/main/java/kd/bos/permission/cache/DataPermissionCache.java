package kd.bos.permission.cache;

// The data-permission cache entries.
public class DataPermissionCache {

    public static void removeAllCache() {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
