package kd.bos.permission.service;

import java.util.Map;

import kd.bos.permission.api.FieldControlRule;

// A user's field permission on an entity.
public class FieldPermission {

    public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static void copyUserFieldPerm(long sourceUserId, long targetUserId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static void copyUserFps(long sourceUserId, long targetUserId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static Map<Long, FieldControlRule> getAllFieldControlRule(long userId, String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }
}
