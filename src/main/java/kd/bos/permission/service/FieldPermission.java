/*
 * Reads a user's field control rules through FieldPermissionCache, and copies a user's direct
 * field grants and assigned field schemes to another user with UserDirectPermDuplicator. The
 * summed rule is the single-org lookup called with org 0; the per-org map is taken from the cached
 * rules' dimension rules.
 */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;

// A user's field permission on an entity.
public class FieldPermission {

    // orgId 0: the rules of every org together.
    public static FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        // The request carries the org id as given, so 0 reaches the cache unchanged.
        return FieldPermissionCache.getFieldControlRule(new GetFieldControlRulesReq(userId, appId, entityNum, orgId));
    }

    public static void copyUserFieldPerm(long sourceUserId, long targetUserId) {
        UserDirectPermDuplicator.copyRows("perm_userfieldperm", sourceUserId, targetUserId, null);
    }

    // Copies the field schemes assigned to the user.
    public static void copyUserFps(long sourceUserId, long targetUserId) {
        UserDirectPermDuplicator.copyRows("perm_userfieldscheme", sourceUserId, targetUserId, null);
    }

    // Org id -> the rule on that org.
    public static Map<Long, FieldControlRule> getAllFieldControlRule(long userId, String appId, String entityNum) {
        FieldControlRules rules = FieldPermissionCache.getFieldControlRules(userId, appId, entityNum);
        // When no rules are cached, the result is an empty map rather than null.
        return rules == null ? new HashMap<>(1) : rules.getDimRules();
    }

    public static FieldControlRule getFieldRulesSum(long userId, String appId, String entityNum) {
        // Delegates with org 0, so it returns the same rule as getFieldControlRule called with
        // orgId 0.
        return getFieldControlRule(userId, 0L, appId, entityNum);
    }
}
