/*
 * Each public method either loads a perm_bizrole record, changes its entry rows in memory and
 * stores it through save, or queries or deletes perm_userbizrole rows directly. Failures are
 * reported through RoleCache.fail with processInfo, a message and a code. Writes run inside
 * RoleCache.run, and the boolean results come from those two calls. queryBizRoles maps records to
 * BizRoleInfo and backs the single-role readers. fill is shared by newBizRole, modifyBizRole and
 * the two list-modifying methods. The user-side and role-side binding methods differ only in how
 * keys become {user, role} pairs or in which filters they pass.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

// Business roles: maintenance, permissions, orgs, common roles and user bindings (perm_bizrole, perm_userbizrole).
public class BizRoleService {

    /**
     * Entity of business role records, each with permission, disabled-permission, org and
     * common-role entry rows.
     */
    private static final String BIZROLE = "perm_bizrole";
    /**
     * Entity of user-to-role bindings; bind looks up the row of a user and role pair and updates
     * it instead of adding a second one.
     */
    private static final String USERBIZROLE = "perm_userbizrole";

    /**
     * With addOrRemove true, each listed permission the role lacks is added; with false, every
     * matching row is removed. Rows match on app, entity and permission item.
     */
    public static boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo) {
        return changePerms(bizRoleId, "entryentity_perm", bizRolePermList, addOrRemove, processInfo);
    }

    // assignInfo: user id -> [start time, end time], both optional; an existing binding keeps the times not given.
    public static boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        // The map key is a user id and the role is fixed, so bind checks that every listed user
        // and this one role exist.
        return bind(assignInfo, userId -> new Long[] { userId, bizRoleId }, processInfo);
    }

    /**
     * Same add and remove rules as bizRoleAssignFuncPerm, applied to the disabled-permission entry
     * instead.
     */
    public static boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo) {
        return changePerms(bizRoleId, "entryentity_disperm", bizRoleDisPermList, addOrRemove, processInfo);
    }

    public static boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
        if (userIds == null || userIds.isEmpty()) {
            return RoleCache.fail(processInfo, "用户不能为空。", "BizRoleService_0");
        }
        // The two filters are handed to one delete, so only the listed users' bindings to this
        // role are removed.
        return unbind(processInfo, new QFilter("bizrole", "=", bizRoleId), new QFilter("user", "in", userIds));
    }

    public static boolean clearBizRoleUserBundingByBizRoleId(Long bizRoleId, StringBuilder processInfo) {
        // No existence check is made on the role; only its bindings are deleted, never the role
        // record.
        return unbind(processInfo, new QFilter("bizrole", "=", bizRoleId));
    }

    public static boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder processInfo) {
        return unbind(processInfo, new QFilter("user", "=", userId));
    }

    // Deletes the business role with its bindings to users and user groups.
    public static boolean delBizRoleById(Long bizRoleId, StringBuilder processInfo) {
        // loadBizRole has already written the not-found message, so this only returns false.
        if (loadBizRole(bizRoleId, processInfo) == null) {
            return false;
        }
        // The binding entities are cleared before the role record, so no binding row is left
        // pointing at a deleted role.
        return RoleCache.run(processInfo, () -> {
            QFilter[] byBizRole = new QFilter("bizrole", "=", bizRoleId).toArray();
            DeleteServiceHelper.delete(USERBIZROLE, byBizRole);
            DeleteServiceHelper.delete("perm_usrgrpbizrole", byBizRole);
            DeleteServiceHelper.delete(BIZROLE, new QFilter("id", "=", bizRoleId).toArray());
        });
    }

    public static boolean delBizRoleByNum(String bizRoleNum, StringBuilder processInfo) {
        // A blank number counts as not found without a query. Only the id is loaded because
        // delBizRoleById loads the role again.
        DynamicObject bizRole = StringUtils.isEmpty(bizRoleNum) ? null
                : BusinessDataServiceHelper.loadSingle(BIZROLE, "id", new QFilter("number", "=", bizRoleNum).toArray());
        if (bizRole == null) {
            return RoleCache.fail(processInfo, "业务角色不存在。", "BizRoleService_1");
        }
        return delBizRoleById(bizRole.getLong("id"), processInfo);
    }

    public static List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
        // The whole role is read through queryBizRoles just to return its disabled permissions; an
        // unknown id gives an empty list, not null.
        BizRoleInfo info = getBizRoleInfoById(bizRoleId);
        return info == null ? new ArrayList<>() : info.getDisPerms();
    }

    public static BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
        // A null id skips the query; otherwise the first record matching the id is taken, and null
        // means no such role.
        BizRoleInfo[] infos = bizRoleId == null ? new BizRoleInfo[0] : queryBizRoles(new QFilter("id", "=", bizRoleId));
        return infos.length == 0 ? null : infos[0];
    }

    public static List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
        BizRoleInfo info = getBizRoleInfoById(bizRoleId);
        return info == null ? new ArrayList<>() : info.getPerms();
    }

    /**
     * ids drops repeated values while keeping query order, so each role appears once even with
     * repeated bindings.
     */
    public static List<Long> getBizRolesByUserID(Long userId) {
        return ids(USERBIZROLE, "bizrole", new QFilter("user", "=", userId));
    }

    public static List<Long> getUsersByBizRoleID(Long bizRoleId) {
        return ids(USERBIZROLE, "user", new QFilter("bizrole", "=", bizRoleId));
    }

    /**
     * Filters on the referenced role's number, so an unknown number yields an empty list rather
     * than a failure.
     */
    public static List<Long> getUsersByBizRoleNum(String bizRoleNum) {
        return ids(USERBIZROLE, "user", new QFilter("bizrole.number", "=", bizRoleNum));
    }

    // Changes number, name and enable; each list that is given replaces the role's rows of that kind.
    public static boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        // A null info and an unknown id both return false, but only the unknown id writes a
        // message, through loadBizRole.
        DynamicObject bizRole = bizRoleInfo == null ? null : loadBizRole(bizRoleInfo.getId(), processInfo);
        if (bizRole == null) {
            return false;
        }
        // The uniqueness check runs only when the number really changes, so resubmitting the
        // current number does not collide with the role itself.
        if (StringUtils.isNotEmpty(bizRoleInfo.getNumber()) && !bizRoleInfo.getNumber().equals(bizRole.getString("number"))) {
            if (QueryServiceHelper.exists(BIZROLE, new QFilter("number", "=", bizRoleInfo.getNumber()).toArray())) {
                return RoleCache.fail(processInfo, "业务角色编码已存在。", "BizRoleService_2");
            }
            bizRole.set("number", bizRoleInfo.getNumber());
        }
        // An empty name keeps the stored one, while enable is set from the info on every call.
        if (StringUtils.isNotEmpty(bizRoleInfo.getName())) {
            bizRole.set("name", bizRoleInfo.getName());
        }
        bizRole.set("enable", bizRoleInfo.isEnable());
        // save runs only after fill succeeds, so a failed common-role check stores nothing even
        // though other rows may already be replaced in memory.
        return fill(bizRole, bizRoleInfo, processInfo) && save(bizRole, processInfo);
    }

    public static boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo) {
        // The fresh info carries only common roles, so fill leaves permissions and orgs untouched;
        // a null list becomes empty and clears every common-role row.
        BizRoleInfo info = new BizRoleInfo();
        info.setCommonRoles(commonRoleList == null ? new ArrayList<>() : commonRoleList);
        DynamicObject bizRole = loadBizRole(bizRoleId, processInfo);
        return bizRole != null && fill(bizRole, info, processInfo) && save(bizRole, processInfo);
    }

    public static boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo) {
        // Only the org list is set here, and a null list clears all org rows of the role.
        BizRoleInfo info = new BizRoleInfo();
        info.setOrgs(bizRoleOrgList == null ? new ArrayList<>() : bizRoleOrgList);
        DynamicObject bizRole = loadBizRole(bizRoleId, processInfo);
        return bizRole != null && fill(bizRole, info, processInfo) && save(bizRole, processInfo);
    }

    // The new business role's id is set on bizRoleInfo.
    public static boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
        // Number and name are both required for a new role, unlike modifyBizRole, where blanks
        // keep the stored values.
        if (bizRoleInfo == null || StringUtils.isEmpty(bizRoleInfo.getNumber()) || StringUtils.isEmpty(bizRoleInfo.getName())) {
            return RoleCache.fail(processInfo, "业务角色编码和名称不能为空。", "BizRoleService_3");
        }
        if (QueryServiceHelper.exists(BIZROLE, new QFilter("number", "=", bizRoleInfo.getNumber()).toArray())) {
            return RoleCache.fail(processInfo, "业务角色编码已存在。", "BizRoleService_2");
        }
        DynamicObject bizRole = BusinessDataServiceHelper.newDynamicObject(BIZROLE);
        bizRole.set("number", bizRoleInfo.getNumber());
        bizRole.set("name", bizRoleInfo.getName());
        bizRole.set("enable", bizRoleInfo.isEnable());
        if (!fill(bizRole, bizRoleInfo, processInfo) || !save(bizRole, processInfo)) {
            return false;
        }
        // The id is copied back only after fill and save both succeed; on failure bizRoleInfo
        // keeps its previous id.
        bizRoleInfo.setId(bizRole.getLong("id"));
        return true;
    }

    public static BizRoleInfo[] queryBizRoles(QFilter q) {
        DynamicObject[] bizRoles = BusinessDataServiceHelper.load(BIZROLE, "id", new QFilter[] { q });
        BizRoleInfo[] result = new BizRoleInfo[bizRoles.length];
        for (int i = 0; i < bizRoles.length; i++) {
            DynamicObject bizRole = bizRoles[i];
            BizRoleInfo info = new BizRoleInfo(bizRole.getLong("id"), bizRole.getString("number"), bizRole.getString("name"));
            info.setEnable(bizRole.getBoolean("enable"));
            // perms reads each row as {app, entity, item}, and the creator builds the matching
            // type, so one reader serves both permission entries.
            info.setPerms(perms(bizRole, "entryentity_perm", a -> new BizRoleInfo.BizRolePerm(a[0], a[1], a[2])));
            info.setDisPerms(perms(bizRole, "entryentity_disperm", a -> new BizRoleInfo.BizRoleDisPerm(a[0], a[1], a[2])));
            List<BizRoleInfo.BizRoleOrg> orgs = new ArrayList<>();
            for (DynamicObject row : bizRole.getDynamicObjectCollection("entryentity_org")) {
                orgs.add(new BizRoleInfo.BizRoleOrg(row.getLong("org"), row.getBoolean("includesuborg")));
            }
            info.setOrgs(orgs);
            List<BizRoleInfo.CommonRole> roles = new ArrayList<>();
            for (DynamicObject row : bizRole.getDynamicObjectCollection("entryentity_role")) {
                roles.add(new BizRoleInfo.CommonRole(row.getString("role")));
            }
            info.setCommonRoles(roles);
            result[i] = info;
        }
        return result;
    }

    // assignInfo: business role id -> [start time, end time], both optional.
    public static boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
        // Mirror of bizRoleBundleUser: here the key is a role id and the user is fixed, so bind
        // checks this user and every listed role.
        return bind(assignInfo, bizRoleId -> new Long[] { userId, bizRoleId }, processInfo);
    }

    public static boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return RoleCache.fail(processInfo, "业务角色不能为空。", "BizRoleService_4");
        }
        return unbind(processInfo, new QFilter("user", "=", userId), new QFilter("bizrole", "in", bizRoleIds));
    }

    private static DynamicObject loadBizRole(Long bizRoleId, StringBuilder processInfo) {
        // A null id fails with the same not-found message as an unknown one, and callers only test
        // the returned record for null.
        DynamicObject bizRole = bizRoleId == null ? null : BusinessDataServiceHelper.loadSingle(bizRoleId, BIZROLE);
        if (bizRole == null) {
            RoleCache.fail(processInfo, "业务角色不存在。", "BizRoleService_1");
        }
        return bizRole;
    }

    private static boolean save(DynamicObject bizRole, StringBuilder processInfo) {
        // The result of RoleCache.run for this single save becomes the caller's result.
        return RoleCache.run(processInfo, () -> SaveServiceHelper.save(new DynamicObject[] { bizRole }));
    }

    // Replaces the rows of every list the info gives; the common roles must exist.
    private static boolean fill(DynamicObject bizRole, BizRoleInfo info, StringBuilder processInfo) {
        // A null list leaves that entry as it is, while an empty list clears it, so each caller
        // chooses which lists to replace.
        if (info.getPerms() != null) {
            setPerms(bizRole.getDynamicObjectCollection("entryentity_perm"), info.getPerms());
        }
        if (info.getDisPerms() != null) {
            setPerms(bizRole.getDynamicObjectCollection("entryentity_disperm"), info.getDisPerms());
        }
        if (info.getOrgs() != null) {
            DynamicObjectCollection rows = bizRole.getDynamicObjectCollection("entryentity_org");
            rows.clear();
            for (BizRoleInfo.BizRoleOrg org : info.getOrgs()) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("org", org.getOrgId());
                row.set("includesuborg", org.isIncludeSubOrg());
                rows.add(row);
            }
        }
        if (info.getCommonRoles() != null) {
            // Repeated role ids collapse here, so the count compares distinct ids. For example,
            // roles A, A and B give two ids and need two perm_role rows.
            Set<String> roleIds = new LinkedHashSet<>();
            info.getCommonRoles().forEach(role -> roleIds.add(role.getRoleId()));
            // This runs after permissions, disabled permissions and orgs may already be replaced
            // in memory; callers skip save when fill returns false.
            if (count("perm_role", roleIds) != roleIds.size()) {
                return RoleCache.fail(processInfo, "角色不存在。", "RoleCache_3");
            }
            DynamicObjectCollection rows = bizRole.getDynamicObjectCollection("entryentity_role");
            rows.clear();
            for (String roleId : roleIds) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                row.set("role", roleId);
                rows.add(row);
            }
        }
        return true;
    }

    private static void setPerms(DynamicObjectCollection rows, List<? extends BizRoleInfo.BizRolePerm> perms) {
        // Clearing first makes the list the complete new set, and duplicates in the list become
        // separate rows.
        rows.clear();
        perms.forEach(perm -> addPerm(rows, perm));
    }

    private static void addPerm(DynamicObjectCollection rows, BizRoleInfo.BizRolePerm perm) {
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        row.set("bizapp", perm.getAppId());
        row.set("entitytype", perm.getEntityNum());
        row.set("permitem", perm.getPermItemId());
        rows.add(row);
    }

    private static boolean samePerm(DynamicObject row, BizRoleInfo.BizRolePerm perm) {
        // All three fields must be equal. Calling equals on the perm's values means a null field
        // in perm throws NullPointerException.
        return perm.getAppId().equals(row.getString("bizapp")) && perm.getEntityNum().equals(row.getString("entitytype"))
                && perm.getPermItemId().equals(row.getString("permitem"));
    }

    // Adds the permissions the role lacks, or removes the listed ones.
    private static boolean changePerms(Long bizRoleId, String entry, List<? extends BizRoleInfo.BizRolePerm> perms, boolean addOrRemove, StringBuilder processInfo) {
        // Unlike fill, an empty list is an error here, so a call that would add or remove nothing
        // is rejected before loading.
        if (perms == null || perms.isEmpty()) {
            return RoleCache.fail(processInfo, "功能权限不能为空。", "RoleCache_4");
        }
        DynamicObject bizRole = loadBizRole(bizRoleId, processInfo);
        if (bizRole == null) {
            return false;
        }
        DynamicObjectCollection rows = bizRole.getDynamicObjectCollection(entry);
        for (BizRoleInfo.BizRolePerm perm : perms) {
            // Removing deletes every matching row, duplicates included. Adding skips a permission
            // already present, so repeating a call adds nothing twice.
            if (!addOrRemove) {
                rows.removeIf(row -> samePerm(row, perm));
            } else if (rows.stream().noneMatch(row -> samePerm(row, perm))) {
                addPerm(rows, perm);
            }
        }
        // The role is saved even when no row changed.
        return save(bizRole, processInfo);
    }

    private static <T> List<T> perms(DynamicObject bizRole, String entry, Function<String[], T> creator) {
        List<T> result = new ArrayList<>();
        for (DynamicObject row : bizRole.getDynamicObjectCollection(entry)) {
            result.add(creator.apply(new String[] { row.getString("bizapp"), row.getString("entitytype"), row.getString("permitem") }));
        }
        return result;
    }

    // pair maps a key of assignInfo to {user id, business role id}.
    private static boolean bind(Map<Long, Object[]> assignInfo, Function<Long, Long[]> pair, StringBuilder processInfo) {
        if (assignInfo == null || assignInfo.isEmpty()) {
            return RoleCache.fail(processInfo, "绑定信息不能为空。", "BizRoleService_5");
        }
        Set<Long> userIds = new HashSet<>();
        Set<Long> bizRoleIds = new HashSet<>();
        // Splits the keys into distinct user and role ids. For example, role 7 bound to users 1
        // and 2 gives users {1, 2} and roles {7}.
        for (Long key : assignInfo.keySet()) {
            Long[] ids = pair.apply(key);
            userIds.add(ids[0]);
            bizRoleIds.add(ids[1]);
        }
        // Existence is checked by counting the records matching the distinct ids, so any unknown
        // id fails the whole request before anything is written.
        if (count("bos_user", userIds) != userIds.size()) {
            return RoleCache.fail(processInfo, "用户不存在。", "BizRoleService_6");
        }
        if (count(BIZROLE, bizRoleIds) != bizRoleIds.size()) {
            return RoleCache.fail(processInfo, "业务角色不存在。", "BizRoleService_1");
        }
        return RoleCache.run(processInfo, () -> {
            for (Map.Entry<Long, Object[]> entry : assignInfo.entrySet()) {
                Long[] ids = pair.apply(entry.getKey());
                // An existing binding for the pair is updated in place, otherwise a new row is
                // built, and each pair is saved on its own.
                DynamicObject row = BusinessDataServiceHelper.loadSingle(USERBIZROLE, "id",
                        new QFilter[] { new QFilter("user", "=", ids[0]), new QFilter("bizrole", "=", ids[1]) });
                if (row == null) {
                    row = BusinessDataServiceHelper.newDynamicObject(USERBIZROLE);
                    row.set("user", ids[0]);
                    row.set("bizrole", ids[1]);
                }
                Object[] times = entry.getValue();
                // A time is set only when its slot exists and is non-null. So [start] alone or
                // [null, end] leaves the other time as stored, or unset on a new row.
                if (times != null && times.length > 0 && times[0] != null) {
                    row.set("starttime", times[0]);
                }
                if (times != null && times.length > 1 && times[1] != null) {
                    row.set("endtime", times[1]);
                }
                SaveServiceHelper.save(new DynamicObject[] { row });
            }
        });
    }

    private static boolean unbind(StringBuilder processInfo, QFilter... filters) {
        // Every caller passes the filters that select the binding rows to delete, and they go to a
        // single delete call.
        return RoleCache.run(processInfo, () -> DeleteServiceHelper.delete(USERBIZROLE, filters));
    }

    private static int count(String entity, Collection<?> ids) {
        // Returns how many of the ids have records; callers compare it with the number of distinct
        // ids to detect unknown ones.
        return QueryServiceHelper.query(entity, "id", new QFilter("id", "in", ids).toArray()).size();
    }

    private static List<Long> ids(String entity, String field, QFilter filter) {
        // Keeps first-seen order and drops repeats before copying to a list.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, field, filter.toArray())) {
            ids.add(row.getLong(field));
        }
        return new ArrayList<>(ids);
    }
}
