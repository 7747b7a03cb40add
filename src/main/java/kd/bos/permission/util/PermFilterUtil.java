package kd.bos.permission.util;

import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

// Query filters from a user's view and data permission.
public class PermFilterUtil {

    public static QFilter getViewPermFilter(Long userId, String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static List<QFilter> getPermAndBdCtrlFilter(String checkRightAppId, String formNum, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }
}
