package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.User;
import kd.bos.servicehelper.QueryServiceHelper;

// Users by type and user info.
public class UserHelper {

    // The ids of the bos_user rows whose usertype is one of userTypes.
    public static Set<Long> getUserIdSet(String arg1, Set<Long> userTypes) {
        Set<Long> result = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id", new QFilter[] { new QFilter("usertype", "in",
                userTypes.stream().map(String::valueOf).toList()) })) {
            result.add(row.getLong("id"));
        }
        return result;
    }

    // Every requested id maps to a User; its true name is the user's name (null for an unknown user).
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> result = new HashMap<>(8);
        for (Long userId : userIds) {
            result.put(userId, new User());
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, name", new QFilter[] { new QFilter("id", "in", new ArrayList<>(userIds)) })) {
            result.get(row.getLong("id")).setFtruename(row.getString("name"));
        }
        return result;
    }
}
