package kd.bos.permission.cache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

// Administrators' permissions and charged ranges (apps, orgs, extra users). New mode: the union over the user's admin
// groups (function permissions in perm_admgrpfunperm, ranges in the entries of perm_admingroup). Old mode: the
// function permissions of the admin type in the enabled admin scheme.
public class AdminPermCache {

    public static boolean checkAdminPerm(long userId, String appId, String entityNum, String permItemId) {
        String key = appId + entityNum + permItemId;
        for (AdmGrpFunperm funperm : getFunperms(userId, null)) {
            if (key.equals(AdmGrpFunpermService.key(funperm))) {
                return true;
            }
        }
        return false;
    }

    // A system administrator manages every app (the range does not apply); others the apps of their range.
    public static AdminAppResult getAdminApps(Long userId) {
        boolean sysAdmin = AdminUserCache.isAdminUserWithParaMap(String.valueOf(userId), "10", null);
        return new AdminAppResult(!sysAdmin, sysAdmin ? new ArrayList<>() : getAdminChargeApps(userId, null));
    }

    // New mode: the apps of the groups' ranges; old mode: the apps of the admin type's function permissions.
    public static List<String> getAdminChargeApps(Long adminUserId, Map<String, Object> paraMap) {
        Set<String> appIds = new LinkedHashSet<>();
        if (PermCommonUtil.hasEnableOldAdmin(paraMap)) {
            getFunperms(adminUserId, paraMap).forEach(funperm -> appIds.add(funperm.getAppId()));
        } else {
            rangeRows(adminUserId, paraMap, "entry_app.bizapp bizapp").forEach(row -> appIds.add(row.getString("bizapp")));
        }
        appIds.removeIf(StringUtils::isEmpty);
        return new ArrayList<>(appIds);
    }

    public static HasPermOrgResult getAdminChargeOrgRange(Long adminUserId, String orgViewNumber) {
        return getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewNumber, null);
    }

    // View "01": the range's orgs of view "01" (admin orgs), other views: those of view "15" (business units), each
    // with its suborgs in that view when includesuborg; all orgs when the range covers every enabled org of the view.
    public static HasPermOrgResult getAdminChargeOrgRangeWithParaMap(Long adminUserId, String orgViewType, Map<String, Object> paraMap) {
        String view = "01".equals(orgViewType) ? "01" : "15";
        Map<Long, List<Long>> children = new HashMap<>();
        Set<Long> viewOrgs = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org, parent",
                new QFilter[] { new QFilter("view.number", "=", view) })) {
            viewOrgs.add(row.getLong("org"));
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : rangeRows(adminUserId, paraMap, "entry_org.org org, entry_org.includesuborg includesuborg")) {
            Deque<Long> todo = new ArrayDeque<>();
            Set<Long> seen = new HashSet<>();
            todo.add(row.getLong("org"));
            while (!todo.isEmpty()) {
                Long orgId = todo.poll();
                if (viewOrgs.contains(orgId) && seen.add(orgId)) {
                    orgIds.add(orgId);
                    if (row.getBoolean("includesuborg")) {
                        todo.addAll(children.getOrDefault(orgId, new ArrayList<>()));
                    }
                }
            }
        }
        List<Long> allOrgIds = OrgUnitServiceHelper.getAllOrg(view);
        return new HasPermOrgResultImpl(!allOrgIds.isEmpty() && orgIds.containsAll(allOrgIds), new ArrayList<>(orgIds));
    }

    // Its callers reach it only in admin-group mode, whatever the global switch says.
    public static List<Long> getAdminExtraUser(Long adminUserId) {
        Set<Long> userIds = new LinkedHashSet<>();
        rangeRows(adminUserId, Map.of("enableOldAdmin", false), "entry_user.user user").forEach(row -> userIds.add(row.getLong("user")));
        userIds.remove(0L);
        return new ArrayList<>(userIds);
    }

    private static List<AdmGrpFunperm> getFunperms(long userId, Map<String, Object> paraMap) {
        String userIdStr = String.valueOf(userId);
        if (PermCommonUtil.hasEnableOldAdmin(paraMap)) {
            AdminType adminType = AdminUserCache.getAdminTypeWithParaMap(userIdStr, paraMap);
            return adminType == AdminType.NotAdmin ? new ArrayList<>() : AdmGrpFunpermService.getSchemeFunperms(adminType.toString());
        }
        return new ArrayList<>(AdmGrpFunpermService.getGroupFunperms(AdminUserCache.getAdminGroupIds(userIdStr, paraMap)).values());
    }

    // The entry rows of the user's admin groups (new mode).
    private static List<DynamicObject> rangeRows(Long adminUserId, Map<String, Object> paraMap, String selectFields) {
        Set<Long> groupIds = AdminUserCache.getAdminGroupIds(String.valueOf(adminUserId), paraMap);
        return groupIds.isEmpty() ? new ArrayList<>()
                : QueryServiceHelper.query("perm_admingroup", selectFields, new QFilter[] { new QFilter("id", "in", groupIds) });
    }
}
