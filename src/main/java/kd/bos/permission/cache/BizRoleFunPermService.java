package kd.bos.permission.cache;

import java.util.Set;

// A user's function permissions through business roles.
public class BizRoleFunPermService {

    public static Set<String> getUserAppEntPermItemStrSet(Long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
