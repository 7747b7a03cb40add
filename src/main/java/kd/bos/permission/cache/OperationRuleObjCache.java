/*
 * Restricts an entity operation to the rows that meet operation rules, either by testing given
 * primary keys or by returning a combined filter or script. Each entry point fetches the enabled
 * rule objects through ruleObjs, and rule turns each one into a QFilter or a script string.
 * combine ANDs these together, while checkOperationRule tests each rule on its own through
 * DataRuleCache.ids. Tips go through tip into a StringBuilder that the caller passes in. Nothing
 * is cached, so every call queries the rule tables again.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

// Operation rules (perm_operationrule: operation key and condition) set on an entity in an app by enabled rule objects
// (perm_operationruleobj). The operation is allowed on the rows that meet every rule; a director (perm_director) may
// also operate on the rows of the orgs in his charge. Special data permissions are these rules as script or filter.
public class OperationRuleObjCache {

    /**
     * Resource project name passed to ResManager.loadKDString for the localized tip texts.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    /**
     * Covers what rule reads (id for the director lookup, condition, param) and what
     * queryOperationRule copies into a DataRule.
     */
    private static final String RULE_FIELDS = "id, operationrule.id, operationrule.number, operationrule.name, operationrule.condition, operationrule.param";

    /**
     * Every key starts as true and turns false once any rule misses it; the LinkedHashMap keeps
     * the callers' key order. Example: keys 1, 2 and 3, rule A matching {1,2} and rule B matching
     * {1,3}, gives 1=true, 2=false, 3=false, plus one tip for each miss. No app filter is applied
     * here.
     */
    public static Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips) {
        String entity = PermCommonUtil.entityOf(entityNum);
        Map<Object, Boolean> result = new LinkedHashMap<>();
        if (pkIds == null || pkIds.isEmpty()) {
            return result;
        }
        pkIds.forEach(pk -> result.put(pk, true));
        for (DynamicObject obj : ruleObjs(null, entity, operationKey)) {
            // The rule is built as a filter with the user, so a director's orgs widen the match.
            // Keys are compared as strings through String.valueOf.
            Set<String> matched = DataRuleCache.ids(entity, new QFilter("id", "in", pkIds), (QFilter) rule(obj, userId, entity, false));
            for (Object pk : pkIds) {
                if (!matched.contains(String.valueOf(pk))) {
                    result.put(pk, false);
                    tip(sbNotMatchTips, String.format(ResManager.loadKDString("数据%1$s不满足操作规则“%2$s”。", "OperationRuleObjCache_0", SYSTEM_TYPE),
                            pk, obj.getString("operationrule.name")));
                }
            }
        }
        return result;
    }

    public static PermResult getSpecialDataPermFilter(Long userId, String appId, String entityNum, String operationKey) {
        return PermResult.ok(rules(userId, appId, entityNum, operationKey, null, false));
    }

    /**
     * Without a user, no director clause is added, so the script holds only the rule conditions.
     */
    public static String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        return (String) rules(null, appId, entityNum, operationKey, sbNotMatchTips, true);
    }

    public static PermResult getSpecialDataPermScript(Long userId, String appId, String entityNum, String operationKey) {
        return PermResult.ok(rules(userId, appId, entityNum, operationKey, null, true));
    }

    /**
     * With returnFilter, appId and entityNum are used as given, without the resolution done in
     * rules, and the result is null when no rule exists. Otherwise only the first rule object
     * becomes a DataRule.
     */
    public static Object queryOperationRule(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips, boolean returnFilter) {
        DynamicObjectCollection objs = ruleObjs(appId, entityNum, operationKey);
        if (returnFilter) {
            return combine(objs, userId, entityNum, sbNotMatchTips, false);
        }
        if (objs.isEmpty()) {
            return null;
        }
        DynamicObject obj = objs.get(0);
        return new DataRule(obj.getLong("operationrule.id"), obj.getString("operationrule.number"), obj.getString("operationrule.name"),
                entityNum, obj.getString("operationrule.condition"), obj.getString("operationrule.param"));
    }

    // The rules for an app number or id and a form number, as filter or script.
    private static Object rules(Long userId, String appId, String formNum, String operationKey, StringBuilder sbNotMatchTips, boolean asScript) {
        String entity = PermCommonUtil.entityOf(formNum);
        // appId may be an app number. It is first turned into an app id, then resolved against the
        // form before the query.
        String app = PermCommonUtil.getCheckPermAppId_old(PermCommonUtil.getAppIdFromSuspectedAppNum(appId), formNum);
        return combine(ruleObjs(app, entity, operationKey), userId, entity, sbNotMatchTips, asScript);
    }

    // The enabled rule objects of the operation on the entity, in the app when one is given.
    private static DynamicObjectCollection ruleObjs(String appId, String entityNum, String operationKey) {
        return QueryServiceHelper.query("perm_operationruleobj", RULE_FIELDS, new QFilter[] { new QFilter("entitytype", "=", entityNum),
                new QFilter("operationrule.operation_key", "=", operationKey), new QFilter("objenabled", "=", true),
                StringUtils.isEmpty(appId) ? null : new QFilter("bizapp", "=", appId) });
    }

    // Every rule ANDed (null when none), each rule's tip appended.
    private static Object combine(DynamicObjectCollection objs, Long userId, String entityNum, StringBuilder sbNotMatchTips, boolean asScript) {
        QFilter filter = null;
        List<String> scripts = new ArrayList<>();
        for (DynamicObject obj : objs) {
            Object rule = rule(obj, userId, entityNum, asScript);
            if (asScript) {
                scripts.add((String) rule);
            } else {
                filter = filter == null ? (QFilter) rule : filter.and((QFilter) rule);
            }
            // A tip is added for each rule object whether or not any data fails it, so the builder
            // lists every rule that applies.
            tip(sbNotMatchTips, String.format(ResManager.loadKDString("不满足操作规则“%s”的数据不能执行此操作。", "OperationRuleObjCache_1", SYSTEM_TYPE),
                    obj.getString("operationrule.name")));
        }
        // Example: scripts "a=1" and "b=2" give "(a=1) and (b=2)". With no rule objects, both
        // modes return null.
        return !asScript ? filter : scripts.isEmpty() ? null : "(" + String.join(") and (", scripts) + ")";
    }

    // One rule as filter or script; for a director, OR the rows of the orgs in his charge.
    private static Object rule(DynamicObject obj, Long userId, String entityNum, boolean asScript) {
        String condition = obj.getString("operationrule.condition");
        String param = obj.getString("operationrule.param");
        List<Long> orgs = new ArrayList<>();
        // The director lookup runs only when a user is given and the entity has a dimension field.
        // Otherwise the rule is the bare condition.
        String dimField = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        if (userId != null && StringUtils.isNotEmpty(dimField)) {
            QueryServiceHelper.query("perm_director", "org", new QFilter[] { new QFilter("operationruleobj", "=", obj.getLong("id")),
                    new QFilter("director", "=", userId) }).forEach(row -> orgs.add(row.getLong("org")));
        }
        if (asScript) {
            String script = DataRuleCache.script(condition, param);
            // Example: script "s='C'", dimension field f and orgs 10 and 20 give "(s='C') or f in
            // (10,20)".
            return orgs.isEmpty() ? script : "(" + script + ") or " + dimField + " in (" + orgs.stream().map(String::valueOf).collect(Collectors.joining(",")) + ")";
        }
        QFilter filter = QFilter.of(condition, param);
        return orgs.isEmpty() ? filter : filter.or(new QFilter(dimField, "in", orgs));
    }

    private static void tip(StringBuilder sb, String tip) {
        // A null builder means the caller wants no tips. Tips are appended with no separator.
        if (sb != null) {
            sb.append(tip);
        }
    }
}
