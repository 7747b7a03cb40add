package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

// Field permission rules of a user on an entity.
public class FieldPermissionCache {

    // Cache type of the field-permission entries.
    private static final String TYPE4FIELDPERM = "type4FieldPerm";

    // Each row with a primary key gets the rule of the org in its dimension field (the main org when none), or the
    // sum of all rules when the entity has no dimension.
    public static PermRes<Map<String, FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req) {
        String field = StringUtils.isNotEmpty(req.getDataDimensionField()) ? req.getDataDimensionField() : req.getMainOrg();
        boolean byDim = StringUtils.isNotEmpty(field) && StringUtils.isNotEmpty(req.getDimension()) && !"DIM_NULL".equals(req.getDimension());
        Map<String, FieldControlRule> map = new HashMap<>(16);
        for (DynamicObject row : req.getDoc()) {
            if (row.getPkValue() != null) {
                map.put(String.valueOf(row.getPkValue()), ruleOf(req.getFieldControlRules(), byDim ? row.getLong(field) : 0L));
            }
        }
        return new PermRes<>(0, null, map);
    }

    public static FieldControlRule getFieldControlRule(GetFieldControlRulesReq req) {
        FieldControlRules rules = getFieldControlRules(req.getUserId(), req.getAppId(), req.getEntNum());
        return ruleOf(rules, req.getDimId() == null ? 0L : req.getDimId());
    }

    // null when the user has no field rule on the entity; appId empty = every app.
    public static FieldControlRules getFieldControlRules(long userId, String appId, String entityNum) {
        String key = userId + "|" + appId + "|" + entityNum;
        String cached = CacheMrg.getCache(TYPE4FIELDPERM, key);
        if (cached == null) {
            cached = JSON.toJSONString(load(userId, appId, entityNum));
            CacheMrg.putCache(TYPE4FIELDPERM, key, cached);
        }
        return JSON.parseObject(cached, FieldControlRules.class);
    }

    public static FieldControlRules getFieldControlRulesV8(GetFieldControlRulesReq req) {
        return getFieldControlRules(req.getUserId(), req.getAppId(), req.getEntNum());
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE4FIELDPERM);
    }

    // The rule on one org, or the sum of the rules on all orgs for dimId 0; never null.
    private static FieldControlRule ruleOf(FieldControlRules rules, long dimId) {
        FieldControlRule sum = newRule();
        if (rules != null && rules.getDimRules() != null) {
            rules.getDimRules().forEach((dim, rule) -> {
                if (dimId == 0L || dim == dimId) {
                    merge(sum.getCanNotReadRuleFields(), rule.getCanNotReadRuleFields());
                    merge(sum.getCanNotWriteRuleFields(), rule.getCanNotWriteRuleFields());
                    merge(sum.getCanNotReadFields(), rule.getCanNotReadFields());
                    merge(sum.getCanNotWriteFields(), rule.getCanNotWriteFields());
                }
            });
        }
        return sum;
    }

    private static void merge(Collection<String> to, Collection<String> from) {
        for (String field : from == null ? new ArrayList<String>(0) : from) {
            if (!to.contains(field)) {
                to.add(field);
            }
        }
    }

    private static FieldControlRule newRule() {
        FieldControlRule rule = new FieldControlRule();
        rule.setCanNotReadRuleFields(new ArrayList<>());
        rule.setCanNotWriteRuleFields(new ArrayList<>());
        rule.setCanNotReadFields(new HashSet<>());
        rule.setCanNotWriteFields(new HashSet<>());
        return rule;
    }

    // Rules given to the user directly (perm_userfieldperm), by field schemes assigned to him (perm_userfieldscheme)
    // and by schemes of his roles (perm_rolefieldscheme, on the orgs of his perm_userrole rows). A field he may not
    // read he may not write either.
    private static FieldControlRules load(long userId, String appId, String entityNum) {
        Map<Long, FieldControlRule> dimRules = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_userfieldperm", "org, field, noread, nowrite",
                scope(new QFilter("user", "=", userId), appId, entityNum))) {
            add(dimRules, row.getLong("org"), row);
        }
        Map<Long, Set<Long>> schemeOrgs = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_userfieldscheme", "org, fieldscheme",
                new QFilter("user", "=", userId).toArray())) {
            schemeOrgs.computeIfAbsent(row.getLong("fieldscheme"), k -> new HashSet<>()).add(row.getLong("org"));
        }
        Map<String, Set<Long>> roleOrgs = UserHasPermDimObjCache.getRoleDimObjs(userId);
        if (!roleOrgs.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("perm_rolefieldscheme", "role, fieldscheme",
                    new QFilter("role", "in", roleOrgs.keySet()).toArray())) {
                schemeOrgs.computeIfAbsent(row.getLong("fieldscheme"), k -> new HashSet<>()).addAll(roleOrgs.get(row.getString("role")));
            }
        }
        if (!schemeOrgs.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("perm_fieldscheme",
                    "id, entryentity.field field, entryentity.noread noread, entryentity.nowrite nowrite",
                    scope(new QFilter("id", "in", schemeOrgs.keySet()), appId, entityNum))) {
                for (Long org : schemeOrgs.get(row.getLong("id"))) {
                    add(dimRules, org, row);
                }
            }
        }
        if (dimRules.isEmpty()) {
            return null;
        }
        FieldControlRules rules = new FieldControlRules();
        rules.setDimRules(dimRules);
        return rules;
    }

    private static void add(Map<Long, FieldControlRule> dimRules, long org, DynamicObject row) {
        String field = row.getString("field");
        boolean noRead = row.getBoolean("noread");
        boolean noWrite = row.getBoolean("nowrite");
        if (StringUtils.isEmpty(field) || !noRead && !noWrite) {
            return;
        }
        FieldControlRule rule = dimRules.computeIfAbsent(org, k -> newRule());
        List<String> one = List.of(field);
        if (noRead) {
            merge(rule.getCanNotReadRuleFields(), one);
            merge(rule.getCanNotReadFields(), one);
        }
        if (noWrite) {
            merge(rule.getCanNotWriteRuleFields(), one);
        }
        merge(rule.getCanNotWriteFields(), one);
    }

    // The filters of a user's (or role's) rows on the entity, and on the app unless appId is empty.
    static QFilter[] scope(QFilter owner, String appId, String entityNum) {
        owner.and(new QFilter("entitytype", "=", entityNum));
        return (StringUtils.isEmpty(appId) ? owner : owner.and(new QFilter("bizapp", "=", appId))).toArray();
    }
}
