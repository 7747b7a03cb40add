/*
 * Answers permission questions for the PermissionService interface and copies one user's
 * permissions to others, handing most lookups to caches and helpers such as PermCommonUtil,
 * FieldPermission, DataPermission and UserAppCache. Check methods short-circuit in a fixed order
 * before any per-object work, and most public methods run inside a Tracer span tagged with their
 * inputs. A permission copy runs the chosen duplicators for one target and collects the apps and
 * entities the copied grants touch. It then asks the license service to assign license groups for
 * them, and the multi-target and older overloads clear the permission caches afterwards. A failed
 * copy is logged and rethrown as a KDBizException that names both users.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.exception.KDBizException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * The list, deprecated and app-less overloads here all end in the single-object checkPermission or
 * the four-argument getOperationRule overloads, so those hold the actual rules these wrappers rely
 * on.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    /**
     * Returns 1 for allowed and 0 for denied. An empty or null list gives 0 before the super-user
     * test, so even a super user is denied when no objects are given. Otherwise the result is 1 as
     * soon as any one object passes: for ids [10, 20] where 10 gives 0 and 20 gives 1, the loop
     * stops at 20 and returns 1.
     */
    public int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum,
                               String permItemId) {
        if (CollectionUtils.isEmpty(dimObjIds)) {
            return 0;
        }
        boolean superUser = isSuperUser(userId);
        if (superUser) {
            return 1;
        }
        // An entity with no bound function permission is open to everyone, so this returns 1
        // without looking at permItemId or the objects.
        boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
        if (!hasBindingFunPerm) {
            return 1;
        }
        // An invalid item id denies at once rather than checking each object with it.
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
        if (!validPermItemId) {
            return 0;
        }
        for (Long dimObjId : dimObjIds) {
            int tempCheckResult = checkPermission(userId, dimType, dimObjId, appId, entityNum, permItemId);
            if (tempCheckResult == 1) {
                return 1;
            }
        }
        return 0;
    }

    @Deprecated
    public int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType) {
        // Passes a null appId, so the single-object check runs without an app.
        return checkPermission(userId, dimType, dimObjId, null, entityNum, permItemId);
    }

    @Deprecated
    public DataRule getOperationRule(String entityNum, String operationKey) {
        // Always returns null whatever the arguments.
        return null;
    }

    @Deprecated
    public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
        // The fourth argument is passed as null.
        return getOperationRule(appId, entityNum, operationKey, null);
    }

    @Deprecated
    public DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum,
                                                 String permItemId) {
        try (
                TraceSpan span = Tracer.create("Permission", "getDataPermission")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("orgId", String.valueOf(orgId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);
            // permItemId is only recorded on the span; the data permission is looked up by user,
            // org, app and entity alone.
            return DataPermission.getDataPermission(userId, orgId, appId, entityNum);
        }
    }

    @Deprecated
    public FieldControlRule getFieldControlRule(long userId, long orgId, String entityNum) {
        try (
                TraceSpan span = Tracer.create("Permission", "getFieldControlRule_deprecated")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("orgId", String.valueOf(orgId));
            span.addTag("entityNum", entityNum);
            // Uses an empty appId, unlike the newer overload, which works out the app to check
            // from the entity.
            return FieldPermission.getFieldControlRule(userId, orgId, "", entityNum);
        }
    }

    public FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum) {
        try (
                TraceSpan span = Tracer.create("Permission", "getFieldControlRule")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("orgId", String.valueOf(orgId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            // A non-zero org is reset to 0 when the entity needs no dimension control; for
            // example, orgId 100 with needDimControl false becomes 0. An org of 0 stays 0 either
            // way.
            if (Long.compare(orgId, 0L) != 0) {
                orgId = PermCommonUtil.needDimControl(entityNum) ? orgId : 0L;
            }
            // The argument may be an app number or an id, so it is first turned into an id.
            // getCheckPermAppId then chooses, from that id and the entity, which app the field
            // rule is read for.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
            return FieldPermission.getFieldControlRule(userId, orgId, checkPermAppId, entityNum);
        }
    }

    public List<Long> getUserOrgs(long userId) {
        try (
                TraceSpan span = Tracer.create("Permission", "getUserOrgs")) {
            span.addTag("userId", String.valueOf(userId));
            return UserHasPermDimObjCache.getUserOrgs(userId);
        }
    }

    public boolean isBindingAddNewPerm(String entityNum) {
        try (
                TraceSpan span = Tracer.create("Permission", "isBindingAddNewPerm")) {
            span.addTag("entityNum", entityNum);
            // The same check as hasBindingFunctionPerm(formNum, permItemID), with a fixed
            // permission item id and wrapped in a trace span.
            return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47156aff000000ac");
        }
    }

    public boolean hasBindingFunctionPerm(String formNum) {
        // No trace span here, unlike the binding checks above and below.
        return PermCommonUtil.hasBindingFunctionPerm(formNum);
    }

    public boolean hasBindingFunctionPerm(String formNum, String permItemID) {
        return PermCommonUtil.hasBindingFunctionPerm(formNum, permItemID);
    }

    public boolean isBindingViewPerm(String entityNum) {
        try (
                TraceSpan span = Tracer.create("Permission", "isBindingViewPerm")) {
            span.addTag("entityNum", entityNum);
            // Differs from isBindingAddNewPerm only in the fixed permission item id it passes.
            return PermCommonUtil.hasBindingFunctionPerm(entityNum, "47150e89000000ac");
        }
    }

    @Deprecated
    public void copyUserPermission(final long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole,
                                   boolean copyDisFunPerm) {
        // Older overloads always copy business roles too (copyBizRole true). They clear the caches
        // here because the single-target overload they call never does.
        copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, true, copyDisFunPerm, null);
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Deprecated
    public void copyUserPermission(final long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole,
                                   boolean copyDisFunPerm, StringBuilder licErrorMsg) {
        copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, true, copyDisFunPerm, licErrorMsg);
        CacheMrg.clearAllCache();
        CacheMrg.clearHasEnableOldAdmin();
    }

    public void copyUserPermission(final long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole,
                                   boolean copyBizRole, boolean copyDisFunPerm, StringBuilder licErrorMsg) {
        // The outer try also catches failures from creating or closing the span, so every error
        // leaves as the KDBizException built below.
        try {
            try (
                    TraceSpan span = Tracer.create("Permission", "copyUserPermission")) {
                span.addTag("sourceUserId", String.valueOf(sourceUserId));
                span.addTag("targetUserId", String.valueOf(targetUserId));
                span.addTag("copyUserPerm", String.valueOf(copyUserPerm));
                span.addTag("copyRole", String.valueOf(copyRole));
                span.addTag("copyBizRole", String.valueOf(copyBizRole));
                span.addTag("copyDisFunPerm", String.valueOf(copyDisFunPerm));
                if (licErrorMsg != null) {
                    span.addTag("licErrorMsg", licErrorMsg.toString());
                } else {
                    span.addTag("licErrorMsg", "");
                }
                // 复制权限的两个用户id必须大于0
                assert (sourceUserId > 0 && targetUserId > 0);

                // When no flag is set nothing is copied, no license is assigned and the method
                // returns at once.
                int count = getThCount(copyUserPerm, copyRole, copyBizRole, copyDisFunPerm);

                if (0 == count) {
                    return;
                }

                // 关联应用与业务对象，key为appId，value为entity集合
                Map<String, Set<String>> map = new HashMap<>(8);

                // 复制按用户分配的原生功能权限
                if (copyUserPerm) {
                    UserDirectPermDuplicator.copy(sourceUserId, targetUserId);
                    // 复制用户授权的字段权限和数据权限
                    FieldPermission.copyUserFieldPerm(sourceUserId, targetUserId);
                    FieldPermission.copyUserFps(sourceUserId, targetUserId);
                    DataPermission.copyUserDataPerm(sourceUserId, targetUserId);

                    // 源用户直接分配权限涉及的应用与业务对象
                    Map<String, Set<String>> appEntityMap_copyUserPerm = DirectAuthorizeHelper.getUserDirectAppEntSetMap(
                            sourceUserId);
                    // putAll replaces any set already stored for the same appId. For an app that
                    // appears in more than one copied category, the set from the category added
                    // later wins.
                    map.putAll(appEntityMap_copyUserPerm);
                }

                // 复制通用角色
                if (copyRole) {
                    UserRoleDuplicator.copy(sourceUserId, targetUserId);
                    // Differs from the business-role call below only in its last two flags, which
                    // are swapped. The role set is read from the source user after the copy call,
                    // and only its app and entity links are used.
                    Set<String> roles = UserRoleCache.getRolesByUserIdNoMultiThread(sourceUserId, null, null, true, false);
                    Map<String, Set<String>> appEntityMap_copyRole = PermRoleHelper.getCommRoleAppEntSetMap(roles);
                    map.putAll(appEntityMap_copyRole);
                }

                // 复制业务角色
                if (copyBizRole) {
                    UserBizRoleDuplicator.copy(sourceUserId, targetUserId);
                    Set<String> roles = UserRoleCache.getRolesByUserIdNoMultiThread(sourceUserId, null, null, false, true);
                    // Business roles are mapped to apps and entities with the same helper used for
                    // common roles.
                    Map<String, Set<String>> appEntityMap_copyBizRole = PermRoleHelper.getCommRoleAppEntSetMap(roles);
                    map.putAll(appEntityMap_copyBizRole);
                }

                // Disabled function permissions are copied but add no app entries, so they never
                // cause a license assignment on their own.
                if (copyDisFunPerm) {
                    UserDisFunPermDuplicator.copy(sourceUserId, targetUserId);
                }

                // When the map is empty, for example when only disabled function permissions were
                // copied, no license call is made.
                if (!CollectionUtils.isEmpty(map)) {
                    // 构建map<appId,List<entityNumber>>形式的参数入口
                    Map<String, List<String>> appEntityMap = new HashMap<>();
                    for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                        String appId = entry.getKey();
                        // Keys in the source map are unique, so each app gets a fresh list holding
                        // its entity numbers. The set is turned into a list because the license
                        // service takes lists.
                        appEntityMap.computeIfAbsent(appId, k -> new LinkedList<>()).addAll(entry.getValue());
                    }
                    LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(targetUserId, appEntityMap);
                }
            }
        } catch (Exception e) {
            // The first exception is only logged; the KDBizException thrown next carries just a
            // localized message. That message uses both users' true names, looked up in the
            // current request's language.
            logger.warn("PermissionServiceImpl.copyUserPermission error.", e);
            Set<Long> userIdSet = new HashSet<>(2);
            userIdSet.add(sourceUserId);
            userIdSet.add(targetUserId);
            Map<Long, User> userMap =
                    UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
            throw new KDBizException(String.format(ResManager.loadKDString(
                            "[%1$s]复制权限给[%2$s]部分失败，请检查原因或重试。", "AbstractPermissionServiceImpl_6", "bos-mservice-permission",
                            new Object[0]),
                    userMap.get(sourceUserId).getFtruename(),
                    userMap.get(targetUserId).getFtruename()));
        }
    }


    /**
     * 返回四个权限中为true的个数
     */
    private int getThCount(boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm) {
        // Counts how many of the four copy flags are true; for example true, false, true, false
        // gives 2. The caller only tests whether the count is zero.
        int count = 0;
        if (copyUserPerm) {
            count += 1;
        }
        if (copyRole) {
            count += 1;
        }
        if (copyBizRole) {
            count += 1;
        }
        if (copyDisFunPerm) {
            count += 1;
        }
        return count;
    }

    // 批量复制源用户的权限给多个目标用户
    public void copyUserPermission(final long sourceUserId, List<Long> targetUserIds, boolean copyUserPerm,
                                   boolean copyRole, boolean copyBizRole,
                                   boolean copyDisFunPerm, StringBuilder licAssignMsg) {
        try {
            // A null or empty list is refused. The refusal is caught by this method's own catch
            // and rethrown with the same message.
            if (null == targetUserIds || 0 == targetUserIds.size()) {
                throw new KDBizException(
                        ResManager.loadKDString("目标用户不能为空。", "AbstractPermissionServiceImpl_7", "bos-mservice-permission",
                                new Object[0]));
            }
            // Targets are copied one after another. If one fails, the rest are skipped, copies
            // already done for earlier targets are kept, and the cache clearing below does not
            // run.
            for (Long targetUserId : targetUserIds) {
                copyUserPermission(sourceUserId, targetUserId, copyUserPerm, copyRole, copyBizRole, copyDisFunPerm,
                        licAssignMsg);
            }
            // The caches are cleared once after every target is done, not once per target.
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
        } catch (Exception e) {
            logger.warn("PermissionServiceImpl.copyUserPermission bat error.", e);
            // Keeps only the message of the first error, which for a per-target failure is already
            // the localized text naming both users.
            throw new KDBizException(e.getMessage());
        }
    }

    public List<String> getUserBizApps(Long pUserID) {
        // Builds a request with no appId and the flag set to true, the same flag checkUserBizApp
        // passes.
        List<String> userBizApps = getUserBizApps(new GetPermLevelHashReq(pUserID, null, null, true));
        return userBizApps;
    }

    public List<String> getUserBizApps(GetPermLevelHashReq req) {
        try (
                TraceSpan span = Tracer.create("Permission", "getUserBizApps")) {
            Long pUserID = req.getUserId();
            String appId = req.getAppId();
            span.addTag("userId", String.valueOf(pUserID));
            span.addTag("appId", StringUtils.isEmpty(appId) ? "" : appId);
            // The cached list may be null; the log then shows a blank instead of JSON.
            List<String> bizAppIdList = UserAppCache.getCache(req);
            logger.info("PermissionServiceImpl.getUserBizApps2, userId: {}, appId:{}, bizAppIdList:{}", pUserID,
                    appId, null == bizAppIdList ? " " : JSON.toJSONString(bizAppIdList));
            return bizAppIdList;
        }
    }

    public Boolean checkUserBizApp(Long userID, String bizAppID) {
        // An app number is turned into an id only when a value is given. An empty value goes
        // through unchanged.
        if (StringUtils.isNotEmpty(bizAppID)) {
            bizAppID = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
        }
        PermResult permResult = checkUserBizApp(new CheckUserBizAppReq(userID, bizAppID));
        // Only the outcome is kept; the failure message from PermResult is dropped.
        return permResult.isOk() ? Boolean.TRUE : Boolean.FALSE;
    }

    public PermResult checkUserBizApp(CheckUserBizAppReq req) {
        try (
                TraceSpan span = Tracer.create("Permission", "checkUserBizApp")) {
            logger.debug("[checkUserBizApp]入参,req:{} ", JSON.toJSONString(req));
            Long userID = req.getUserId();
            String bizAppID = req.getAppId();
            span.addTag("userId", String.valueOf(userID));
            span.addTag("bizAppID", bizAppID);
            // Super users pass every app check without any lookup.
            if (SuperUserCache.isSuperUser(userID)) {
                return PermResult.ok();
            }
            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(bizAppID);
            // An extension app is checked through the original app it extends. When there is no
            // such link, the check falls back to the id as given in the request rather than the
            // normalized one.
            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(realAppId);
            String originAppId = extAppAndOrgnlAppRel.get(realAppId);
            if (StringUtils.isEmpty(originAppId)) {
                originAppId = bizAppID;
            }
            List<String> bizAppIdList = this.getUserBizApps(new GetPermLevelHashReq(userID, bizAppID, null, true));
            // A null list counts as having no apps, so the check goes on to the gray-release
            // groups.
            if (bizAppIdList != null && bizAppIdList.contains(originAppId)) {
                return PermResult.ok();
            } else {
                // The gray-release app groups are read for the user and account of the current
                // request, not for the user in req. An app listed there is granted.
                Map<String, String> map =
                        GrayStrategy.getUserAppGroup(RequestContext.get().getUserId(),
                                RequestContext.get().getAccountId());
                if (map.containsKey(originAppId)) {
                    return PermResult.ok();
                }
                AppInfo appInfo = AppHelper.getMetaAppInfo(bizAppID);
                // The failure message shows the app's localized name, or the raw id when no
                // metadata is found.
                String appName = null == appInfo ? bizAppID : appInfo.getName().getLocaleValue();
                return PermResult.fail(String.format(ResManager.loadKDString("无应用“%1$s”的权限。",
                        "AbstractPermissionServiceImpl_8", "bos-mservice-permission", new Object[0]), appName));
            }
        }
    }

    /**
     * 判断是否为超级管理员，提供外部统一接口
     */
    public boolean isSuperUser(long userId) {
        // Delegates to PermCommonUtil with no trace span.
        return PermCommonUtil.isSuperUser(userId);
    }

    /**
     * 判断用户是否为管理员，提供外部统一接口
     */
    @Deprecated
    public boolean isAdminUser(long userId) {
        // Passes the current enableOldAdmin setting and an empty type, so the type-less admin
        // check in AdminUserCache is used.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return isAdminUserWithParaMap(userId, "", paraMap);
    }

    @Deprecated
    public boolean isAdminUser(long userId, String type) {
        Map<String, Object> paraMap = new HashMap<>(8);
        // Same parameters as the one-argument overload, but with the caller's type. An empty type
        // still picks the type-less check.
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return isAdminUserWithParaMap(userId, type, paraMap);
    }

    @Override
    public boolean isAdminUserWithParaMap(long userId, String type, Map<String, Object> paraMap) {
        try (
                TraceSpan span = Tracer.create("Permission", "isAdminUserWithParaMap")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("type", type);
            boolean isAdminUser = false;
            // AdminUserCache is queried with the user id as a string key. An empty or null type
            // picks the overload that takes no type.
            String key = String.valueOf(userId);
            if (StringUtils.isEmpty(type)) {
                isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, paraMap);
            } else {
                isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, type, paraMap);
            }
            return isAdminUser;
        }
    }

}
