/*
 * Works out, for each user and application, which menu ids the user must not see, and caches the
 * result. A single-app lookup (getCache) keeps its own entry under the user id joined to the app
 * id. A batch lookup (getUserNoPermMenuByBatchApp) keeps one per-user JSON map from app id to
 * hidden ids, and it computes only the apps that are missing from that map. For those apps it
 * first gathers user-wide facts into one parameter map, then runs loadIntoCacheBatch once per app.
 * loadIntoCacheBatch applies several rule layers in turn: fixed menus, admin usage control, the
 * cosmic user case, menu parameter flags and entity functional permission. It finishes with
 * computeSeniorMenu, which hides parents whose children are all hidden. That parameter map must be
 * fully filled before loadIntoCacheBatch runs, because values are read back by key and cast.
 */
package kd.bos.permission.service.user;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.BizRoleFunPermService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.UserAppPermService;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.MenuHelper;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Every method is static and no mutable field is declared. State lives in CacheMrg, ThreadCache
 * and the parameter map that the methods pass between them.
 */
public class UserMenuService {

	private static final Log logger = LogFactory.getLog(UserMenuService.class);

	/**
	 * Returns the hidden menu ids for one app from the entry keyed "userId_appId". On a miss it
	 * reuses the batch computation with a one-element set and stores the result under this key.
	 * That batch computation also updates its own per-user entry, so one miss writes two cache
	 * entries.
	 */
	public static List<String> getCache(Long pUserID, String pAppId) {

		String userMenuJson = CacheMrg.getCache(CacheMrg.getType4UserMenu(), pUserID + "_" + pAppId);

		// This marker is what putCache writes for an empty list. It means "computed, nothing
		// hidden", so an empty list is returned without recomputing.
		if ("DATA_LOADED".equals(userMenuJson)) {
			return new ArrayList<>(1);
		}

		if (StringUtils.isEmpty(userMenuJson)) {

			List<String> resultList = new ArrayList<>(8);
			// A zero remaining expiry from getAppCacheExp falls back to the global default. For
			// example, 0 gives CacheMrg.getExpireTime(), while 120 stays 120.
			int queryRemainExpireTime = UserAppPermService.getAppCacheExp(pUserID);
			int remainExpireTime = 0 == queryRemainExpireTime ? CacheMrg.getExpireTime() : queryRemainExpireTime;

			// A mutable set is required here because the batch method removes empty app ids from
			// its argument in place.
			Map<String, Set<String>> userNoPermMenuByBatchApp = getUserNoPermMenuByBatchApp(pUserID,
					Sets.newHashSet(pAppId));
			// An empty result is still cached, as the marker, so the next call for this user and
			// app skips the computation.
			if (null == userNoPermMenuByBatchApp || userNoPermMenuByBatchApp.isEmpty()) {

				putCache(pUserID, pAppId, resultList, remainExpireTime);
				return resultList;
			}

			Set<String> menuIdSet = userNoPermMenuByBatchApp.get(pAppId);
			if (null == menuIdSet || menuIdSet.isEmpty()) {

				putCache(pUserID, pAppId, resultList, remainExpireTime);
				return resultList;
			}
			// The list order follows the set's iteration order, not the menu order.
			resultList = new ArrayList<>(menuIdSet);

			putCache(pUserID, pAppId, resultList, remainExpireTime);

			return resultList;

		} else {

			// The JSON is parsed into a raw List whose elements are the strings that putCache
			// serialized.
			return SerializationUtils.fromJsonString(userMenuJson, List.class);
		}
	}

	/**
	 * Writes the cache entry read by getCache. A null or empty list is stored as "DATA_LOADED" so
	 * that a computed-empty result can be told apart from a missing entry.
	 */
	public static void putCache(Long userId, String appId, List<String> menuIds, int remainExpireTime) {

		// 空列表以占位值缓存，表示已加载
		CacheMrg.putCache(CacheMrg.getType4UserMenu(), userId + "_" + appId,
				CollectionUtils.isEmpty(menuIds) ? "DATA_LOADED" : SerializationUtils.toJsonString(menuIds),
				remainExpireTime);
	}

	/**
	 * Returns a map from app id to hidden menu ids for the requested apps. Apps already present in
	 * the per-user cache entry (keyed by the user id alone) are taken from it, and only the rest
	 * are computed. The cached and new entries are merged and the whole map is written back, so
	 * the entry grows with every app computed until it expires.
	 */
	public static Map<String, Set<String>> getUserNoPermMenuByBatchApp(Long userId, Set<String> appIdSet) {

		Map<String, Set<String>> map = new HashMap<>(8);
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("appIdSet", JSON.toJSONString(appIdSet));
		// The observe record measures the call with a 500 ms threshold. Try-with-resources closes
		// it on every return, including the early ones and the error path.
		try (ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_menu", null,
				observeLabels);) {
			observe.setCostThreshold(500L);
			try {

				// A null user or an empty app set returns an empty map and writes nothing to the
				// cache.
				if (null == userId || null == appIdSet || appIdSet.isEmpty()) {
					return map;
				}
				// This changes the caller's set in place; getCache passes a fresh set for this
				// reason.
				appIdSet.removeIf(appId -> StringUtils.isEmpty(appId));
				if (null == appIdSet || appIdSet.isEmpty()) {
					return map;
				}

				String type4UserMenu = CacheMrg.getType4UserMenu();
				String cacheKey = String.valueOf(userId);
				// The read goes through getCachedUserMenuJson, which keeps the value in
				// ThreadCache under a key built from the account id, the cache type and the user
				// id.
				String userMenuJson = getCachedUserMenuJson(type4UserMenu, cacheKey);

				Set<String> cachedAppIdSet = new HashSet<>(8);
				if (StringUtils.isNotEmpty(userMenuJson)) {

					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Set<String>> existCacheMap = objectMapper.readValue(userMenuJson,
							new TypeReference<HashMap<String, Set<String>>>() {
							});
					if (null != existCacheMap && !existCacheMap.isEmpty()) {

						// Every app id found in the parsed cache map counts as already computed,
						// even if its stored set is empty.
						cachedAppIdSet = existCacheMap.keySet();
						for (Map.Entry<String, Set<String>> cachedEntry : existCacheMap.entrySet()) {
							map.put(cachedEntry.getKey(), cachedEntry.getValue());
						}
					}
				}

				// Sets.difference returns a view of the apps still to compute. For example, a
				// request for {A, B} with {A} cached leaves {B}.
				Set<String> needQueryAppIdSet = Sets.difference(appIdSet, cachedAppIdSet);
				if (CollectionUtils.isEmpty(needQueryAppIdSet)) {
					return map;
				}

				int queryRemainExpireTime = UserAppPermService.getAppCacheExp(userId);
				int minTime = 0 == queryRemainExpireTime ? CacheMrg.getExpireTime() : queryRemainExpireTime;

				// The entry is read a second time before the expensive work. Any app found now is
				// taken from it and dropped from the query set, so only apps absent from both
				// reads are computed.
				userMenuJson = getCachedUserMenuJson(type4UserMenu, cacheKey);
				if (StringUtils.isNotEmpty(userMenuJson)) {

					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Set<String>> existCacheMap = objectMapper.readValue(userMenuJson,
							new TypeReference<HashMap<String, Set<String>>>() {
							});
					if (null != existCacheMap && !existCacheMap.isEmpty()) {

						Set<String> againCachedAppIdSet = existCacheMap.keySet();
						for (Map.Entry<String, Set<String>> cachedEntry : existCacheMap.entrySet()) {
							map.put(cachedEntry.getKey(), cachedEntry.getValue());
						}
						needQueryAppIdSet = Sets.difference(needQueryAppIdSet, againCachedAppIdSet);
					}
				}

				if (CollectionUtils.isEmpty(needQueryAppIdSet)) {
					return map;
				}

				// This map collects user-wide facts once and reuses them for every app in the loop
				// below. The helpers also prefer its entries over fresh lookups, so each key name
				// must match the name read back later.
				Map<String, Object> paramMap = new HashMap<>(8);

				boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
				paramMap.put("enableOldAdmin", enableOldAdmin);

				// The admin cache type depends on whether old admin mode is enabled. The admin
				// info string is then read under that type and handed on through the map.
				String type4Admin = enableOldAdmin ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();
				paramMap.put("type4Admin", type4Admin);

				String strAdminInfo = CacheMrg.getCache(type4Admin, String.valueOf(userId));
				paramMap.put("strAdminInfo", strAdminInfo);

				String type4HasEnableOldAdmin = CacheMrg.getType4HasEnableOldAdmin();
				paramMap.put("type4HasEnableOldAdmin", type4HasEnableOldAdmin);

				// Each admin check receives the map as filled so far. The order of the put calls
				// therefore matters: adminType is computed before the three isAdminUserWithParaMap
				// checks that may read it.
				AdminType adminType = AdminUserCache.getAdminTypeWithParaMap(Long.toString(userId), paramMap);
				paramMap.put("adminType", adminType);

				PermissionService permService = ServiceFactory.getService(PermissionService.class);
				// The same service is asked three times, with "", with AdminType.Administrator and
				// with "10". The answers are stored as isAdminUser, isAdmintype and isSuperAdmin,
				// and later rules read them under those names.
				boolean isAdminUser = permService.isAdminUserWithParaMap(userId, "", paramMap);
				paramMap.put("isAdminUser", isAdminUser);

				boolean isAdmintype = permService.isAdminUserWithParaMap(userId, AdminType.Administrator, paramMap);
				paramMap.put("isAdmintype", isAdmintype);

				boolean isSuperAdmin = permService.isAdminUserWithParaMap(userId, "10", paramMap);
				paramMap.put("isSuperAdmin", isSuperAdmin);

				boolean isCosmic = PermCommonUtil.isCosmicUser(userId);
				paramMap.put("isCosmic", isCosmic);

				boolean isSuperUser = PermCommonUtil.isSuperUser(userId);
				paramMap.put("isSuperUser", isSuperUser);

				List<String> checkPermAllUserAppIdList = PermCommonUtil.getCheckPermAllUserAppIdList();
				paramMap.put("checkPermAllUserAppIdList", checkPermAllUserAppIdList);

				// An enabled admin scheme is required. If none loads, getLong throws and the catch
				// below handles it.
				DynamicObject adminScheme = BusinessDataServiceHelper.loadSingleFromCache("perm_adminscheme",
						"id,entryentity.admintype", new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) });
				long adminSchemeId = adminScheme.getLong("id");
				// The super-admin strategy holds when the enabled scheme's id equals
				// SUPERADMIN_STRATEGY_ID. onlyOneAdmin holds when the scheme has exactly one entry
				// row.
				boolean isSuperAdminStrategy = adminSchemeId == PermHelperConst.SUPERADMIN_STRATEGY_ID;
				paramMap.put("isSuperAdminStrategy", isSuperAdminStrategy);
				DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
				boolean onlyOneAdmin = adminTypes.size() == 1;
				paramMap.put("onlyOneAdmin", onlyOneAdmin);

				boolean allowAdminBizOperate = AdminUtil.isAllowAdminBizOperate();
				paramMap.put("allowAdminBizOperate", allowAdminBizOperate);

				List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
				paramMap.put("allUserAppIds", allUserAppIds);

				boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
				paramMap.put("isSingleBizRole", isSingleBizRole);

				// Menus are loaded only for the apps still to compute. They are keyed by those app
				// ids.
				Map<String, List<AppMenuInfo>> appIdMenuRuntimeListMap = MenuHelper
						.getAppIdMenuRuntimeListMap(needQueryAppIdSet);
				paramMap.put("appIdMenuRuntimeListMap", appIdMenuRuntimeListMap);

				Map<String, Set<String>> userAppEntPermItemStrSetMap = new HashMap<>(0);
				// Super users skip the permission-set lookup. The chosen set is then null, which
				// is harmless because loadIntoCacheBatch returns for super users before it reads
				// that set.
				if (!isSuperUser) {
					userAppEntPermItemStrSetMap = getUserAppEntPermItemStrSet(userId, isSingleBizRole);
				}
				// getUserAppEntPermItemStrSet always puts both keys, so for non-super users the
				// chosen set is non-null, possibly empty.
				Set<String> userAppEntPermItemStrSet = isSingleBizRole
						? userAppEntPermItemStrSetMap.get("singleBizRoleUserAppntPermItemStrSet")
						: userAppEntPermItemStrSetMap.get("notSingleBizRoleUserAppntPermItemStrSet");
				paramMap.put("userAppEntPermItemStrSet", userAppEntPermItemStrSet);

				Map<String, List<String>> allUserAppIdEntNumMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
				paramMap.put("allUserAppIdEntNumMap", allUserAppIdEntNumMap);

				paramMap.put("userId", userId);

				// Admin-domain membership is resolved once for all apps to compute, not once per
				// app.
				Set<String> adminDomainAppIdSet = PermCommonUtil.getAdminDomainAppIdNoCache(needQueryAppIdSet);
				paramMap.put("adminDomainAppIdSet", adminDomainAppIdSet);

				// Each pass overwrites "appId" in the shared map. The loop is sequential, so
				// loadIntoCacheBatch always sees the current app.
				for (String appId : needQueryAppIdSet) {

					paramMap.put("appId", appId);

					Object[] results = loadIntoCacheBatch(paramMap);
					// Only index 0 is read; the second slot is always null in the arrays built
					// below.
					List<String> menuIds = (List<String>) results[0];
					map.put(appId, new HashSet<>(menuIds));
				}

				// The merged map, holding both cached and newly computed apps, replaces the
				// per-user entry using the user's remaining expiry or the default.
				CacheMrg.putCache(type4UserMenu, cacheKey, SerializationUtils.toJsonString(map), minTime);

				observe.setDataCount(map.size());

				return map;
			} catch (Exception e) {

				// On any failure, every requested app maps to an empty set, meaning nothing is
				// hidden. Entries merged from the cache for those apps are overwritten, and
				// nothing is written to the cache, so the next call computes again.
				logger.warn("UserMenuCache.getUserNoPermMenuByBatchApp error, userId:{}, appIdSet:{}",
						new Object[] { userId, JSON.toJSONString(appIdSet), e });
				for (String appId : appIdSet) {
					map.put(appId, new HashSet<>(1));
				}
				return map;
			}
		}
	}

	/**
	 * Computes the hidden menu ids for the app in paramMap under "appId" and returns them at index
	 * 0. Rules run in a fixed order with early returns: fixed ids, the super-admin block, all-user
	 * apps, admin usage control, cosmic users, super users, and then the entity permission check.
	 * Any change to this order changes which layer wins.
	 */
	private static Object[] loadIntoCacheBatch(Map<String, Object> paramMap) {

		Long userId = (Long) paramMap.get("userId");
		String appId = (String) paramMap.get("appId");

		AppInfo appInfo = null;
		String cloudId = null;
		List<AppMenuInfo> menuList = null;

		try {
			// If the app info or its menus cannot be read, an empty list is returned, so nothing
			// is hidden for that app.
			appInfo = AppHelper.getMetaAppInfo(appId);
			cloudId = appInfo.getCloudId();
			Map<String, List<AppMenuInfo>> appIdMenuRuntimeListMap = (Map<String, List<AppMenuInfo>>) paramMap
					.get("appIdMenuRuntimeListMap");
			menuList = appIdMenuRuntimeListMap.get(appId);
		} catch (Exception e) {

			logger.warn("获取应用及其菜单缓存信息异常", e);
			return new Object[] { new ArrayList<>(0), null };
		}

		// An app with no menus hides nothing.
		if (menuList == null || menuList.isEmpty())
			return new Object[] { new ArrayList<>(0), null };

		List<String> noPermMenuIds = new ArrayList<>(menuList.size());

		boolean isSuperAdminStrategy = (Boolean) paramMap.get("isSuperAdminStrategy");
		boolean onlyOneAdmin = (Boolean) paramMap.get("onlyOneAdmin");
		boolean isSuperAdmin = (Boolean) paramMap.get("isSuperAdmin");

		// In this app, one fixed menu is hidden unless the user is the super admin under a scheme
		// that is neither the super-admin strategy nor single-admin.
		if ("83bfebc8000037ac".equals(appId)) {
			if (!isSuperAdmin || isSuperAdminStrategy || onlyOneAdmin) {
				noPermMenuIds.add("1376969428704443392");
			}
		}

		// The same rule as above, applied with another fixed menu in another app.
		if ("0XWTKVOQW+ML".equals(appId)) {
			if (!isSuperAdmin || isSuperAdminStrategy || onlyOneAdmin) {
				noPermMenuIds.add("1707868004299057152");
			}
		}

		boolean allowAdminBizOperate = (Boolean) paramMap.get("allowAdminBizOperate");
		// For a super admin without business-operation rights, every menu is hidden outside the
		// two listed clouds. In cloud "83bfebc8000008ac", user id 1 keeps one fixed menu.
		if (isSuperAdmin && (!allowAdminBizOperate) && (!cloudId.equals("83bfebc800000bac"))
				&& !cloudId.equals("0QLCSO6KKZC9")) {

			for (AppMenuInfo menuInfo : menuList) {
				noPermMenuIds.add(menuInfo.getId());
			}
			Long administratorUserId = 1L;
			if (userId.equals(administratorUserId) && cloudId.equals("83bfebc8000008ac")) {
				noPermMenuIds.remove("1716859565947162624");
			}
			return new Object[] { noPermMenuIds, null };
		}

		// An all-user app that is not in checkPermAllUserAppIdList returns at this point. Only the
		// fixed ids added above can be hidden there, and for most apps that list is empty.
		boolean isAllUserApp = appInfo.isAllUserApp();
		if (isAllUserApp) {

			List<String> checkPermAllUserAppIdList = (List<String>) paramMap.get("checkPermAllUserAppIdList");
			if (CollectionUtils.isEmpty(checkPermAllUserAppIdList) || !checkPermAllUserAppIdList.contains(appId)) {
				return new Object[] { noPermMenuIds, null };
			}
		}

		// 管理员账号使用控制
		List<String> adminNoPermMenuIds = null;
		boolean isAdminUser = (Boolean) paramMap.get("isAdminUser");
		// Admin usage control applies only to system-cloud or admin-domain apps.
		// adminNoPermMenuIds stays null elsewhere, and the intersection step near the end relies
		// on that null.
		if (isAdminUser) {

			Set<String> adminDomainAppIdSet = (Set<String>) paramMap.get("adminDomainAppIdSet");
			if (PermCommonUtil.isInSysCloud(appId) || PermCommonUtil.isAdminDomainApp(appId, adminDomainAppIdSet)) {
				adminNoPermMenuIds = getAdminNoPermMenuIds(userId, appId, paramMap);
				if (adminNoPermMenuIds != null && (!adminNoPermMenuIds.isEmpty())) {
					noPermMenuIds.addAll(adminNoPermMenuIds);
				}
				// This is reached only when the cloud is one of the two excluded earlier, because
				// every other cloud already returned for this combination of flags.
				if (isSuperAdmin && (!allowAdminBizOperate)) {

					computeSeniorMenu(appId, menuList, noPermMenuIds);
					return new Object[] { noPermMenuIds, null };
				}
				// The admin-hidden ids are passed back through ListUtil.removeAll and kept
				// separately in adminNoPermMenuIds. The entity check below can then intersect them
				// with the menus that are still unpermitted.
				noPermMenuIds = ListUtil.removeAll(noPermMenuIds, adminNoPermMenuIds);
			}
		}

		// cosmicMenus lists menus that a cosmic user keeps in every app, and that a non-cosmic
		// user loses in app "0XWTKVOQW+ML". The fourth id is added only when the scheme is neither
		// the super-admin strategy nor single-admin.
		List<String> cosmicMenus = new ArrayList<>(8);
		cosmicMenus.add("0Z=XT1146SQH");
		cosmicMenus.add("0Z=YK8U6WG1=");
		cosmicMenus.add("0Z=YKU9=29GP");
		if (!isSuperAdminStrategy && !onlyOneAdmin) {
			cosmicMenus.add("1723414273201329152");
		}

		// oldCosmicMenus plays the same role for app "83bfebc8000037ac", but only for non-cosmic
		// users. The cosmic branch below checks only cosmicMenus.
		List<String> oldCosmicMenus = new ArrayList<>(8);
		oldCosmicMenus.add("/SLXJ2Z=GE0J");
		oldCosmicMenus.add("/SLXK+KV6J9S");
		oldCosmicMenus.add("/SLXLT9=3VCC");
		if (!isSuperAdminStrategy && !onlyOneAdmin) {
			oldCosmicMenus.add("1376833233034946560");
		}

		boolean isCosmic = (Boolean) paramMap.get("isCosmic");
		// A cosmic user sees only the cosmicMenus entries. Every other menu of the app is added,
		// on top of any fixed ids already listed.
		if (isCosmic) {

			for (AppMenuInfo appMenuInfo : menuList) {

				String menuId = appMenuInfo.getId();
				if (cosmicMenus.contains(menuId)) {
					continue;
				}
				noPermMenuIds.add(menuId);
			}

			return new Object[] { noPermMenuIds, null };

		} else {

			if ("0XWTKVOQW+ML".equals(appId)) {
				noPermMenuIds.addAll(cosmicMenus);

			} else if ("83bfebc8000037ac".equals(appId)) {
				noPermMenuIds.addAll(oldCosmicMenus);
			}
		}

		// superUserDisMenuList holds menus hidden by parameter flags. In the two special apps it
		// also gets the fixed lists and menu ids, unconditionally. It becomes the whole result for
		// super users, and it is merged into the result for everyone else.
		List<String> superUserDisMenuList = getSuperUserDisMenuList(userId, appId, menuList, adminNoPermMenuIds,
				paramMap);

		if ("0XWTKVOQW+ML".equals(appId)) {

			superUserDisMenuList.addAll(cosmicMenus);
			superUserDisMenuList.add("1707868004299057152");

		} else if ("83bfebc8000037ac".equals(appId)) {

			superUserDisMenuList.addAll(oldCosmicMenus);
			superUserDisMenuList.add("1376969428704443392");
		}

		boolean isSuperUser = (Boolean) paramMap.get("isSuperUser");
		// For a super user, every id gathered in noPermMenuIds so far is ignored; only the
		// flag-based list, collapsed to parents, is returned.
		if (isSuperUser) {
			computeSeniorMenu(appId, menuList, superUserDisMenuList);
			return new Object[] { superUserDisMenuList, null };
		}

		List<String> adminDisMenuList = adminDisMenuList(userId, menuList, paramMap);

		// Form numbers map to entity numbers. getHasBindPermFormNums returns the entities that
		// have bound permission items and fills entityPermItemMap with entity to bound item ids.
		List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
		Map<String, String> menu_formEntityNumMap = PermCommonUtil.getEntityNumsByFormNums(allMenuFormNums);
		Map<String, Set<String>> entityPermItemMap = new HashMap<>();
		List<String> hasBindingPermEntNums = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap,
				paramMap);

		Set<String> hasBindingPermEntNumSet = new HashSet<>(hasBindingPermEntNums);
		// Gives, for each entity, the app in which its permission is checked. That app id is the
		// first part of the permission strings compared later.
		Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMap3New(appId,
				hasBindingPermEntNums, paramMap);
		List<Object[]> menuAppEntityPermList = new ArrayList<>(64);

		Set<String> needCheckPermMenuId = new HashSet<>(8);

		// Builds one row per menu whose entity has bound permissions: {menuId, check app, entity,
		// perm item}. needCheckPermMenuId collects the menus whose resolved perm item is one the
		// entity actually binds.
		for (AppMenuInfo appMenuInfo : menuList) {

			String menuId = appMenuInfo.getId();
			String formNum = appMenuInfo.getFormId();
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}

			String entityNum = menu_formEntityNumMap.get(formNum);
			// A form with no entity is logged and skipped, so its menu stays visible unless
			// another rule hides it.
			if (entityNum == null || StringUtils.isEmpty(entityNum)) {
				logger.warn(String.format(
						ResManager.loadKDString("表单%1$s找不到对应实体", "UserMenuCache_0", "bos-permission-cache", new Object[0]),
						formNum));
				continue;
			}

			if (!hasBindingPermEntNumSet.contains(entityNum)) {
				continue;
			}

			String permItemId = appMenuInfo.getPermission();
			String parameterType = appMenuInfo.getParamType();
			// A menu without its own perm item gets a default chosen by its show parameter type.
			// Bill and base types get "47156aff000000ac". List, report, form and any other type
			// get "47150e89000000ac".
			if (StringUtils.isEmpty(permItemId)) {

				if ("ListShowParameter".equalsIgnoreCase(parameterType)
						|| "ReportShowParameter".equalsIgnoreCase(parameterType)
						|| "FormShowParameter".equalsIgnoreCase(parameterType)) {

					permItemId = "47150e89000000ac";

				} else if ("BillShowParameter".equalsIgnoreCase(parameterType)
						|| "BaseShowParameter".equalsIgnoreCase(parameterType)) {

					permItemId = "47156aff000000ac";
				} else {
					permItemId = "47150e89000000ac";
				}
			}

			Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
			if (bindingPermItemIds != null && (!bindingPermItemIds.isEmpty())) {
				if (bindingPermItemIds.contains(permItemId)) {
					needCheckPermMenuId.add(menuId);
				}
			}

			// A row is added even when the perm item is not bound. Such rows can only mark a menu
			// as permitted; they never hide it.
			menuAppEntityPermList.add(new Object[] { menuId, checkPermEntityAppMap.get(entityNum), entityNum,
					permItemId });
		}

		Set<String> hasPermMenuIdsInCheckPermAllUserApp = new HashSet<>(16);

		List<String> allUserAppIds = (List<String>) paramMap.get("allUserAppIds");
		// allUserAppIds must be non-null, because the HashSet constructor throws on null.
		Set<String> allUserAppIdSet = new HashSet<>(allUserAppIds);
		Map<String, List<String>> allUserAppIdEntNumMap = (Map<String, List<String>>) paramMap
				.get("allUserAppIdEntNumMap");

		// A row counts as permitted, and is dropped, when its check app is an all-user app whose
		// non-empty entity list does not contain the menu's entity. For example, if that list is
		// [e1], a menu on e2 is permitted, while a menu on e1 stays for the normal check.
		for (Iterator<Object[]> iterator = menuAppEntityPermList.iterator(); iterator.hasNext();) {

			Object[] menuAppEntityPermObj = iterator.next();
			String menuId = (String) menuAppEntityPermObj[0];
			String checkPermAppId = (String) menuAppEntityPermObj[1];
			String menuEntityNum = (String) menuAppEntityPermObj[2];

			if (StringUtils.isEmpty(checkPermAppId) || (!allUserAppIdSet.contains(checkPermAppId))) {
				continue;
			}

			List<String> checkPermEntityNums = allUserAppIdEntNumMap.get(checkPermAppId);
			if (CollectionUtils.isEmpty(checkPermEntityNums) || checkPermEntityNums.contains(menuEntityNum)) {
				continue;
			}
			hasPermMenuIdsInCheckPermAllUserApp.add(menuId);

			iterator.remove();
		}

		// 判断功能权限菜单
		Set<String> userAppEntPermItemStrSet = (Set<String>) paramMap.get("userAppEntPermItemStrSet");
		// Permitted menus are the rows whose app, entity and perm item, joined into one string,
		// appear in the user's set, plus the menus permitted above.
		Set<String> finalHasPermMenuSet = getFinalHasPermMenuSet(menuAppEntityPermList,
				hasPermMenuIdsInCheckPermAllUserApp, userAppEntPermItemStrSet);
		// 移除功能权限菜单id，只需要处理实体权限id
		needCheckPermMenuId.removeAll(finalHasPermMenuSet);

		// When admin usage control ran, the result is replaced by the admin-hidden ids that are
		// still unpermitted, and the fixed ids added earlier are dropped. For example,
		// admin-hidden {m1, m2} with unpermitted {m2, m3} gives {m2}. An empty admin list leaves
		// the result unchanged, and a null one adds all unpermitted menus instead.
		if (adminNoPermMenuIds != null) {

			int adminNoPermMenuIdsSize = adminNoPermMenuIds.size();
			if (adminNoPermMenuIdsSize > 0) {

				// 取实体权限与管理员使用控制的交集
				List<String> interSectResult = new ArrayList<>(adminNoPermMenuIdsSize);
				for (String adminNoPermMenuId : adminNoPermMenuIds) {

					if (needCheckPermMenuId.contains(adminNoPermMenuId)) {
						interSectResult.add(adminNoPermMenuId);
					}
				}
				noPermMenuIds = interSectResult;
			}
		} else {
			noPermMenuIds.addAll(needCheckPermMenuId);
		}

		// Both lists are appended without removing duplicates, so an id can appear more than once.
		noPermMenuIds.addAll(adminDisMenuList);
		noPermMenuIds.addAll(superUserDisMenuList);

		// The super admin under a multi-admin, non-super-admin scheme gets the fixed menu back.
		// List.remove drops only the first occurrence of the id.
		if ("0XWTKVOQW+ML".equals(appId)) {

			if (isSuperAdmin && !isSuperAdminStrategy && !onlyOneAdmin) {
				noPermMenuIds.remove("1707868004299057152");
			}
		}

		if ("83bfebc8000037ac".equals(appId)) {

			if (isSuperAdmin && !isSuperAdminStrategy && !onlyOneAdmin) {
				noPermMenuIds.remove("1376969428704443392");
			}
		}
		// Parents are collapsed last, so that they reflect every rule above.
		computeSeniorMenu(appId, menuList, noPermMenuIds);

		return new Object[] { noPermMenuIds, null };
	}

	/**
	 * Returns the ids of rows whose app, entity and perm item, concatenated, are in the user's
	 * set, plus the menus already permitted. String.valueOf turns a null check app into the text
	 * "null" inside the key. userAppEntPermItemStrSet must be non-null.
	 */
	private static Set<String> getFinalHasPermMenuSet(List<Object[]> menuAppEntityPermList,
			Set<String> hasPermMenuIdsInCheckPermAllUserApp, Set<String> userAppEntPermItemStrSet) {
		Set<String> menuSet = new HashSet<>(8);
		for (int i = 0; i < menuAppEntityPermList.size(); i++) {
			Object[] objects = menuAppEntityPermList.get(i);
			String app = String.valueOf(objects[1]);
			String ent = String.valueOf(objects[2]);
			String perm = String.valueOf(objects[3]);
			if (userAppEntPermItemStrSet.contains(app + ent + perm)) {
				menuSet.add(String.valueOf(objects[0]));
			}
		}
		menuSet.addAll(hasPermMenuIdsInCheckPermAllUserApp);
		return menuSet;
	}

	/**
	 * Hides menus by flags in each menu's params JSON. With administratorOnlyUse,
	 * non-Administrator users lose the menu. With superAdminOnlyUse, the menu stays only if the
	 * user is both super admin and Administrator. The query analyzer form is hidden from non-super
	 * admins when its tenant property is set to anything other than "true". Flags come from
	 * paramMap when present and from the service otherwise.
	 */
	private static List<String> adminDisMenuList(Long userId, List<AppMenuInfo> menuList,
			Map<String, Object> paramMap) {

		List<String> noPermMenuIds = new ArrayList<>();
		PermissionService permService = ServiceFactory.getService(PermissionService.class);

		// A missing map or key falls back to a live service call. The map built by the batch
		// method always holds both keys.
		boolean isAdminType = null == paramMap || null == paramMap.get("isAdmintype")
				? permService.isAdminUserWithParaMap(userId, AdminType.Administrator, paramMap)
				: (boolean) paramMap.get("isAdmintype");
		boolean isSuperAdminType = null == paramMap || null == paramMap.get("isSuperAdmin")
				? permService.isAdminUserWithParaMap(userId, "10", paramMap)
				: (boolean) paramMap.get("isSuperAdmin");

		for (AppMenuInfo appMenuInfo : menuList) {

			String formNum = appMenuInfo.getFormId();
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			String menuId = appMenuInfo.getId();
			String paramsJson = appMenuInfo.getParams();
			String formId = appMenuInfo.getFormId();
			if (StringUtils.isNotEmpty(paramsJson)) {
				Map<String, Object> parmInfo = SerializationUtils.fromJsonString(paramsJson, Map.class);

				String isAdminApp = (String) parmInfo.get("administratorOnlyUse");
				if ("true".equals(isAdminApp)) {
					if (!isAdminType) {
						noPermMenuIds.add(appMenuInfo.getId());
					}
				}

				if ("bd_ksql_query_function".equals(formId)) {
					String tenantId = RequestContext.get().getTenantId();
					// If the property is absent, the menu stays visible. Values such as "TRUE"
					// also count as enabled, because the comparison ignores case.
					String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
					if (isVisible != null && !"true".equalsIgnoreCase(isVisible) && !isSuperAdminType) {
						noPermMenuIds.add(menuId);
					}
				}

				String isSuperAdminApp = (String) parmInfo.get("superAdminOnlyUse");
				if ("true".equals(isSuperAdminApp) && (!isSuperAdminType || !isAdminType)) {
					noPermMenuIds.add(menuId);
				}
			}
		}
		return noPermMenuIds;
	}

	/**
	 * The super-user counterpart of adminDisMenuList. The flag administratorOnlyUseExcSuperUser
	 * hides a menu from non-Administrator users, and the query analyzer menu is hidden whenever
	 * its property is set and not "true", whatever the admin type.
	 */
	private static List<String> getSuperUserDisMenuList(Long userId, String appId, List<AppMenuInfo> menuList,
			List<String> adminNoPermMenuIds, Map<String, Object> paramMap) {

		boolean isadmintype = false;
		if ((null != paramMap && !paramMap.isEmpty() && null != paramMap.get("isAdmintype"))) {
			isadmintype = (boolean) paramMap.get("isAdmintype");
		} else {
			isadmintype = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);
		}

		List<String> noPermMenuIds = new ArrayList<>();
		for (AppMenuInfo appMenuInfo : menuList) {

			String formNum = appMenuInfo.getFormId();
			if (StringUtils.isEmpty(formNum)) {
				continue;
			}
			String menuId = appMenuInfo.getId();
			String paramsJson = appMenuInfo.getParams();
			String formId = appMenuInfo.getFormId();
			if (StringUtils.isNotEmpty(paramsJson)) {
				Map<String, Object> parmInfo = SerializationUtils.fromJsonString(paramsJson, Map.class);
				String isAdminMenu = (String) parmInfo.get("administratorOnlyUseExcSuperUser");
				if ("true".equals(isAdminMenu)) {
					if (!isadmintype) {
						noPermMenuIds.add(menuId);
					}
				}

				if ("bd_ksql_query_function".equals(formId)) {
					String tenantId = RequestContext.get().getTenantId();
					String isVisible = System.getProperty(tenantId + "_queryAnalyzer");
					if (isVisible != null && !"true".equalsIgnoreCase(isVisible)) {
						noPermMenuIds.add(menuId);
					}
				}
			}
		}

		boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
		// When system authority is not enabled and the app is one of the system apps from
		// queryAllSysApp, the admin-hidden ids from usage control are appended as well.
		if (!enableSysAuthority) {

			List<String> queryAllSysApp = AdminSchemeHelper.queryAllSysApp(false, false, true);
			if (adminNoPermMenuIds != null && queryAllSysApp != null && queryAllSysApp.contains(appId)) {
				noPermMenuIds.addAll(adminNoPermMenuIds);
			}
		}

		return noPermMenuIds;
	}

	// 重新计算菜单无权限id ，父菜单如果子菜单都无权限，则父菜单也无权限
	private static void computeSeniorMenu(String appId, List<AppMenuInfo> menuList, List<String> noPermMenuIds) {
		// 找出父菜单及其子菜单
		Map<String, List<String>> menuMap = new HashMap<>(menuList.size());
		// menuNodeMap maps child to parent. Menus whose parent is the app itself are not recorded
		// as children, so the app node is never hidden.
		Map<String, String> menuNodeMap = new HashMap<>(menuList.size());
		for (AppMenuInfo menuInfo : menuList) {
			String id = menuInfo.getId();
			String parentId = menuInfo.getParentId();
			if (StringUtils.isEmpty(parentId)) {
				continue;
			}
			if (!parentId.equals(appId)) {
				menuMap.computeIfAbsent(parentId, (k) -> new ArrayList<>()).add(id);
				menuNodeMap.put(id, parentId);
			}
		}
		// 重新计算菜单无权限id
		if (menuMap.size() > 0) {
			Set<String> noPermMenuIdSet = new HashSet<>(noPermMenuIds);
			// For each parent, hidden children are removed from its list. If none remain, the
			// parent is hidden, and its own parent is checked once at that point. For example, if
			// A has children B and C, both hidden, then A is hidden; if A is P's only child, P is
			// hidden too. The child lists are changed in place, so later visits see the reduced
			// lists.
			for (Map.Entry<String, List<String>> entry : menuMap.entrySet()) {
				String menuId = entry.getKey();
				List<String> menuIdList = entry.getValue();
				for (Iterator<String> iterator = menuIdList.iterator(); iterator.hasNext();) {
					String childMenuId = iterator.next();
					if (noPermMenuIdSet.contains(childMenuId)) {
						iterator.remove();
					}
				}
				if (!menuIdList.isEmpty()) {
					continue;
				}
				// 父菜单添加到无权限Id集合
				noPermMenuIds.add(menuId);
				noPermMenuIdSet.add(menuId);
				String parentId = menuNodeMap.get(menuId);
				if (StringUtils.isEmpty(parentId)) {
					continue;
				}
				menuIdList = menuMap.get(parentId);
				if (menuIdList == null || menuIdList.isEmpty()) {
					continue;
				}
				for (Iterator<String> iterator = menuIdList.iterator(); iterator.hasNext();) {
					String childMenuId = iterator.next();
					if (noPermMenuIdSet.contains(childMenuId)) {
						iterator.remove();
					}
				}
				if (menuIdList.isEmpty()) {
					noPermMenuIds.add(parentId);
					noPermMenuIdSet.add(parentId);
				}
			}
		}
	}

	/**
	 * Wraps the cache value in a map so that a miss is stored as an empty string, and memoizes it
	 * in ThreadCache. The key includes the account id, the cache type and the user key, so
	 * different accounts never share a value.
	 */
	private static String getCachedUserMenuJson(String type4UserMenu, String cacheKey) {

		String threadCacheKey = String.format("%s%s%s%s", "getCachedUserMenuJson_",
				RequestContext.get().getAccountId(), type4UserMenu, cacheKey);
		Map<String, String> threadCacheMap = ThreadCache.get(threadCacheKey,
				() -> {
					Map<String, String> map = new HashMap<>(8);
					String userMenuJson = CacheMrg.getCache(type4UserMenu, cacheKey);
					if (StringUtils.isEmpty(userMenuJson)) {
						map.put("getCachedUserMenuJson", "");
						return map;
					}
					map.put("getCachedUserMenuJson", userMenuJson);
					return map;
				});
		return threadCacheMap.get("getCachedUserMenuJson");
	}

	/**
	 * 获取用户APP单据功能点权限集合，用于判断无权访问的应用及其子节点
	 */
	public static Map<String, Set<String>> getUserAppEntPermItemStrSet(Long userId, boolean isSingleBizRole) {
		// 结果map
		Map<String, Set<String>> map = new HashMap<>(8);

		// 角色功能权限APP单据功能点集合（单一业务角色）
		Set<String> singleBizRoleUserAppntPermItemStrSet = new HashSet<>(8);
		// 自定义角色功能权限 + 用户直接授权 + 业务角色功能权限 APP单据功能点集合（分配式业务角色）
		Set<String> notSingleBizRoleUserAppntPermItemStrSet = new HashSet<>(8);

		// Both keys are placed before any lookup runs, so callers always find both sets. A failed
		// lookup is thrown on, so partial sets are never taken for the user's permissions.
		map.put("singleBizRoleUserAppntPermItemStrSet", singleBizRoleUserAppntPermItemStrSet);
		map.put("notSingleBizRoleUserAppntPermItemStrSet", notSingleBizRoleUserAppntPermItemStrSet);

		try {
			if (isSingleBizRole) {
				singleBizRoleUserAppntPermItemStrSet.addAll(BizRoleFunPermService.getUserAppEntPermItemStrSet(userId));
				map.put("singleBizRoleUserAppntPermItemStrSet", singleBizRoleUserAppntPermItemStrSet);
			} else {
				// In distributed mode, three sources are combined: business-role permissions
				// fetched on this thread, and direct authorization and common-role permissions
				// computed in parallel on PermThreadPools. All three are unioned into one set of
				// app, entity and perm item strings.
				long start = System.currentTimeMillis();
				// 角色功能权限APP单据功能点集合
				Set<String> bizRolePermMenuSet = BizRoleFunPermService.getUserAppEntPermItemStrSet(userId);
				logger.debug("\n{}-耗时，{}ms", "bizRolePermMenuSet", System.currentTimeMillis() - start);
				Callable<Map<String, Set<String>>> userDirectFunPermMenuSetCallable = new Callable<Map<String, Set<String>>>() {
					@Override
					public Map<String, Set<String>> call() throws Exception {
						return DirectAuthorizeHelper.getUserAppEntPermItemStrMap(Sets.newHashSet(userId));
					}
				};
				RequestContext requestContext = RequestContext.get();
				// The request context is captured on the calling thread and passed with each task.
				Future<Map<String, Set<String>>> userDirectFunPermMenuSetFuture = PermThreadPools.submit(
						userDirectFunPermMenuSetCallable, PermTaskType.PERM_GETUSERAPPENTPERMITEMSTRSET,
						requestContext);

				Callable<Set<String>> comRoleFunPermMenuSetCallable = new Callable<Set<String>>() {
					@Override
					public Set<String> call() throws Exception {
						return CommRoleFunPermService.getUserAppEntPermItemStrSet(userId);
					}
				};
				Future<Set<String>> comRoleFunPermMenuSetFuture = PermThreadPools.submit(
						comRoleFunPermMenuSetCallable, PermTaskType.PERM_GETUSERAPPENTPERMITEMSTRSET,
						requestContext);
				// 用户直接授权功能权限APP单据功能点集合
				Map<String, Set<String>> userDirectFunPermMenuSetMap = userDirectFunPermMenuSetFuture.get();
				logger.debug("\n{}-耗时，{}ms", "userDirectFunPermMenuSetMap", System.currentTimeMillis() - start);
				Set<String> userDirectFunPermMenuSet = userDirectFunPermMenuSetMap.get(String.valueOf(userId));
				userDirectFunPermMenuSet = null != userDirectFunPermMenuSet && !userDirectFunPermMenuSet.isEmpty()
						? userDirectFunPermMenuSet
						: Collections.emptySet();
				notSingleBizRoleUserAppntPermItemStrSet.addAll(userDirectFunPermMenuSet);
				// 自定义角色功能权限APP单据功能点集合
				Set<String> comRoleFunPermMenuSet = comRoleFunPermMenuSetFuture.get();
				logger.debug("\n{}-耗时，{}ms", "comRoleFunPermMenuSet", System.currentTimeMillis() - start);

				notSingleBizRoleUserAppntPermItemStrSet.addAll(comRoleFunPermMenuSet);
				notSingleBizRoleUserAppntPermItemStrSet.addAll(bizRolePermMenuSet);
				logger.debug("\n{}-耗时，{}ms", "notSingleBizRoleUserAppntPermItemStrSet", System.currentTimeMillis() - start);
				map.put("notSingleBizRoleUserAppntPermItemStrSet", notSingleBizRoleUserAppntPermItemStrSet);
			}
		} catch (Exception e) {
			// The batch method's own catch then hides nothing and caches nothing.
			logger.warn(e);
			throw new KDBizException(e.getMessage());
		}

		return map;
	}

	/**
	 * Returns the menus an admin may not use in the app, or null when the user is not an admin or
	 * the app is neither system-cloud nor admin-domain. The fixed ids added first are discarded
	 * whenever null is returned. In new admin mode, rights come from admin-group functional
	 * permissions; in old mode, from the virtual admin scheme. A menu on a bound entity is hidden
	 * when the admin lacks its app, entity and perm item key.
	 */
	private static List<String> getAdminNoPermMenuIds(Long adminId, String appId, Map<String, Object> paramMap) {

		boolean isSuperAdminStrategy = false;
		if (null == paramMap) {
			paramMap = new HashMap<>(8);
		}
		isSuperAdminStrategy = null == paramMap.get("isSuperAdminStrategy") ? PermCommonUtil.isSuperAdminStrategy()
				: (boolean) paramMap.get("isSuperAdminStrategy");

		List<String> noPermMenuIds = new ArrayList<>(100);
		// For every admin except user id 10, three fixed menus of each special app are added
		// first.
		if (!adminId.equals(10L)) {

			if ("83bfebc8000037ac".equals(appId)) {

				List<String> cosmicMenus = new ArrayList<>(10);
				cosmicMenus.add("/SLXJ2Z=GE0J");
				cosmicMenus.add("/SLXK+KV6J9S");
				cosmicMenus.add("/SLXLT9=3VCC");
				noPermMenuIds.addAll(cosmicMenus);

			} else if ("0XWTKVOQW+ML".equals(appId)) {

				List<String> cosmicMenus = new ArrayList<>(10);
				cosmicMenus.add("0Z=XT1146SQH");
				cosmicMenus.add("0Z=YK8U6WG1=");
				cosmicMenus.add("0Z=YKU9=29GP");
				noPermMenuIds.addAll(cosmicMenus);
			}
		}

		AdminType adminType = null == paramMap.get("adminType") ? PermissionServiceHelper.getAdminType(adminId)
				: (AdminType) paramMap.get("adminType");

		if (adminType == null || adminType == AdminType.NotAdmin) {
			return null;
		}

		String appNum = AppMetadataCache.getAppNumberById(appId);
		// 仅系统云应用或管理域应用考虑管理员权限
		if (PermCommonUtil.isInSysCloud(appId) || PermCommonUtil.isAdminDomainApp(appId)) {

			Set<String> hasPermEntityNums = new HashSet<>(10);
			// A non-null paramMap is guaranteed here, so the null check only guards the lookup by
			// key. A missing entry falls back to hasEnableOldAdmin.
			boolean enableOldAdmin = null != paramMap && null != paramMap.get("enableOldAdmin")
					? (boolean) paramMap.get("enableOldAdmin")
					: PermCommonUtil.hasEnableOldAdmin(paramMap);
			if (!enableOldAdmin) {

				String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
				// An empty string or "{}" means no group info. hasPermEntityNums then stays empty,
				// so every menu checked against it below is hidden.
				if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equals(adminInfoStr)) {
					Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
					Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
					AdmGrpHasPermResp admGrpHasPermByAdmGrps = AdmGrpFunpermService
							.getAssignedAdmGrpHasPerm(adminGroupIds, adminId);
					boolean hasAllFunperm = admGrpHasPermByAdmGrps.isHasAllFunperm();
					// Full functional permission under the super-admin strategy, in a system-cloud
					// app, hides only the unpublished menus.
					if (hasAllFunperm && isSuperAdminStrategy && PermCommonUtil.isInSysCloud(appId)) {
						noPermMenuIds.addAll(PermCommonUtil.getNotPublishedMenuIdByAppNum(appNum));
						return noPermMenuIds;
					}
					Set<AdmGrpFunperm> funpermSet = admGrpHasPermByAdmGrps.getFunpermSet();
					if (null != funpermSet && (!funpermSet.isEmpty())) {
						// 管理组功能定义-功能权限
						for (AdmGrpFunperm funperm : funpermSet) {
							// The key joins app id, entity number and perm item id, the same shape
							// as the SQL concatenation below and the strings matched in
							// getFinalHasPermMenuSet.
							hasPermEntityNums.add(new StringBuilder(funperm.getAppId()).append(funperm.getEntNum())
									.append(funperm.getPermItemId()).toString());
						}
					}
				}
			} else {
				// 虚拟管理组的情况，如果是SuperAdmin策略，则只屏蔽未发布的菜单
				if (isSuperAdminStrategy) {
					noPermMenuIds.addAll(PermCommonUtil.getNotPublishedMenuIdByAppNum(appNum));
					return noPermMenuIds;
				} else {
					// The admin type's string form is used as the lookup value for the virtual
					// admin scheme.
					hasPermEntityNums = getVirtualAdminHasPermEntity(adminType.toString());
				}
			}
			// 计算管理员不能访问的菜单
			Map<String, List<AppMenuInfo>> appIdMenuRuntimeListMap = null == paramMap.get("appIdMenuRuntimeListMap")
					? new HashMap<>(0)
					: (Map<String, List<AppMenuInfo>>) paramMap.get("appIdMenuRuntimeListMap");
			// The runtime map is keyed by the ids passed to MenuHelper, while this lookup uses
			// appNum. When no entry matches, the menus are loaded from AppMetadataCache by appNum.
			List<AppMenuInfo> menuList = null == appIdMenuRuntimeListMap.get(appNum)
					? AppMetadataCache.getAppMenusInfoByAppId(appNum)
					: appIdMenuRuntimeListMap.get(appNum);
			if (menuList == null || menuList.size() == 0) {
				return new ArrayList<>();
			}

			List<String> allMenuFormNums = PermCommonUtil.getFormNumFromMenuMeta(menuList);
			Map<String, Set<String>> entityPermItemMap = new HashMap<>(8);
			List<String> hasBindingPermForms = PermCommonUtil.getHasBindPermFormNums(allMenuFormNums, entityPermItemMap,
					paramMap);
			Set<String> hasBindingPermFormSet = new HashSet<>(hasBindingPermForms);
			// This is true only when the caller passed null or an empty map. In that case the
			// admin flags below are fetched from the service for every menu instead of being read
			// from the map.
			boolean paramMapIsEmpty = CollectionUtils.isEmpty(paramMap);
			Map<String, String> checkPermEntityAppMap = PermCommonUtil.getCheckPermEntityAppMapNew(appId,
					hasBindingPermForms, paramMap);

			for (AppMenuInfo appMenuInfo : menuList) {

				String formNum = appMenuInfo.getFormId();
				String menuId = appMenuInfo.getId();
				if (StringUtils.isEmpty(formNum)) {
					continue;
				}

				String entityNum = PermCommonUtil.getEntityNumByFormNum(formNum);
				if (entityNum == null) {
					continue;
				}

				// 配置 使用控制 的菜单直接对管理员处理
				Map<String, Object> paramInfo = new HashMap<>(16);
				String paramsJson = appMenuInfo.getParams();
				if (StringUtils.isNotEmpty(paramsJson)) {
					paramInfo = SerializationUtils.fromJsonString(paramsJson, Map.class);
				}
				String superAdminOnlyUse = (String) paramInfo.get("superAdminOnlyUse");
				String superAdminOnlyUseExcSuperUser = (String) paramInfo.get("superAdminOnlyUseExcSuperUser");
				boolean isadmintype = paramMapIsEmpty ? PermissionServiceHelper.isAdminUser(adminId,
						AdminType.Administrator) : (boolean) paramMap.get("isAdmintype");
				boolean issuperadmintype = paramMapIsEmpty ? PermissionServiceHelper.isAdminUser(adminId, "10")
						: (boolean) paramMap.get("isSuperAdmin");
				// A menu flagged for super admins only is hidden unless the user is both super
				// admin and Administrator, whether or not its entity has bound permissions.
				if (("true".equals(superAdminOnlyUse) || "true".equals(superAdminOnlyUseExcSuperUser))
						&& (!issuperadmintype || !isadmintype)) {
					noPermMenuIds.add(menuId);
				}

				if (!hasBindingPermFormSet.contains(entityNum)) {
					continue;
				}

				String permItemId = appMenuInfo.getPermission();
				String parameterType = appMenuInfo.getParamType();
				if (StringUtils.isEmpty(permItemId)) {

					if ("ListShowParameter".equalsIgnoreCase(parameterType)
							|| "ReportShowParameter".equalsIgnoreCase(parameterType)
							|| "FormShowParameter".equalsIgnoreCase(parameterType)) {

						permItemId = "47150e89000000ac";

					} else if ("BillShowParameter".equalsIgnoreCase(parameterType)
							|| "BaseShowParameter".equalsIgnoreCase(parameterType)) {

						permItemId = "47156aff000000ac";
					} else {
						permItemId = "47150e89000000ac";
					}
				}

				// 判断权限过程
				Set<String> bindingPermItemIds = entityPermItemMap.get(entityNum);
				// An entity with no bound items hides nothing here. A perm item that the entity
				// does not bind is skipped.
				if (!CollectionUtils.isEmpty(bindingPermItemIds)) {
					if (bindingPermItemIds.contains(permItemId)) {

						// 校验实体权限检查归属应用
						String checkPermAppId = checkPermEntityAppMap.get(entityNum);
						String checkPermKey = checkPermAppId + entityNum + permItemId;
						if (!hasPermEntityNums.contains(checkPermKey)) {
							noPermMenuIds.add(menuId);
						}
					} else {
						continue;
					}
				}
			}
			// One fixed menu is never returned by this method; List.remove drops only its first
			// occurrence.
			noPermMenuIds.remove("18XQ/L5XWABD");

			return noPermMenuIds;
		}

		return null;
	}

	/**
	 * Reads, from the enabled admin scheme's detail rows for one admin type, every app, entity and
	 * perm item string that type may use. Each row concatenates the three columns with the SQL ||
	 * operator, with no separator. Long.valueOf requires adminType to be numeric and throws
	 * otherwise. -5 is the JDBC type code for BIGINT.
	 */
	private static Set<String> getVirtualAdminHasPermEntity(String adminType) {

		String sql = new StringBuffer(
				"select distinct dtl.fbizappid||dtl.fentitynum||dtl.fpermitemid as res from t_perm_adminscheme ads ")
						.append(" inner join t_perm_adminschemeentry ent on (ads.fid = ent.fid) ")
						.append(" inner join t_perm_adminschemedetail dtl on(ent.fentryid = dtl.fentryid) ")
						.append(" where ads.fenable = '1' ").append(" and ent.fadmintype = ? ").toString();
		// Duplicates are removed both by DISTINCT and by the HashSet. An admin type with no rows
		// yields an empty set, so every bound menu is then hidden.
		return DB.query(DBRoute.basedata, sql,
				new Object[] { new SqlParameter(":fadmintype", -5, Long.valueOf(adminType)) },
				new ResultSetHandler<Set<String>>() {

					@Override
					public Set<String> handle(ResultSet rs) throws SQLException {
						Set<String> permKeySet = new HashSet<>(200);
						while (rs.next()) {
							permKeySet.add(rs.getString("res"));
						}
						return permKeySet;
					}
				});
	}

}
