/*
 * Reads perm_roleperm for the given roles and groups the entity numbers found there by app id.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// Apps and entities covered by roles.
public class PermRoleHelper {

    // appId -> the entities of the roles' function permissions (perm_roleperm).
    public static Map<String, Set<String>> getCommRoleAppEntSetMap(Set<String> roleIds) {
        Map<String, Set<String>> result = new HashMap<>(8);
        // A null or empty role set returns an empty map without querying.
        if (roleIds == null || roleIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("perm_roleperm", "bizapp, entitytype",
                new QFilter[] { new QFilter("role", "in", new ArrayList<>(roleIds)) })) {
            // The same app and entity pair, reached through several roles or items, collapses into
            // one set entry.
            result.computeIfAbsent(row.getString("bizapp"), k -> new HashSet<>()).add(row.getString("entitytype"));
        }
        return result;
    }
}
