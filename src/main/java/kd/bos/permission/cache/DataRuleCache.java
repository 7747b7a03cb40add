/*
 * Reads and writes data rules and their user and role assignments through the query, load, save
 * and delete service helpers, and turns a user's assignments into a QFilter or a script string.
 * Reading goes through parts, which gathers {org, rule, prop} assignments from the user tables and
 * from role grants expanded over the orgs that UserHasPermDimObjCache returns. toParts then keeps
 * only enabled rules, and filter or getDataRuleScript ORs the result. Writes are validated by
 * checkAssign or save, report a failure by appending to processInfo and returning false, and skip
 * duplicates through addRow. The only use of CacheMrg is in removeAllCache.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

// Data rules (perm_datarule) given to users (perm_userdatarule, perm_userdatarule_prop) and roles (perm_roledatarule).
// A user's rules on one (app, entity, item) are ORed; a rule given on an org (directly, or through the org of a role
// grant) holds on that org's rows only. Assign mode "0" replaces the assignments, "1" adds to them.
public class DataRuleCache {

    /**
     * Resource group passed to ResManager for each localized message.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static final String OVERWRITE = "0";
    private static final String APPEND = "1";
    /**
     * Index 0 holds entity-level assignments and is the only table with the overall flag; index 1
     * holds prop-level assignments with a propkey. Several methods choose the table by this index.
     */
    private static final String[] USER_TABLES = { "perm_userdatarule", "perm_userdatarule_prop" };

    /**
     * An org of 0 means the part is bound to no org, as for overall rules. entity is the rule's
     * own entity type; for prop rules, splitPkIds queries base data of that type.
     */
    private record Part(long org, String entity, String propKey, String condition, String param) {
    }

    public static boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        // Without a match, nothing is deleted and the message is appended.
        Set<String> ids = ids("perm_datarule", qfilter);
        if (ids.isEmpty()) {
            return fail(processInfo, ResManager.loadKDString("没有符合条件的数据规则。", "DataRuleCache_0", SYSTEM_TYPE));
        }
        List<Long> ruleIds = ids.stream().map(Long::valueOf).toList();
        // Assignments in all three tables are deleted before the rules, so no assignment is left
        // pointing at a deleted rule id.
        for (String entity : new String[] { USER_TABLES[0], USER_TABLES[1], "perm_roledatarule" }) {
            DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("datarule", "in", ruleIds) });
        }
        DeleteServiceHelper.delete("perm_datarule", new QFilter[] { new QFilter("id", "in", ruleIds) });
        return true;
    }

    public static boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
        // permItemId is null, so rules for any item count. The result is true when at least one
        // enabled rule of the user or his roles is set on the prop.
        return !parts(userId, app(appId, dataEntityType.getName()), dataEntityType.getName(), null, mulBdPropKey, null).isEmpty();
    }

    public static Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        // Both lists are always present, possibly empty, under hasPermPkIds and noPermPkIds.
        Map<Boolean, List<Object>> split = splitPkIds(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds);
        Map<String, Object> result = new HashMap<>(4);
        result.put("hasPermPkIds", split.get(true));
        result.put("noPermPkIds", split.get(false));
        return result;
    }

    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        // Unlike most readers, this passes appId to parts without resolving it through app(). The
        // entity's dimension field ties org-bound rules to their org.
        return filter(parts(userId, appId, entityNum, permItemId, null, null), PermCommonUtil.getCheckPermDimObjFieldKey(entityNum), "");
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        return getDataRuleForBdProp(userId, appId, dataEntityType.getName(), propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
    }

    // The prop's rules (conditions on the referenced base data), ANDed with the base data's own rules when asked.
    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        // No dimension field is passed, so org-bound prop rules are not tied to rows of their org
        // here; dimObjIds only decides which orgs' rules are kept.
        QFilter filter = filter(parts(userId, appId, entityNum, permItemId, propKey, dimObjIds), null, "");
        JSONObject decl = Metadata.entity(entityNum);
        Object field = decl == null || decl.getJSONObject("fields") == null ? null : decl.getJSONObject("fields").get(propKey);
        // A field declaration is either an object with a type entry or a plain string naming the
        // referenced entity.
        String bdEntity = field instanceof JSONObject ? ((JSONObject) field).getString("type") : (String) field;
        if (needLoadBdEntTypeDataRule && bdEntity != null && Metadata.entity(bdEntity) != null) {
            QFilter own = getDataRule(userId, PermCommonUtil.getCheckPermAppId2(appId, bdEntity), bdEntity, permItemId, customParam);
            // When both filters exist they are ANDed; otherwise the one that is not null is
            // returned, and the result is null when neither exists.
            filter = filter == null ? own : own == null ? filter : filter.and(own);
        }
        return filter;
    }

    public static String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        String dimField = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
        List<String> scripts = new ArrayList<>();
        Set<Long> orgs = new LinkedHashSet<>();
        boolean unbound = false;
        for (Part part : parts(userId, app(appId, entityNum), entityNum, permItemId, null, null)) {
            String script = script(part.condition(), part.param());
            // A part is unbound when the entity has no dimension field or its org is 0.
            boolean free = StringUtils.isEmpty(dimField) || part.org() == 0;
            unbound |= free;
            // For example, dimension field org, org 10, condition "amount > ?" and param 5 give
            // "org = 10 and amount > 5".
            scripts.add(free ? script : dimField + " = " + part.org() + " and " + script);
            orgs.add(part.org());
        }
        if (!unbound && !orgs.isEmpty()) {
            // When every part is org-bound, rows of other orgs stay visible. Orgs {10, 20} put
            // "org not in (10,20)" first, so the result reads "(org not in (10,20)) or (org = 10
            // and …) or (…)".
            scripts.add(0, dimField + " not in (" + String.join(",", orgs.stream().map(String::valueOf).toList()) + ")");
        }
        // Returns null when no enabled rule applies.
        return scripts.isEmpty() ? null : "(" + String.join(") or (", scripts) + ")";
    }

    public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam) {
        // appId goes to parts unchanged; matchDataRuleWithoutDim resolves it before calling.
        return filter(parts(userId, appId, entityNum, permItemId, null, dimObjIds), null, "");
    }

    public static List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        return splitPkIds(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds).get(true);
    }

    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        Set<String> keys = new LinkedHashSet<>();
        // A propKey of "" selects the prop table without a propkey filter, so every prop with a
        // rule is returned. The LinkedHashSet keeps first-seen order and drops duplicates.
        parts(userId, app(appId, entityNum), entityNum, null, "", null).forEach(part -> keys.add(part.propKey()));
        return keys;
    }

    public static List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        return splitPkIds(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds).get(false);
    }

    public static Map<String, QFilter> getUserOverAllDataRules(Long userId) {
        Map<String, QFilter> result = new LinkedHashMap<>();
        // overAllParts groups the parts by the rule's entity, and each group becomes its own ORed
        // filter with no dimension binding.
        overAllParts(userId).forEach((entity, parts) -> result.put(entity, filter(parts, null, "")));
        return result;
    }

    public static QFilter getUserOverAllDataRules(Long userId, String entityNum) {
        // An entity without overall rules yields an empty list, for which filter returns null.
        return filter(overAllParts(userId).getOrDefault(entityNum, List.of()), null, "");
    }

    // The overall rules of the bill itself and, through each bill field that references a ruled entity, of that entity.
    public static QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
        JSONObject decl = Metadata.entity(billEntityNum);
        JSONObject fields = decl == null || decl.getJSONObject("fields") == null ? new JSONObject() : decl.getJSONObject("fields");
        QFilter result = null;
        for (Map.Entry<String, List<Part>> ruled : overAllParts(userId).entrySet()) {
            List<String> prefixes = new ArrayList<>();
            // An empty prefix applies the rules to the bill's own properties.
            if (ruled.getKey().equals(billEntityNum)) {
                prefixes.add("");
            }
            fields.forEach((key, field) -> {
                Object type = field instanceof JSONObject ? ((JSONObject) field).get("type") : field;
                if (ruled.getKey().equals(type)) {
                    // The conditions are prefixed with the field key and a dot, so they test the
                    // referenced object's properties. For example, for field key k, a condition
                    // "status = ?" becomes "k.status = ?".
                    prefixes.add(key + ".");
                }
            });
            for (String prefix : prefixes) {
                QFilter filter = filter(ruled.getValue(), null, prefix);
                // Every prefix of every ruled entity is ANDed. The result stays null when the user
                // has no overall rules or none of them touches this bill.
                result = result == null ? filter : result.and(filter);
            }
        }
        return result;
    }

    public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, Map<String, Object> customParam) {
        return match(entityNum, qFilters, getDataRule(userId, appId, entityNum, permItemId, customParam));
    }

    public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam) {
        return match(entityNum, qFilters, getDataRuleWithoutDim(userId, app(appId, entityNum), entityNum, permItemId, dimObjIds, custParam));
    }

    public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        // A null id and an id without a row both fail with the same message.
        DynamicObject row = oldDataRuleId == null ? null : BusinessDataServiceHelper.loadSingle(oldDataRuleId, "perm_datarule");
        if (row == null) {
            return fail(processInfo, String.format(ResManager.loadKDString("数据规则不存在：%s。", "DataRuleCache_1", SYSTEM_TYPE), oldDataRuleId));
        }
        return save(row, dataRuleInfo, processInfo);
    }

    public static boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        // The new row has no primary key yet, so the uniqueness check in save looks at the number
        // only.
        return save(BusinessDataServiceHelper.newDynamicObject("perm_datarule"), dataRuleInfo, processInfo);
    }

    public static DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        List<DataRuleInfo> result = new ArrayList<>();
        // Disabled rules are listed as well, with their enable flag set.
        for (DynamicObject row : QueryServiceHelper.query("perm_datarule", "id, number, name, entitytype, condition, param, enable", qfilter)) {
            DataRuleInfo info = new DataRuleInfo(row.getString("number"), row.getString("name"), row.getString("entitytype"),
                    row.getString("condition"), row.getString("param"));
            info.setId(row.getLong("id"));
            info.setEnable(row.getBoolean("enable"));
            result.add(info);
        }
        return result.toArray(new DataRuleInfo[0]);
    }

    public static DataRulesInfo queryRoleDatatRules(String roleId) {
        DataRulesInfo info = new DataRulesInfo();
        for (DynamicObject row : QueryServiceHelper.query("perm_roledatarule", "bizapp, entitytype, permitem, propkey, datarule",
                new QFilter[] { new QFilter("role", "=", roleId) })) {
            // Role rows are read with propKey included; entity-level role rows carry a null
            // propkey.
            info.getRules().add(rule(row, true));
        }
        return info;
    }

    public static AssignDataRulesInfo queryUserDataRules(Long userId) {
        AssignDataRulesInfo result = new AssignDataRulesInfo();
        // One DataRulesInfo per org and dimension-type pair, grouped by userRules.
        result.getDataRulesInfos().addAll(userRules(userId, null).values());
        return result;
    }

    public static DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType) {
        DataRulesInfo result = new DataRulesInfo(dimObjId, dimType);
        QFilter dim = new QFilter("org", "=", dimObjId);
        if (StringUtils.isNotEmpty(dimType)) {
            dim.and(new QFilter("dimtype", "in", PermCommonUtil.getSuitableDimType(dimType)));
        }
        // The per-dimension groups are flattened into one rule list under the requested dimension.
        userRules(userId, dim).values().forEach(info -> result.getRules().addAll(info.getRules()));
        return result;
    }

    public static DataRulesInfo queryUserDatatRules(Long userId) {
        DataRulesInfo result = new DataRulesInfo();
        userRules(userId, null).values().forEach(info -> result.getRules().addAll(info.getRules()));
        return result;
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4DataRule());
        CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
        CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
    }

    public static boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {
        if (!QueryServiceHelper.exists("perm_role", roleId)) {
            // Only this path checks that the owner exists; the user paths go straight to assign.
            return fail(processInfo, String.format(ResManager.loadKDString("角色不存在：%s。", "DataRuleCache_2", SYSTEM_TYPE), roleId));
        }
        return assign("role", roleId, List.of(dataRulesInfo), assignMode, processInfo, null);
    }

    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {
        // The org filter limits an overwrite to the user's assignments on this dimension object.
        return assign("user", userId, List.of(dataRulesInfo), assignMode, processInfo, new QFilter("org", "=", dataRulesInfo.getDimObjId()));
    }

    public static boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo, String assignMode, StringBuilder processInfo) {
        // Without a dimension filter, an overwrite removes all of the user's non-overall
        // assignments in both tables.
        return assign("user", userId, assignDataRulesInfo.getDataRulesInfos(), assignMode, processInfo, null);
    }

    public static boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList, String assignMode, StringBuilder processInfo) {
        List<Long> ruleIds = ovrallDataRuleList.stream().map(OverAllDataRuleInfo::getDataRuleId).toList();
        if (!checkAssign(assignMode, ruleIds, processInfo)) {
            return false;
        }
        if (OVERWRITE.equals(assignMode)) {
            // An overwrite here removes only overall rows; the user's other assignments are kept.
            DeleteServiceHelper.delete(USER_TABLES[0], new QFilter[] { new QFilter("user", "=", userId), new QFilter("overall", "=", true) });
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (OverAllDataRuleInfo info : ovrallDataRuleList) {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("user", userId);
            values.put("entitytype", info.getEntityNum());
            values.put("datarule", info.getDataRuleId());
            values.put("overall", true);
            // No org is set, so at read time overAllParts treats these rules as unbound.
            addRow(USER_TABLES[0], values, rows);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return true;
    }

    // Ids (as text) of the entity's rows that pass every filter.
    static Set<String> ids(String entityNum, QFilter... filters) {
        Set<String> ids = new HashSet<>();
        // Ids are kept as text so that callers can compare ids from different queries with
        // String.valueOf.
        QueryServiceHelper.query(entityNum, "id", filters).forEach(row -> ids.add(String.valueOf(row.get("id"))));
        return ids;
    }

    // A condition as text, its "?" replaced by the parameter.
    static String script(String condition, String param) {
        // Whole and decimal numbers such as -12 or 3.5 stay bare, and any other value is quoted
        // with its single quotes doubled. A null param becomes the text "null" in the result.
        String value = param == null || param.matches("-?\\d+(\\.\\d+)?") ? param : "'" + param.replace("'", "''") + "'";
        // Every "?" gets the same value; for example, " amount > ? " with param 100 gives "amount
        // > 100".
        return condition.trim().replace("?", String.valueOf(value));
    }

    private static String app(String appId, String entityNum) {
        // appId may be an app number; it is turned into an app id first and then adjusted for the
        // entity.
        return PermCommonUtil.getCheckPermAppId2(PermCommonUtil.getAppIdFromSuspectedAppNum(appId), entityNum);
    }

    private static boolean fail(StringBuilder processInfo, String msg) {
        if (processInfo != null) {
            processInfo.append(msg);
        }
        // Returning false lets callers write return fail(...). A null processInfo drops the
        // message.
        return false;
    }

    // The user's enabled rules on (app, entity, item): his own (prop rules when propKey is given, "" = any prop; any item when permItemId is null) and
    // those of his roles on the orgs of the grants; dimObjIds, when given, keep the rules of those orgs and unbound ones.
    private static List<Part> parts(long userId, String appId, String entityNum, String permItemId, String propKey, List<Long> dimObjIds) {
        boolean prop = propKey != null;
        List<QFilter> scope = new ArrayList<>(List.of(new QFilter("bizapp", "=", appId), new QFilter("entitytype", "=", entityNum)));
        if (permItemId != null) {
            scope.add(new QFilter("permitem", "=", permItemId));
        }
        // A prop key of "" adds no propkey filter, so assignments on any prop match.
        if (StringUtils.isNotEmpty(propKey)) {
            scope.add(new QFilter("propkey", "=", propKey));
        }
        List<Object[]> found = new ArrayList<>();
        List<QFilter> own = new ArrayList<>(scope);
        own.add(new QFilter("user", "=", userId));
        // The prop table has no overall column, so this slot carries no condition there; on the
        // entity table it leaves out overall rows.
        own.add(prop ? null : new QFilter("overall", "=", false));
        for (DynamicObject row : QueryServiceHelper.query(USER_TABLES[prop ? 1 : 0], prop ? "org, datarule, propkey" : "org, datarule", own.toArray(new QFilter[0]))) {
            found.add(new Object[] { row.getLong("org"), row.getLong("datarule"), prop ? row.getString("propkey") : null });
        }
        Map<String, Set<Long>> roleOrgs = UserHasPermDimObjCache.getRoleDimObjs(userId);
        if (!roleOrgs.isEmpty()) {
            // scope is changed only after own copied it, so these two filters never reach the
            // user-table query.
            scope.add(new QFilter("role", "in", roleOrgs.keySet()));
            // The role table holds both kinds of assignment, told apart by whether propkey is set.
            scope.add(new QFilter("propkey", prop ? "is not null" : "is null", null));
            for (DynamicObject row : QueryServiceHelper.query("perm_roledatarule", "role, datarule, propkey", scope.toArray(new QFilter[0]))) {
                // Each role row is expanded into one entry per org on which the user holds that
                // role.
                roleOrgs.get(row.getString("role")).forEach(org -> found.add(new Object[] { org, row.getLong("datarule"), row.getString("propkey") }));
            }
        }
        // For example, dimObjIds [10] keeps org 10 and org 0 entries and drops org 20. A null or
        // empty list keeps every entry.
        found.removeIf(one -> dimObjIds != null && !dimObjIds.isEmpty() && (long) one[0] != 0 && !dimObjIds.contains((Long) one[0]));
        return toParts(found);
    }

    // Assignments {org, rule id, prop key} -> parts of the enabled rules, in order.
    private static List<Part> toParts(List<Object[]> found) {
        if (found.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Long, DynamicObject> rules = new HashMap<>();
        Set<Long> ruleIds = new HashSet<>();
        found.forEach(one -> ruleIds.add((Long) one[1]));
        for (DynamicObject row : QueryServiceHelper.query("perm_datarule", "id, entitytype, condition, param",
                new QFilter[] { new QFilter("id", "in", ruleIds), new QFilter("enable", "=", true) })) {
            rules.put(row.getLong("id"), row);
        }
        List<Part> parts = new ArrayList<>();
        // The order of found is kept, and an assignment found twice yields two parts.
        for (Object[] one : found) {
            DynamicObject rule = rules.get((Long) one[1]);
            if (rule != null) {
                parts.add(new Part((long) one[0], rule.getString("entitytype"), (String) one[2], rule.getString("condition"), rule.getString("param")));
            }
        }
        return parts;
    }

    private static Map<String, List<Part>> overAllParts(Long userId) {
        List<Object[]> found = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(USER_TABLES[0], "datarule",
                new QFilter[] { new QFilter("user", "=", userId), new QFilter("overall", "=", true) })) {
            // Overall assignments become org 0 with no prop, so they are unbound.
            found.add(new Object[] { 0L, row.getLong("datarule"), null });
        }
        Map<String, List<Part>> result = new LinkedHashMap<>();
        // Parts are grouped by the rule's own entity type, not by the entity recorded on the
        // assignment.
        toParts(found).forEach(part -> result.computeIfAbsent(part.entity(), k -> new ArrayList<>()).add(part));
        return result;
    }

    // The parts ORed; a part bound to an org holds on that org's rows when the entity has a dimension field, and
    // rows of orgs without a rule stay free unless an unbound rule holds on every row.
    private static QFilter filter(List<Part> parts, String dimField, String prefix) {
        QFilter result = null;
        Set<Long> orgs = new LinkedHashSet<>();
        boolean unbound = false;
        for (Part part : parts) {
            // The prefix goes in front of the trimmed condition text, and the param is bound by
            // QFilter.of.
            QFilter filter = QFilter.of(prefix + part.condition().trim(), part.param());
            if (StringUtils.isNotEmpty(dimField) && part.org() != 0) {
                filter = new QFilter(dimField, "=", part.org()).and(filter);
                orgs.add(part.org());
            } else {
                unbound = true;
            }
            result = result == null ? filter : result.or(filter);
        }
        // For example, parts bound to orgs 10 and 20 give (dim not in [10, 20]) or (dim = 10 and
        // c1) or (dim = 20 and c2). Any unbound part returns the plain OR, and an empty list
        // returns null.
        return unbound || orgs.isEmpty() ? result : new QFilter(dimField, "not in", new ArrayList<>(orgs)).or(result);
    }

    // Each row the filters select, keyed by its id, with whether it meets the rule (no rule: every row).
    private static Map<Object, Boolean> match(String entityNum, QFilter[] qFilters, QFilter rule) {
        List<QFilter> filters = new ArrayList<>(qFilters == null ? List.of() : List.of(qFilters));
        Map<Object, Boolean> result = new LinkedHashMap<>();
        // Every selected row is first marked true, keyed by its id as returned.
        QueryServiceHelper.query(entityNum, "id", filters.toArray(new QFilter[0])).forEach(row -> result.put(row.get("id"), true));
        if (rule != null && !result.isEmpty()) {
            filters.add(rule);
            // A second query with the rule added finds the rows that pass. Ids are compared as
            // text because ids returns strings.
            Set<String> matched = ids(entityNum, filters.toArray(new QFilter[0]));
            result.replaceAll((id, ok) -> matched.contains(String.valueOf(id)));
        }
        return result;
    }

    // The selected base data split by the prop's rules (conditions on the rule's entity): true = permitted.
    private static Map<Boolean, List<Object>> splitPkIds(long userId, String appId, IDataEntityType dataEntityType, String propKey, List<Object> selectedPkIds, List<Long> dimObjIds) {
        String entityNum = dataEntityType.getName();
        List<Part> parts = parts(userId, app(appId, entityNum), entityNum, null, propKey, dimObjIds);
        Collection<Object> selected = selectedPkIds == null ? List.of() : selectedPkIds;
        // The query runs on the entity of the first part's rule, for all parts. With no rules or
        // no selection, able stays null and every selected id counts as permitted.
        Set<String> able = parts.isEmpty() || selected.isEmpty() ? null
                : ids(parts.get(0).entity(), new QFilter("id", "in", selected), filter(parts, null, ""));
        Map<Boolean, List<Object>> result = new HashMap<>(4);
        result.put(true, new ArrayList<>());
        result.put(false, new ArrayList<>());
        // Each selected id goes into exactly one list, in the order of the selection.
        selected.forEach(pk -> result.get(able == null || able.contains(String.valueOf(pk))).add(pk));
        return result;
    }

    private static boolean save(DynamicObject row, DataRuleInfo info, StringBuilder processInfo) {
        String msg = null;
        // The checks run in order: required fields, then a unique number, then a condition that
        // can be queried. The first failure gives the message.
        if (info == null || StringUtils.isEmpty(info.getNumber()) || StringUtils.isEmpty(info.getName()) || StringUtils.isEmpty(info.getEntityNum())) {
            msg = ResManager.loadKDString("数据规则的编码、名称和实体不能为空。", "DataRuleCache_3", SYSTEM_TYPE);
        } else if (QueryServiceHelper.exists("perm_datarule", new QFilter[] { new QFilter("number", "=", info.getNumber()),
                row.getPkValue() == null ? null : new QFilter("id", "!=", row.getPkValue()) })) {
            msg = String.format(ResManager.loadKDString("数据规则编码已存在：%s。", "DataRuleCache_4", SYSTEM_TYPE), info.getNumber());
        } else {
            try {
                // The query result is ignored. Building and running the filter on the rule's
                // entity is the test, and any runtime exception marks the condition invalid.
                QueryServiceHelper.exists(info.getEntityNum(), new QFilter[] { QFilter.of(info.getCondition(), info.getParam()) });
            } catch (RuntimeException e) {
                msg = String.format(ResManager.loadKDString("数据规则的条件无效：%s。", "DataRuleCache_5", SYSTEM_TYPE), info.getCondition());
            }
        }
        if (msg != null) {
            return fail(processInfo, msg);
        }
        row.set("number", info.getNumber());
        row.set("name", info.getName());
        row.set("entitytype", info.getEntityNum());
        row.set("condition", info.getCondition());
        row.set("param", info.getParam());
        row.set("enable", info.isEnable());
        SaveServiceHelper.save(new DynamicObject[] { row });
        // The saved id is written back to info, so a caller of newDataRule can read it.
        info.setId(row.getLong("id"));
        return true;
    }

    private static boolean checkAssign(String assignMode, List<Long> ruleIds, StringBuilder processInfo) {
        // Only "0" (overwrite) and "1" (append) are accepted.
        if (!OVERWRITE.equals(assignMode) && !APPEND.equals(assignMode)) {
            return fail(processInfo, String.format(ResManager.loadKDString("不支持的分配模式：%s。", "DataRuleCache_6", SYSTEM_TYPE), assignMode));
        }
        Set<String> missing = new LinkedHashSet<>();
        ruleIds.forEach(id -> missing.add(String.valueOf(id)));
        // The ids that exist come back as text, so the comparison is done as text. The missing ids
        // are listed once each, in input order.
        missing.removeAll(ids("perm_datarule", new QFilter("id", "in", ruleIds)));
        // The || stops at the first true operand, so fail runs only when some id is missing.
        return missing.isEmpty() || fail(processInfo, String.format(ResManager.loadKDString("数据规则不存在：%s。", "DataRuleCache_1", SYSTEM_TYPE), String.join(",", missing)));
    }

    // owner: "user" or "role"; dim: the dimension a user assignment replaces (null: all of the owner's rules).
    private static boolean assign(String owner, Object ownerId, List<DataRulesInfo> infos, String assignMode, StringBuilder processInfo, QFilter dim) {
        List<Long> ruleIds = new ArrayList<>();
        // Rule ids from every info are checked before any deletion, so a bad id leaves the stored
        // assignments unchanged.
        infos.forEach(info -> info.getRules().forEach(rule -> ruleIds.add(rule.dataRuleId())));
        if (!checkAssign(assignMode, ruleIds, processInfo)) {
            return false;
        }
        boolean role = "role".equals(owner);
        if (OVERWRITE.equals(assignMode)) {
            for (String entity : role ? new String[] { "perm_roledatarule" } : USER_TABLES) {
                // The overall rows of the entity table are kept; the dimension filter, when given,
                // narrows the deletion to one org.
                DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter(owner, "=", ownerId), dim, entity.equals(USER_TABLES[0]) ? new QFilter("overall", "=", false) : null });
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DataRulesInfo info : infos) {
            for (DataRulesInfo.Rule rule : info.getRules()) {
                boolean prop = StringUtils.isNotEmpty(rule.propKey());
                Map<String, Object> values = new LinkedHashMap<>();
                values.put(owner, ownerId);
                if (!role) {
                    // Only user rows store an org and a dimension type. Role rows get their orgs
                    // from the role grants when parts reads them.
                    values.put("org", info.getDimObjId());
                    values.put("dimtype", info.getDimType());
                }
                values.put("bizapp", rule.appId());
                values.put("entitytype", rule.entityNum());
                values.put("permitem", rule.permItemId());
                values.put("datarule", rule.dataRuleId());
                // Role rows always set propkey, null for entity-level rules. User entity rows set
                // overall to false, and user prop rows set propkey.
                if (role || prop) {
                    values.put("propkey", prop ? rule.propKey() : null);
                } else {
                    values.put("overall", false);
                }
                addRow(role ? "perm_roledatarule" : USER_TABLES[prop ? 1 : 0], values, rows);
            }
        }
        // All new rows are saved in one call, after any deletions.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return true;
    }

    // A new row with these values, unless the store already holds an equal one.
    private static void addRow(String entity, Map<String, Object> values, List<DynamicObject> rows) {
        // One equality filter per value; the row is added only if no stored row matches all of
        // them.
        QFilter[] same = values.entrySet().stream().map(e -> new QFilter(e.getKey(), "=", e.getValue())).toArray(QFilter[]::new);
        if (!QueryServiceHelper.exists(entity, same)) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            values.forEach(row::set);
            rows.add(row);
        }
    }

    private static DataRulesInfo.Rule rule(DynamicObject row, boolean prop) {
        return new DataRulesInfo.Rule(row.getString("bizapp"), row.getString("entitytype"), row.getString("permitem"),
                prop ? row.getString("propkey") : null, row.getLong("datarule"));
    }

    // The user's own rules (not the overall ones) by dimension object.
    private static Map<String, DataRulesInfo> userRules(Long userId, QFilter dim) {
        Map<String, DataRulesInfo> result = new LinkedHashMap<>();
        for (String entity : USER_TABLES) {
            boolean prop = entity.equals(USER_TABLES[1]);
            QFilter[] filters = { new QFilter("user", "=", userId), dim, prop ? null : new QFilter("overall", "=", false) };
            for (DynamicObject row : QueryServiceHelper.query(entity, "org, dimtype, bizapp, entitytype, permitem, datarule" + (prop ? ", propkey" : ""), filters)) {
                // A missing org is kept as null and appears as "null" in the grouping key.
                Long org = row.get("org") == null ? null : row.getLong("org");
                // For example, org 10 with dimension type t groups under "10|t".
                result.computeIfAbsent(org + "|" + row.getString("dimtype"), k -> new DataRulesInfo(org, row.getString("dimtype")))
                        .getRules().add(rule(row, prop));
            }
        }
        return result;
    }
}
