/*
 * Creates, renames and deletes perm_role rows and adds or removes their perm_roleperm
 * function-permission rows. Each mutator answers true or false and appends a localized failure
 * message to the caller's processInfo. Mutators that act on an existing role by RoleInfo first
 * resolve it through findRoleId, trying the id and then the number. Every write goes through run,
 * which wraps the change in one transaction and, on success, clears all permission caches through
 * CacheMrg.clearAllCache.
 */
package kd.bos.permission.cache;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.RoleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

// Roles: maintenance, function permissions and role info.
public class RoleCache {

    /**
     * The role's perm_roleperm rows are deleted before its perm_role row, inside one run
     * transaction, so a failure in either step rolls back both.
     */
    public static boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
        String roleId = findRoleId(roleInfo, processInfo);
        if (roleId == null) {
            return false;
        }
        // One role filter serves the perm_userrole and perm_usrgrprole checks and the
        // perm_roleperm delete; perm_bizrole has to be matched through its entryentity_role entry
        // instead.
        QFilter[] byRole = new QFilter("role", "=", roleId).toArray();
        // A role still given to users, user groups or business roles is kept.
        if (QueryServiceHelper.exists("perm_userrole", byRole) || QueryServiceHelper.exists("perm_usrgrprole", byRole)
                || QueryServiceHelper.exists("perm_bizrole", new QFilter("entryentity_role.role", "=", roleId).toArray())) {
            return fail(processInfo, "角色已分配给用户、用户组或业务角色，不能删除。", "RoleCache_0");
        }
        return run(processInfo, () -> {
            DeleteServiceHelper.delete("perm_roleperm", byRole);
            DeleteServiceHelper.delete("perm_role", new QFilter("id", "=", roleId).toArray());
        });
    }

    // The perm_role row as a RoleInfo; null when there is none.
    public static RoleInfo getRoleInfoById(String roleId) {
        RoleInfo[] roles = queryRoles(new QFilter("id", "=", roleId));
        return roles.length == 0 ? null : roles[0];
    }

    /**
     * Only a non-empty number or name is applied; an empty one keeps the stored value.
     */
    public static boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
        String roleId = findRoleId(roleInfo, processInfo);
        if (roleId == null) {
            return false;
        }
        DynamicObject role = BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
        // An unchanged number skips the uniqueness check, since the role's own row would otherwise
        // match and block the save.
        if (StringUtils.isNotEmpty(roleInfo.getNumber()) && !roleInfo.getNumber().equals(role.getString("number"))) {
            if (QueryServiceHelper.exists("perm_role", new QFilter("number", "=", roleInfo.getNumber()).toArray())) {
                return fail(processInfo, "角色编码已存在。", "RoleCache_1");
            }
            role.set("number", roleInfo.getNumber());
        }
        if (StringUtils.isNotEmpty(roleInfo.getName())) {
            role.set("name", roleInfo.getName());
        }
        return run(processInfo, () -> SaveServiceHelper.save(new DynamicObject[] { role }));
    }

    // The new role's id is set on roleInfo; a given id is kept.
    public static boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
        // A null roleInfo is refused here, before any query, with the same message as an empty
        // number or name.
        if (roleInfo == null || StringUtils.isEmpty(roleInfo.getNumber()) || StringUtils.isEmpty(roleInfo.getName())) {
            return fail(processInfo, "角色编码和名称不能为空。", "RoleCache_2");
        }
        // A taken number and an id that already exists are both refused with the RoleCache_1
        // message.
        if (QueryServiceHelper.exists("perm_role", new QFilter("number", "=", roleInfo.getNumber()).toArray())
                || StringUtils.isNotEmpty(roleInfo.getId()) && QueryServiceHelper.exists("perm_role", roleInfo.getId())) {
            return fail(processInfo, "角色编码已存在。", "RoleCache_1");
        }
        DynamicObject role = BusinessDataServiceHelper.newDynamicObject("perm_role");
        if (StringUtils.isNotEmpty(roleInfo.getId())) {
            role.set("id", roleInfo.getId());
        }
        role.set("number", roleInfo.getNumber());
        role.set("name", roleInfo.getName());
        if (!run(processInfo, () -> SaveServiceHelper.save(new DynamicObject[] { role }))) {
            return false;
        }
        // The id is read back only after a successful save, so roleInfo is left untouched when the
        // save fails.
        roleInfo.setId(role.getString("id"));
        return true;
    }

    public static RoleInfo[] queryRoles(QFilter q) {
        // Only id, number and name are loaded; an empty array comes back when nothing matches.
        DynamicObject[] roles = BusinessDataServiceHelper.load("perm_role", "id,number,name", new QFilter[] { q });
        RoleInfo[] result = new RoleInfo[roles.length];
        for (int i = 0; i < roles.length; i++) {
            result[i] = new RoleInfo(roles[i].getString("id"), roles[i].getString("number"), roles[i].getString("name"));
        }
        return result;
    }

    // Adds the items the role lacks, or removes the listed ones; app -> entity -> permission items.
    public static boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, StringBuilder processInfo) {
        // Unlike the other mutators, this one takes the role only by id and does not look it up by
        // number.
        if (StringUtils.isEmpty(roleId) || !QueryServiceHelper.exists("perm_role", roleId)) {
            return fail(processInfo, "角色不存在。", "RoleCache_3");
        }
        if (appEntityPermItemMap == null || appEntityPermItemMap.isEmpty()) {
            return fail(processInfo, "功能权限不能为空。", "RoleCache_4");
        }
        return run(processInfo, () -> {
            Set<String> existing = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("perm_roleperm", "bizapp,entitytype,permitem",
                    new QFilter("role", "=", roleId).toArray())) {
                // Keys join app, entity and item with a separator, so app "a" with entity "bc"
                // stays apart from app "ab" with entity "c".
                existing.add(row.getString("bizapp") + '|' + row.getString("entitytype") + '|' + row.getString("permitem"));
            }
            for (Map.Entry<String, Map<String, List<String>>> app : appEntityPermItemMap.entrySet()) {
                for (Map.Entry<String, List<String>> entity : app.getValue().entrySet()) {
                    // In remove mode, each entity's listed items are deleted with one in-filter
                    // delete, and the existing set is not consulted.
                    if (!addOrRemove) {
                        DeleteServiceHelper.delete("perm_roleperm", new QFilter[] { new QFilter("role", "=", roleId),
                                new QFilter("bizapp", "=", app.getKey()), new QFilter("entitytype", "=", entity.getKey()),
                                new QFilter("permitem", "in", entity.getValue()) });
                        continue;
                    }
                    for (String permItemId : entity.getValue()) {
                        // add returns false for a key already stored or already added earlier in
                        // this call, so duplicates in the input or in storage never save a second
                        // row.
                        if (existing.add(app.getKey() + '|' + entity.getKey() + '|' + permItemId)) {
                            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
                            row.set("role", roleId);
                            row.set("bizapp", app.getKey());
                            row.set("entitytype", entity.getKey());
                            row.set("permitem", permItemId);
                            SaveServiceHelper.save(new DynamicObject[] { row });
                        }
                    }
                }
            }
        });
    }

    /**
     * An id wins only when a perm_role row with it exists; otherwise the number is looked up, so a
     * stale id with a valid number still resolves. A null roleInfo, or no match, appends
     * RoleCache_3 and returns null.
     */
    private static String findRoleId(RoleInfo roleInfo, StringBuilder processInfo) {
        if (roleInfo != null && StringUtils.isNotEmpty(roleInfo.getId()) && QueryServiceHelper.exists("perm_role", roleInfo.getId())) {
            return roleInfo.getId();
        }
        DynamicObject role = roleInfo == null || StringUtils.isEmpty(roleInfo.getNumber()) ? null
                : BusinessDataServiceHelper.loadSingle("perm_role", "id", new QFilter("number", "=", roleInfo.getNumber()).toArray());
        if (role == null) {
            fail(processInfo, "角色不存在。", "RoleCache_3");
            return null;
        }
        return role.getString("id");
    }

    // Appends the message to processInfo and answers false.
    public static boolean fail(StringBuilder processInfo, String text, String resId) {
        // With a null processInfo the message is dropped, but the answer is still false.
        if (processInfo != null) {
            processInfo.append(ResManager.loadKDString(text, resId, "bos-mservice-permission"));
        }
        return false;
    }

    // Runs the change in one transaction and clears the permission caches; a failure rolls back and answers false.
    public static boolean run(StringBuilder processInfo, Runnable change) {
        try (TXHandle h = TX.required()) {
            try {
                change.run();
            } catch (RuntimeException e) {
                // A RuntimeException marks the transaction for rollback and returns false; the
                // handle is still closed by try-with-resources.
                h.markRollback();
                if (processInfo != null) {
                    processInfo.append(e.getMessage());
                }
                return false;
            }
        }
        // Caches are cleared only after a successful change and after the handle has closed, so a
        // failed change leaves them as they were.
        CacheMrg.clearAllCache();
        return true;
    }
}
