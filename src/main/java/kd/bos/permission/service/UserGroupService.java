/*
 * Adds and removes user-to-user-group memberships and reads them in both directions. The public
 * write methods flatten their requests into (user id, group id) pairs and pass add and delete
 * lists to assign. The single-request forms skip the permission log and the list forms write it.
 * assign checks the pairs and the existence of all users and groups, and it snapshots the users'
 * groups with getUIdGrpIdSetMap. It applies the pairs inside RoleCache.run against a working copy
 * of that snapshot, and it logs the before and after maps when something changed. members backs
 * both read methods.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// User group memberships (bos_usergroupstaff). A result's data is {"dataChange": whether a membership changed}; the
// permission caches are cleared after each change.
public class UserGroupService {

    private static final String STAFF = "bos_usergroupstaff";

    public static PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
        // A null request becomes a null list, which assign then rejects as empty.
        return userAssignUserGroupWithPermLog(req == null ? null : Collections.singletonList(req), null, false);
    }

    public static PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq) {
        return userAssignUserGroupWithPermLog(reqList, permLogReq, true);
    }

    public static PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
        return userGroupsAssignUserWithPermLog(req == null ? null : Collections.singletonList(req), null, false);
    }

    public static PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
        return userGroupsAssignUserWithPermLog(reqList, permLogReq, true);
    }

    /**
     * Every requested group id is a key, with an empty set when the group has no members.
     */
    public static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
        return members(usrGrpIdSet, "usergroup", "user");
    }

    public static Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
        return members(userIdSet, "user", "usergroup");
    }

    /**
     * Both request shapes produce pairs ordered {user id, group id}, which assign relies on.
     */
    private static PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq, boolean log) {
        List<Long[]> add = new ArrayList<>();
        List<Long[]> del = new ArrayList<>();
        for (UserAssignUserGroupReq req : reqList == null ? new ArrayList<UserAssignUserGroupReq>() : reqList) {
            pairs(add, req.getAddUsrGrpIds(), usrGrpId -> new Long[] { req.getUserId(), usrGrpId });
            pairs(del, req.getDelUsrGrpIds(), usrGrpId -> new Long[] { req.getUserId(), usrGrpId });
        }
        return assign(add, del, permLogReq, log);
    }

    private static PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq, boolean log) {
        List<Long[]> add = new ArrayList<>();
        List<Long[]> del = new ArrayList<>();
        for (UserGroupAssignUserReq req : reqList == null ? new ArrayList<UserGroupAssignUserReq>() : reqList) {
            pairs(add, req.getAddUserIds(), userId -> new Long[] { userId, req.getUsrGrpId() });
            pairs(del, req.getDelUserIds(), userId -> new Long[] { userId, req.getUsrGrpId() });
        }
        return assign(add, del, permLogReq, log);
    }

    /**
     * A null id set adds no pairs.
     */
    private static void pairs(List<Long[]> pairs, Set<Long> ids, Function<Long, Long[]> pair) {
        if (ids != null) {
            ids.forEach(id -> pairs.add(pair.apply(id)));
        }
    }

    // Adds the missing (user, group) pairs of add and removes the present ones of del, in one transaction.
    private static PermResult assign(List<Long[]> add, List<Long[]> del, PermLogReq permLogReq, boolean log) {
        Set<Long> userIds = new HashSet<>();
        Set<Long> usrGrpIds = new HashSet<>();
        List<Long[]> all = new ArrayList<>(add);
        all.addAll(del);
        for (Long[] pair : all) {
            userIds.add(pair[0]);
            usrGrpIds.add(pair[1]);
        }
        // Empty input fails here, so a call whose requests carry no ids reports an error instead
        // of success.
        if (all.isEmpty() || userIds.contains(null) || usrGrpIds.contains(null)) {
            return PermResult.fail(ResManager.loadKDString("用户和用户组不能为空。", "UserGroupService_0", "bos-mservice-permission"));
        }
        // Distinct ids are counted, so a repeated pair does not make the count check fail.
        if (QueryServiceHelper.query("bos_user", "id", new QFilter("id", "in", userIds).toArray()).size() != userIds.size()) {
            return PermResult.fail(ResManager.loadKDString("用户不存在。", "UserGroupService_1", "bos-mservice-permission"));
        }
        if (QueryServiceHelper.query("bos_usergroup", "id", new QFilter("id", "in", usrGrpIds).toArray()).size() != usrGrpIds.size()) {
            return PermResult.fail(ResManager.loadKDString("用户组不存在。", "UserGroupService_2", "bos-mservice-permission"));
        }
        Map<Long, Set<Long>> before = getUIdGrpIdSetMap(userIds);
        Map<Long, Set<Long>> current = new HashMap<>();
        // Each group set is copied, so before keeps the state as it was read and can be logged
        // against current.
        before.forEach((user, groups) -> current.put(user, new HashSet<>(groups)));
        // This is a one-element array because the lambda cannot reassign a local variable, but it
        // can change an array element.
        boolean[] changed = { false };
        StringBuilder error = new StringBuilder();
        boolean ok = RoleCache.run(error, () -> {
            for (Long[] pair : add) {
                // add on the working set is true only for a membership that is neither stored nor
                // already added in this call, so a pair listed twice is saved once.
                if (current.get(pair[0]).add(pair[1])) {
                    DynamicObject staff = BusinessDataServiceHelper.newDynamicObject(STAFF);
                    staff.set("user", pair[0]);
                    staff.set("usergroup", pair[1]);
                    SaveServiceHelper.save(new DynamicObject[] { staff });
                    changed[0] = true;
                }
            }
            for (Long[] pair : del) {
                // A pair both added and deleted in one call is first inserted, then found in the
                // working set and deleted; a pair that was never a membership is skipped without a
                // delete.
                if (current.get(pair[0]).remove(pair[1])) {
                    DeleteServiceHelper.delete(STAFF, new QFilter[] { new QFilter("user", "=", pair[0]), new QFilter("usergroup", "=", pair[1]) });
                    changed[0] = true;
                }
            }
            // The log gets the working set as the after state, not a fresh query.
            if (log && changed[0]) {
                DrService.saveLog(permLogReq, before, current, userIds);
            }
        });
        if (!ok) {
            return PermResult.fail(error.toString());
        }
        Map<String, Object> data = new HashMap<>();
        data.put("dataChange", changed[0]);
        return PermResult.ok(data);
    }

    private static Map<Long, Set<Long>> members(Set<Long> ids, String keyField, String valueField) {
        Map<Long, Set<Long>> result = new HashMap<>();
        // A null or empty id set returns an empty map without a query.
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        // Seeding every id means get never returns null for a queried row, and ids without rows
        // still appear; e.g. ids {1, 2} with rows (1, 10) and (1, 11) give {1={10, 11}, 2={}}.
        ids.forEach(id -> result.put(id, new HashSet<>()));
        for (DynamicObject row : QueryServiceHelper.query(STAFF, keyField + "," + valueField, new QFilter(keyField, "in", ids).toArray())) {
            result.get(row.getLong(keyField)).add(row.getLong(valueField));
        }
        return result;
    }
}
