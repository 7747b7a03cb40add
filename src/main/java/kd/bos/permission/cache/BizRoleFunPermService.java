package kd.bos.permission.cache;

import java.util.Set;
import java.util.stream.Collectors;

// A user's function permissions through business roles.
public class BizRoleFunPermService {

    // appId + entityNum + permItemId of each held item.
    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        return UserHasPermDimObjCache.filter(UserHasPermDimObjCache.getHeldGrants(userId), "bizrole", null, null, null, null).stream()
                .map(UserHasPermDimObjCache.Grant::key).collect(Collectors.toSet());
    }
}
