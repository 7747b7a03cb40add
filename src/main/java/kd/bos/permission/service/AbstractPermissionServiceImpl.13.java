/*
 * Answers permission questions for users: whether a user directs an operation rule and for which
 * orgs, whether a permission item is held on given orgs, and which objects in a batch are denied.
 * Batch checks run once per app bound to the entity, and the per-app denial lists are intersected.
 * Data-rule, data-migration and button-permission calls are handed straight to cache and utility
 * helpers. The admin range merges managed orgs from view "01" with business units from view "15".
 * The only shared state is the logger.
 */
package kd.bos.permission.service;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormMetadataCache;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.util.PermDataMigrationUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {
	private final static Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
	
	/**
	 * Returns true when at least one perm_director row names this user as director for the app,
	 * entity type and operation key.
	 */
	public boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey) {
		// 业务应用
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appID);
		// 单据类型
		QFilter entityFilter = new QFilter("operationruleobj.entitytype", "=", entityNum);
		// 操作
		QFilter opKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		// 职责人
		QFilter userFilter = new QFilter("director", "=", userID);

		QFilter[] qFilters = null;
		// A null orgID leaves out the org filter, so a director row for any org is enough.
		if (orgID == null) {
			qFilters = new QFilter[] { appFilter, entityFilter, opKeyFilter, userFilter };
		} else {
			QFilter orgFilter = new QFilter("org", "=", orgID);
			qFilters = new QFilter[] { appFilter, entityFilter, opKeyFilter, userFilter, orgFilter };
		}
		boolean isDirector = QueryServiceHelper.exists("perm_director", qFilters);
		return isDirector;
	}

	/**
	 * Returns the org id of every perm_director row where the user directs an enabled rule object
	 * ("objenabled" = "1") for this entity, operation and app. The ids come in query order and are
	 * not de-duplicated. The list is empty when nothing matches.
	 */
	public List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey) {
		List<Long> inchargeOrgs = new ArrayList<>(8);
		ORM orm = ORM.create();
		String selectFields = "id, org.id";
		QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
		QFilter operateKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
		QFilter directorFilter = new QFilter("director.id", "=", userId);
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);
		QFilter[] filters = { entityFilter, operateKeyFilter, objenabledFilter,
				directorFilter, appFilter };
		List<DynamicObject> list = orm.query("perm_director", selectFields, filters);
		if (list == null || list.size() == 0) {
			return inchargeOrgs;
		}
		DynamicObject org = null;
		for (DynamicObject director : list) {
			org = director.getDynamicObject("org");
			inchargeOrgs.add((Long)org.getPkValue());
		}
		return inchargeOrgs;
	}

	public boolean isEnableValidateTime() {
		return PermCommonUtil.isEnableValidateTime();
	}

	public boolean isEnableSingleBizRole() {
		return PermCommonUtil.isEnableSingleBizRole();
	}

	/**
	 * Returns 1 for granted and 0 for denied. The order of checks matters: an empty org map with
	 * appointOrg returns 0 before the superuser check, so even a superuser is denied. After that,
	 * a superuser, or an entity with no bound function permission, returns 1. An invalid
	 * permItemId returns 0.
	 */
	public int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId,
							   String entityNum, String permItemId, boolean appointOrg) {
		if (CollectionUtils.isEmpty(orgIdViewTypeMap) && appointOrg) {
			return 0;
		}
		boolean superUser = this.isSuperUser(userId);
		if (superUser) {
			return 1;
		}
		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm) {
			return 1;
		}
		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}
		// Only the first element of the suitable dimension types is used.
		dimType = PermCommonUtil.getSuitableDimType(dimType)[0];
		// The orgs are ORed: with {100:"01", 200:"15"}, if org 100 gives 0 and org 200 gives 1,
		// the result is 1. The seven-argument overload takes the org's view type before dimType.
		if (appointOrg) {
			for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
				Long orgId = entry.getKey();
				String orgViewType = entry.getValue();
				int tempCheckResult =  checkPermission(userId, orgViewType, dimType, orgId, appId, entityNum, permItemId);
				if (tempCheckResult == 1) {
					return 1;
				}
			}
			return 0;
		}
		// Without appointOrg, the org map is ignored and the permission is checked with no org.
		boolean result = hasSpecificPerm(userId.longValue(), null, appId, entityNum, permItemId);
		if (result) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Menu apps are not added to the apps checked.
	 */
	@Override
	public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
													   List<CheckDimObjParam> checkDimObjParam) {
		return checkPermissionBatch(userId, appId, entityNum, permItemId, checkDimObjParam,false);
	}

	/**
	 * Returns the params the user is denied. An empty list means all are allowed. Null means the
	 * entity has no app to check, or no app gave a list. A given appId checks only that app.
	 * Otherwise every check-perm app of the entity is tried, plus, when pNeedCheckMenuApp is set,
	 * the apps whose menus open this entity.
	 */
	public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
			List<CheckDimObjParam> checkDimObjParam,boolean pNeedCheckMenuApp) {
		if (StringUtils.isNotEmpty(appId)) {
			return checkPermissionBatchPrivate(userId, appId, entityNum, permItemId, checkDimObjParam);
		}
		List<CheckDimObjParam> result = null;
		List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
		if (allCheckPermAppIds != null && !allCheckPermAppIds.isEmpty()) {
			// 判断是否需要把菜单的 业务应用 加入计算列表
			if(pNeedCheckMenuApp){
				// Collects the menu entries from every app whose form id equals entityNum. Their
				// app numbers are resolved to AppInfo ids. A lookup that throws is logged at debug
				// and skipped, and so is one that returns null.
				Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
				List<AppMenuInfo> appMenuInfoList = allAppMenus.values().stream()
						.flatMap(x -> x.stream())
						.collect(Collectors.toList())
						.stream().filter(x -> Objects.equals(entityNum,x.getFormId()))
						.collect(Collectors.toList());
				Set<String> menuAppIds = new HashSet<>(8);
				if(null != appMenuInfoList && !appMenuInfoList.isEmpty()){
					Set<String> appNumSet = appMenuInfoList
							.stream()
							.filter(x->StringUtils.isNotEmpty(x.getAppId()))
							.map(x -> x.getAppId())
							.collect(Collectors.toSet());
					AppInfo appInfo = null;
					for(String appNum : appNumSet){
						try {
							appInfo = AppHelper.getMetaAppInfo(appNum);
						}catch (Exception e){
							logger.debug(e.getMessage());
							continue;
						}
						if(null == appInfo){
							continue;
						}
						menuAppIds.add(appInfo.getId());
					}
				}
				// An app already in the list may be added again; checking it twice does not change
				// the intersection.
				allCheckPermAppIds.addAll(menuAppIds);
			}

			for (String checkPermAppId : allCheckPermAppIds) {
				List<CheckDimObjParam> tempList = checkPermissionBatchPrivate(userId, checkPermAppId, entityNum,
						permItemId, checkDimObjParam);
				// A null result from one app is ignored. An empty result means that app allows
				// everything, so the whole batch is allowed at once.
				if (tempList == null) {
					continue;
				} else if (tempList != null && tempList.isEmpty()) {
					return new ArrayList<CheckDimObjParam>(0);
				} else {
					// The first list becomes the result. After that, an object stays only if its
					// id also appears in the next app's list, so it is denied only when every app
					// denies it. Example: result ids [1,2,3] and next list [2,3,4] give [2,3].
					// Objects with a null id are always kept.
					if (result == null) {
						result = tempList;
					} else {
						Iterator<CheckDimObjParam> iterator = result.iterator();
						while(iterator.hasNext()) {
							CheckDimObjParam chkParam = iterator.next();
							Object pkId = chkParam.getId();
							if (pkId == null) {
								continue;
							} else {
								boolean foundPkId = false;
								Iterator<CheckDimObjParam> iterator2 = tempList.iterator();
								while (iterator2.hasNext()) {
									CheckDimObjParam chkParam2 = iterator2.next();
									Object pkId2 = chkParam2.getId();
									if (pkId.equals(pkId2)) {
										foundPkId = true;
										// Matched entries are taken out of the other list. So with
										// duplicate ids, result [2,2] against [2] keeps only the
										// first 2.
										iterator2.remove();
									}
								}
								if (!foundPkId) {
									iterator.remove();
								}
							}
						}
					}
				}
			}
		} else {
			return null;
		}
		return result;
	}
	
	/**
	 * Every check is recorded as an observation with user, app, form and item labels and a cost
	 * threshold of 500. Returns an empty list when nothing is denied: the user is a superuser, the
	 * item is not bound, there are no params, or the user has all-org permission. Returns null for
	 * an invalid item, or when there are no permitted orgs at all.
	 */
	private List<CheckDimObjParam> checkPermissionBatchPrivate(Long userId, String appId, String entityNum,
			String permItemId,List<CheckDimObjParam> checkDimObjParam) {
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("appId", appId);
		observeLabels.put("formNum", entityNum);
		observeLabels.put("permItemId", permItemId);
		try (ObserveRecord observe = ObserveReporter.startRecord("bos", "permission",
				"bos_perm_op_check_checkpermbatch", null, observeLabels);) {
			observe.setCostThreshold(500L);

			List<CheckDimObjParam> result = new ArrayList<CheckDimObjParam>(10);
			boolean superUser = this.isSuperUser(userId);
			if (superUser) {
				return result;
			}
			boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
			if (!validPermItemId) {
				return null;
			}
			boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
			if (!isBind) {
				return result;
			}
			if (CollectionUtils.isEmpty(checkDimObjParam)) {
				return result;
			}
			// Dimension "1" is the main org and "2" the assist org. An empty assist field key
			// means the entity has only the main dimension.
			String dimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
			String assistDimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
			String assistDimensionFieldKey = PermCommonUtil.getCheckPermOrg(entityNum, "2");
			HasPermOrgResult dimensionResult = getAllPermOrgs(userId.longValue(), dimensionFieldView, appId, entityNum, permItemId);
			if (dimensionResult.hasAllOrgPerm()) {
				return result;
			}
			List<Long> dimensioinHasPermOrgs = dimensionResult.getHasPermOrgs();
			if (StringUtils.isEmpty(assistDimensionFieldKey)) {
				if(CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
					result = null;
				}else {
					// Params with a null dimension org are never reported as denied.
					result = checkDimObjParam.stream()
							.filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg()))
							.collect(Collectors.toList());
				}
				return result;
			}
			// When both dimensions use the same view scheme, one permitted set serves both. A
			// param is denied only if neither of its orgs is in that set. Example: with permitted
			// {10}, dim 20 and assist 10 is allowed, but dim 20 and assist 30 is denied.
			if (dimensionFieldView.equals(assistDimensionFieldView)) {
				if(CollectionUtils.isEmpty(dimensioinHasPermOrgs)) { 
					result = null;
				}else {
					result = checkDimObjParam.stream()
							.filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg())
							&&
							!dimensioinHasPermOrgs.contains(x.getAssistDimensionOrg())
							)
							.collect(Collectors.toList());
				}
			} else {
				// With different view schemes, the assist orgs are looked up on their own. Null is
				// returned only if both permitted sets are empty. A param is denied only when both
				// of its orgs are non-null and not permitted.
				HasPermOrgResult assistDimensionResult = getAllPermOrgs(userId.longValue(), assistDimensionFieldView, appId, entityNum, permItemId);
				if (assistDimensionResult.hasAllOrgPerm()) {
					return result;
				}
				List<Long> assistDimensionHasPermOrgs = assistDimensionResult.getHasPermOrgs();
				if(CollectionUtils.isEmpty(dimensioinHasPermOrgs) && CollectionUtils.isEmpty(assistDimensionHasPermOrgs)) {
					result = null;
				}else {
					result = checkDimObjParam.stream()
							.filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg())
							&&
							null!=x.getAssistDimensionOrg() && !assistDimensionHasPermOrgs.contains(x.getAssistDimensionOrg())
							)
							.collect(Collectors.toList());
				}
			}
			return result;
		}
	}

	/**
	 * The deprecated data-rule methods below hand off to DataRuleCache with their arguments
	 * unchanged.
	 */
	@Deprecated
	public boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList,
			String assignMode, StringBuilder processInfo) {
		return DataRuleCache.userAssignOverAllDataRules(userId, ovrallDataRuleList, assignMode, processInfo);
	}

	@Deprecated
	public QFilter getUserOverAllDataRule(Long userId, String entityNum) {
		return DataRuleCache.getUserOverAllDataRules(userId, entityNum);
	}
	
	@Deprecated
	public Map<String, QFilter> getUserOverAllDataRule(Long userId) {
		return DataRuleCache.getUserOverAllDataRules(userId);
	}

	@Deprecated
	public QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
		return DataRuleCache.getUserOverAllDataRulesFilter(userId, billEntityNum);
	}

	public boolean hasEnableOldAdmin() {
		return PermCommonUtil.hasEnableOldAdmin();
	}
	
	/**
	 * The migration methods below hand off to PermDataMigrationUtils, which builds the SQL and
	 * does the file export and import.
	 */
	public StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser,
			boolean containExUserGrp, boolean containExRole) {
		return PermDataMigrationUtils.generateOpRulesSql(rulesId,containEnabledStatus, containExUser, containExUserGrp,
				containExRole);
	}
	
	public List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {
		return PermDataMigrationUtils.exportDataBySqlFile(sbSql, exportPath, threshold);
	}
	
	public boolean importDataBySqlFile(List<String> fileUrlList) {
		return PermDataMigrationUtils.importDataBySqlFile(fileUrlList);
	}

	/**
	 * Packs the role ids with fixed options for the util: all include flags true, controltype
	 * "ALL" and isPreset "0". The capacity of 3 is only an initial size; the map grows to hold all
	 * seven entries.
	 */
	public StringBuilder generateComRolesSql(Set<String> roleIds) {
		Map<String, Object> paraMap = new HashMap<>(3);
		paraMap.put("roleIds", roleIds);
		paraMap.put("include_field", true);
		paraMap.put("include_dr", true);
		paraMap.put("include_dimuser", true);
		paraMap.put("include_dimug", true);
		paraMap.put("controltype", "ALL");
		paraMap.put("isPreset", "0");
		return PermDataMigrationUtils.generateComRolesSql(paraMap);
	}

	public StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {
		return PermDataMigrationUtils.generateBizRolesSql(bizRoleIds);
	}

	/**
	 * List view: the flag is true and both dimension ids are 0, so buttons are resolved without a
	 * specific org.
	 */
	public Map<String, Boolean> getListViewHasPermBtnList(long userId,
			String appId, String formNum) {
		return BatchCheckPermCache.getCache4UserHasPermBtns(true, userId, 0l, 0l, appId, formNum);
	}
	
	/**
	 * Bill view: the flag is false and the record's dimension and assist dimension ids are passed
	 * in.
	 */
	public Map<String, Boolean> getBillViewHasPermBtnList(long userId,
			long dimObjId, long assistDimObjId, String appId, String formNum) {
		return BatchCheckPermCache.getCache4UserHasPermBtns(false, userId, dimObjId, assistDimObjId, appId, formNum);
	}

	/**
	 * Recorded as the "bos_perm_form_btn" observation. The form's original app id map goes to
	 * every lookup through paramMap. A given appId needs one lookup, keyed by formNum.
	 */
	@Deprecated
	public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum) {
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("appId", appId);
		observeLabels.put("formNum", formNum);
		try (ObserveRecord observe = ObserveReporter.startRecord("bos", "permission",
				"bos_perm_form_btn", null, observeLabels);) {
			observe.setCostThreshold(500L);
			Map<String, Boolean> result = new HashMap<>(8);
			Map<String , String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(new String[]{formNum}));
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("entOriAppIdMap", entOriAppIdMap);
			if (StringUtils.isNotEmpty(appId)) {
				return getHasPermItems(userId, appId, formNum, paramMap);
			}
			// Without an appId, the form number is swapped for its entity type id. The results
			// from every check-perm app of that entity are then merged.
			String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
			List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
			if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {
				return result;
			}

			for (String checkPermAppId : allCheckPermAppIds) {
				Map<String, Boolean> tempResult = getHasPermItems(userId, checkPermAppId, entityNum, paramMap);
				if (tempResult == null || tempResult.isEmpty()) {
					continue;
				} else {
					for (Map.Entry<String, Boolean> entry : tempResult.entrySet()) {
						String key = entry.getKey();
						Boolean val = entry.getValue();
						Boolean valInResult = result.get(key);
						// True wins: once any app grants a key it stays true. A false can still be
						// overwritten later. Example: A {save:false}, B {save:true}, C
						// {save:false} gives save true.
						if (Boolean.TRUE.equals(valInResult)) {
							continue;
						}
						result.put(key, val);
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * List-level lookup: the flag is true and there are no dimension ids.
	 */
	public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum, Map<String,Object> paramMap) {
		Map<String, Boolean> result = BatchCheckPermCache.getCache4UserHasPermItems(true, userId.longValue(), 0l, 0l, appId, formNum, paramMap);
		return result;
	}

	/**
	 * Record-level lookup for one main and one assist dimension object, without the extra param
	 * map.
	 */
	public Map<String, Boolean> getHasPermItems(Long userId, long dimId, long assistDimId, String appId,
			String formNum) {
		return BatchCheckPermCache.getCache4UserHasPermItems(false, userId.longValue(), dimId, assistDimId, appId, formNum);
	}

	public Map<String, List<String>> getCheckPermAllUserAppEntMap() {
		return PermCommonUtil.getCheckPermAllUserAppEntMap();
	}

	/**
	 * An admin of type "10" gets all-org permission with an empty list. A type "20" admin gets an
	 * explicit list. Any other user gets no orgs.
	 */
	public HasPermOrgResult getAdminChargeOrgAndBizUnit(Long adminUserId) {

		boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
		HasPermOrgResult result = null;
		List<Long> hasPermOrgs = new ArrayList<Long>();
		if (isAdminUser(adminUserId.longValue(), "10")) {
			result = new HasPermOrgResultImpl(true, hasPermOrgs);
		} else if (isAdminUser(adminUserId.longValue(), "20")) {
			// The new admin model reads the ranges for view "01" (orgs) and "15" (business units).
			// All-org permission is kept only when both ranges are full. Otherwise each full range
			// is expanded to every org of its view and the two lists are joined. An org in both
			// views appears twice.
			if (enableOldAdmin == false) {
				HasPermOrgResult chargeOrgResult = AdminPermCache.getAdminChargeOrgRange(adminUserId, "01");
				HasPermOrgResult chargeBizUnitResult = AdminPermCache.getAdminChargeOrgRange(adminUserId, "15");
				boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm();
				boolean chargeAllBizUnit = chargeBizUnitResult.hasAllOrgPerm();
				if (chargeAllOrg && chargeAllBizUnit) {
					result = new HasPermOrgResultImpl(true, new ArrayList<Long>());
				} else {
					// 分别取出管理组织和管理业务单元
					List<Long> chargeOrgList = chargeAllOrg ? OrgUnitServiceHelper.getAllOrgByViewNumber("01", true) : chargeOrgResult.getHasPermOrgs();
					List<Long> chargeBizUnitList = chargeAllBizUnit ? OrgUnitServiceHelper.getAllOrgByViewNumber("15", true) : chargeBizUnitResult.getHasPermOrgs();
					chargeOrgList.addAll(chargeBizUnitList);
					result = new HasPermOrgResultImpl(false, chargeOrgList);
				}
			} else {
				// 旧版管理员：合并管理组织与 perm_admin 中的业务单元
				HasPermOrgResult chargeOrgResult = getUserChargeAdminOrgs(adminUserId);
				List<Long> bizUnits = new ArrayList<Long>();
				DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin", "id, bizlist.biznumber orgid",
						new QFilter[]{new QFilter("user", "=", adminUserId)}, null);
				if (doc != null && doc.size() > 0) {
					for (int i = 0; i < doc.size(); i++) {
						DynamicObject dObj = doc.get(i);
						Long orgId = dObj.getLong("orgid");
						// Zero ids from perm_admin rows are skipped.
						if (orgId != 0) {
							bizUnits.add(orgId);
						}
					}
				}
				boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm();
				List<Long> chargeOrgList = chargeAllOrg ? OrgUnitServiceHelper.getAllOrgByViewNumber("01", true) : chargeOrgResult.getHasPermOrgs();
				bizUnits.addAll(chargeOrgList);
				result = new HasPermOrgResultImpl(false, bizUnits);
			}
		} else {
			result = new HasPermOrgResultImpl(false, hasPermOrgs);
		}
		return result;
	}
	
}
