// Stand-in for the platform's user service: users of orgs, positions, departments, default password.
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserServiceHelper {
    private static final String DEFAULT_PSW = "ChangeMe@1";

    public static Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSubOrg, boolean onlyEnable) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSubOrg, boolean onlyEnable,
            List<Long> userIds) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static List<Long> getAllDepartmentByUserId(long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    // A fixed stand-in default: no caller implies a setting.
    public static String getUserDefaultPsw() {
        return DEFAULT_PSW;
    }
}
