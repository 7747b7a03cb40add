/*
 * Builds, caches and clears a user's data-permission triples for one app and entity. On a miss it
 * merges direct grants with role grants that are expanded over the orgs of each role. The merged
 * list is stored as JSON under the data-perm type for the default expiry, and every call parses
 * the JSON back into arrays. removeAllCache clears the data-perm type and the data-perm-obj type
 * together.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

// The data-permission cache entries.
public class DataPermissionCache {

    // The user's data permissions on the entity, each {org, filter text, parameter}: given to him directly
    // (perm_userdataperm) or by his roles (perm_roledataperm, on the orgs of his perm_userrole rows).
    public static List<String[]> getDataPerms(long userId, String appId, String entityNum) {
        // The key joins the three parts with "|"; for example, user 5, app a1 and entity e1 give
        // "5|a1|e1".
        String key = userId + "|" + appId + "|" + entityNum;
        String cached = CacheMrg.getCache(CacheMrg.getType4DataPerm(), key);
        if (cached == null) {
            List<String[]> perms = new ArrayList<>(8);
            for (DynamicObject row : QueryServiceHelper.query("perm_userdataperm", "org, filter, value",
                    FieldPermissionCache.scope(new QFilter("user", "=", userId), appId, entityNum))) {
                perms.add(new String[] { String.valueOf(row.getLong("org")), row.getString("filter"), row.getString("value") });
            }
            // Maps each role id, as text, to the org ids of the user's grants of that role. An
            // empty map skips the role query.
            Map<String, Set<Long>> roleOrgs = UserHasPermDimObjCache.getRoleDimObjs(userId);
            if (!roleOrgs.isEmpty()) {
                for (DynamicObject row : QueryServiceHelper.query("perm_roledataperm", "role, filter, value",
                        FieldPermissionCache.scope(new QFilter("role", "in", roleOrgs.keySet()), appId, entityNum))) {
                    // One role row yields one triple per org. For example, role r granted on orgs
                    // {10, 20} gives {10, f, v} and {20, f, v}.
                    for (Long org : roleOrgs.get(row.getString("role"))) {
                        perms.add(new String[] { String.valueOf(org), row.getString("filter"), row.getString("value") });
                    }
                }
            }
            // An empty result is cached too, as "[]", so a user without permissions is not queried
            // again until the entry expires or is cleared.
            cached = JSON.toJSONString(perms);
            CacheMrg.putCache(CacheMrg.getType4DataPerm(), key, cached);
        }
        // Parsing on every call returns a new list each time, so a caller can change it without
        // affecting the stored JSON.
        return JSON.parseArray(cached, String[].class);
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4DataPerm());
        CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
    }
}
