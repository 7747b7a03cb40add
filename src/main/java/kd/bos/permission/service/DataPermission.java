package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.req.GetDimObjDocReq;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

// A user's data permission on an entity, as results and as query filters. Each data permission is a stored filter
// (text read by QFilter.of, with its parameter) on an org; the user sees the rows matching any of them.
public class DataPermission {

    public static DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum) {
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(PermCommonUtil.getAppIdFromSuspectedAppNum(appId), entityNum);
        return new DataPermissionResult(getDataPerm(userId, checkPermAppId, entityNum, orgId == 0L ? null : Collections.singletonList(orgId)));
    }

    public static void copyUserDataPerm(long sourceUserId, long targetUserId) {
        UserDirectPermDuplicator.copyRows("perm_userdataperm", sourceUserId, targetUserId, null);
        UserDirectPermDuplicator.copyRows("perm_userdatarule", sourceUserId, targetUserId, null);
        UserDirectPermDuplicator.copyRows("perm_userdatarule_prop", sourceUserId, targetUserId, null);
    }

    // null when the user has no data permission on the entity.
    public static QFilter getDataPerm(long userId, String checkPermAppId, String entityNum) {
        return getDataPerm(userId, checkPermAppId, entityNum, null);
    }

    // Only the data permissions on the given orgs (all when none are given).
    public static QFilter getDataPerm(long userId, String checkPermAppId, String entityNum, List<Long> orgIds) {
        QFilter filter = null;
        for (String[] perm : DataPermissionCache.getDataPerms(userId, checkPermAppId, entityNum)) {
            if (orgIds == null || orgIds.isEmpty() || orgIds.contains(Long.valueOf(perm[0]))) {
                filter = or(filter, QFilter.of(perm[1], perm[2]));
            }
        }
        return filter;
    }

    // Per org: rows of an org with data permissions must match one of that org's filters; rows of other orgs are
    // left to the function permission. Without a dimension field, every filter applies to every row.
    public static QFilter getDataPermWithOrg(long userId, String checkPermAppId, String entityNum, Map<String, Object> customParam) {
        String field = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        if (StringUtils.isEmpty(field)) {
            return getDataPerm(userId, checkPermAppId, entityNum);
        }
        Map<Long, QFilter> orgFilters = new LinkedHashMap<>(8);
        for (String[] perm : DataPermissionCache.getDataPerms(userId, checkPermAppId, entityNum)) {
            orgFilters.merge(Long.valueOf(perm[0]), QFilter.of(perm[1], perm[2]), QFilter::or);
        }
        if (orgFilters.isEmpty()) {
            return null;
        }
        QFilter filter = new QFilter(field, "not in", new ArrayList<>(orgFilters.keySet()));
        for (Map.Entry<Long, QFilter> entry : orgFilters.entrySet()) {
            filter.or(new QFilter(field, "=", entry.getKey()).and(entry.getValue()));
        }
        return filter;
    }

    // The rows of the entity's dimension (e.g. bos_org) on which the user holds the item (all when the item is not
    // bound); empty without a dimension.
    public static DynamicObjectCollection getDimObjDoc(GetDimObjDocReq req) {
        String entityNum = req.getEntityNum();
        if (!PermCommonUtil.needDimControl(entityNum)) {
            return new DynamicObjectCollection();
        }
        String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId(PermCommonUtil.getAppIdFromSuspectedAppNum(req.getAppId()), entityNum);
        HasPermDimObjResult dimObjs = FunctionPermission.getAllPermDimObjs(req.getUserId(), dimType, checkPermAppId, entityNum, req.getPermItemId());
        QFilter[] filters = dimObjs.hasAllDimObjPerm() || !PermCommonUtil.hasBindingFunctionPerm(entityNum, req.getPermItemId()) ? null
                : new QFilter("id", "in", dimObjs.getHasPermDimObjs()).toArray();
        return QueryServiceHelper.query(PermCommonUtil.getSuitableDimType(dimType)[1], "id, number, name", filters);
    }

    private static QFilter or(QFilter filter, QFilter other) {
        return filter == null ? other : filter.or(other);
    }
}
