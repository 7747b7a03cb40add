// Stand-in for the platform's organisation service: orgs by view, filters and superiors.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String viewNumber) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisable) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<Long> filterOrgDuty(List<Long> orgIds, String viewNumber) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<Long> filterOrg(List<Long> orgIds, long viewId, boolean onlyEnable, boolean onlyNotFreeze) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
