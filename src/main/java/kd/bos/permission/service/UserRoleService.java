/*
 * Assigns and removes common roles on users per dimension object. Both public methods flatten
 * their requests into Grant records and pass add and delete lists to assign: one role for many
 * users, or one user for many roles. assign checks every grant and that all users and roles exist,
 * then snapshots each user's role assignments. It writes the adds and deletes inside RoleCache.run
 * and logs the before and after snapshots there.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

// Common roles assigned to users with dimensions (perm_userrole); each call writes a permission-log entry.
public class UserRoleService {

    /**
     * One user, role and dimension assignment; start, end and desc may be null.
     */
    private record Grant(Long userId, String roleId, String dimType, Long dimId, boolean includeSub, Date start, Date end, String desc) {
    }

    /**
     * The role of each request applies to every user entry of its add and delete lists.
     */
    public static PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
        List<Grant> add = new ArrayList<>();
        List<Grant> del = new ArrayList<>();
        for (RoleAssignUserDimReq req : reqList == null ? new ArrayList<RoleAssignUserDimReq>() : reqList) {
            userDims(add, req.getRoleId(), req.getAddList());
            userDims(del, req.getRoleId(), req.getDelList());
        }
        return assign(add, del, permLogReq);
    }

    public static PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
        List<Grant> add = new ArrayList<>();
        List<Grant> del = new ArrayList<>();
        for (UserAssignDimRoleReq req : reqList == null ? new ArrayList<UserAssignDimRoleReq>() : reqList) {
            dimRoles(add, req.getUserId(), req.getAddList());
            dimRoles(del, req.getUserId(), req.getDelList());
        }
        return assign(add, del, permLogReq);
    }

    private static void userDims(List<Grant> grants, String roleId, List<UserDimReq> list) {
        if (list != null) {
            list.forEach(x -> grants.add(new Grant(x.getUserId(), roleId, x.getDimType(), x.getDimId(), x.isIncludeSub(),
                    x.getStartTime(), x.getEndTime(), x.getFromTypeDesc())));
        }
    }

    private static void dimRoles(List<Grant> grants, Long userId, List<DimRoleReq> list) {
        if (list != null) {
            list.forEach(x -> grants.add(new Grant(userId, x.getRoleId(), x.getDimType(), x.getDimId(), x.isIncludeSub(),
                    x.getStartTime(), x.getEndTime(), x.getFromTypeDesc())));
        }
    }

    // An existing assignment of the same user, role and dimension object is updated (times only when given), not
    // doubled; all changes run in one transaction.
    private static PermResult assign(List<Grant> add, List<Grant> del, PermLogReq permLogReq) {
        Set<Long> userIds = new HashSet<>();
        Set<String> roleIds = new HashSet<>();
        List<Grant> all = new ArrayList<>(add);
        all.addAll(del);
        for (Grant grant : all) {
            // includeSub, times and desc are not required; one incomplete grant fails the whole
            // call before any write.
            if (grant.userId() == null || StringUtils.isEmpty(grant.roleId()) || grant.dimId() == null || StringUtils.isEmpty(grant.dimType())) {
                return PermResult.fail(ResManager.loadKDString("用户、角色和维度不能为空。", "UserRoleService_0", "bos-mservice-permission"));
            }
            userIds.add(grant.userId());
            roleIds.add(grant.roleId());
        }
        // Unlike the user group service, an empty request list succeeds with nothing written or
        // logged.
        if (all.isEmpty()) {
            return PermResult.ok();
        }
        if (QueryServiceHelper.query("bos_user", "id", new QFilter("id", "in", userIds).toArray()).size() != userIds.size()) {
            return PermResult.fail(ResManager.loadKDString("用户不存在。", "UserRoleService_1", "bos-mservice-permission"));
        }
        if (QueryServiceHelper.query("perm_role", "id", new QFilter("id", "in", roleIds).toArray()).size() != roleIds.size()) {
            return PermResult.fail(ResManager.loadKDString("角色不存在。", "UserRoleService_2", "bos-mservice-permission"));
        }
        // The snapshot is taken before the writes, so the log compares the stored state with the
        // state after them.
        Map<Long, Set<String>> before = snapshot(userIds);
        StringBuilder error = new StringBuilder();
        boolean ok = RoleCache.run(error, () -> {
            for (Grant grant : add) {
                // A row is found under any suitable dimension type string; a new row stores the
                // second one.
                String[] dimTypes = PermCommonUtil.getSuitableDimType(grant.dimType());
                DynamicObject row = BusinessDataServiceHelper.loadSingle("perm_userrole", "id", filter(grant, dimTypes));
                if (row == null) {
                    row = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                    row.set("user", grant.userId());
                    row.set("role", grant.roleId());
                    row.set("org", grant.dimId());
                    row.set("dimtype", dimTypes[1]);
                    row.set("source", "2");
                    row.set("bizroleid", 0L);
                }
                // includesuborg is not part of the lookup, so adding again with a different
                // sub-org flag updates the existing row instead of creating a second one.
                row.set("includesuborg", grant.includeSub());
                // Null times leave an existing row's times unchanged, while fromtypedesc below is
                // overwritten even with null.
                if (grant.start() != null) {
                    row.set("starttime", grant.start());
                }
                if (grant.end() != null) {
                    row.set("endtime", grant.end());
                }
                row.set("fromtypedesc", grant.desc());
                SaveServiceHelper.save(new DynamicObject[] { row });
            }
            // Deletes run after all adds, so a grant in both lists ends up removed; each delete
            // hits every row of that user, role and dimension object, whatever its sub-org flag or
            // times.
            for (Grant grant : del) {
                DeleteServiceHelper.delete("perm_userrole", filter(grant, PermCommonUtil.getSuitableDimType(grant.dimType())));
            }
            // Written on every run that reaches it, even when nothing changed; the snapshot
            // strings hold only role and dimension object, so a change of sub-org flag or times
            // leaves before and after equal.
            DrService.saveLog(permLogReq, before, snapshot(userIds), userIds);
        });
        return ok ? PermResult.ok() : PermResult.fail(error.toString());
    }

    /**
     * Uses the same keys as the row lookup: user, role, dimension object and any suitable
     * dimension type.
     */
    private static QFilter[] filter(Grant grant, String[] dimTypes) {
        return new QFilter[] { new QFilter("user", "=", grant.userId()), new QFilter("role", "=", grant.roleId()),
                new QFilter("org", "=", grant.dimId()), new QFilter("dimtype", "in", Arrays.asList(dimTypes)) };
    }

    // user id -> "role|dimension object" of each assignment, for the log.
    private static Map<Long, Set<String>> snapshot(Set<Long> userIds) {
        // Sorted maps and sets give a stable order for the log; users with no assignment are
        // absent rather than mapped to an empty set; e.g. rows (5, r1, 100) and (5, r2, 100) give
        // {5=[r1|100, r2|100]}.
        Map<Long, Set<String>> result = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user,role,org", new QFilter("user", "in", userIds).toArray())) {
            result.computeIfAbsent(row.getLong("user"), k -> new TreeSet<>()).add(row.getString("role") + '|' + row.getLong("org"));
        }
        return result;
    }
}
