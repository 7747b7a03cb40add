// Stand-in for the platform's org view utilities: an org's full name for the Yzj service, the names from the root
// of the administrative view ("01") down to the org joined by "_" (the org's own name when it is not in that view).
package kd.bos.org.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgViewUtils {

    public static Map<Long, String> getOrgYzjFullname(List<Long> orgIds) {
        Map<Long, List<Long>> superiors = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgIds);
        Map<Long, String> names = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id,name", null)) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        Map<Long, String> result = new HashMap<>();
        for (Long orgId : orgIds) {
            if (names.get(orgId) == null) {
                continue;
            }
            StringBuilder fullName = new StringBuilder(names.get(orgId));
            for (Long parent : superiors.get(orgId)) {
                if (!names.containsKey(parent)) {
                    break;
                }
                fullName.insert(0, names.get(parent) + "_");
            }
            result.put(orgId, fullName.toString());
        }
        return result;
    }
}
