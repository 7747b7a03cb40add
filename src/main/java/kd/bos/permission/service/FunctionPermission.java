package kd.bos.permission.service;

import java.util.List;
import java.util.Set;

import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;

// A user's function permission: permitted orgs and dimension objects, checks, usable entities.
public class FunctionPermission {

    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static HasPermDimObjResult getAllPermDimObjs(long userId, String dimType, String checkPermAppId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static int check(Long userId, String orgViewType, String dimType, Long dimObjId, String checkPermAppId, String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static String getUsableEntitiesInfo(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Set<Long> getAppUser(String appId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Set<Long> getUidByPermItem(GetUidByPermItemReq req) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
