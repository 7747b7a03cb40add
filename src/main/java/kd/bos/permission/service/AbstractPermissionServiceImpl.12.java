/*
 * Provides the shared permission-service operations that talk directly to stored data and caches.
 * Name lookups read one field from cached records. View-scheme configuration is kept in
 * perm_custviewscheme rows keyed by app and entity, where a single-space entity marks the
 * app-level row; the set, query and delete overloads must agree on that key. Privacy-statement
 * checks, the per-user app blacklist and bulk user-permission deletion each run as independent
 * requests. Deletion runs in one transaction and then calls clearAllCache.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no instance state beyond a static logger, so each method is independent and needs no call
 * order.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	/**
	 * Fallback returned by both queryViewSchemeCfg overloads whenever no configured or derived
	 * scheme id is found.
	 */
	public static final Long DEFAULT_VIEWID = Long.valueOf("15");

	/**
	 * 获取数据规则
	 */
	@Override
	public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
			QFilter[] qFilters, List<Long> dimObjIds) {
		// Passes an empty custom-parameter map, so callers without extra parameters get the same
		// path as the seven-argument overload.
		Map<String, Object> custParam = new HashMap<>(16);
		return matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds, custParam);
	}

	@Override
	public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
			QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam) {
		// The cache does all matching; the map it returns is passed back unchanged.
		Map<Object, Boolean> matchDataRule = DataRuleCache.matchDataRuleWithoutDim(userId, appId, entityNum, permItemId,
				qFilters, dimObjIds, custParam);
		return matchDataRule;
	}

	@Override
	public String getPermCtrlTypeNameByNumber(String number) {
		// Reads only the name field through the cache. Returns null when no record has this
		// number. If several match, findFirst takes whichever entry the map yields first.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
				.loadFromCache("perm_ctrltype", "name", QFilter.of("number = ?", number).toArray());
		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}
		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	@Override
	public String getPermItemNameById(String id) {
		// Same lookup as by number, but filtered on the permission-item id; returns null when none
		// matches.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
				.loadFromCache("perm_permitem", "name", QFilter.of("id = ?", id).toArray());
		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}
		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	@Override
	public String getPermItemNameByNumber(String number) {
		// Permission-item counterpart of getPermCtrlTypeNameByNumber; null on no match, first map
		// entry on several.
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
				.loadFromCache("perm_permitem", "name", QFilter.of("number = ?", number).toArray());
		if (CollectionUtils.isEmpty(dynamicObjectMap)) {
			return null;
		}
		Optional<Map.Entry<Object, DynamicObject>> entry = dynamicObjectMap.entrySet().stream().findFirst();
		return entry.get().getValue().getString("name");
	}

	@Override
	public boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long viewscheme) {
		// A null orgFunc makes the four-argument overload derive the org function from the view
		// scheme's treetypeid.
		return this.setOrgFuncAndViewScheme(appId, entityNum, null, viewscheme);
	}

	@Override
	public boolean setOrgFuncAndViewScheme(String appId, Long viewscheme) {
		// The single-space entity number is the app-level key. queryViewSchemeCfg(appId) and
		// deleteViewSchemeCfg(appId) filter on the same value, so the three must change together.
		return this.setOrgFuncAndViewScheme(appId, " ", null, viewscheme);
	}

	@Override
	@Deprecated
	public boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long orgFunc, Long viewscheme) {
		// Returns false without touching storage when the app id is empty or no scheme is given.
		if (StringUtils.isEmpty(appId) || viewscheme == null) {
			logger.debug("应用id，视图方案id字段不能为空");
			return false;
		}
		if (orgFunc == null) {
			// If the view scheme id is not found, orgFunc stays null and is stored as null. An
			// exception from this query is outside the try block and propagates to the caller.
			DynamicObjectCollection query = QueryServiceHelper.query("bos_org_viewschema", "treetypeid",
					new QFilter[] { new QFilter("id", "=", viewscheme) });
			if (!query.isEmpty()) {
				orgFunc = ((DynamicObject) query.get(0)).getLong("treetypeid");
			}
		}
		try {
			// Upsert: creates a row when none exists for the app and entity pair, otherwise
			// overwrites orgfunc and viewscheme on the first loaded row only.
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_custviewscheme", "orgfunc, viewscheme",
					new QFilter[] { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", entityNum) });
			if (arrDObj == null || arrDObj.length == 0) {
				DynamicObject dObj = BusinessDataServiceHelper.newDynamicObject("perm_custviewscheme");
				dObj.set("bizapp", appId);
				dObj.set("bizobject", entityNum);
				dObj.set("orgfunc", orgFunc);
				dObj.set("viewscheme", viewscheme);
				SaveServiceHelper.save(new DynamicObject[] { dObj });
			} else {
				DynamicObject queryObject = arrDObj[0];
				queryObject.set("orgfunc", orgFunc);
				queryObject.set("viewscheme", viewscheme);
				SaveServiceHelper.save(new DynamicObject[] { queryObject });
			}
			return true;
		} catch (Exception e) {
			// Load or save failures are logged and reported as false rather than thrown.
			logger.warn(e.getLocalizedMessage(), e);
			return false;
		}
	}

	@Override
	public boolean setOrgFuncAndViewScheme(String appId, Long orgFunc, Long viewscheme) {
		return this.setOrgFuncAndViewScheme(appId, " ", orgFunc, viewscheme);
	}

	@Override
	@Deprecated
	public Long queryViewSchemeCfg(String appId, String entityNum) {
		// Resolution order: the entity's main-org view scheme, then a row for this app and entity,
		// then any row for the app, then the main-org property's org function, then
		// DEFAULT_VIEWID. Example: with no property scheme, no rows and orgFunc "16", the result
		// is 16L.
		if (StringUtils.isEmpty(entityNum)) {
			logger.debug("实体编码字段不能为空");
			return DEFAULT_VIEWID;
		}
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
		String mainOrg = dataEntityType.getMainOrg();
		if (mainOrg == null) {
			return DEFAULT_VIEWID;
		}
		// Assumes the main-org property is an OrgProp; the cast throws ClassCastException
		// otherwise.
		OrgProp orgProp = (OrgProp) dataEntityType.getProperty(mainOrg);
		OrgViewSchemeProp orgViewScheme = orgProp.getOrgViewScheme();
		if (orgViewScheme != null) {
			return Long.valueOf(orgViewScheme.getId());
		}
		DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme",
				new QFilter[] { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", entityNum) });
		if (!query.isEmpty()) {
			return ((DynamicObject) query.get(0)).getLong("viewscheme");
		}

		// This query ignores bizobject, so it may return the app-level row or a row saved for a
		// different entity of the same app.
		query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme",
				new QFilter[] { new QFilter("bizapp", "=", appId) });
		if (!query.isEmpty()) {
			return ((DynamicObject) query.get(0)).getLong("viewscheme");
		}
		String orgFunc = orgProp.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			// Long.valueOf throws NumberFormatException if the stored org function is not numeric.
			return Long.valueOf(orgFunc);
		}
		return DEFAULT_VIEWID;
	}

	@Override
	@Deprecated
	public Long queryViewSchemeCfg(String appId) {
		// App-level resolution: the single-space row, then the app metadata's org function, then
		// DEFAULT_VIEWID.
		if (StringUtils.isEmpty(appId)) {
			logger.debug("应用id字段不能为空");
			return DEFAULT_VIEWID;
		}
		DynamicObjectCollection query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme",
				new QFilter[] { new QFilter("bizapp", "=", appId), new QFilter("bizobject", "=", " ") });
		if (!query.isEmpty()) {
			return ((DynamicObject) query.get(0)).getLong("viewscheme");
		}
		AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
		if (appInfo == null) {
			return DEFAULT_VIEWID;
		}
		String orgFunc = appInfo.getOrgFunc();
		if (StringUtils.isNotEmpty(orgFunc)) {
			return Long.valueOf(orgFunc);
		}
		return DEFAULT_VIEWID;
	}

	@Override
	@Deprecated
	public boolean deleteViewSchemeCfg(String appId, String entityNum) {
		try {
			// The delete count decides the result. True only when at least one row was removed.
			// Zero rows is logged at debug level and reported as false, not as an error.
			if (DeleteServiceHelper.delete("perm_custviewscheme", new QFilter[] { new QFilter("bizapp", "=", appId),
					new QFilter("bizobject", "=", entityNum) }) > 0)
				return true;
			logger.debug("没有符合查询条件的数据");
			return false;
		} catch (Exception e) {
			logger.warn(e.getLocalizedMessage(), e);
			return false;
		}
	}

	@Override
	public boolean deleteViewSchemeCfg(String appId) {
		// Targets the app-level row written by setOrgFuncAndViewScheme with the single-space
		// entity number.
		return deleteViewSchemeCfg(appId, " ");
	}

	@Override
	public Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId) {
		// Returns an empty map when no statement applies or the user has already agreed. Otherwise
		// the map holds pkid, content and formid for the statement to sign.
		final Map<String, String> userPrivacyStmt = new HashMap<>();
		final QFilter formFilter = new QFilter("form", "=", formid);
		final QFilter localeFilter = new QFilter("locale.number", "=", locale);
		// Only statements for this form and locale, with status "C" and enabled, are candidates.
		final QFilter[] filter = { formFilter, localeFilter, new QFilter("status", "=", "C"),
				new QFilter("enable", "=", Boolean.TRUE) };
		final DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement",
				"id, number, name, version, locale, form, content_tag", filter);
		if (CollectionUtils.isEmpty(privacystmts)) {
			return userPrivacyStmt;
		}
		DynamicObject privacystmt = null;
		if (privacystmts.size() == 1) {
			// With several candidates, the version is compared after dropping its first character
			// and parsing the rest as a Double. For example, "v2.5" beats "v1.0". A non-numeric
			// remainder throws NumberFormatException.
			privacystmt = (DynamicObject) privacystmts.get(0);
		} else {
			// 取到版本最大的那个
			privacystmt = privacystmts.stream()
					.max(Comparator.comparing(
							dynamicObject -> Double.valueOf(dynamicObject.getString("version").substring(1))))
					.get();
		}
		final Object pkid = privacystmt.get("id");
		final String version = privacystmt.getString("version");
		// qFilter构建
		final QFilter userFilter = new QFilter("user", "=", userId);
		final QFilter privacystmtFilter = new QFilter("privacystmt", "=", pkid);
		final QFilter[] filters = { userFilter, privacystmtFilter };
		// Signatures are looked up by user and by this statement's id. The history table is
		// consulted only when the main table has none.
		DynamicObject[] privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmt",
				"id, privacystmt, isagree, modifytime", filters);
		// 是否需要签订标识
		boolean isNeedSign = false;
		// 主表无记录时从历史表查找
		if (privacystmtSigns.length == 0) {
			privacystmtSigns = BusinessDataServiceHelper.load("userprivacystmthistory",
					"id, privacystmt, isagree, modifytime", filters);
			// Signing is required unless the latest signature for the current version has isagree
			// "1"; a null result also requires signing.
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
				isNeedSign = true;
			}
		} else {
			if (!"1".equals(getLatestPrivacystmtSign(Arrays.asList(privacystmtSigns), version))) {
				isNeedSign = true;
			}
		}
		if (isNeedSign) {
			final String content = privacystmt.getString("content_tag");
			userPrivacyStmt.put("pkid", pkid.toString());
			userPrivacyStmt.put("content", content);
			userPrivacyStmt.put("formid", formid);
		}
		return userPrivacyStmt;
	}

	/**
	 * 查找最新的PrivacystmtSign，如果存在则返回isagree属性，否则返回null
	 *
	 * @param privacystmtSigns
	 * @param version 版本
	 * @return 是否同意
	 */
	private String getLatestPrivacystmtSign(final List<DynamicObject> privacystmtSigns,
			final String version) {
		// Only signatures whose referenced statement carries the same version string count. Among
		// them, the latest is chosen by comparing modifytime as a string. Returns null when none
		// match.
		Optional<DynamicObject> optional = privacystmtSigns.stream()
				.filter(ps -> ps.getDynamicObject("privacystmt").getString("version").equals(version))
				.max(Comparator.comparing(p -> p.getString("modifytime")));
		if (optional.isPresent()) {
			DynamicObject privacystmtSign = optional.get();

			return privacystmtSign.getString("isagree");
		} else {
			return null;
		}
	}

	/**
	 * 根据用户获取应用黑名单
	 *
	 * @param userId
	 * @return 应用Ids
	 */
	@Override
	public Set<String> getAppBlackSet(Long userId) {
		// An app is blacklisted for the user only if it is blacklisted for every department the
		// user belongs to, so the result is an intersection across departments.
		Set<String> appBlackSet = new HashSet<>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter alluserApp = new QFilter("app.alluserapp", "=", Boolean.TRUE);
		// Only enabled blacklist entries whose app is flagged alluserapp are considered.
		DynamicObject[] appBlackList = BusinessDataServiceHelper.load("alluserappblacklist",
				"id, org, app, isincludesuborg", new QFilter[] { enableFilter, alluserApp });
		if (appBlackList == null || appBlackList.length == 0) {
			return appBlackSet;
		}
		List<Map<String, Object>> userInfos = UserServiceHelper.getPosition(Collections.singletonList(userId));
		if (CollectionUtils.isEmpty(userInfos)) {
			return appBlackSet;
		}
		// Unchecked cast: the position info of the single requested user carries its department
		// list under "entryentity", each entry keyed by "dpt".
		List<Map<String, DynamicObject>> orgInfos = (List<Map<String, DynamicObject>>) userInfos.get(0)
				.get("entryentity");
		if (CollectionUtils.isEmpty(orgInfos)) {
			return appBlackSet;
		}
		List<Long> orgIds = new ArrayList<>();
		orgInfos.forEach(orgInfoMap -> {
			DynamicObject dpt = orgInfoMap.get("dpt");
			if (null != dpt) {
				orgIds.add(dpt.getLong("masterid"));
			}
		});
		// Fetches all superior orgs for every department id in one call using view "01". The
		// result is used below to match blacklist entries that include sub-orgs.
		Map<Long, List<Long>> superiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgIds);
		Map<Long, List<String>> map = new HashMap<>();
		int num = 0;
		for (Map<String, DynamicObject> orgInfo : orgInfos) {
			DynamicObject dpt = orgInfo.get("dpt");
			if (null == dpt) {
				continue;
			}
			Long orgId = dpt.getLong("masterid");
			List<String> orgAppBlackList = new ArrayList<>();
			List<Long> superiorOrgs = superiorOrgMap.get(orgId);
			for (DynamicObject appBlack : appBlackList) {
				boolean isincludesuborg = appBlack.getBoolean("isincludesuborg");
				DynamicObject org = appBlack.getDynamicObject("org");
				if (org == null) {
					continue;
				}
				DynamicObject app = appBlack.getDynamicObject("app");
				if (app == null) {
					continue;
				}
				Long appOrgId = org.getLong("id");
				String appId = app.getString("id");

				// An entry that includes sub-orgs applies when its org is the department itself or
				// one of its superiors. Otherwise only an exact org match applies.
				if (isincludesuborg) {
					if (superiorOrgs != null && (superiorOrgs.contains(appOrgId) || orgId.equals(appOrgId))) {
						orgAppBlackList.add(appId);
					}
				} else {
					if (orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				}
			}
			if (CollectionUtils.isEmpty(orgAppBlackList)) {
				// Stops at the first department with no blacklisted app. The intersection would be
				// empty anyway, and the count check below then returns an empty set.
				break;
			}
			num += 1;
			map.put(orgId, orgAppBlackList);
		}
		// Departments skipped for a null dpt are not counted but still count in orgInfos.size(),
		// so any such entry also yields an empty result.
		if (num != orgInfos.size()) {
			return appBlackSet;
		}
		// retainAll narrows the first list in place. For example, [a1,a2] and [a2,a3] reduce to
		// [a2]. An empty map yields an empty list.
		List<String> result = map.values().stream().reduce((a, b) -> {
			a.retainAll(b);
			return a;
		}).orElseGet(ArrayList::new);

		appBlackSet.addAll(result);
		return appBlackSet;
	}

	/**
	 * 根据用户id删除权限 多用户权限删除
	 *
	 * @param userIds
	 * @return 删除是否成功
	 */
	@Override
	public boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
		// A null or empty list returns true without opening a transaction or clearing caches.
		if (userIds == null || userIds.isEmpty()) {
			return true;
		}

		if (errorInfo == null) {
			errorInfo = new StringBuilder();
		}

		boolean result = true;
		QFilter userFilter = new QFilter("user", "in", userIds);

		// All deletes share one transaction. Any exception marks it for rollback, so none of the
		// deletes persist, and the method returns false with the message appended to errorInfo.
		try (TXHandle h = TX.required()) {
			try {
				// user id 字符串, 以逗号分隔
				List<String> collect = userIds.stream().map(String::valueOf).collect(Collectors.toList());
				String userIdStr = String.join(",", collect);

				// 删除直接用户权限 和 直接用户权限详情明细
				String directSql = "delete from t_perm_userperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directSql, null);
				String directDetailSql = "delete from t_perm_userpermdetail where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, directDetailSql, null);

				// 删除 用户角色关联
				String userroleSql = "delete from t_perm_userrole where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userroleSql, null);
				// 删除 用户业务角色关联
				DeleteServiceHelper.delete("perm_userbizrole", new QFilter[] { userFilter });

				// 删除 用户禁用权限
				String userDisPermSql = "delete from t_perm_disfunperm where fuserid in(" + userIdStr + ")";
				DB.execute(DBRoute.permission, userDisPermSql, null);

				DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[] { userFilter }); // 删除 用户字段权限
				DeleteServiceHelper.delete("perm_userfieldscheme", new QFilter[] { userFilter }); // 删除 用户字段方案

				DeleteServiceHelper.delete("perm_userdataperm", new QFilter[] { userFilter }); // 删除 用户数据权限
				// 数据规则
				String userPermDataRuleSql = "delete from t_perm_userdatarule where fuserid in(" + userIdStr + ")";
				String userBdPropDataRuleSql = "delete from t_perm_userdatarule_prop where fuserid in(" + userIdStr
						+ ")";
				DB.execute(DBRoute.permission, userPermDataRuleSql, null);
				DB.execute(DBRoute.permission, userBdPropDataRuleSql, null);

				DeleteServiceHelper.delete("perm_superuser", new QFilter[] { userFilter }); // 删除超级用户

				// 删除用户组内的，拥有业务角色的用户;
				StringBuilder usrGrpSql = new StringBuilder();
				usrGrpSql.append("select ugs.fuserid as userid,ugs.fusergroupid as usergroupid from t_sec_usergroupstaff ugs ");
				usrGrpSql.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ");
				usrGrpSql.append("where ugs.fuserid in (").append(userIdStr).append(")");
				// Reads from the base route which group memberships of these users are in groups
				// holding business roles, collected per user as a set of group ids.
				Map<Long, Set<Long>> resultMap = DB.query(DBRoute.base, usrGrpSql.toString(), resultSet -> {
					Map<Long, Set<Long>> map = new HashMap<>();
					while (resultSet.next()) {
						Long userId = resultSet.getLong("userid");
						Long userGroupId = resultSet.getLong("usergroupid");
						// userIds 的用户所属用户组，拥有业务角色的情况下，将他们从用户组内移除
						map.computeIfAbsent(userId, k -> new HashSet<Long>()).add(userGroupId);
					}
					return map;
				});
				for (Map.Entry<Long, Set<Long>> entry : resultMap.entrySet()) {
					// Removes each user from exactly those groups, leaving memberships in groups
					// without business roles.
					DeleteServiceHelper.delete("bos_usergroupstaff",
							new QFilter[] { new QFilter("user", "=", entry.getKey()).and("usergroup", "in",
									entry.getValue()) });
				}

				// 删除用户组内的，拥有通用角色的用户;
				StringBuilder usrgrpCommRoleSql = new StringBuilder();
				usrgrpCommRoleSql.append("select b.fuserid, b.fusergroupid from t_perm_usrgrprole a ");
				usrgrpCommRoleSql.append("inner join t_sec_usergroupstaff b on b.fusergroupid  = a.fusrgrpid ");
				usrgrpCommRoleSql.append("where b.fuserid in (").append(userIdStr).append(')');
				// Same pattern for groups holding common roles; memberships already removed above
				// are matched again harmlessly by the second delete.
				Map<Long, Set<Long>> usrgrpCommRoleMap = DB.query(DBRoute.base, usrgrpCommRoleSql.toString(),
						resultSet -> {
							Map<Long, Set<Long>> map = new HashMap<>();
							while (resultSet.next()) {
								Long userId = resultSet.getLong("fuserid");
								Long userGroupId = resultSet.getLong("fusergroupid");
								// userIds 的用户所属用户组，拥有通用角色的情况下，将他们从用户组内移除
								map.computeIfAbsent(userId, k -> new HashSet<Long>()).add(userGroupId);
							}
							return map;
						});
				for (Map.Entry<Long, Set<Long>> entry : usrgrpCommRoleMap.entrySet()) {
					DeleteServiceHelper.delete("bos_usergroupstaff",
							new QFilter[] { new QFilter("user", "=", entry.getKey()).and("usergroup", "in",
									entry.getValue()) });
				}
			} catch (Exception e) {
				h.markRollback();
				logger.warn("删除指定用户权限异常", e);
				result = false;
				errorInfo.append(e.getMessage());
			}
		}
		// Runs after the transaction closes, whether it committed or rolled back.
		clearAllCache();
		return result;
	}

	@Override
	public List<Long> getUserBizRoles(Long pUserID) {

		// Result comes straight from UserBizRoleCache.
		return UserBizRoleCache.getUserBizRoles(pUserID);
	}

}
