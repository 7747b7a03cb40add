package kd.bos.permission.cache.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMenuInfo;

// Runtime menus of apps.
public class MenuHelper {

    public static Map<String, List<AppMenuInfo>> getAppIdMenuRuntimeListMap(Set<String> appIds) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
