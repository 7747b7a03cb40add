package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;

import kd.bos.permission.model.PermResult;

// Operation rules and special data permissions.
public class OperationRuleObjCache {

    public static Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static PermResult getSpecialDataPermFilter(Long userId, String appId, String entityNum, String operationKey) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static PermResult getSpecialDataPermScript(Long userId, String appId, String entityNum, String operationKey) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static Object queryOperationRule(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips, boolean returnFilter) {
        throw new UnsupportedOperationException("not yet: data permission");
    }
}
