/*
 * Answers role questions in two directions. For a user, it filters the role assignments that
 * UserHasPermDimObjCache returns by dimension type, by org or by source. For a role, it queries
 * perm_userrole, perm_usrgrprole and bos_usergroupstaff directly. getOrgRoleAssignMap and
 * getRolesByUserId are thin entry points over getDimIdRoleIdSetMap and
 * getRolesByUserIdNoMultiThread. The class keeps no state of its own.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.UserHasPermDimObjCache.RoleAssign;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

// A user's roles and a role's users: perm_userrole rows (inside their time range) and user-group roles.
public class UserRoleCache {

    /**
     * Groups the user's role ids by the id of the dimension object each assignment is made on
     * (assign.org()).
     */
    public static Map<Long, Set<String>> getDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req) {
        Map<Long, Set<String>> result = new HashMap<>(8);
        // An empty dim type in the request leaves dims null, and then every assignment passes.
        // Otherwise only the types that PermCommonUtil.getSuitableDimType lists are accepted.
        List<String> dims = StringUtils.isEmpty(req.getDimType()) ? null : Arrays.asList(PermCommonUtil.getSuitableDimType(req.getDimType()));
        for (RoleAssign assign : UserHasPermDimObjCache.getUserRoleAssigns(req.getUserId())) {
            // An assignment with an empty dimType counts as "bos_org", so an org request also
            // matches such assignments.
            if (dims == null || dims.contains(StringUtils.isEmpty(assign.dimType()) ? "bos_org" : assign.dimType())) {
                // A role assigned twice on the same dimension object appears once, because the
                // values are sets.
                result.computeIfAbsent(assign.org(), k -> new HashSet<>()).add(assign.roleId());
            }
        }
        return result;
    }

    /**
     * Passes "bos_org" as the dim type, so only org assignments, including those with an empty
     * type, are grouped.
     */
    public static Map<Long, Set<String>> getOrgRoleAssignMap(Long userId) {
        return getDimIdRoleIdSetMap(new GetDimIdRoleIdSetMapReq(userId, "bos_org"));
    }

    // The roles on orgId itself, or on a superior org (view 15) assigned with includesuborg.
    public static Set<String> getRoles(Long userId, Long orgId) {
        // Looks up the superiors of orgId in view "15" once, before the loop over assignments.
        List<Long> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs("15", Collections.singletonList(orgId)).get(orgId);
        Set<String> result = new HashSet<>();
        for (RoleAssign assign : UserHasPermDimObjCache.getUserRoleAssigns(userId)) {
            if (UserHasPermDimObjCache.isOrgDim(assign.dimType()) && (assign.org() == orgId || assign.includeSub() && superiors.contains(assign.org()))) {
                result.add(assign.roleId());
            }
        }
        return result;
    }

    public static Set<String> getRolesByUserId(Long userId) {
        // Only the common roles are collected: commRoles is true and bizRoleRoles is false.
        return getRolesByUserIdNoMultiThread(userId, null, null, true, false);
    }

    // commRoles: the user's own and user-group roles; bizRoleRoles: the common roles of the user's business roles.
    public static Set<String> getRolesByUserIdNoMultiThread(long userId, Object arg2, Object arg3, boolean commRoles, boolean bizRoleRoles) {
        Set<String> result = new HashSet<>();
        if (commRoles) {
            UserHasPermDimObjCache.getUserRoleAssigns(userId).forEach(assign -> result.add(assign.roleId()));
        }
        if (bizRoleRoles) {
            // Resolves the user's business roles to a map of business role to common roles, then
            // merges every value set into the result.
            UserHasPermDimObjCache.getBizRoleRoles(UserHasPermDimObjCache.getUserBizRoleIds(userId)).values().forEach(result::addAll);
        }
        return result;
    }

    public static List<Long> getUsersByRoleId(String roleId) {
        // Direct users are added first and group members after them; the LinkedHashSet keeps that
        // order and lists a user found both ways once.
        Set<Long> result = new LinkedHashSet<>();
        // The same filter array serves both queries because both perm_userrole and perm_usrgrprole
        // key the role by a "role" column.
        QFilter[] roleFilter = { new QFilter("role", "=", roleId) };
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "user, starttime, endtime", roleFilter)) {
            // Only direct rows are checked against their start and end time; group roles are taken
            // without a time check.
            if (UserHasPermDimObjCache.isInTime(row)) {
                result.add(row.getLong("user"));
            }
        }
        List<Long> groupIds = new ArrayList<>();
        QueryServiceHelper.query("perm_usrgrprole", "usrgrp", roleFilter).forEach(row -> groupIds.add(row.getLong("usrgrp")));
        // Skips the member query when no group holds the role, so no "in" filter is built on an
        // empty list.
        if (!groupIds.isEmpty()) {
            QueryServiceHelper.query("bos_usergroupstaff", "user", new QFilter[] { new QFilter("usergroup", "in", groupIds) })
                    .forEach(row -> result.add(row.getLong("user")));
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getUsersByRoleNum(String roleNum) {
        DynamicObjectCollection roles = QueryServiceHelper.query("perm_role", "id", new QFilter[] { new QFilter("number", "=", roleNum) });
        // Returns an empty list when no role has that number; if several rows match, only the
        // first row's id is used.
        return roles.isEmpty() ? new ArrayList<>() : getUsersByRoleId(roles.get(0).getString("id"));
    }
}
