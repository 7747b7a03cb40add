package kd.bos.permission.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;

// Data rules: maintenance, assignment, filters and row matches.
public class DataRuleCache {

    public static boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getDataRule(long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static Map<String, QFilter> getUserOverAllDataRules(Long userId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getUserOverAllDataRules(Long userId, String entityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, Map<String, Object> customParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static DataRulesInfo queryRoleDatatRules(String roleId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static AssignDataRulesInfo queryUserDataRules(Long userId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static DataRulesInfo queryUserDataRules(Long userId, Long dimObjId, String dimType) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static DataRulesInfo queryUserDatatRules(Long userId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static void removeAllCache() {
        CacheMrg.clearCache(CacheMrg.getType4DataRule());
        CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
        CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
    }

    public static boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo, String assignMode, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: data permission");
    }

    public static boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList, String assignMode, StringBuilder processInfo) {
        throw new UnsupportedOperationException("not yet: data permission");
    }
}
