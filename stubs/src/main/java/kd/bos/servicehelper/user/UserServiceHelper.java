// Stand-in for the platform's user service: users of orgs, positions, departments, default password. Positions are
// the entry rows of bos_user (entryentity: dpt, isincharge); sub-orgs come from view "01" of bos_org_structure.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    private static final String DEFAULT_PSW = "ChangeMe@1";

    // The users with a position in the orgs (or, with includeSubOrg, their sub-orgs); only enabled users when onlyEnable.
    public static Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSubOrg, boolean onlyEnable) {
        Set<Long> orgs = new HashSet<>(orgIds);
        for (int size = 0; includeSubOrg && size != orgs.size();) {
            size = orgs.size();
            QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] { new QFilter("view.number", "=", "01"),
                    new QFilter("parent", "in", new ArrayList<>(orgs)) }).forEach(row -> orgs.add(row.getLong("org")));
        }
        QFilter filter = new QFilter("entryentity.dpt", "in", new ArrayList<>(orgs));
        Set<Long> result = new HashSet<>();
        QueryServiceHelper.query("bos_user", "id", new QFilter[] { onlyEnable ? filter.and("enable", "=", Boolean.TRUE) : filter })
                .forEach(row -> result.add(row.getLong("id")));
        return result;
    }

    // The same, plus the given users.
    public static Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSubOrg, boolean onlyEnable,
            List<Long> userIds) {
        Set<Long> result = getAllUsersOfOrg(orgIds, includeSubOrg, onlyEnable);
        if (userIds != null) {
            result.addAll(userIds);
        }
        return result;
    }

    // Per known user: {"id": user id, "entryentity": [{"dpt": the department's bos_org row}]}.
    public static List<Map<String, Object>> getPosition(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id, entryentity.dpt", new QFilter[] { new QFilter("id", "in", userIds) })) {
            List<Map<String, DynamicObject>> positions = new ArrayList<>();
            for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
                Map<String, DynamicObject> dpt = new HashMap<>(2);
                dpt.put("dpt", position.getDynamicObject("dpt"));
                positions.add(dpt);
            }
            Map<String, Object> info = new HashMap<>(4);
            info.put("id", user.getPkValue());
            info.put("entryentity", positions);
            result.add(info);
        }
        return result;
    }

    public static List<Long> getAllDepartmentByUserId(long userId) {
        List<Long> result = new ArrayList<>();
        QueryServiceHelper.query("bos_user", "entryentity.dpt dpt", new QFilter[] { new QFilter("id", "=", userId) })
                .forEach(row -> result.add(row.getLong("dpt")));
        result.remove(0L);
        return result;
    }

    // A fixed stand-in default: no caller implies a setting.
    public static String getUserDefaultPsw() {
        return DEFAULT_PSW;
    }
}
