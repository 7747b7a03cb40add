package kd.bos.permission.cache.helper;

import java.util.Map;
import java.util.Set;

// Function permissions granted to users directly.
public class DirectAuthorizeHelper {

    public static Map<String, Set<String>> getUserAppEntPermItemStrMap(Set<Long> userIds) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Map<String, Set<String>> getUserDirectAppEntSetMap(long userId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
