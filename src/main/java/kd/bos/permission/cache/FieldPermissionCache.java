package kd.bos.permission.cache;

import java.util.Map;

import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;

// Field permission rules of a user on an entity.
public class FieldPermissionCache {

    // Cache type of the field-permission entries.
    static final String TYPE4FIELDPERM = "type4FieldPerm";

    public static PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static FieldControlRule getFieldControlRule(GetFieldControlRulesReq req) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static FieldControlRules getFieldControlRulesV8(GetFieldControlRulesReq req) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE4FIELDPERM);
    }
}
