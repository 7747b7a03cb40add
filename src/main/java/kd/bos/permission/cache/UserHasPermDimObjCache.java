package kd.bos.permission.cache;

import java.util.List;

import kd.bos.permission.api.HasPermDimObjResult;

// The dimension objects (orgs) on which a user holds permissions.
public class UserHasPermDimObjCache {

    public static HasPermDimObjResult getAllHasPermDimObjs(long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String dimType) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static List<Long> getUserOrgs(long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
    }

    public static void removeCache(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
