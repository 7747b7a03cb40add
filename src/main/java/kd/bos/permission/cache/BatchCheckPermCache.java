package kd.bos.permission.cache;

import java.util.Map;
import java.util.Set;

// Permission-item checks of one form, many items at once.
public class BatchCheckPermCache {

    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNum, Set<String> permItems) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String formNum, Set<String> permItems, boolean needCheckMenuApp) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Map<String, Boolean> getCache4UserHasPermBtns(boolean listView, long userId, long dimObjId, long assistDimObjId, String appId, String formNum) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Map<String, Boolean> getCache4UserHasPermItems(boolean listView, long userId, long dimId, long assistDimId, String appId, String formNum, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Map<String, Boolean> getCache4UserHasPermItems(boolean listView, long userId, long dimId, long assistDimId, String appId, String formNum) {
        throw new UnsupportedOperationException("not yet: function permission");
    }

    public static Map<String, Boolean> getMultiPermItemInfos(long userId, String appId, String formNum) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
