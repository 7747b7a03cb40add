/*
 * Answers function-permission questions for a user: which organizations they may use for a
 * business object and permission item, and whether one dimension object passes a check, giving 1
 * or 0. The public entry points normalize their arguments and funnel into getAllPermOrgsPrivate or
 * checkPermissionPrivate, which work on one check-permission app at a time. When no app id is
 * given, the entity's candidate app ids come from PermCommonUtil and the results are combined. Org
 * lists are unioned unless some app grants all orgs, and checks pass on the first app that returns
 * 1.
 */
package kd.bos.permission.service;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.PermissionControlType;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Holds no fields; every method works only on its arguments and on static caches and helpers, so
 * nothing carries over between calls.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
	/**
	 * 获取用户在指定的业务对象、权限项下的有权组织，结果封装在HasPermOrgResult，包含是否拥有全组织权限，以及权利组织列表
	 * 
	 * @param userId
	 *            用户ID
	 * @param appId
	 *            应用ID
	 * @param entityNum
	 *            实体编码
	 * @param permItemId
	 *            权限项ID
	 * @return {@link HasPermOrgResult},包含有权组织集合以及是否拥有全组织权限
	 */
	public HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
		// The trace span is closed by try-with-resources on every return path, including the early
		// return inside the loop.
		try (final TraceSpan span = Tracer.create("Permission", "getAllPermOrgs")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);

			// A non-empty appId checks exactly that app; otherwise every app id the entity is
			// checked under is tried and the results merged.
			if (StringUtils.isNotEmpty(appId)) {
				return getAllPermOrgsPrivate(userId, appId, entityNum, permItemId);
			} else {
				List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
				if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {
					// No candidate apps gives a result with no orgs and no all-org flag, not null.
					return new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
				}

				HasPermOrgResult result = new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
				// A set removes org ids reported by several apps; e.g. app A giving [1,2] and app
				// B giving [2,3] yields 1, 2 and 3, in no fixed order.
				Set<Long> allHasPermOrgIds = new HashSet<Long>(8);
				for (String checkPermAppId : allCheckPermAppIds) {
					if (StringUtils.isEmpty(checkPermAppId)) {
						continue;
					}

					HasPermOrgResult allPermOrgsPrivate = getAllPermOrgsPrivate(userId, checkPermAppId, entityNum,
							permItemId);
					if (allPermOrgsPrivate == null) {
						continue;
					}

					if (allPermOrgsPrivate.hasAllOrgPerm()) {
						// 有任一一个checkPermAppId为全部权限，则最终结果也是拥有所有权限
						return allPermOrgsPrivate;
					}

					List<Long> hasPermOrgIds = allPermOrgsPrivate.getHasPermOrgs();
					if (hasPermOrgIds == null || hasPermOrgIds.isEmpty()) {
						continue;
					}
					allHasPermOrgIds.addAll(hasPermOrgIds);
				}
				// The merged ids are added into the result's own org list rather than building a
				// new result.
				result.getHasPermOrgs().addAll(allHasPermOrgIds);

				return result;
			}
		}
	}

	/**
	 * Builds the org set for one app in layers: an all-user-app shortcut, the orgs granted through
	 * admin permission, then the dimension objects from FunctionPermission, merging the last two
	 * at the end.
	 */
	private HasPermOrgResult getAllPermOrgsPrivate(long userId, String appId, String entityNum, String permItemId) {
		HasPermOrgResult hasPermOrgResultImpl = null;
		// The value may be an app number rather than an id, so it is normalized before deriving
		// the check-permission app id used by every later lookup.
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
		if (hasPermInAllUserApp) {
			// Where every user has permission in the app, all orgs are granted with an empty list.
			hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
			return hasPermOrgResultImpl;
		}
		if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
			boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum,
					permItemId);
			// Admin charge orgs are fetched with view type "15" whatever adminPermResult is; they
			// are kept only when that check passes.
			HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
			boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
			List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
			// For admin type "10" the admin outcome is final: a failed admin check yields no orgs,
			// and the user's ordinary dimension permissions are never consulted.
			if (isAdminUser(userId, "10")) {
				if (!adminPermResult) {
					adminChargeOrgs = new ArrayList<>();
					hasAllOrgPerm = false;
				}
				hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
				return hasPermOrgResultImpl;
			} else if (adminPermResult) {
				hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
			}
		}
		// The entity's permission control type decides which dimension the ordinary permission
		// lookup runs on.
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		HasPermDimObjResult allPermDimObjs = FunctionPermission.getAllPermDimObjs(userId, dimType,
				checkPermAppId, entityNum, permItemId);
		HasPermOrgResult result = new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),
				allPermDimObjs.getHasPermDimObjs());
		// A dimension all-org grant wins first and an admin all-org grant second; otherwise the
		// admin orgs are appended to the dimension orgs, e.g. dimension [5] and admin [7] give
		// [5,7].
		if (result.hasAllOrgPerm() || hasPermOrgResultImpl == null) {
			return result;
		}
		if (hasPermOrgResultImpl.hasAllOrgPerm()) {
			return hasPermOrgResultImpl;
		}
		result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
		return result;
	}

	/**
	 * 校验用户对指定组织 、权限实体、权限项是否有权限操作
	 * 
	 * @param userId
	 *            用户ID number
	 * @param orgId
	 *            组织ID number
	 * @param entityNum
	 *            form number
	 * @param permItemId
	 *            event id number
	 * @return 1 : 有权限；0：无权限
	 */
	@Deprecated
	public int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
		// Checks the "DIM_ORG" dimension with a null app id, so every check-permission app of the
		// entity is tried.
		return checkPermission(userId, "DIM_ORG", orgId, null, entityNum, permItemId);
	}

	/**
	 * Returns 1 as soon as any candidate app grants permission, and 0 when the candidate list is
	 * empty or no app grants it.
	 */
	private int checkPermission(Long userId, String orgViewType, String dimType, Long dimObjId, String appId,
			String entityNum, String permItemId) {
		if (StringUtils.isNotEmpty(appId)) {
			return checkPermissionPrivate(userId, orgViewType, dimType, dimObjId, appId, entityNum, permItemId);
		} else {
			List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
			if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {
				return 0;
			}

			int tempHasPermFlag;
			for (String checkPermAppId : allCheckPermAppIds) {
				tempHasPermFlag = checkPermissionPrivate(userId, orgViewType, dimType, dimObjId, checkPermAppId,
						entityNum, permItemId);
				if (tempHasPermFlag == 1) {
					return 1;
				}
			}
			return 0;
		}
	}

	private int checkPermissionPrivate(Long userId, String orgViewType, String dimType, Long dimObjId, String appId,
			String entityNum, String permItemId) {

		// A null dimension object becomes 0, which also skips the org-status checks below because
		// they require a non-zero id.
		if (dimObjId == null) {
			dimObjId = Long.valueOf(0L);
		}
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("orgViewType", orgViewType);
		observeLabels.put("dimType", dimType);
		observeLabels.put("dimObjId", String.valueOf(dimObjId));
		observeLabels.put("appId", appId);
		observeLabels.put("formNum", entityNum);
		observeLabels.put("permItemId", permItemId);
		// Both the observe record and the trace span are closed on every return path.
		try (ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_op_check_chekperm",
				null, observeLabels);) {
			// 设置函数权限请求耗时阈值
			observe.setCostThreshold(500L);

			try (final TraceSpan span = Tracer.create("Permission", "checkPermission")) {
				span.addTag("userId", String.valueOf(userId));
				span.addTag("orgViewType", String.valueOf(orgViewType));
				span.addTag("dimType", String.valueOf(dimType));
				span.addTag("dimObjId", String.valueOf(dimObjId));
				span.addTag("appId", appId);
				span.addTag("entityNum", entityNum);
				span.addTag("permItemId", permItemId);
				// Order matters: an entity with no bound function permission passes before
				// permItemId is validated, so even an invalid item id returns 1 for it.
				boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
				if (!hasBindingFunPerm) {
					return 1;
				}
				boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
				if (!validPermItemId) {
					return 0;
				}

				// An item that is not bound on the entity also passes.
				boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
				if (!isBinding) {
					return 1;
				}

				// For this permission item on an org dimension with a real org id, the org's own
				// status is checked before any user permission, and failing it returns 0 even for
				// super users.
				if ("47156aff000000ac".equals(permItemId)
						&& ("bos_org".equals(dimType)
								|| "DIM_ORG".equals(dimType))
						&& dimObjId != 0) {
					List<Long> filterOrgList = Lists.newArrayList(dimObjId);
					// Super users of entities with no original org function id are judged only by
					// the two filterOrg calls using 1 and 15: passing either returns 1, otherwise
					// 0.
					if (SuperUserCache.isSuperUser(userId)) {
						String funId = PermCommonUtil.getOriginalOrgFuncId(entityNum);
						if (StringUtils.isEmpty(funId)) {
							List<Long> notFreezAdminOrgList = OrgUnitServiceHelper
									.filterOrg(filterOrgList, 1L, false, true);
							List<Long> notEnableBizUnitList = OrgUnitServiceHelper
									.filterOrg(filterOrgList, 15L, true, true);
							if ((notFreezAdminOrgList != null && notFreezAdminOrgList.contains(dimObjId))
									|| (notEnableBizUnitList != null && notEnableBizUnitList.contains(dimObjId))) {
								return 1;
							}
							return 0;
						}
					}

					// Everyone else, including super users whose entity has an original org
					// function id, is checked against the entity's permission org view.
					String viewNum = PermCommonUtil.getPermOrgViewScheme(entityNum);
					long viewId = OrgViewSchemaHelper.getViewId(viewNum);
					String orgFunc = PermCommonUtil.getPermOrgFuncId(entityNum);
					// Function "01" needs only the filterOrg(..., false, true) pass; any other
					// function must first pass filterOrg(..., true, false) and then the same
					// (false, true) pass.
					if ("01".equals(orgFunc)) {
						List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);
						if (!notFreezeList.contains(dimObjId)) {
							return 0;
						}
					} else {
						List<Long> enableList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, true, false);
						if (!enableList.contains(dimObjId)) {
							return 0;
						}
						List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);
						if (!notFreezeList.contains(dimObjId)) {
							return 0;
						}
					}
				}
				// Super users skip the app and admin checks, but only after the org-status checks
				// above.
				if (SuperUserCache.isSuperUser(userId)) {
					return 1;
				}
				// Same app id normalization as in getAllPermOrgsPrivate.
				appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
				String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
				boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
				if (hasPermInAllUserApp) {
					return 1;
				}
				// Users for whom isCosmicUser holds always pass on these three forms.
				if (PermCommonUtil.isCosmicUser(userId) && (entityNum.equals("perm_admintype")
						|| entityNum.equals("perm_adminscheme") || entityNum.equals("perm_pswstrategy"))) {
					return 1;
				}

				// A passing admin check grants access. A failing one returns 0 only for admin type
				// "10" when AdminUtil disallows admin business operations; otherwise the ordinary
				// function check still runs.
				if (isAdminUser(userId.longValue()) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
					boolean adminPermResult = false;
					adminPermResult = AdminPermService.checkAdminPerm(userId, checkPermAppId, entityNum,
							permItemId);
					if (adminPermResult) {
						return 1;
					}
					if (isAdminUser(userId.longValue(), "10") && !AdminUtil.isAllowAdminBizOperate()) {
						return 0;
					}
				}
				// The last fallback returns FunctionPermission's 1 or 0 for the normalized
				// check-permission app.
				int result = FunctionPermission.check(userId, orgViewType, dimType, dimObjId, checkPermAppId,
						entityNum, permItemId);
				return result;
			}
		}
	}

	/**
	 * 校验user的id为userId在orgId组织下，是否具有业务对象entityNum的权限项permItemId权限。
	 *
	 * @param userId
	 *            用户ID
	 * @param orgId
	 *            组织ID
	 * @param appId
	 *            应用ID
	 * @param entityNum
	 *            form number
	 * @param permItemId
	 *            权限项ID
	 * @return 1:代表有该权限； 0：代表无该权限；
	 */
	public int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
		// Delegates with a null org view type.
		return checkPermission(userId, orgId, null, appId, entityNum, permItemId);
	}

	/**
	 *
	 * 校验user的id为userId在orgViewType视图下的orgId组织下，是否具有业务对象entityNum的权限项permItemId权限。
	 *
	 * @param userId
	 *            用户ID
	 * @param orgId
	 *            组织ID
	 * @param orgViewType
	 *            组织视图类型
	 * @param appId
	 *            应用ID
	 * @param entityNum
	 *            form number
	 * @param permItemId
	 *            权限项ID
	 * @return 1:代表有该权限； 0：代表无该权限；
	 */
	public int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum,
			String permItemId) {
		// View type "15" is passed on as null, so the two are handled the same way.
		if ("15".equals(orgViewType)) {
			orgViewType = null;
		}
		// Org checks always use the "bos_org" dimension, which the special permission-item branch
		// in checkPermissionPrivate recognizes.
		int result = checkPermission(userId, orgViewType, "bos_org", orgId, appId, entityNum, permItemId);
		return result;
	}

	/**
	 * 校验用户对指定的 、权限实体、权限项是否有权限操作。
	 * 
	 * @param userId
	 *            用户ID
	 * @param dimType
	 *            维度类型
	 * @param dimObjId
	 *            维度ID
	 * @param entityNum
	 *            form number
	 * @param permItemId
	 *            权限项ID
	 * @return 1 : 有权限；0：无权限
	 */
	@Override
	public int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum,
			String permItemId) {
		// Boxing the primitive dimObjId means checkPermissionPrivate never sees null here.
		return checkPermission(Long.valueOf(userId), null, dimType, Long.valueOf(dimObjId), appId, entityNum,
				permItemId);
	}

	/**
	 * 一组组织是否具有业务对象 entityNum 的权限项 permItemId 权限
	 * 
	 * @param userId
	 *            用户ID
	 * @param orgIdViewTypeMap
	 *            组织ID与组织视图类型的映射
	 * @param appId
	 *            应用Id
	 * @param entityNum
	 *            form number
	 * @param permItemId
	 *            权限项ID
	 * @return 1 : 有权限；0：无权限
	 */
	public int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum,
			String permItemId) {
		// An empty map yields 0 before super-user status is considered.
		if (CollectionUtils.isEmpty(orgIdViewTypeMap))
			return 0;
		// Unlike the single-org path, super users return 1 at once here, skipping the org-status
		// checks in checkPermissionPrivate.
		boolean superUser = isSuperUser(userId.longValue());
		Long orgId;
		if (superUser)
			return 1;
		// The binding and item-id checks are repeated per org inside checkPermissionPrivate;
		// running them first avoids the loop when they already decide the outcome.
		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!hasBindingFunPerm)
			return 1;

		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
		if (!validPermItemId) {
			return 0;
		}
		// One org with permission is enough, and each entry is checked with its own view type.
		for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
			orgId = entry.getKey();
			String orgViewType = entry.getValue();
			int tempCheckResult = checkPermission(userId, orgId, orgViewType, appId, entityNum, permItemId);
			if (tempCheckResult == 1) {
				return 1;
			}
		}
		return 0;
	}
}
