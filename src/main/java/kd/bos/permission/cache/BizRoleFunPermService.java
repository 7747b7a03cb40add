package kd.bos.permission.cache;

import java.util.Set;

// A user's function permissions through business roles.
public class BizRoleFunPermService {

    // appId + entityNum + permItemId of each held item.
    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        return UserHasPermDimObjCache.getHeldKeys(userId, "bizrole");
    }
}
