package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

// The dimension objects (orgs) on which a user holds permissions, and the grant model the permission classes share:
// role, user-group, direct and business-role grants inside their time range, minus disabled grants (perm_disfunperm).
// Answers are cached under CacheMrg.getHasPermDimObjs(), one JSON object per user (answer key -> {"all", "ids"}, and
// "stamp").
public class UserHasPermDimObjCache {

    private static final String DEFAULT_VIEW = "15";

    // Item permItemId of entityNum in appId on org (with includeSub also its sub-orgs); source "role" (a common or
    // user-group role), "direct" or "bizrole".
    public record Grant(String source, String appId, String entityNum, String permItemId, long org, boolean includeSub,
            String dimType) {
        // appId + entityNum + permItemId, the key shape of the menu checks.
        public String key() {
            return appId + entityNum + permItemId;
        }
    }

    // A role on org, from perm_userrole (groupId 0) or from the user group groupId (perm_usrgrprole).
    public record RoleAssign(String roleId, long org, String dimType, boolean includeSub, long groupId) {
    }

    // A super user holds all; an entity without dimension control answers all when any grant holds the item.
    public static HasPermDimObjResult getAllHasPermDimObjs(long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
        String key = String.join("|", "perm", dimType, orgView, String.valueOf(needFilterOrgView), appId, entityNum, permItemId);
        return cached(userId, key, () -> {
            if (SuperUserCache.isSuperUser(userId)) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }
            String entity = PermCommonUtil.entityOf(entityNum);
            boolean dimCtrl = PermCommonUtil.needDimControl(entity);
            List<Grant> grants = filter(getUserGrants(userId), null, appId, entity, permItemId, dimCtrl && !"DIM_NULL".equals(dimType) ? dimType : null);
            Set<Long> objs = getDimObjs(userId, grants, StringUtils.isEmpty(orgView) ? PermCommonUtil.getPermOrgViewScheme(entity) : orgView, needFilterOrgView && dimCtrl);
            return dimCtrl ? new HasPermDimObjResultImpl(false, new ArrayList<>(objs)) : new HasPermDimObjResultImpl(!objs.isEmpty(), new ArrayList<>());
        });
    }

    public static HasPermDimObjResult getAllHasPermDimObjs(Long userId, String appId, String entityNum, String permItemId) {
        return getAllHasPermDimObjs(userId.longValue(), PermCommonUtil.getDimTypeByEntityNum(entityNum), null, true, appId, entityNum, permItemId);
    }

    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
        return getUserHasPermDimObjs(userId, null, dimType);
    }

    // Every object of dimType on which the user holds any item (of appId when given).
    public static HasPermDimObjResult getUserHasPermDimObjs(long userId, String appId, String dimType) {
        return cached(userId, String.join("|", "user", appId, dimType), () -> {
            if (SuperUserCache.isSuperUser(userId)) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }
            List<Grant> grants = filter(getUserGrants(userId), null, appId, null, null, dimType);
            return new HasPermDimObjResultImpl(false, new ArrayList<>(getDimObjs(userId, grants, DEFAULT_VIEW, false)));
        });
    }

    // The orgs on which the user holds any item; all orgs of view 15 for a super user.
    public static List<Long> getUserOrgs(long userId) {
        HasPermDimObjResult result = getUserHasPermDimObjs(userId, "bos_org");
        return result.hasAllDimObjPerm() ? OrgUnitServiceHelper.getAllOrg(DEFAULT_VIEW) : result.getHasPermDimObjs();
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
    }

    public static void removeCache(Long userId) {
        CacheMrg.putCache(CacheMrg.getHasPermDimObjs(), String.valueOf(userId), "{}");
    }

    private static HasPermDimObjResult cached(long userId, String key, Supplier<HasPermDimObjResult> loader) {
        String cached = CacheMrg.getCache(CacheMrg.getHasPermDimObjs(), String.valueOf(userId));
        JSONObject entries = StringUtils.isEmpty(cached) ? new JSONObject() : JSON.parseObject(cached);
        String stamp = stamp();
        if (!stamp.equals(entries.getString("stamp"))) {
            entries = new JSONObject();
            entries.put("stamp", stamp);
        }
        JSONObject entry = entries.getJSONObject(key);
        if (entry == null) {
            HasPermDimObjResult result = loader.get();
            entry = new JSONObject();
            entry.put("all", result.hasAllDimObjPerm());
            entry.put("ids", result.getHasPermDimObjs());
            entries.put(key, entry);
            CacheMrg.putCache(CacheMrg.getHasPermDimObjs(), String.valueOf(userId), entries.toJSONString());
        }
        return new HasPermDimObjResultImpl(entry.getBooleanValue("all"), new ArrayList<>(entry.getJSONArray("ids").toJavaList(Long.class)));
    }

    // A user's answers hold while the stamps kept under the direct and business-role function-permission types do:
    // the first commit clears those types (not this one) after direct and disabled grants change.
    private static String stamp() {
        StringBuilder stamp = new StringBuilder();
        for (String type : new String[] { CacheMrg.getType4UserDirectFunPermService(), CacheMrg.getType4BizRoleFunPermService() }) {
            String value = CacheMrg.getCache(type, "stamp");
            if (value == null) {
                value = String.valueOf(System.nanoTime());
                CacheMrg.putCache(type, "stamp", value);
            }
            stamp.append(value).append('|');
        }
        return stamp.toString();
    }

    // Every grant of the user inside its time range; disabled grants are not removed here (see getDimObjs).
    public static List<Grant> getUserGrants(long userId) {
        List<Grant> grants = new ArrayList<>();
        List<RoleAssign> assigns = getUserRoleAssigns(userId);
        Map<String, List<String[]>> rolePerms = perms("perm_roleperm", "role", "", assigns.stream().map(RoleAssign::roleId).collect(Collectors.toSet()));
        for (RoleAssign assign : assigns) {
            addGrants(grants, "role", rolePerms.get(assign.roleId()), assign.org(), assign.includeSub(), assign.dimType());
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_userperm", "org, dimtype, includesuborg, entryentity.bizapp bizapp, "
                + "entryentity.entitytype entitytype, entryentity.permitem permitem", userFilter(userId))) {
            if (row.getString("permitem") != null) {
                grants.add(new Grant("direct", row.getString("bizapp"), row.getString("entitytype"), row.getString("permitem"),
                        row.getLong("org"), row.getBoolean("includesuborg"), row.getString("dimtype")));
            }
        }
        List<Long> bizRoleIds = getUserBizRoleIds(userId);
        if (bizRoleIds.isEmpty()) {
            return grants;
        }
        Map<String, List<String[]>> bizPerms = perms("perm_bizrole", "id", "entryentity_perm.", bizRoleIds);
        Map<String, List<String[]>> disPerms = perms("perm_bizrole", "id", "entryentity_disperm.", bizRoleIds);
        Map<String, List<String>> comRoles = getBizRoleRoles(bizRoleIds);
        Map<String, List<String[]>> comPerms = perms("perm_roleperm", "role", "", comRoles.values().stream().flatMap(List::stream).collect(Collectors.toSet()));
        for (DynamicObject row : QueryServiceHelper.query("perm_bizrole", "id, entryentity_org.org org, entryentity_org.includesuborg sub", inFilter("id", bizRoleIds))) {
            if (row.get("org") == null) {
                continue;
            }
            String id = row.getString("id");
            List<String[]> perms = new ArrayList<>(bizPerms.getOrDefault(id, Collections.emptyList()));
            for (String role : comRoles.getOrDefault(id, Collections.emptyList())) {
                perms.addAll(comPerms.getOrDefault(role, Collections.emptyList()));
            }
            Set<String> dis = disPerms.getOrDefault(id, Collections.emptyList()).stream().map(p -> String.join("", p)).collect(Collectors.toSet());
            perms.removeIf(p -> dis.contains(String.join("", p)));
            addGrants(grants, "bizrole", perms, row.getLong("org"), row.getBoolean("sub"), "bos_org");
        }
        return grants;
    }

    // Business role id -> its common roles (entryentity_role).
    public static Map<String, List<String>> getBizRoleRoles(Collection<Long> bizRoleIds) {
        Map<String, List<String>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_bizrole", "id, entryentity_role.role role", inFilter("id", bizRoleIds))) {
            if (row.getString("role") != null) {
                result.computeIfAbsent(row.getString("id"), k -> new ArrayList<>()).add(row.getString("role"));
            }
        }
        return result;
    }

    // The user's grants that hold their item on some dimension object (not disabled everywhere).
    public static List<Grant> getHeldGrants(long userId) {
        Map<String, Set<Long>> disabled = getDisabledDimObjs(userId);
        return getUserGrants(userId).stream().filter(g -> !disabled.containsKey(g.key())
                || !dimObjs(disabled, Collections.singletonList(g), DEFAULT_VIEW, false).isEmpty()).collect(Collectors.toList());
    }

    // appId + entityNum + permItemId of each held grant of source.
    public static Set<String> getHeldKeys(long userId, String source) {
        return filter(getHeldGrants(userId), source, null, null, null, null).stream().map(Grant::key).collect(Collectors.toSet());
    }

    // The grants of source (any when null) on appId (any when empty), entityNum and permItemId (any when null) and
    // dimType (any when empty; a grant without dimension type is an org grant).
    public static List<Grant> filter(List<Grant> grants, String source, String appId, String entityNum, String permItemId, String dimType) {
        List<String> dims = StringUtils.isEmpty(dimType) ? null : Arrays.asList(PermCommonUtil.getSuitableDimType(dimType));
        return grants.stream().filter(g -> (source == null || source.equals(g.source()))
                && (StringUtils.isEmpty(appId) || appId.equals(g.appId())) && (entityNum == null || entityNum.equals(g.entityNum()))
                && (permItemId == null || permItemId.equals(g.permItemId()))
                && (dims == null || dims.contains(StringUtils.isEmpty(g.dimType()) ? "bos_org" : g.dimType()))).collect(Collectors.toList());
    }

    // The objects on which the grants hold their item: each grant's org and, with includeSub, its sub-orgs in the org
    // view (bos_org_structure); only orgs of the view when needFilterOrgView; minus the user's disabled objects.
    public static Set<Long> getDimObjs(long userId, List<Grant> grants, String orgView, boolean needFilterOrgView) {
        return grants.isEmpty() ? new HashSet<>() : dimObjs(getDisabledDimObjs(userId), grants, orgView, needFilterOrgView);
    }

    // The user's roles (getUserRoleAssigns) and, for each, the objects he holds it on: each holding's object and, for
    // an org held with includesuborg, its sub-orgs in view 15.
    public static Map<String, Set<Long>> getRoleDimObjs(long userId) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        DynamicObjectCollection structure = null;
        for (RoleAssign assign : getUserRoleAssigns(userId)) {
            Set<Long> objs = new HashSet<>();
            objs.add(assign.org());
            if (isOrgDim(assign.dimType()) && assign.includeSub()) {
                structure = structure == null ? structure(DEFAULT_VIEW) : structure;
                addSubOrgs(objs, structure);
            }
            result.computeIfAbsent(assign.roleId(), k -> new HashSet<>()).addAll(objs);
        }
        return result;
    }

    private static Set<Long> dimObjs(Map<String, Set<Long>> disabled, List<Grant> grants, String orgView, boolean needFilterOrgView) {
        Set<Long> result = new HashSet<>();
        DynamicObjectCollection structure = null;
        for (Grant grant : grants) {
            Set<Long> objs = new HashSet<>();
            objs.add(grant.org());
            if (isOrgDim(grant.dimType()) && (grant.includeSub() || needFilterOrgView)) {
                structure = structure == null ? structure(orgView) : structure;
                if (grant.includeSub()) {
                    addSubOrgs(objs, structure);
                }
                if (needFilterOrgView) {
                    objs.retainAll(structure.stream().map(row -> row.getLong("org")).collect(Collectors.toSet()));
                }
            }
            objs.removeAll(disabled.getOrDefault(grant.key(), Collections.emptySet()));
            result.addAll(objs);
        }
        return result;
    }

    private static DynamicObjectCollection structure(String orgView) {
        return QueryServiceHelper.query("bos_org_structure", "org, parent", new QFilter[] { new QFilter("view.number", "=", orgView) });
    }

    // Adds to objs every org below them in the view's structure rows.
    private static void addSubOrgs(Set<Long> objs, DynamicObjectCollection structure) {
        for (boolean grown = true; grown;) {
            grown = false;
            for (DynamicObject row : structure) {
                grown |= objs.contains(row.getLong("parent")) && objs.add(row.getLong("org"));
            }
        }
    }

    // A holding without dimension type is an org holding.
    public static boolean isOrgDim(String dimType) {
        return StringUtils.isEmpty(dimType) || "bos_org".equals(dimType) || "DIM_ORG".equals(dimType);
    }

    // appId + entityNum + permItemId -> the objects on which the user's perm_disfunperm rows disable it.
    public static Map<String, Set<Long>> getDisabledDimObjs(long userId) {
        Map<String, Set<Long>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_disfunperm", "org, bizapp, entitytype, permitem", userFilter(userId))) {
            result.computeIfAbsent(row.getString("bizapp") + row.getString("entitytype") + row.getString("permitem"), k -> new HashSet<>()).add(row.getLong("org"));
        }
        return result;
    }

    // The user's roles: perm_userrole rows inside their time range, then the roles of the user's groups.
    public static List<RoleAssign> getUserRoleAssigns(long userId) {
        List<RoleAssign> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userrole", "role, org, dimtype, includesuborg, starttime, endtime", userFilter(userId))) {
            if (isInTime(row)) {
                result.add(new RoleAssign(row.getString("role"), row.getLong("org"), row.getString("dimtype"), row.getBoolean("includesuborg"), 0L));
            }
        }
        List<Long> groupIds = getUserGroupIds(userId);
        if (!groupIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("perm_usrgrprole", "usrgrp, role, org, dimtype, includesuborg", inFilter("usrgrp", groupIds))) {
                result.add(new RoleAssign(row.getString("role"), row.getLong("org"), row.getString("dimtype"), row.getBoolean("includesuborg"), row.getLong("usrgrp")));
            }
        }
        return result;
    }

    // The user's enabled business roles: perm_userbizrole rows inside their time range, then those of the user's groups.
    public static List<Long> getUserBizRoleIds(long userId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("perm_userbizrole", "bizrole, starttime, endtime", userFilter(userId))) {
            if (isInTime(row)) {
                ids.add(row.getLong("bizrole"));
            }
        }
        List<Long> groupIds = getUserGroupIds(userId);
        if (!groupIds.isEmpty()) {
            QueryServiceHelper.query("perm_usrgrpbizrole", "bizrole", inFilter("usrgrp", groupIds)).forEach(row -> ids.add(row.getLong("bizrole")));
        }
        List<Long> result = new ArrayList<>();
        if (!ids.isEmpty()) {
            QueryServiceHelper.query("perm_bizrole", "id", new QFilter[] { new QFilter("id", "in", new ArrayList<>(ids)),
                    new QFilter("enable", "=", Boolean.TRUE) }).forEach(row -> result.add(row.getLong("id")));
        }
        return result;
    }

    public static List<Long> getUserGroupIds(long userId) {
        List<Long> result = new ArrayList<>();
        QueryServiceHelper.query("bos_usergroupstaff", "usergroup", userFilter(userId)).forEach(row -> result.add(row.getLong("usergroup")));
        return result;
    }

    // A row's starttime/endtime hold only when time validation is on.
    public static boolean isInTime(DynamicObject row) {
        Date start = row.getDate("starttime");
        Date end = row.getDate("endtime");
        Date now = new Date();
        return start == null && end == null || !PermCommonUtil.isEnableValidateTime()
                || (start == null || !start.after(now)) && (end == null || !end.before(now));
    }

    private static void addGrants(List<Grant> grants, String source, List<String[]> perms, long org, boolean includeSub, String dimType) {
        if (perms != null) {
            perms.forEach(p -> grants.add(new Grant(source, p[0], p[1], p[2], org, includeSub, dimType)));
        }
    }

    // Owner id -> [app, entity, item] of the owners' permission rows (prefix: their entry path, or "" for rows of the entity).
    private static Map<String, List<String[]>> perms(String entity, String ownerField, String prefix, Collection<?> ownerIds) {
        Map<String, List<String[]>> result = new HashMap<>(16);
        if (ownerIds.isEmpty()) {
            return result;
        }
        String select = ownerField + " owner, " + prefix + "bizapp bizapp, " + prefix + "entitytype entitytype, " + prefix + "permitem permitem";
        for (DynamicObject row : QueryServiceHelper.query(entity, select, inFilter(ownerField, ownerIds))) {
            if (row.getString("permitem") != null) {
                result.computeIfAbsent(row.getString("owner"), k -> new ArrayList<>())
                        .add(new String[] { row.getString("bizapp"), row.getString("entitytype"), row.getString("permitem") });
            }
        }
        return result;
    }

    private static QFilter[] userFilter(long userId) {
        return new QFilter[] { new QFilter("user", "=", userId) };
    }

    private static QFilter[] inFilter(String field, Collection<?> values) {
        return new QFilter[] { new QFilter(field, "in", new ArrayList<>(values)) };
    }

}
