/*
 * Adds and removes function permissions granted directly to users, one header per user, dimension
 * object and sub-org flag. userDirectAssignPerm checks every requested permission and that the
 * users exist before anything is written. It then hands each add and delete to change inside
 * RoleCache.run, whose boolean and error text become the result. change finds or creates the
 * matching perm_userperm header, edits its rows by app, entity and permission item, and then saves
 * the header or deletes it.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

// Function permissions granted or revoked directly on users: perm_userperm headers (user, dimension object, include
// sub) with one row per permission item, source "1".
public class UserDirectPermService {

    /**
     * A single incomplete permission fails the whole call before any write, so no request is
     * partly applied at the validation stage.
     */
    public static PermResult userDirectAssignPerm(UserDirectAssignReq req) {
        List<UserDirectAssignPermReq> reqList = req.getReqList() == null ? new ArrayList<>() : req.getReqList();
        Set<Long> userIds = new HashSet<>();
        for (UserDirectAssignPermReq one : reqList) {
            // Adds and deletes are checked together; a request with neither list is not checked at
            // all, so its user id may be null.
            List<DimFuncPermReq> all = new ArrayList<>(one.getAddList() == null ? new ArrayList<>() : one.getAddList());
            all.addAll(one.getDelList() == null ? new ArrayList<>() : one.getDelList());
            for (DimFuncPermReq perm : all) {
                if (one.getUserId() == null || perm.getDimId() == null || StringUtils.isEmpty(perm.getDimType()) || StringUtils.isEmpty(perm.getAppId())
                        || StringUtils.isEmpty(perm.getEntityNum()) || StringUtils.isEmpty(perm.getPermItemId())) {
                    return PermResult.fail(ResManager.loadKDString("用户、维度和功能权限不能为空。", "UserDirectPermService_0", "bos-mservice-permission"));
                }
            }
            userIds.add(one.getUserId());
        }
        // Drops the null that a permission-less request may have added, so it neither reaches the
        // existence query nor skews the count.
        userIds.remove(null);
        // The count matches only when every distinct user id has a bos_user row; dimension ids are
        // not checked here.
        if (QueryServiceHelper.query("bos_user", "id", new QFilter("id", "in", userIds).toArray()).size() != userIds.size()) {
            return PermResult.fail(ResManager.loadKDString("用户不存在。", "UserDirectPermService_1", "bos-mservice-permission"));
        }
        StringBuilder error = new StringBuilder();
        // Within a request the adds run before the deletes, so a permission listed in both ends up
        // removed; requests run in list order.
        boolean ok = RoleCache.run(error, () -> {
            for (UserDirectAssignPermReq one : reqList) {
                if (one.getAddList() != null) {
                    one.getAddList().forEach(perm -> change(one.getUserId(), perm, true));
                }
                if (one.getDelList() != null) {
                    one.getDelList().forEach(perm -> change(one.getUserId(), perm, false));
                }
            }
        });
        return ok ? PermResult.ok() : PermResult.fail(error.toString());
    }

    // Adds the row when the header lacks it, or removes it; a header left without rows is deleted.
    private static void change(Long userId, DimFuncPermReq perm, boolean add) {
        // A header is matched on any of the suitable dimension type strings, but a new header
        // stores the first one and each new row stores the second.
        String[] dimTypes = PermCommonUtil.getSuitableDimType(perm.getDimType());
        // includesuborg is part of the match, so the same user and dimension object with and
        // without sub-orgs are separate headers.
        QFilter[] filters = { new QFilter("user", "=", userId), new QFilter("org", "=", perm.getDimId()),
                new QFilter("dimtype", "in", Arrays.asList(dimTypes)), new QFilter("includesuborg", "=", perm.isIncludeSub()) };
        DynamicObject header = BusinessDataServiceHelper.loadSingle("perm_userperm", "id", filters);
        if (header == null) {
            if (!add) {
                return;
            }
            header = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
            header.set("user", userId);
            header.set("org", perm.getDimId());
            header.set("dimtype", dimTypes[0]);
            header.set("includesuborg", perm.isIncludeSub());
        }
        DynamicObjectCollection rows = header.getDynamicObjectCollection("entryentity");
        // A row is identified only by app, entity number and permission item.
        Predicate<DynamicObject> same = row -> perm.getAppId().equals(row.getString("bizapp"))
                && perm.getEntityNum().equals(row.getString("entitytype")) && perm.getPermItemId().equals(row.getString("permitem"));
        if (!add) {
            // When nothing matched, nothing is saved, so deleting an absent permission leaves the
            // header untouched.
            if (!rows.removeIf(same)) {
                return;
            }
        } else if (rows.stream().anyMatch(same)) {
            return;
        } else {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("bizapp", perm.getAppId());
            row.set("entitytype", perm.getEntityNum());
            row.set("permitem", perm.getPermItemId());
            row.set("controlmode", "10");
            row.set("source", "1");
            row.set("bizroleid", 0L);
            row.set("userfield", userId);
            row.set("dim_id", perm.getDimId());
            row.set("dim_type", dimTypes[1]);
            row.set("includesub", perm.isIncludeSub());
            row.set("fromtypedesc", perm.getFromTypeDesc());
            rows.add(row);
        }
        // Only a removal can empty the rows: a header holding one row whose permission is deleted
        // is itself deleted by primary key instead of being saved empty.
        if (rows.isEmpty()) {
            DeleteServiceHelper.delete(header.getDataEntityType(), new Object[] { header.getPkValue() });
        } else {
            SaveServiceHelper.save(new DynamicObject[] { header });
        }
    }
}
