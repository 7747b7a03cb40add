package kd.bos.permission.cache;

import java.util.Set;

// A user's function permissions through common roles (their own and their user groups').
public class CommRoleFunPermService {

    // appId + entityNum + permItemId of each held item.
    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        return UserHasPermDimObjCache.getHeldKeys(userId, "role");
    }
}
