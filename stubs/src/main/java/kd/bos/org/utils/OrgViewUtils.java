// Stand-in for the platform's org view utilities: an org's full name for the Yzj service, the names from the root
// of the administrative view ("01") down to the org joined by "_" (the org's own name when it is not in that view).
package kd.bos.org.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgViewUtils {

    public static Map<Long, String> getOrgYzjFullname(List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter[] { new QFilter("view.number", "=", "01") })) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,name", null)) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        Map<Long, String> result = new HashMap<>();
        for (Long orgId : orgIds) {
            if (!names.containsKey(orgId)) {
                continue;
            }
            StringBuilder fullName = new StringBuilder(names.get(orgId));
            Set<Long> seen = new HashSet<>();
            for (Long parent = parents.get(orgId); parent != null && names.containsKey(parent) && seen.add(parent); parent = parents.get(parent)) {
                fullName.insert(0, names.get(parent) + "_");
            }
            result.put(orgId, fullName.toString());
        }
        return result;
    }
}
