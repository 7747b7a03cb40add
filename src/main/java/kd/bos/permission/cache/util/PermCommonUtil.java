package kd.bos.permission.cache.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;

// Common permission utilities: app-id resolution, entity permission metadata and settings.
public class PermCommonUtil {

    public static boolean checkPermInAllUserApp(String checkPermAppId, String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Set<String> getAdminDomainAppIdNoCache(Set<String> appIds) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<String> getAllCheckPermAppIds(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<String> getAllUserAppIds() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getAppIdFromSuspectedAppNum(String appIdOrNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<String> getCheckPermAllUserAppIdList() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermAppId(String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermAppId2(String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermAppId2(String appId, String entityNum, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermAppId_old(String appId, String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermAppId_old(String appId, String entityNum, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermDimObjFieldKey(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermDimObjFieldKey(MainEntityType dataEntityType, String ctrlLevel) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, String> getCheckPermEntityAppMap3New(String appId, List<String> entityNums, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, String> getCheckPermEntityAppMapNew(String appId, List<String> entityNums, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermOrg(String entityNum, String ctrlLevel) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getCheckPermOrg(MainEntityType dataEntityType, String ctrlLevel) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getDimTypeByEntityNum(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getEntityNumByFormNum(String formNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, String> getEntityNumsByFormNums(List<String> formNums) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<String> getFormNumFromMenuMeta(List<AppMenuInfo> menus) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<String> getHasBindPermFormNums(List<String> formNums, Map<String, Set<String>> entityPermItemMap, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static List<String> getNotPublishedMenuIdByAppNum(String appNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getOriginalOrgFuncId(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, PermissionControlType> getPermControlType() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getPermOrgFuncId(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Map<String, String> getPermOrgFuncNameMap(Set<String> orgViewNumbers) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getPermOrgViewScheme(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getPermOrgViewScheme(String entityNum, String ctrlLevel) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String getPermOrgViewSchemeByOrgField(MainEntityType dataEntityType, String orgFieldKey) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String[] getSuitableDimType(String dimType) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static String[] getSuitableDimType(String dimType, boolean flag) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Object getViewIdByNumber(String viewNumber) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean hasBindingFunctionPerm(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean hasBindingFunctionPerm(String entityNum, String permItemId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean hasEnableOldAdmin() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean hasEnableOldAdmin(Map<String, Object> paramMap) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean hasEnableOldDataRule() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isAdminDomainApp(String appId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isAdminDomainApp(String appId, Set<String> adminDomainAppIdSet) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isCosmicUser(Long userId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isEnableAuthorityChangeNotice() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isEnableSingleBizRole() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isEnableSysAuthority() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isEnableValidateTime() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isInSysCloud(String appId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isSuperAdminStrategy() {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isSuperUser(long userId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean isValidPermItemId(String permItemId) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean needCheckAdminPerm(String checkPermAppId, String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static boolean needDimControl(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
