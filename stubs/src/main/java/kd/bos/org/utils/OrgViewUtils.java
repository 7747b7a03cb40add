// Stand-in for the platform's org view utilities: org full names for the Yzj service.
package kd.bos.org.utils;

import java.util.List;
import java.util.Map;

public class OrgViewUtils {

    public static Map<Long, String> getOrgYzjFullname(List<Long> orgIds) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
