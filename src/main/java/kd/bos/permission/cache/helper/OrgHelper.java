/*
 * Queries bos_org for id, number and name and wraps each row in an Org keyed by id. getAllOrgMap
 * applies no filter; getOrgMap restricts the query to the given ids.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.Org;
import kd.bos.servicehelper.QueryServiceHelper;

// Organisations by id.
public class OrgHelper {

    public static Map<Long, Org> getAllOrgMap() {
        return orgMap(new QFilter[0]);
    }

    public static Map<Long, Org> getOrgMap(List<Long> orgIds) {
        // Ids with no bos_org row are simply absent from the map.
        return orgMap(new QFilter[] { new QFilter("id", "in", orgIds) });
    }

    private static Map<Long, Org> orgMap(QFilter[] filters) {
        Map<Long, Org> result = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id, number, name", filters)) {
            Org org = new Org();
            org.setOrgId(row.getLong("id"));
            org.setOrgNumber(row.getString("number"));
            org.setOrgName(row.getString("name"));
            // Keyed by the id just set, so a repeated id keeps the last row read.
            result.put(org.getOrgId(), org);
        }
        return result;
    }
}
