/*
 * Works out, from form and entity metadata and the perm_* tables, which app checks permissions for
 * an entity, which field, dimension and org view scheme govern its data permission, and whether
 * permission settings are switched on. Most lookups first map a form number to its entity through
 * getEntityNumByFormNum, by way of entityOf or entityType, so callers may pass either number. App
 * resolution combines the form's own app with the rows of perm_bizobjapp. View-scheme resolution
 * walks org-field metadata, perm_custviewscheme and bos_org_viewschema in turn. The old-admin
 * switch is kept in CacheMrg; the other queries are repeated on every call.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

// Common permission utilities: app-id resolution, entity permission metadata and settings.
public class PermCommonUtil {

    private static final String KEY_OLD_ADMIN = "enableOldAdmin";
    // The clouds in which a super admin without business operations still sees menus: the system clouds.
    private static final List<String> SYS_CLOUD_IDS = Arrays.asList("83bfebc800000bac", "0QLCSO6KKZC9");
    // The built-in user that alone keeps the fixed system menus hidden from every other admin.
    private static final Long BUILT_IN_USER_ID = 10L;
    /**
     * Number returned whenever no view scheme id can be resolved: the entity is unknown, or
     * neither the field, a custom row nor an org function gives one.
     */
    private static final String DEFAULT_VIEW = "15";

    // A perm_setting row with value "1" or "true" switches a setting on; absent means off.
    static boolean isSettingOn(String number) {
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_setting", "value",
                new QFilter[] { new QFilter("number", "=", number) });
        // Only the first matching row counts. An empty result gives null, which neither comparison
        // matches, so the setting reads as off. Example: "TRUE" is on, while "yes" and "0" are
        // off.
        String value = rows.isEmpty() ? null : rows.get(0).getString("value");
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * True only when the id resolves to an all-user app and no perm_bizobjapp row relates that app
     * to the entity. An empty or unknown app id gives false.
     */
    public static boolean checkPermInAllUserApp(String checkPermAppId, String entityNum) {
        AppInfo appInfo = StringUtils.isEmpty(checkPermAppId) ? null : AppHelper.getMetaAppInfo(checkPermAppId);
        return appInfo != null && appInfo.isAllUserApp() && !QueryServiceHelper.exists("perm_bizobjapp",
                new QFilter[] { new QFilter("bizapp", "=", appInfo.getId()), new QFilter("bizobj", "=", entityOf(entityNum)) });
    }

    /**
     * Reads every admin-domain entry row on each call, with no cache, and keeps only the apps that
     * are also in appIds. Null or empty appIds returns an empty set without querying.
     */
    public static Set<String> getAdminDomainAppIdNoCache(Set<String> appIds) {
        Set<String> result = new HashSet<>(8);
        if (appIds == null || appIds.isEmpty()) {
            return result;
        }
        // The apps of the admin domains: the entry rows of perm_admindomain.
        for (DynamicObject row : QueryServiceHelper.query("perm_admindomain", "entryentity.bizapp bizapp", new QFilter[0])) {
            result.add(row.getString("bizapp"));
        }
        // Narrows the full admin-domain app list to the requested ids.
        result.retainAll(appIds);
        return result;
    }

    /**
     * Ordered list without repeats: the form's own app first, then each app related to the entity
     * in perm_bizobjapp, in query order. getCheckPermAppId relies on this order when it falls back
     * to the first element.
     */
    public static List<String> getAllCheckPermAppIds(String entityNum) {
        List<String> appIds = new ArrayList<>(4);
        if (StringUtils.isEmpty(entityNum)) {
            return appIds;
        }
        String oriAppId = FormHelper.getAppIdByFormNum(Collections.singletonList(entityNum)).get(entityNum);
        if (StringUtils.isNotEmpty(oriAppId)) {
            appIds.add(oriAppId);
        }
        // The relation is stored against the entity number, so a form number is mapped through
        // entityOf first.
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_bizobjapp", "bizapp",
                new QFilter[] { new QFilter("bizobj", "=", entityOf(entityNum)) });
        for (DynamicObject row : rows) {
            String appId = row.getString("bizapp");
            if (StringUtils.isNotEmpty(appId) && !appIds.contains(appId)) {
                appIds.add(appId);
            }
        }
        return appIds;
    }

    public static List<String> getAllUserAppIds() {
        List<String> appIds = new ArrayList<>(8);
        // Scans every app id in the apps metadata section and keeps those whose app info is
        // flagged all-user.
        for (String appId : Metadata.section("apps").keySet()) {
            if (AppHelper.getMetaAppInfo(appId).isAllUserApp()) {
                appIds.add(appId);
            }
        }
        return appIds;
    }

    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
        AppInfo appInfo = StringUtils.isEmpty(appIdOrNum) ? null : AppHelper.getMetaAppInfo(appIdOrNum);
        // Accepts an app id or an app number. When app info is found, its id is returned;
        // otherwise the input comes back unchanged, including null or empty.
        return appInfo == null ? appIdOrNum : appInfo.getId();
    }

    // All-user app -> the entities still permission-checked there: those related to the app in perm_bizobjapp.
    public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        Map<String, List<String>> result = new HashMap<>(8);
        List<String> allUserAppIds = getAllUserAppIds();
        // With no all-user app, the "in" query is skipped and an empty map is returned.
        if (allUserAppIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_bizobjapp", "bizapp, bizobj",
                new QFilter[] { new QFilter("bizapp", "in", allUserAppIds) });
        for (DynamicObject row : rows) {
            // Groups entities by app. An app with no rows gets no key, so the key set holds only
            // the all-user apps that still check at least one entity.
            result.computeIfAbsent(row.getString("bizapp"), k -> new ArrayList<>(8)).add(row.getString("bizobj"));
        }
        return result;
    }

    public static List<String> getCheckPermAllUserAppIdList() {
        // A new list of the map's keys; its order follows the HashMap and is not defined.
        return new ArrayList<>(getCheckPermAllUserAppEntMap().keySet());
    }

    // The given app when it checks the entity (its own app or one related in perm_bizobjapp), else the entity's first check app.
    public static String getCheckPermAppId(String appId, String entityNum) {
        List<String> appIds = getAllCheckPermAppIds(entityNum);
        // Example: with appIds [A, B], appId B returns B, while appId C or an empty appId returns
        // A. When the entity has no check app at all, the given appId is returned as it is, even
        // if empty.
        if (appIds.isEmpty() || (StringUtils.isNotEmpty(appId) && appIds.contains(appId))) {
            return appId;
        }
        return appIds.get(0);
    }

    /**
     * Gives the same result as getCheckPermAppId.
     */
    public static String getCheckPermAppId2(String appId, String entityNum) {
        return getCheckPermAppId(appId, entityNum);
    }

    /**
     * The map is not read; the result is that of getCheckPermAppId.
     */
    public static String getCheckPermAppId2(String appId, String entityNum, Map<String, Object> paramMap) {
        return getCheckPermAppId(appId, entityNum);
    }

    // Operation rules keep the given app; only a missing app falls back to the form's own app.
    public static String getCheckPermAppId_old(String appId, String entityNum) {
        // Example: appId "x" returns "x" whatever the entity. An empty appId with entity "e"
        // returns the app owning form "e", or null when there is none.
        if (StringUtils.isNotEmpty(appId) || StringUtils.isEmpty(entityNum)) {
            return appId;
        }
        return FormHelper.getAppIdByFormNum(Collections.singletonList(entityNum)).get(entityNum);
    }

    public static String getCheckPermAppId_old(String appId, String entityNum, Map<String, Object> paramMap) {
        // The entOriAppIdMap entry (entity number to app id) replaces the form lookup, but only
        // when appId is empty. Its value is returned even when the entity is missing from it and
        // the value is null.
        Object oriAppIdMap = paramMap == null ? null : paramMap.get("entOriAppIdMap");
        if (StringUtils.isEmpty(appId) && oriAppIdMap instanceof Map) {
            return (String) ((Map<?, ?>) oriAppIdMap).get(entityNum);
        }
        return getCheckPermAppId_old(appId, entityNum);
    }

    public static String getCheckPermDimObjFieldKey(String entityNum) {
        MainEntityType dataEntityType = entityType(entityNum);
        // Empty when the entity is unknown or is not under dimension control.
        if (dataEntityType == null || !needDimControl(entityNum)) {
            return "";
        }
        String field = getCheckPermDimObjFieldKey(dataEntityType, "1");
        // Uses the level-1 data dimension field and falls back to the main org field key when that
        // field is empty.
        return StringUtils.isEmpty(field) ? nvl(dataEntityType.getMainOrg()) : field;
    }

    public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String ctrlLevel) {
        PermissionControlType permCtrl = dataEntityType.getPermissionControlType();
        if (permCtrl == null) {
            return "";
        }
        // ctrlLevel "2" selects the assist dimension field. Any other value, null included,
        // selects the main data dimension field.
        return nvl("2".equals(ctrlLevel) ? permCtrl.getDataAssistDimensionField() : permCtrl.getDataDimensionField());
    }

    public static Map<String, String> getCheckPermEntityAppMap3New(String appId, List<String> entityNums, Map<String, Object> paramMap) {
        return getCheckPermEntityAppMapNew(appId, entityNums, paramMap);
    }

    /**
     * Resolves each entity on its own through getCheckPermAppId; paramMap is not read. Null
     * entityNums gives an empty map, and duplicate numbers collapse into one key.
     */
    public static Map<String, String> getCheckPermEntityAppMapNew(String appId, List<String> entityNums, Map<String, Object> paramMap) {
        Map<String, String> result = new HashMap<>(16);
        if (entityNums != null) {
            for (String entityNum : entityNums) {
                result.put(entityNum, getCheckPermAppId(appId, entityNum));
            }
        }
        return result;
    }

    public static String getCheckPermOrg(String entityNum, String ctrlLevel) {
        MainEntityType dataEntityType = entityType(entityNum);
        // Returns a dimension field key for ctrlLevel, not an org id. An unknown entity gives an
        // empty string.
        return dataEntityType == null ? "" : getCheckPermOrg(dataEntityType, ctrlLevel);
    }

    public static String getCheckPermOrg(MainEntityType dataEntityType, String ctrlLevel) {
        return getCheckPermDimObjFieldKey(dataEntityType, ctrlLevel);
    }

    public static String getDimTypeByEntityNum(String entityNum) {
        MainEntityType dataEntityType = entityType(entityNum);
        // The dimension type comes from the entity's permission control type; an unknown entity
        // gives an empty string.
        return dataEntityType == null ? "" : nvl(dataEntityType.getPermissionControlType().getDimension());
    }

    public static String getEntityNumByFormNum(String formNum) {
        // A number resolves when it is a declared form or a declared entity, and the entity type
        // id is then read from the form config. Empty or undeclared numbers give null, which
        // entityOf and entityType use to decide whether a known form was passed.
        if (StringUtils.isEmpty(formNum) || !Metadata.section("forms").containsKey(formNum) && Metadata.entity(formNum) == null) {
            return null;
        }
        return FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
    }

    public static Map<String, String> getEntityNumsByFormNums(List<String> formNums) {
        Map<String, String> result = new HashMap<>(16);
        if (formNums != null) {
            for (String formNum : formNums) {
                String entityNum = getEntityNumByFormNum(formNum);
                // Forms that resolve to null are left out, so the map can be smaller than the
                // input.
                if (entityNum != null) {
                    result.put(formNum, entityNum);
                }
            }
        }
        return result;
    }

    /**
     * Returns the menus' form ids in menu order, without blanks or repeats. Null menus give an
     * empty list.
     */
    public static List<String> getFormNumFromMenuMeta(List<AppMenuInfo> menus) {
        List<String> formNums = new ArrayList<>(16);
        if (menus != null) {
            for (AppMenuInfo menu : menus) {
                if (StringUtils.isNotEmpty(menu.getFormId()) && !formNums.contains(menu.getFormId())) {
                    formNums.add(menu.getFormId());
                }
            }
        }
        return formNums;
    }

    /**
     * Maps the forms to entities and keeps each distinct entity that has at least one permission
     * item. When entityPermItemMap is given, it receives a copy of each kept entity's items as a
     * side output; paramMap is not read.
     */
    public static List<String> getHasBindPermFormNums(List<String> formNums, Map<String, Set<String>> entityPermItemMap, Map<String, Object> paramMap) {
        List<String> entityNums = new ArrayList<>(16);
        for (String entityNum : getEntityNumsByFormNums(formNums).values()) {
            Set<String> permItems = EntityMetadataCache.getPermissionItems(entityNum);
            if (!permItems.isEmpty() && !entityNums.contains(entityNum)) {
                entityNums.add(entityNum);
                if (entityPermItemMap != null) {
                    entityPermItemMap.put(entityNum, new HashSet<>(permItems));
                }
            }
        }
        return entityNums;
    }

    // Menus whose form is not published: neither a form nor an entity of that number is declared.
    public static List<String> getNotPublishedMenuIdByAppNum(String appNum) {
        List<String> menuIds = new ArrayList<>(8);
        List<AppMenuInfo> menus = StringUtils.isEmpty(appNum) ? null : AppMetadataCache.getAppMenusInfoByAppId(appNum);
        if (menus != null) {
            for (AppMenuInfo menu : menus) {
                // Also catches menus whose form number is empty of meaning to metadata; a menu
                // without a form id is never listed.
                if (StringUtils.isNotEmpty(menu.getFormId()) && getEntityNumByFormNum(menu.getFormId()) == null) {
                    menuIds.add(menu.getId());
                }
            }
        }
        return menuIds;
    }

    public static String getOriginalOrgFuncId(String entityNum) {
        MainEntityType dataEntityType = entityType(entityNum);
        OrgProp orgProp = dataEntityType == null ? null : orgProp(dataEntityType, dataEntityType.getMainOrg());
        // Empty when the entity is unknown, its main org field is not an OrgProp, or the field has
        // no org function.
        return orgProp == null ? "" : nvl(orgProp.getOrgFunc());
    }

    public static Map<String, PermissionControlType> getPermControlType() {
        Map<String, PermissionControlType> result = new HashMap<>(64);
        for (String entityNum : Metadata.section("entities").keySet()) {
            // Only entities whose metadata carries a permission node are loaded and listed.
            if (Metadata.entity(entityNum).containsKey("permission")) {
                result.put(entityNum, EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType());
            }
        }
        return result;
    }

    // The org function set for the entity in perm_custviewscheme, else the one of its main org field.
    public static String getPermOrgFuncId(String entityNum) {
        DynamicObject custRow = custViewScheme(entityNum);
        // A zero orgfunc means unset. The id is zero-padded to two digits, so 5 becomes "05" and
        // 15 stays "15".
        if (custRow != null && custRow.getLong("orgfunc") != 0L) {
            return String.format("%02d", custRow.getLong("orgfunc"));
        }
        return getOriginalOrgFuncId(entityNum);
    }

    /**
     * Maps view scheme numbers to names with a single query; numbers without a row are absent from
     * the result.
     */
    public static Map<String, String> getPermOrgFuncNameMap(Set<String> orgViewNumbers) {
        Map<String, String> result = new HashMap<>(4);
        if (orgViewNumbers == null || orgViewNumbers.isEmpty()) {
            return result;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_viewschema", "number, name",
                new QFilter[] { new QFilter("number", "in", new ArrayList<>(orgViewNumbers)) });
        for (DynamicObject row : rows) {
            result.put(row.getString("number"), row.getString("name"));
        }
        return result;
    }

    public static String getPermOrgViewScheme(String entityNum) {
        MainEntityType dataEntityType = entityType(entityNum);
        // Uses the main org field of the entity.
        return dataEntityType == null ? DEFAULT_VIEW : getPermOrgViewSchemeByOrgField(dataEntityType, dataEntityType.getMainOrg());
    }

    public static String getPermOrgViewScheme(String entityNum, String ctrlLevel) {
        MainEntityType dataEntityType = entityType(entityNum);
        if (dataEntityType == null) {
            return DEFAULT_VIEW;
        }
        // ctrlLevel "2" takes the assist dimension field; any other level takes the level-1 field
        // key, which may itself be the main org.
        String field = "2".equals(ctrlLevel) ? getCheckPermOrg(dataEntityType, ctrlLevel) : getCheckPermDimObjFieldKey(entityNum);
        // An empty field key falls back to the main org field.
        return getPermOrgViewSchemeByOrgField(dataEntityType, StringUtils.isEmpty(field) ? dataEntityType.getMainOrg() : field);
    }

    // Resolution: the field's own view scheme, then (main org only) perm_custviewscheme, then its org function, then view 15.
    public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
        OrgProp orgProp = orgProp(dataEntityType, orgFieldKey);
        Long viewId = null;
        if (orgProp != null && orgProp.getOrgViewScheme() != null) {
            viewId = orgProp.getOrgViewScheme().getId();
        } else if (orgFieldKey != null && orgFieldKey.equals(dataEntityType.getMainOrg())) {
            DynamicObject custRow = custViewScheme(dataEntityType.getName());
            viewId = custRow == null || custRow.getLong("viewscheme") == 0L ? null : custRow.getLong("viewscheme");
        }
        if (viewId == null && orgProp != null && StringUtils.isNotEmpty(orgProp.getOrgFunc())) {
            // The org function text is parsed as the view id, so "01" gives 1.
            viewId = Long.valueOf(orgProp.getOrgFunc());
        }
        if (viewId == null) {
            return DEFAULT_VIEW;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_viewschema", "number",
                new QFilter[] { new QFilter("id", "=", viewId) });
        // The number stored in bos_org_viewschema wins. Without a row, the id itself is
        // zero-padded, so 1 gives "01".
        return rows.isEmpty() ? String.format("%02d", viewId) : rows.get(0).getString("number");
    }

    // [0] the dimension spelling ("DIM_ORG"), [1] the dimension entity ("bos_org").
    public static String[] getSuitableDimType(String dimType) {
        // Both spellings of the org dimension map to the same pair.
        if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
            return new String[] { "DIM_ORG", "bos_org" };
        }
        if (dimType != null && dimType.startsWith("DIM_")) {
            // Example: "DIM_USER" gives ["DIM_USER", "user"].
            return new String[] { dimType, dimType.substring(4).toLowerCase() };
        }
        // The input is taken as the dimension entity. Example: "bd_material" gives
        // ["DIM_BD_MATERIAL", "bd_material"], and null gives ["DIM_", ""].
        return new String[] { "DIM_" + nvl(dimType).toUpperCase(), nvl(dimType) };
    }

    public static String[] getSuitableDimType(String dimType, boolean flag) {
        // flag is not read; the result equals that of the one-argument form.
        return getSuitableDimType(dimType);
    }

    public static Object getViewIdByNumber(String viewNumber) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org_viewschema", "id",
                new QFilter[] { new QFilter("number", "=", viewNumber) });
        // The id comes back as a Long, or null when no scheme has that number.
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }

    public static boolean hasBindingFunctionPerm(String entityNum) {
        // Permission items are read for the entity behind a form number. An empty entityNum gives
        // false.
        return StringUtils.isNotEmpty(entityNum) && !EntityMetadataCache.getPermissionItems(entityOf(entityNum)).isEmpty();
    }

    public static boolean hasBindingFunctionPerm(String entityNum, String permItemId) {
        return StringUtils.isNotEmpty(entityNum) && EntityMetadataCache.getPermissionItems(entityOf(entityNum)).contains(permItemId);
    }

    // Cached under CacheMrg.getType4HasEnableOldAdmin(); CacheMrg.clearHasEnableOldAdmin() drops it.
    public static boolean hasEnableOldAdmin() {
        String cached = CacheMrg.getCache(CacheMrg.getType4HasEnableOldAdmin(), KEY_OLD_ADMIN);
        // A cached string is parsed, so only "true" in any case reads as on. A missing or empty
        // entry falls through to the query.
        if (StringUtils.isNotEmpty(cached)) {
            return Boolean.parseBoolean(cached);
        }
        boolean enabled = isSettingOn(KEY_OLD_ADMIN);
        // Both true and false are stored, so later calls skip the perm_setting query until the
        // cache is cleared.
        CacheMrg.putCache(CacheMrg.getType4HasEnableOldAdmin(), KEY_OLD_ADMIN, String.valueOf(enabled));
        return enabled;
    }

    public static boolean hasEnableOldAdmin(Map<String, Object> paramMap) {
        Object enabled = paramMap == null ? null : paramMap.get(KEY_OLD_ADMIN);
        // A Boolean stored under enableOldAdmin in paramMap overrides the setting. Any other
        // value, or a null map, falls back to hasEnableOldAdmin().
        return enabled instanceof Boolean ? (Boolean) enabled : hasEnableOldAdmin();
    }

    public static boolean hasEnableOldDataRule() {
        return isSettingOn("enableOldDataRule");
    }

    public static boolean isAdminDomainApp(String appId) {
        // Reads all admin-domain entries on each call. Callers checking many apps can pass a
        // prepared set to the two-argument form.
        return StringUtils.isNotEmpty(appId) && getAdminDomainAppIdNoCache(Collections.singleton(appId)).contains(appId);
    }

    public static boolean isAdminDomainApp(String appId, Set<String> adminDomainAppIdSet) {
        // A null set means none was prepared, so the lookup is done here. An empty set is taken as
        // given and yields false.
        return adminDomainAppIdSet == null ? isAdminDomainApp(appId) : adminDomainAppIdSet.contains(appId);
    }

    public static boolean isCosmicUser(Long userId) {
        // Compares the boxed value with equals, so a null userId gives false.
        return BUILT_IN_USER_ID.equals(userId);
    }

    public static boolean isEnableAuthorityChangeNotice() {
        return isSettingOn("enableAuthorityChangeNotice");
    }

    public static boolean isEnableSingleBizRole() {
        return isSettingOn("enableSingleBizRole");
    }

    public static boolean isEnableSysAuthority() {
        return isSettingOn("enableSysAuthority");
    }

    public static boolean isEnableValidateTime() {
        return isSettingOn("enableValidateTime");
    }

    public static boolean isInSysCloud(String appId) {
        AppInfo appInfo = StringUtils.isEmpty(appId) ? null : AppHelper.getMetaAppInfo(appId);
        return appInfo != null && SYS_CLOUD_IDS.contains(appInfo.getCloudId());
    }

    public static boolean isSuperAdminStrategy() {
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_adminscheme", "id",
                new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
        // Reads the first enabled admin scheme and is true only when its id is the super-admin
        // strategy id. No enabled scheme gives false.
        return !rows.isEmpty() && rows.get(0).getLong("id") == PermHelperConst.SUPERADMIN_STRATEGY_ID;
    }

    public static boolean isSuperUser(long userId) {
        return SuperUserCache.isSuperUser(userId);
    }

    public static boolean isValidPermItemId(String permItemId) {
        // Checks that a perm_permitem record with this primary key exists.
        return StringUtils.isNotEmpty(permItemId) && QueryServiceHelper.exists("perm_permitem", permItemId);
    }

    // Admin permissions apply to the apps of the system clouds and of the admin domains.
    public static boolean needCheckAdminPerm(String checkPermAppId, String entityNum) {
        // entityNum is not read; the decision rests on the app alone.
        return isInSysCloud(checkPermAppId) || isAdminDomainApp(checkPermAppId);
    }

    public static boolean needDimControl(String entityNum) {
        String dimType = getDimTypeByEntityNum(entityNum);
        // DIM_NULL and an empty type both mean no dimension control.
        return StringUtils.isNotEmpty(dimType) && !"DIM_NULL".equals(dimType);
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    // The entity behind a form number; a number that is no form is kept as it is.
    public static String entityOf(String formOrEntityNum) {
        String entityNum = getEntityNumByFormNum(formOrEntityNum);
        return entityNum == null ? formOrEntityNum : entityNum;
    }

    private static MainEntityType entityType(String formOrEntityNum) {
        String entityNum = getEntityNumByFormNum(formOrEntityNum);
        // Returns null for any number that getEntityNumByFormNum rejects. Callers treat null as an
        // unknown entity and return their empty defaults.
        return entityNum == null ? null : EntityMetadataCache.getDataEntityType(entityNum);
    }

    private static OrgProp orgProp(MainEntityType dataEntityType, String fieldKey) {
        // Null unless the field exists and is an org property, so callers can test both cases at
        // once.
        Object prop = StringUtils.isEmpty(fieldKey) ? null : dataEntityType.getProperty(fieldKey);
        return prop instanceof OrgProp ? (OrgProp) prop : null;
    }

    // The perm_custviewscheme row of the entity in its own app, else the app-level row (entity " ").
    private static DynamicObject custViewScheme(String entityNum) {
        // With no owning app there is no custom scheme. Example: entity e in app A looks for the
        // row (A, e) first, then (A, " "), and the first row of the first hit is used.
        String appId = FormHelper.getAppIdByFormNum(Collections.singletonList(entityNum)).get(entityNum);
        if (StringUtils.isEmpty(appId)) {
            return null;
        }
        for (String bizObject : new String[] { entityNum, " " }) {
            DynamicObjectCollection rows = QueryServiceHelper.query("perm_custviewscheme", "orgfunc, viewscheme",
                    new QFilter[] { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", bizObject) });
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
        }
        return null;
    }
}
