/*
 * Implements the shared part of the permission service: data-permission filters, user and role
 * lookups, cache clearing, and creating or updating user, business-partner and partner-user
 * records. Read methods mostly hand off to permission caches or FunctionPermission, and
 * getDataPermWithOrg wraps its work in an observe record and a trace span. The create methods
 * share one flow: check the input, build a new DynamicObject, copy the model's non-null getter
 * values onto it by reflection through createObject, overwrite system fields, give it a new id,
 * then save it. modifyUser loads the stored record and applies the same copy before saving.
 */
package kd.bos.permission.service;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl
		implements PermissionService {

	/**
	 * Shared by all instances; it logs cache-clearing failures, skipped ORM fields, reflection
	 * errors and user-creation errors.
	 */
	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	/**
	 * 根据实体（业务对象）获得可用的组织
	 * 
	 * @param userId
	 * @param appId
	 *            实体所属应用编码
	 * @param entityNum
	 *            实体编码
	 * @return 返回数据权限过滤条件，实体不受基础数据管控时返回null
	 */
	@Override
	public QFilter getDataPermWithOrg(long userId, String appId, String entityNum) {
		// A fresh map is passed, so the entOriAppIdMap entry that the full overload adds never
		// reaches any caller's map.
		Map<String, Object> customMap = new HashMap<>();
		return getDataPermWithOrg(userId, appId, entityNum, customMap);
	}

	@Override
	public QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam) {
		// The labels and span tags below record appId as the caller passed it, because it is only
		// normalised afterwards.
		Map<String, String> observeLabels = new HashMap<>();
		observeLabels.put("userId", String.valueOf(userId));
		observeLabels.put("appId", appId);
		observeLabels.put("entityNum", entityNum);
		try (ObserveRecord observe = ObserveReporter.startRecord("bos", "permission",
				"bos_perm_datarule_getwithorg", null, observeLabels);
				TraceSpan span = Tracer.create("Permission", "getDataPermWithOrg")) {
			observe.setCostThreshold(500L);
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			// appId is reassigned here, so everything after this line uses the normalised value
			// and not the raw argument.
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			// The entity's own app id is looked up once and placed in paramMap, so
			// getCheckPermAppId2 and, later, DataPermission can use it.
			Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(Lists.newArrayList(entityNum));
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("entOriAppIdMap", entOriAppIdMap);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum, paramMap);
			Boolean checkBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNum);
			String ENTITYNUM_ASSISTANTDATA = "bos_assistantdata_detail";
			// A filter is built only when checkBaseDataCtrl returns exactly FALSE and the entity
			// is not "bos_assistantdata_detail". A TRUE or null result, or that entity, falls
			// through to the null return once both resources are closed.
			if (Boolean.FALSE.equals(checkBaseDataCtrl) && !ENTITYNUM_ASSISTANTDATA.equals(entityNum)) {
				// This writes paramMap's entries into the caller's customParam map, so the caller
				// sees them after the call.
				customParam.putAll(paramMap);
				return DataPermission.getDataPermWithOrg(userId, checkPermAppId, entityNum, customParam);
			}
		}
		return null;
	}

	@Deprecated
	@Override
	public Set<Long> getAppUser(String appId) {
		// Hands the call straight to FunctionPermission, adding nothing of its own.
		Set<Long> userIds = FunctionPermission.getAppUser(appId);
		return userIds;
	}

	/**
	 * 根据权限项获取有该权限项的用户id集合
	 * 
	 * @param req 入参
	 */
	@Override
	public Set<Long> getUidByPermItem(GetUidByPermItemReq req) {
		Set<Long> userIds = FunctionPermission.getUidByPermItem(req);
		return userIds;
	}

	@Override
	public Set<String> getRolesByUser(Long userId) {
		// Reads only from the user-role cache and adds no tracing, unlike getOrgRolesByUser.
		return UserRoleCache.getRolesByUserId(userId);
	}

	@Override
	public Map<Long, Set<String>> getOrgRolesByUser(Long userId) {
		// The span closes on return, so the time it records covers only the cache lookup.
		try (TraceSpan span = Tracer.create("Permission", "getOrgRolesByUser")) {
			span.addTag("userId", String.valueOf(userId));
			return UserRoleCache.getOrgRoleAssignMap(userId);
		}
	}

	@Override
	public RoleInfo getRoleInfos(String roleId) {
		return RoleCache.getRoleInfoById(roleId);
	}

	@Override
	public boolean clearAllCache() {
		// If clearAllCache throws, clearHasEnableOldAdmin is skipped and the exception is
		// swallowed without logging, so false is the only sign of failure.
		try {
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
            return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean clearHasEnableOldAdmin() {
		try {
			// Like clearAllCache, this reports a failure only through its false return and logs
			// nothing.
			CacheMrg.clearHasEnableOldAdmin();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 清理用户角色缓存
	 * 
	 * @return
	 */
	private boolean clearUserRoleCache() {
		// Clears eleven cache types one after another. The first one that throws stops the rest,
		// so those remain filled while the failure is logged and false is returned.
		try {
			CacheMrg.clearCache(CacheMrg.getType4DataPerm());
			CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
			CacheMrg.clearCache(CacheMrg.getType4DataRule());
			CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
			CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
			CacheMrg.clearCache(CacheMrg.getType4UserApp());
			CacheMrg.clearCache(CacheMrg.getType4UserMenu());
			CacheMrg.clearCache(CacheMrg.getType4User());
			CacheMrg.clearCache(CacheMrg.getType4UserRole());
			CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
			CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
			return true;
		} catch (Exception e) {
			logger.warn("PermissionServiceImpl-clearUserRoleCache-清理用户角色缓存出错: " + e.getMessage(), e);
			return false;
		}
	}

	@Override
	public boolean clearAllUserAppCache() {
		try {
			// The app cache is removed before the menu cache, and a failure in the first means the
			// second is not removed.
			UserAppCache.removeUserAppCache();
			UserMenuCache.removeUserMenuAllCache();
			return true;
		} catch (Exception e) {
			logger.warn("PermissionServiceImpl-clearAllUserAppCache-清理权限缓存出错 ", e);
			return false;
		}
	}

	/**
	 * 将属性名称的首字母转为大写
	 * 
	 * @param str
	 * @return
	 */
	private String upperFirstLetterCase(String str) {
		// Builds the getter suffix. For example, the field "usertype" becomes "Usertype", so the
		// getter looked for is "getUsertype". An empty string would throw here, but field names
		// are never empty.
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * 根据传入的对象给dynamicObject的相应属性赋值，(根据对象的属性名和属性拼接成get方法名，通过反射获取值)
	 *
	 * @param obj
	 *            业务对象
	 * @param name
	 *            要添加的实体编码
	 * @param errorInfo
	 *            错误信息字符串
	 * @param dynamicObject
	 */
	public Boolean createObject(Object obj, String name, StringBuilder errorInfo, DynamicObject dynamicObject) {
		// getDeclaredFields returns only fields declared on the object's own class, so inherited
		// fields are never copied. getMethods does include public inherited methods.
		Field[] fields = obj.getClass().getDeclaredFields();
		Method[] mthds = obj.getClass().getMethods();
		ArrayList<String> mthdNames = new ArrayList<String>();
		// The public method names are gathered once, so each field needs only a list lookup.
		// Fields with no matching get-prefixed getter, such as is-style boolean getters, are
		// skipped.
		for (Method mthd : mthds) {
			mthdNames.add(mthd.getName());
		}
		for (int i = 0; i < fields.length; i++) {
			try {
				String curMethodName = "get" + upperFirstLetterCase(fields[i].getName());
				if (mthdNames.contains(curMethodName)) {
					Object value = obj.getClass().getMethod(curMethodName).invoke(obj);
					// Null values are skipped, so a null in the model never overwrites or clears a
					// property on the DynamicObject.
					if (value != null) {
						try {
							// 字段名与对象名必须一致
							dynamicObject.set(fields[i].getName(), value);
						} catch (ORMDesignException e) {
							// 没有 指定字段则不处理
							logger.warn(getErrorMessage(), e);
						}
					}
				}
			} catch (Exception e) {
				// Any reflection failure stops the copy and returns FALSE. Fields copied before it
				// stay set on the DynamicObject, and the failing Field's description is appended
				// to errorInfo.
				String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：",
						"AbstractPermissionServiceImpl_15", "bos-mservice-permission", new Object[0])
						+ fields[i];
				logger.warn(errorMsg, e);
				errorInfo.append(errorMsg);
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	/**
	 * 根据传入的对象给dynamicObject的相应属性赋值，(根据对象的属性名和属性拼接成get方法名，通过反射获取值)
	 *
	 * @param obj
	 *            业务对象
	 * @param entityNum
	 *            要添加的实体编码
	 * @param errorInfo
	 *            错误信息字符串
	 * @param dynamicObject
	 */
	private Boolean modifyObject(Object obj, String entityNum, StringBuilder errorInfo, DynamicObject dynamicObject) {
		// Unlike createObject, a null errorInfo is rejected up front, so the append in the catch
		// block below always has a target.
		if (errorInfo == null) {
			return Boolean.FALSE;
		}
		Field[] fields = obj.getClass().getDeclaredFields();
		Method[] mthds = obj.getClass().getMethods();
		ArrayList<String> mthdNames = new ArrayList<String>();
		for (Method mthd : mthds) {
			mthdNames.add(mthd.getName());
		}
		for (int i = 0; i < fields.length; i++) {
			try {
				String curMethodName = "get" + upperFirstLetterCase(fields[i].getName());
				// The copy rules match createObject: a field is copied only if a public getter
				// exists and returns non-null, and fields the entity lacks are logged and ignored.
				// A partial model therefore leaves the stored values of omitted fields unchanged.
				if (mthdNames.contains(curMethodName)) {
					Object value = obj.getClass().getMethod(curMethodName).invoke(obj);
					if (value != null) {
						try {
							dynamicObject.set(fields[i].getName(), value);
						} catch (ORMDesignException e) {
							// 没有 指定字段则不处理
							logger.warn(getErrorMessage(), e);
						}
					}
				}
			} catch (Exception e) {
				String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：",
						"AbstractPermissionServiceImpl_15", "bos-mservice-permission", new Object[0])
						+ fields[i];
				logger.warn(errorMsg, e);
				errorInfo.append(errorMsg);
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

	@Override
	public boolean createUser(kd.bos.permission.model.User user, StringBuilder errorInfo) {
		try {
			// A null errorInfo returns false without any message. The remaining checks append a
			// localised message and stop at the first missing value, in this order: user, phone,
			// name, usertype.
			if (errorInfo == null) {
				return false;
			}
			if (user == null) {
				errorInfo.append(ResManager.loadKDString("user不能为空", "AbstractPermissionServiceImpl_16",
						"bos-mservice-permission", new Object[0]));
				return false;
			}
			if (StringUtils.isEmpty(user.getPhone())) {
				errorInfo.append(ResManager.loadKDString("user phone不能为空", "AbstractPermissionServiceImpl_17",
						"bos-mservice-permission", new Object[0]));
				return false;
			}
			String username = user.getName();
			if (StringUtils.isEmpty(user.getName())) {
				errorInfo.append(ResManager.loadKDString("user name不能为空", "AbstractPermissionServiceImpl_18",
						"bos-mservice-permission", new Object[0]));
				return false;
			}
			if (StringUtils.isEmpty(user.getUsertype())) {
				errorInfo.append(ResManager.loadKDString("usertype不能为空", "AbstractPermissionServiceImpl_19",
						"bos-mservice-permission", new Object[0]));
				return false;
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_user");

			if (dynamicObject == null) {
				return false;
			}
			// The model's fields are copied first, so the assignments below override any copied
			// values for enable, creator, createtime, startdate, enddate, picturefield, password,
			// status, id and masterid.
			boolean createResult = createObject(user, "bos_user", errorInfo, dynamicObject);
			if (!createResult) {
				return false;
			}
			try {
				// 用户name简拼
				String simple = HZPinyin.getFirstSpell(username);
				dynamicObject.set("simplepinyin", simple);
				// 用户name全拼
				String full = HZPinyin.getFullSpell(username);
				dynamicObject.set("fullpinyin", full);
			} catch (Exception e) {
				errorInfo.append(ResManager.loadKDString("user 简拼或全拼生成出错", "AbstractPermissionServiceImpl_20",
						"bos-mservice-permission", new Object[0]));
				// The exception is rethrown so the outer catch logs it together with the
				// accumulated errorInfo and returns false. Nothing has been saved at this point.
				throw e;
			}
			dynamicObject.set("enable", "1");
			dynamicObject.set("creator", RequestContext.get().getUserId());
			dynamicObject.set("createtime", TimeServiceHelper.now());
			dynamicObject.set("startdate", Utils.getDate(0));
			dynamicObject.set("enddate", Utils.getEndDate());
			// 头像默认值
            String pictureFieldName = "picturefield";
            dynamicObject.set(pictureFieldName, "/SYS/BASE/user_default_icon_0_4U7tp7yPyw8U05Anh3.jpg");
            // 默认密码
            String psw = UserServiceHelper.getUserDefaultPsw();
            dynamicObject.set("password", psw);

			dynamicObject.set("status", "C");
			// 生成用户主键
			long newId = DB.genLongId("bos_user");
			dynamicObject.set("id", newId);
			dynamicObject.set("masterid", newId);
			user.setId(newId);
			SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});

            if (dynamicObject.getPkValue() != null) {
                // 将新用户加入许可分组
                Long userId = Long.parseLong(dynamicObject.getPkValue().toString());
                try {
                    LicenseServiceHelper.addUser2LicGroupDif(userId);
                } catch (NumberFormatException e) {
                    logger.warn(this.getClass().getName() + "创建用户时出错, userId:" + userId, e);
                    throw e;
                }
            }
        } catch (Exception e) {
			// Every exception in user creation ends here, which turns it into a false return. The
			// logged text includes whatever errorInfo holds at that moment.
			logger.warn(this.getClass().getName() + "创建用户时出错：" + errorInfo, e);
			return false;
		}
		return true;
	}

	@Override
	public boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo) {
		// There is no surrounding try, so exceptions from reflection setup, code-rule lookup or
		// saving reach the caller instead of turning into false.
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner不能为空", "AbstractPermissionServiceImpl_21",
					"bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner.getName())) {
			errorInfo.append(ResManager.loadKDString("bizpartner name不能为空", "AbstractPermissionServiceImpl_22",
					"bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner.getType())) {
			errorInfo.append(ResManager.loadKDString("bizpartner usertype不能为空", "AbstractPermissionServiceImpl_23",
                    "bos-mservice-permission", new Object[0]));
            return false;
        }
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
		boolean createResult = createObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
		if (!createResult) {
			return false;
		}

		dynamicObject.set("enable", "1");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", TimeServiceHelper.now());
		// Partners are saved with status "C". Partner users are saved with "A".
		dynamicObject.set("status", "C");
		long newId = DB.genLongId("bd_bizpartner");
        dynamicObject.set("id", newId);
        dynamicObject.set("masterid", newId);

		// The code rule runs after the copy and id assignment, so it sees those values. If it
		// returns an empty number, the partner's own number is used, which may itself be null or
		// empty.
		String number = CodeRuleServiceHelper.getNumber("bd_bizpartner", dynamicObject, null);
		if (StringUtils.isEmpty(number)) {
			number = bizpartner.getNumber();
		}
		dynamicObject.set("number", number);

		bizpartner.setId(newId);

		SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
		return true;
	}

	@Override
	public boolean createBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo) {
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner_user == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user不能为空", "AbstractPermissionServiceImpl_24",
					"bos-mservice-permission", new Object[0]));
			return false;
		}
		// The bizpartner, user, usertype and bizpartnertype values are checked only for emptiness
		// and are not looked up to confirm they exist.
		if (StringUtils.isEmpty(bizpartner_user.getBizpartner())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartner不能为空",
					"AbstractPermissionServiceImpl_25", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getUser())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user user不能为空", "AbstractPermissionServiceImpl_26",
					"bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getUsertype())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user usertype不能为空",
					"AbstractPermissionServiceImpl_27", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getBizpartnertype())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartnertype不能为空",
					"AbstractPermissionServiceImpl_28", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
		boolean createResult = createObject(bizpartner_user, "bos_bizpartneruser", errorInfo, dynamicObject);
		if (!createResult) {
			return false;
		}

		dynamicObject.set("enable", "1");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", TimeServiceHelper.now());
		dynamicObject.set("status", "A");
		long newId = DB.genLongId("bos_bizpartneruser");
        dynamicObject.set("id", newId);
        dynamicObject.set("masterid", newId);

		// The generated id reaches the caller's object before save runs, which matches the
		// ordering in createBizpartner.
		bizpartner_user.setId(newId);

		SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
		return true;
	}

	@Override
	public boolean modifyUser(kd.bos.permission.model.User user, StringBuilder errorInfo) {
		if (errorInfo == null) {
			return false;
		}
		if (user == null || user.getId() == null) {
			errorInfo.append(ResManager.loadKDString("user或 user.Id不能为空", "AbstractPermissionServiceImpl_29",
					"bos-mservice-permission", new Object[0]));
			return false;
		}
		// The record is loaded by the caller-supplied id, and only non-null model values are
		// applied to it on top of the stored data.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(user.getId(), "bos_user");
		boolean modifyResult = modifyObject(user, "bos_user", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		// The modifier and modify time are set after the copy, so values in the model cannot
		// override them.
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[]{dynamicObject});
		return true;
	}

}
