package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermDimObjCache.Grant;

// Function permissions granted to users directly (perm_userperm).
public class DirectAuthorizeHelper {

    // String.valueOf(userId) -> appId + entityNum + permItemId of each held item.
    public static Map<String, Set<String>> getUserAppEntPermItemStrMap(Set<Long> userIds) {
        Map<String, Set<String>> result = new HashMap<>(8);
        for (Long userId : userIds) {
            result.put(String.valueOf(userId), UserHasPermDimObjCache.getHeldKeys(userId, "direct"));
        }
        return result;
    }

    // appId -> the entities of the user's direct grants.
    public static Map<String, Set<String>> getUserDirectAppEntSetMap(long userId) {
        Map<String, Set<String>> result = new HashMap<>(8);
        for (Grant grant : UserHasPermDimObjCache.filter(UserHasPermDimObjCache.getUserGrants(userId), "direct", null, null, null, null)) {
            result.computeIfAbsent(grant.appId(), k -> new HashSet<>()).add(grant.entityNum());
        }
        return result;
    }
}
