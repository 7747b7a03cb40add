// Stand-in for the platform's organisation service: orgs by view, filters and superiors, over bos_org_structure
// (org, view, parent, isfreeze), bos_org (enable) and bos_org_viewschema (number).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    // The enabled orgs of the view.
    public static List<Long> getAllOrg(String viewNumber) {
        return getAllOrgByViewNumber(viewNumber, false);
    }

    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisable) {
        QFilter filter = new QFilter("view.number", "=", viewNumber);
        return orgs(includeDisable ? filter : filter.and("org.enable", "=", "1"));
    }

    // The given orgs that belong to the view.
    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        return orgs(new QFilter("view.number", "=", viewNumber).and("org", "in", orgIds));
    }

    // The given orgs of the view (by id), only the enabled ones and/or only the not frozen ones.
    public static List<Long> filterOrg(List<Long> orgIds, long viewId, boolean onlyEnable, boolean onlyNotFreeze) {
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }
        QFilter filter = new QFilter("view", "=", viewId).and("org", "in", orgIds);
        if (onlyEnable) {
            filter = filter.and("org.enable", "=", "1");
        }
        if (onlyNotFreeze) {
            filter = filter.and("isfreeze", "=", Boolean.FALSE);
        }
        return orgs(filter);
    }

    // For each org, its parent, the parent's parent and so on within the view (the org itself excluded).
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org, parent",
                new QFilter[] { new QFilter("view.number", "=", viewNumber) })) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        Map<Long, List<Long>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            List<Long> superiors = new ArrayList<>();
            Long parent = parents.get(orgId);
            while (parent != null && parent != 0L && !parent.equals(orgId) && !superiors.contains(parent)) {
                superiors.add(parent);
                parent = parents.get(parent);
            }
            result.put(orgId, superiors);
        }
        return result;
    }

    private static List<Long> orgs(QFilter filter) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] { filter })) {
            result.add(row.getLong("org"));
        }
        return result;
    }
}
