package kd.bos.permission.cache.helper;

import java.util.Map;
import java.util.Set;

// Apps and entities covered by roles.
public class PermRoleHelper {

    public static Map<String, Set<String>> getCommRoleAppEntSetMap(Set<String> roleIds) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
