/*
 * Answers permission questions (organization and dimension scope, operation rules, data rules,
 * role and data-rule maintenance) by passing each call to static cache and query helpers such as
 * UserHasPermDimObjCache, OperationRuleObjCache, DataRuleCache and RoleCache. Before a rule
 * lookup, most methods turn the incoming appId into the app used for the check in two steps:
 * getAppIdFromSuspectedAppNum, then a getCheckPermAppId variant. Operation-rule lookups also turn
 * the form number into its entity type id. Calls are wrapped in trace spans or observe records
 * with a 500 ms cost threshold. The class holds no fields; its only shared state is the per-thread
 * ThreadCache used by one deprecated filter method.
 */
package kd.bos.permission.service;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.query.UserDirectAssignPermQuery;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds no state of its own; every answer comes from static helpers, so subclasses inherit these
 * behaviours unchanged unless they override them.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
	

	@Override
	public boolean updateAdminChargeOrgs(Long parentOrgId,List<Long> forUpdateOrgIds,String orgViewType,boolean ifAdd) {
		return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, orgViewType, ifAdd);
	}

	@Override
	public HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll) {
		// Reads the "bos_org" dimension. When mustQueryAll is true and the user has
		// all-organization permission, the cached list is replaced by every organization of view
		// type "15". Otherwise the cached flag and list are returned as they are. Unlike the
		// one-argument overload, this method has no null check.
		HasPermDimObjResult userHasPermDimObjs = this.getUserHasPermDimObjs(userId, "bos_org");
		//拥有全部组织权限时，查出视图类型15下的所有组织
		if(mustQueryAll && userHasPermDimObjs.hasAllDimObjPerm()){
			List<Long> org = OrgUnitServiceHelper.getAllOrg("15");
			return new HasPermOrgResultImpl(true, org);
		}
		return new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
	}
	
	@Override
	public HasPermOrgResult getUserHasPermOrgs(long userId) {
		// Stays null when the cache returns no result, so callers of this overload must be ready
		// for a null return.
		HasPermOrgResult result = null;
		HasPermDimObjResult userHasPermDimObjs = this.getUserHasPermDimObjs(userId, "bos_org");
		if(userHasPermDimObjs != null) {
			result = new HasPermOrgResultImpl(userHasPermDimObjs.hasAllDimObjPerm(), userHasPermDimObjs.getHasPermDimObjs());
		
		}
		return result;
	}

	@Override
	public HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType) {
		// The try-with-resources closes the span on both normal return and exception; the tags
		// only describe the call and do not affect the lookup.
		try (TraceSpan span = Tracer.create("Permission", "getUserHasPermDimObjs")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("dimType", String.valueOf(dimType));
			
			return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, dimType); 
		}
	}

	/*
	 * 获取用户管理员越界授权用户id list
	 */
	@Deprecated 
	@SdkInternal
	@Override
    public List<Long> getUserBeyondChargeOrg(long adminId) 
	{
		// When old admin mode is off, the extra users come from AdminPermCache. The perm_admin
		// query below runs only in old admin mode.
		if(!PermCommonUtil.hasEnableOldAdmin()) {
			return AdminPermCache.getAdminExtraUser(adminId);
		}
		// Loads only the entry collection and each entry's exception user, for the perm_admin
		// record whose user equals adminId.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("perm_admin",
				"entryentity,entryentity.admin_exception_user",
				new QFilter[] { new QFilter("user", "=", Long.valueOf(adminId)) });

		// Returns a new empty list both when no admin record exists and when the record has no
		// entries.
		if (dynamicObject == null) {
			return new ArrayList<Long>(0);
		} 
		DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
		if (Utils.isListEmpty(collection))
			return new ArrayList<Long>(0);
		List<Long> exUserIds = new ArrayList<>(collection.size());
		for (DynamicObject otherManagerUser : collection) {
			// Each entry's referenced user id is read from its primary key via toString and
			// parseLong. The list keeps entry order and duplicates.
			exUserIds.add(Long.parseLong(otherManagerUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
		}

		return exUserIds;
	}

	@Override
	public List<Long> getUsersByRoleID(String roleId) {
		return UserRoleCache.getUsersByRoleId(roleId);
	}

	@Override
	public List<Long> getUsersByRoleNum(String roleNum){
		return UserRoleCache.getUsersByRoleNum(roleNum);
	}

	@Deprecated
	@Override
	public DataRule getOperationRule(String appId, String entityNum, String operationKey, Long orgId) {
		try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("operationKey", operationKey);
			span.addTag("orgId", String.valueOf(orgId));

			// The two-step app resolution uses getCheckPermAppId_old here, while the data-rule
			// methods further down use getCheckPermAppId2.
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			appId = PermCommonUtil.getCheckPermAppId_old(appId, entityNum);

			// 转换entityNum为entityTypeId
			entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
			StringBuilder sb = new StringBuilder();
			// A null user and the false flag make the cache return a DataRule, which is cast here.
			// orgId only reaches the trace tag, and the tips collected in sb are discarded.
			return (DataRule)OperationRuleObjCache.queryOperationRule(null, appId, entityNum, operationKey, sb,false);
		}
	}

	@Deprecated
	@Override
	public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId) {
        // Passes no tips builder, so the reason for a non-matching rule is not reported.
        return getOperationRuleFilter(appId, entityNum, operationKey, orgId, null);
    }

	@Deprecated
    @Override
    public QFilter getOperationRuleFilter(String appId,
                                                               String entityNum,
                                                               String operationKey, Long orgId, StringBuilder sbNotMatchTips) {
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("appId", appId);
		observeLabels.put("formNum", entityNum);
		observeLabels.put("operationKey", operationKey);
		observeLabels.put("orgId",  String.valueOf(orgId));
        try (ObserveRecord observe = ObserveReporter.startRecord("bos",
                "permission", "bos_perm_specialdataperm", null, observeLabels)) {
            try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
                // Calls slower than 500 ms are flagged on the observe record. Both resources close
                // in reverse order when the method exits.
                observe.setCostThreshold(500L);
                span.addTag("appId", appId);
                span.addTag("entityNum", entityNum);
				span.addTag("operationKey", operationKey);
                span.addTag("orgId", String.valueOf(orgId));
				
				RequestContext rc = RequestContext.get();
				// The user comes from the current request context and is parsed as a long; a
				// non-numeric user id throws NumberFormatException.
				Long userId = Long.parseLong(rc.getUserId());
				// 结果按账套、用户、应用、表单、操作缓存在当前线程中
				String key = String.format("%s%s%s%s%s%s", "getOperationRuleFilter_",rc.getAccountId(), userId, appId, entityNum, operationKey);
				// On a thread-cache hit the supplier does not run, so sbNotMatchTips is filled
				// only on the first computation in a thread. The result is wrapped in a map so
				// that a missing filter is stored as a non-null empty map.
				Map<String, QFilter> qFilterMap = (Map<String, QFilter>) ThreadCache.get(key, () -> {
					String appIdTemp = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
					//先查出表单元数据app，一起传递给下层
					Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(entityNum));
					Map<String, Object> paramMap = new HashMap<>(8);
					paramMap.put("entOriAppIdMap", entOriAppIdMap);// 元数据Number，元数据原始AppId 对应map
					appIdTemp = PermCommonUtil.getCheckPermAppId_old(appIdTemp, entityNum, paramMap);

					// 转换entityNum为entityTypeId
					String entityNumTemp = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
					// The true flag makes the cache return a QFilter; tips for a non-matching rule
					// are appended to sbNotMatchTips.
					QFilter qFilter = (QFilter)OperationRuleObjCache.queryOperationRule(userId, appIdTemp, entityNumTemp, operationKey, sbNotMatchTips,true);
					Map<String, QFilter> map = new HashMap<>(8);
					if(null != qFilter) {
						map.put("qfilter", qFilter);
					}
					return map;
				});
				// Returns null when no "qfilter" entry was stored, meaning no operation rule
				// applies.
				return qFilterMap.get("qfilter");
            }
        }
    }

	@Override
	public Map<Object, Boolean> checkOperationRule(Long userId, 
			String entityNum,
			String operationKey, List<Object> pkIds,
			StringBuilder sbNotMatchTips) {
		// Delegates directly, with no app or entity-number conversion. The result maps each given
		// primary key to its own match flag.
		return OperationRuleObjCache.checkOperationRule(userId,
				entityNum,
				operationKey, pkIds,
				sbNotMatchTips);
	}

	@Override
	public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
		// Same resolution as the deprecated variant, but the user is passed in explicitly and the
		// result is not cached per thread.
		try (TraceSpan span = Tracer.create("Permission", "getOperationRule")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("operationKey", operationKey);

			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			appId = PermCommonUtil.getCheckPermAppId_old(appId, entityNum);

			// 转换entityNum为entityTypeId
			entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
			return (QFilter)OperationRuleObjCache.queryOperationRule(userId, appId, entityNum, operationKey, sbNotMatchTips,true);
		}
	}

	@Override
	public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
		// Passes a null user id, in the same way as the deprecated DataRule lookup.
		return getOperationRuleFilter(null, appId, entityNum, operationKey, sbNotMatchTips);
	}

    @Override
    public UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId)
    {
        // Both menu queries only delegate to UserDirectAssignPermQuery by user id.
        return UserDirectAssignPermQuery.getUserDirectAssignedMenuInfo(userId);
    }

    @Override
    public AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId)
    {
        return UserDirectAssignPermQuery.getUserDirectAssignableMenuInfo(userId);
    }

    
    //以下是角色相关的方法
    @Override
	public boolean newRole(RoleInfo roleInfo, StringBuilder processInfo) {
		// The role and data-rule maintenance methods below return the helper's success flag and
		// pass processInfo through for the helper's messages.
		return RoleCache.newRole(roleInfo, processInfo);
	}


	@Override
	public boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo) {
		return RoleCache.modifyRole(roleInfo, processInfo);
	}
	

	@Override
	public boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo) {
		return RoleCache.deleteRole(roleInfo, processInfo);
	}
	

	@Override
	public RoleInfo[] queryRoles(QFilter q) {
		return RoleCache.queryRoles(q);
	}
	

	@Override
	public boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, StringBuilder processInfo) {
		// addOrRemove chooses between granting and revoking the items in the
		// app-to-entity-to-permission-item map.
		return RoleCache.roleAssignFuncPerm(roleId, appEntityPermItemMap, addOrRemove, processInfo);
	}
	
	@Override
	public boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
		return DataRuleCache.newDataRule(dataRuleInfo, processInfo);
	}
	

	@Override
	public boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo) {
		return DataRuleCache.delDataRule(qfilter, processInfo);
	}
	

	@Override
	public boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo) {
		return DataRuleCache.modifyDataRule(oldDataRuleId, dataRuleInfo, processInfo);
	}
	

	@Override
	public DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo) {
		return DataRuleCache.queryDataRule(qfilter, processInfo);
	}

	@Deprecated 
	@Override
	public DataRulesInfo queryUserDatatRules(Long userId) {
		return DataRuleCache.queryUserDatatRules(userId);
	}

	@Deprecated 
	@Override
	public AssignDataRulesInfo queryUserDataRules(Long userId) {
		return DataRuleCache.queryUserDataRules(userId);
	}

	@Deprecated 
	@Override
	public DataRulesInfo queryUserDataRules(Long userId,Long dimObjId, String dimType) {
		return DataRuleCache.queryUserDataRules(userId, dimObjId, dimType);
	}

	@Deprecated 
	@Override
	public DataRulesInfo queryRoleDatatRules(String roleId) {
		return DataRuleCache.queryRoleDatatRules(roleId);
	}

	@Deprecated 
	@Override
	public boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {
		return DataRuleCache.userAssignDataRules(userId, dataRulesInfo, assignMode, processInfo);
	}

	@Deprecated 
	@Override
	public boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo, String assignMode, StringBuilder processInfo) {
		return DataRuleCache.userAssignDataRules(userId, assignDataRulesInfo, assignMode, processInfo);
	}

	@Deprecated 
	@Override
	public boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo) {
		return DataRuleCache.roleAssignDataRules(roleId, dataRulesInfo, assignMode, processInfo);
	}


	@Override
	public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
		// Data-rule lookups resolve the app through getCheckPermAppId2 rather than the _old
		// variant used for operation rules.
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		appId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);

		// Each call gets a fresh custom map, so no custom parameters reach the cache from this
		// overload.
		Map<String, Object> customMap = new HashMap<>(16);
		return DataRuleCache.getDataRule(userId, appId, entityNum, permItemId,customMap);
	}

	@Override
	public QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String propKey, String permItemId,
			List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {	   
		// The entity number used for app resolution is the data entity type's name; the type
		// object itself is still passed to the cache.
		String entityNum = dataEntityType.getName();
		String applicationId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(applicationId, entityNum);
		return DataRuleCache.getDataRuleForBdProp(userId, checkPermAppId, dataEntityType, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
	}
	
	@Override
	public QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId,
			List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
		String applicationId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(applicationId, entityNum);
		return DataRuleCache.getDataRuleForBdProp(userId, checkPermAppId, entityNum, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
	}

	@Override
	public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam) {
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("appId", appId);
		observeLabels.put("entityNum", entityNum);
		observeLabels.put("permItemId", permItemId);
		try (ObserveRecord observe = ObserveReporter.startRecord("bos",
				"permission", "bos_perm_datarule_getwithoutdim",
				null, observeLabels)) {
			// Flags calls over 500 ms. The app is resolved inside the observe scope, so its cost
			// is counted too, while the labels keep the raw appId.
			observe.setCostThreshold(500L);
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			appId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
			return DataRuleCache.getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds, customParam);
		}
	}
    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
                                                          List<Long> dimObjIds) {
        // Supplies a new empty custom parameter map.
        return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds, new HashMap<>());
    }

	@Override
	public boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters) {
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		appId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);

		Map<String, Object> customParam = new HashMap<>();
		// The helper returns one match flag per row. A null or empty map means there was nothing
		// to reject, so the method returns true.
		Map<Object, Boolean> match = DataRuleCache.matchDataRule(userId, appId, entityNum, permItemId, qFilters, customParam);
		if (CollectionUtils.isEmpty(match)) {
			return true;
		}
		boolean finalResult = true;
		// Combines the rows with AND, where a null row counts as a match. For example, {1:true,
		// 2:null} gives true and {1:true, 2:null, 3:false} gives false.
		for (Boolean oneRowMatchResult : match.values()) {
			if (oneRowMatchResult == null) {
				oneRowMatchResult = true;   //无匹配结果的行视为匹配
			}
			finalResult = finalResult && oneRowMatchResult;
		}
		return finalResult;
	}

	/**
	 * Not an interface override. It passes appId to the cache unresolved, unlike the other
	 * data-rule methods.
	 */
	public String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("appId", appId);
		observeLabels.put("entityNum", entityNum);
		observeLabels.put("permItemId", permItemId);

		try (ObserveRecord observe = ObserveReporter.startRecord("bos",
				"permission", "bos_perm_datarule_getscript",
				null, observeLabels)) {
			observe.setCostThreshold(500L);
			return DataRuleCache.getDataRuleScript(userId, appId, entityNum, permItemId, customParam);
		}
	}
	
	@Override
	public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters,
			Map<String, Object> customParam) {
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("appId", appId);
		observeLabels.put("entityNum", entityNum);
		observeLabels.put("permItemId", permItemId);
		try (ObserveRecord observe = ObserveReporter.startRecord("bos",
				"permission", "bos_perm_datarule_matchdatarule",
				null, observeLabels)) {
			observe.setCostThreshold(500L);
			// Resolves the app after the labels are recorded, so the observe record shows the
			// appId as the caller passed it.
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			appId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
			return DataRuleCache.matchDataRule(userId, appId, entityNum, permItemId, qFilters, customParam);
		}
	}
}
