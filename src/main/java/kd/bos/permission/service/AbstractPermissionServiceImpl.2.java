/*
 * Works out which organizations a user may act in for a form and permission item, returning an
 * all-organizations flag plus an explicit list of org ids. The public overloads fill in defaults
 * and funnel into the seven-argument getAllPermOrgs. When no app id is given, that method runs the
 * lookup once per check-permission app of the entity and merges the results. Each per-app lookup
 * is timed and reported by getAllPermOrgsPrivate, then computed in getAllPermOrgsNoCache, which
 * checks, in order, all-user apps, administrator charge orgs, granted dimension objects, and, for
 * one item, frozen or disabled orgs.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Holds no state apart from the logger, so every result object is built fresh for each call and
 * callers may add to its list.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	@Override
	public HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityNum, String permItemId,
			String fieldKey) {
		// Only fields that carry the permission dimension are restricted; for any other field the
		// method answers (true, []), meaning every org is allowed. fieldKey must be non-null,
		// because equals is called on it.
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		PermissionControlType permissionControlType = dataEntityType.getPermissionControlType();
		String dimType = permissionControlType.getDimension();
		String mainOrg = dataEntityType.getMainOrg();
		String dataDimensionField = permissionControlType.getDataDimensionField();
		String dataAssistDimensionField = permissionControlType.getDataAssistDimensionField();

		// Under the org dimension the entity's main org field also counts as a dimension field.
		// Under other dimensions only the data dimension and assist dimension fields count.
		if ("DIM_ORG".equals(dimType)) {
			if (!fieldKey.equals(mainOrg) && !fieldKey.equals(dataDimensionField)
					&& !fieldKey.equals(dataAssistDimensionField)) {
				HasPermOrgResultImpl hasPermOrgResult = new HasPermOrgResultImpl(true, new ArrayList<>(10));
				return hasPermOrgResult;
			}
		} else {
			if (!fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)) {
				HasPermOrgResultImpl hasPermOrgResult = new HasPermOrgResultImpl(true, new ArrayList<>(10));
				return hasPermOrgResult;
			}
		}

		// A restricted field is looked up in the org view scheme bound to that field, not the
		// entity's default view.
		String dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, fieldKey);
		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
		return allPermOrgs;
	}

	@Override
	@Deprecated
	public List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
		return FunctionPermission.getAllPermissionOrgs(userId, "", entityNum, permItemId);
	}

	@Override
	@Deprecated
	public HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {
		try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs_deprecated")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);
			return FunctionPermission.getAllPermOrgs(userId, "", entityNum, permItemId);
		}
	}

	@Override
	@Deprecated
	public List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
		try (TraceSpan span = Tracer.create("Permission", "getAllPermissionOrgs_deprecated")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			return FunctionPermission.getAllPermissionOrgs(userId, checkPermAppId, entityNum, permItemId);
		}
	}

	/**
	 * With mustQuery set, an all-org answer is expanded into every org of the view, so callers
	 * that need explicit ids get them; the hasAllOrgPerm flag stays true.
	 */
	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId, boolean mustQuery) {
		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
		if (mustQuery && allPermOrgs.hasAllOrgPerm()){
			allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgViewType));
		}
		return allPermOrgs;
	}
	
	/**
	 * Same as the overload above, but includeDisable decides whether disabled orgs of the view are
	 * added.
	 */
	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId, boolean mustQuery, boolean includeDisable) {
		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
		if (mustQuery && allPermOrgs.hasAllOrgPerm()){
			allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrgByViewNumber(orgViewType, includeDisable));
		}
		return allPermOrgs;
	}
	
	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum,
			String permItemId) {
		// Defaults needFilterOrgView to true.
		return getAllPermOrgs(userId, dimType, orgView, true, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView,
			String appId, String entityNum, String permItemId) {
		
		// A caller-supplied app id skips the fan-out and checks that one app only.
		if (StringUtils.isNotEmpty(appId)) {
			return getAllPermOrgsPrivate(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
		}
		
		// Without an app id, every app that can check permission for this entity is queried.
		// Example: apps A and B granting {1,2} and {2,3} give (false, {1,2,3}); if B grants all
		// orgs, B's result is returned at once.
		List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
		if (allCheckPermAppIds != null && !allCheckPermAppIds.isEmpty()) {
			
			HasPermOrgResult result = new HasPermOrgResultImpl(false, new ArrayList<>(8));
			// The set removes ids granted by more than one app, so the merged list follows set
			// order rather than app order.
			Set<Long> allHasPermOrgIds = new HashSet<>(8);
			for (String checkPermAppId : allCheckPermAppIds) {
				if (StringUtils.isEmpty(checkPermAppId)) {
					continue;
				}
				
				HasPermOrgResult allPermOrgsPrivate = getAllPermOrgsPrivate(userId, dimType, orgView, needFilterOrgView,
						checkPermAppId, entityNum, permItemId);
				if (allPermOrgsPrivate == null) {
					continue;
				}
				
				if (allPermOrgsPrivate.hasAllOrgPerm()) {
					return allPermOrgsPrivate;
				}

				List<Long> hasPermOrgIds = allPermOrgsPrivate.getHasPermOrgs();
				if (hasPermOrgIds == null || hasPermOrgIds.isEmpty()) {
					continue;
				}
				
				allHasPermOrgIds.addAll(hasPermOrgIds);
			
			}
			
			result.getHasPermOrgs().addAll(allHasPermOrgIds);
			return result;
		}
		
		// An entity with no check-permission app gets an empty, non-all result, which denies every
		// org.
		logger.error("PermissionServiceImpl.getAllPermOrgs: Can't find any checkPerm AppId");
		return new HasPermOrgResultImpl(false, new ArrayList<>(8));
	}
	
	/**
	 * Wraps the uncached lookup in an observe record. That record flags calls slower than 500 ms
	 * or returning more than 100000 orgs; calls over 100 ms are also logged with every input.
	 */
	private HasPermOrgResult getAllPermOrgsPrivate(long userId, String dimType, String orgView,
			boolean needFilterOrgView, String appId, String entityNum, String permItemId) {

		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("dimType", dimType);
		observeLabels.put("orgView", orgView);
		observeLabels.put("needFilterOrgView", String.valueOf(needFilterOrgView));
		observeLabels.put("appId", appId);
		observeLabels.put("formNum", entityNum);
		observeLabels.put("permItemId", permItemId);

		try (ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_form_org", null,
				observeLabels)) {
			observe.setCostThreshold(500L);
			observe.setDataCountThreshold(100000L);
			long start = System.currentTimeMillis();

			HasPermOrgResult allPermOrgsNoCache = getAllPermOrgsNoCache(userId, dimType, orgView, needFilterOrgView, appId,
					entityNum, permItemId);
			long usedTime = System.currentTimeMillis() - start;
			if (usedTime > 100) {
				logger.info(
						"AbstractPermissionServiceImpl_getAllPermOrgsPrivate_timeused: {}ms, userId: {}, dimType: {}, orgView: {}, needFilterOrgView: {}, appId: {}, entityNum: {}, permItemId: {}",
						usedTime, userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
			}

			// A null result or null list counts as zero orgs for the observe record.
			int orgCount = (allPermOrgsNoCache != null
					&& allPermOrgsNoCache.getHasPermOrgs() != null) ? allPermOrgsNoCache.getHasPermOrgs().size() : 0;
			observe.setDataCount(orgCount);
			return allPermOrgsNoCache;
		}
	}
	
	/**
	 * Runs the checks in a fixed order; an earlier check that returns ends the lookup, while admin
	 * orgs that do not return are merged into the user's grants at the end.
	 */
	private HasPermOrgResult getAllPermOrgsNoCache(long userId, String dimType, String orgView,
			boolean needFilterOrgView, String appId, String entityNum, String permItemId) {
		try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs-allparams")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("dimType", dimType);
			span.addTag("orgView", orgView);
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);

			HasPermOrgResult hasPermOrgResultImpl = null;

			// The app id may arrive as an app number, so it is normalised first; the
			// check-permission app is then derived from the normalised id.
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			// checkFormPermAllUserApp
			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
			// A form opened to all users in this app answers (true, []) before any admin or grant
			// lookup runs.
			if (hasPermInAllUserApp) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<>());
				return hasPermOrgResultImpl;
			}

			// checkUserAsAdmin
			Map<String, Object> paraMap = new HashMap<>(8);
			// The same paraMap, holding the old-admin switch, goes to every admin query so they
			// all read one setting.
			paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
			if (isAdminUserWithParaMap(userId, "", paraMap)) {

				if (PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
					boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum,
							permItemId);
					// The admin's charge orgs are fetched even when adminPermResult is false,
					// because the "10" branch below replaces them while the other path simply
					// drops them.
					HasPermOrgResult hasPermOrgResult = getAdminChargeOrgWithParaMap(userId, "15", false,
							paraMap);
					boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
					List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

					// For admin type "10" the admin result is final: without admin permission it
					// becomes an empty, non-all answer, and user grants are never consulted.
					if (isAdminUserWithParaMap(userId, "10", paraMap)) {
						if (!adminPermResult) {
							adminChargeOrgs = new ArrayList<>();
							hasAllOrgPerm = false;
						}
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
						return hasPermOrgResultImpl;
					}

					// For other admins the charge orgs are kept only when admin permission holds;
					// they are merged with the user's own grants below.
					if (adminPermResult) {
						hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
					}
				}
			}

			// checkUserPermOrg
			if (StringUtils.isEmpty(dimType)) {
				PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
				dimType = permControl.getDimension();
			}

			HasPermDimObjResult allPermDimObjs = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView,
					needFilterOrgView, checkPermAppId, entityNum, permItemId);
			boolean hasAllOrgPerm = allPermDimObjs.hasAllDimObjPerm();
			List<Long> hasPermDimObjs = allPermDimObjs.getHasPermDimObjs();
			Set<Long> hasPermDimObjSet = new HashSet<>(hasPermDimObjs);

			// When the user's own grants are not all-org, the admin result widens them. An all-org
			// admin result is returned as is; otherwise ids are added, e.g. grants {1,2} and admin
			// {2,3} give {1,2,3}. When grants are already all-org, the admin result is ignored.
			if (!hasAllOrgPerm && hasPermOrgResultImpl != null) {
				if (hasPermOrgResultImpl.hasAllOrgPerm()) {
					return hasPermOrgResultImpl;
				}else{
					hasPermDimObjSet.addAll(hasPermOrgResultImpl.getHasPermOrgs());
				}
			}

			// For this one permission item, orgs frozen in the view are removed, and, unless the
			// entity's perm org function id is "01", so are disabled non-administrative orgs. Only
			// the explicit list is filtered; an all-org flag stays unchanged.
			if ("47156aff000000ac".equals(permItemId)) {
				Set<Long> delOrgs = new HashSet<>(8);
				String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNum);
				// An empty view falls back to the entity's default org view scheme, and the view
				// number must resolve to an id or the lookup throws.
				orgView = StringUtils.isEmpty(orgView) ? PermCommonUtil.getPermOrgViewScheme(entityNum) : orgView;
				Object viewID = PermCommonUtil.getViewIdByNumber(orgView);
				if (null == viewID) {
					throw new RuntimeException("cannot find id by number, number：" + orgView);
				}
				DynamicObjectCollection freezeAdminOrgsCol = QueryServiceHelper.query("bos_org_structure", "org",
						new QFilter[] { new QFilter("isfreeze", "=", Boolean.TRUE),
								new QFilter("view", "=", viewID) });
				for (DynamicObject freezeAdminOrg : freezeAdminOrgsCol) {
					delOrgs.add(freezeAdminOrg.getLong("org"));
				}
				if (!"01".equals(permOrgFuncId)) {
					DynamicObjectCollection disableOrgsCol = QueryServiceHelper.query("bos_org", "id",
							new QFilter[] { new QFilter("enable", "=", "0")
									.and("fisadministrative", "=", Boolean.FALSE) });
					for (DynamicObject disableOrg : disableOrgsCol) {
						delOrgs.add(disableOrg.getLong("id"));
					}
				}
				// Removing through linked lists and then rebuilding the set keeps later steps
				// working on a set with no duplicates.
				List<Long> removedOrgs = ListUtil.removeAll(new LinkedList<>(hasPermDimObjSet),
						new LinkedList<>(delOrgs));
				hasPermDimObjSet = new HashSet<>(removedOrgs);
			}

			HasPermOrgResult result = new HasPermOrgResultImpl(hasAllOrgPerm, new ArrayList<>(hasPermDimObjSet));
			return result;
		}
	}
	

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		// Passes a null dimType, so the dimension is resolved from the form later.
		return this.getAllPermOrgs(userId, null, orgViewType, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean needFilterOrgView, String appId,
			String entityNum, String permItemId) {
		return this.getAllPermOrgs(userId, null, orgViewType, needFilterOrgView, appId, entityNum, permItemId);
	}

	@Deprecated
	@Override
	public HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		// The old signature always turns org-view filtering off before delegating to the
		// request-based method.
		GetAllHasPermDimObjsReq req = PermBuilder.of(GetAllHasPermDimObjsReq::new).with(GetAllHasPermDimObjsReq::setUserId, userId)
				.with(GetAllHasPermDimObjsReq::setOrgViewNum, orgViewType)
				.with(GetAllHasPermDimObjsReq::setFilterByOrgView, false).with(GetAllHasPermDimObjsReq::setAppId, appId)
				.with(GetAllHasPermDimObjsReq::setEntityNum, entityNum)
				.with(GetAllHasPermDimObjsReq::setPermItemId, permItemId).build();
		return getAuthorizedBizOrg(req);
	}

	@Override
	public HasPermOrgResult getAuthorizedBizOrg(GetAllHasPermDimObjsReq req) {
		Long userId = req.getUserId();
		String orgViewNum = req.getOrgViewNum();
		boolean filterByOrgView = req.isFilterByOrgView();
		String appId = req.getAppId();
		String entityNum = req.getEntityNum();
		String permItemId = req.getPermItemId();

		// Without an app id the request goes straight to the multi-app fan-out.
		if (StringUtils.isEmpty(appId)) {
			return getAllPermOrgs(userId, orgViewNum, filterByOrgView, appId, entityNum, permItemId);
		}

		AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
		// In an all-user app, an entity not listed in the check-permission map is answered from
		// the user's departments when its real entity uses org view scheme "01". The result is
		// never all-org, and an empty department list yields (false, []).
		if (appInfo != null && appInfo.isAllUserApp()) {
			Map<String, List<String>> checkPermAllUserAppEntMap = PermissionServiceHelper.getCheckPermAllUserAppEntMap();
			List<String> entList = checkPermAllUserAppEntMap.get(appId);
			if (entList == null || !entList.contains(entityNum)) {
				// The form number is mapped to its entity type id before the view scheme is read,
				// since the two may differ.
				String realEntityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
				String orgViewScheme = PermCommonUtil.getPermOrgViewScheme(realEntityNum);
				if ("01".equals(orgViewScheme)) {
					List<Long> orgIds = UserServiceHelper.getAllDepartmentByUserId(userId);
					if (orgIds != null && !orgIds.isEmpty()) {
						return new HasPermOrgResultImpl(false, orgIds);
					} else {
						return new HasPermOrgResultImpl(false, new ArrayList<>(1));
					}
				}
				// Other schemes only log a warning and fall through to the normal permission
				// lookup.
				logger.warn("getAuthorizedBizOrg: In AllUserApp, current entity[" + entityNum
						+ "] has no MainOrg or MainOrg has no administrative func");
			}
		}

		return getAllPermOrgs(userId, orgViewNum, filterByOrgView, appId, entityNum, permItemId);
	}

	/**
	 * Unions the orgs over several views, skipping null results, and returns the first all-org
	 * result at once. The list is appended per view without removing duplicates, and an empty set
	 * of views gives (false, []).
	 */
	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum,
			String permItemId) {
		HasPermOrgResult allPermOrgs = new HasPermOrgResultImpl(false, new ArrayList<>());
		for (String orgView : orgViews) {
			HasPermOrgResult tempResult = getAllPermOrgs(userId, orgView, appId, entityNum, permItemId);
			if (tempResult != null) {
				if (tempResult.hasAllOrgPerm()) {
					logger.warn("HasPermOrgResult:hasAllOrgPerm is true!");
					return tempResult;
				}
				allPermOrgs.getHasPermOrgs().addAll(tempResult.getHasPermOrgs());
			}
		}
		return allPermOrgs;
	}

}
