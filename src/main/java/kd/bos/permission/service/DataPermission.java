package kd.bos.permission.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.req.GetDimObjDocReq;

// A user's data permission on an entity, as results and as query filters.
public class DataPermission {

    public static DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static void copyUserDataPerm(long sourceUserId, long targetUserId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getDataPerm(long userId, String checkPermAppId, String entityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getDataPerm(long userId, String checkPermAppId, String entityNum, List<Long> orgIds) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getDataPermWithOrg(long userId, String checkPermAppId, String entityNum, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static DynamicObjectCollection getDimObjDoc(GetDimObjDocReq req) {
        throw new UnsupportedOperationException("not yet: data permission");
    }
}
