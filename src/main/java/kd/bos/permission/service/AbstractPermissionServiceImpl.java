/*
 * Decides whether a user holds a permission item on an entity, and which organisations or
 * dimension objects grant it. The boolean entry points (hasSpecificPerm, hasNewPermission,
 * hasViewPermission) all lead into checkPermission. That method tries a fixed order of
 * short-circuits: super user, entity without bound function permission, invalid item,
 * administrator rules, and finally a dimension-based lookup. getAllPermDimObj builds main and
 * assist dimension results, either for one app or merged across every app that can check the
 * entity. Lookups such as isSuperUser, isAdminUser, getAllPermOrgs and getHasPermDimObjs are
 * called on this; the class only orders their answers and combines them.
 */
package kd.bos.permission.service;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.government.observe.ObserveRecord;
import kd.bos.government.observe.ObserveReporter;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.api.DataPermissionResult;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.api.req.GetDimObjDocReq;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.AdminUtil;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.duplicator.UserBizRoleDuplicator;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.duplicator.UserDisFunPermDuplicator;
import kd.bos.permission.duplicator.UserRoleDuplicator;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.model.perm.BaseDataInfo;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;
import kd.bos.permission.query.UserDirectAssignPermQuery;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.permission.service.user.UserMenuService;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.permission.util.PermDataMigrationUtils;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * Holds only static constants and no instance state, so every call recomputes its answer from the
 * metadata caches and helper classes.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);
    /**
     * Resource project name passed to every ResManager.loadKDString call in this class, so all
     * messages resolve from the same resource set.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static final String USER_ID = "userId";
    private static final String ENTITY_NUM = "entityNum";
    private static final String PERM_ITEM_ID = "permItemId";
    private static final String APP_ID = "appId";
    private static final String ORG_ID = "orgId";
    private static final String DIM_TYPE = "dimType";
    private static final String ORG_VIEW = "orgView";
    private static final String DIM_OBJ_ID = "dimObjId";
    private static final String COPY_DIS_FUN_PERM = "copyDisFunPerm";
    private static final String BOS_USER_ENTITY = "bos_user";
    private static final String PROP_ENABLE = "enable";
    private static final String PROP_ENTRYENTITY = "entryentity";
    private static final String BD_BIZPARTNER_ENTITY = "bd_bizpartner";
    private static final String PROP_BIZOBJECT = "bizobject";
    private static final String PERM_CUSTVIEWSCHEME_ENTITY = "perm_custviewscheme";
    private static final String PROP_ORGFUNC = "orgfunc";
    private static final String PROP_VIEWSCHEME = "viewscheme";
    private static final String PROP_VERSION = "version";
    private static final String TRACESPAN_TYPE = "Permission";
    private static final String TAG_ORGVIEWTYPE = "orgViewType";
    public static final String USERAPP_ENTITYNUM = "perm_userapp";
    public static final String ADMIN_ENTITYNUM = "perm_admin";
    public static final String SUPERUSER_ENTITYNUM = "perm_superuser";
    public static final String ROLE_ENTITYNUM = "perm_role";
    public static final String PERM_ROLEPERM = "perm_roleperm";
    public static final String BIZPARTNERUSER_ENTITYNUM = "bos_bizpartneruser";
    public static final String CODERULE_ENTITYNUM = "bos_coderule";
    public static final String USERLICENSEGROUP_ENTITYNUM = "lic_userlicensegroup";
    public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";
    public static final String APPNUM_BASESERVICE = "base";
    public static final String BASEDATA_BIZAPPID = "0efa1992000000ac";
    public static final String CONFIGURATIONTOOL_BIZAPPID = "18XR3MJ0W0ET";
    public static final String SYSTEMMANAGEMENT_BIZAPPID = "18XSXYEL8//U";
    public static final String ADMINTYPE_SUPERADMIN = "10";
    public static final String ADMINTYPE_ORGADMIN = "20";
    /**
     * Same value as the "15" literal that checkPermission clears from orgViewType and that
     * getAllPermDimObjPrivate uses as the default view.
     */
    public static final Long DEFAULT_VIEWID = Long.valueOf("15");
    public static final String GET_OPERATION_RULE = "getOperationRule";
    public static final String OPERATIONKEY = "operationKey";
    public static final String SYS_CLOUD_ID = "83bfebc800000bac";
    private static final String CHARGE_ALL_ORGANDBIZUNIT = "chargeAllOrgAndBizUnit";
    private static final String ENTITY_ADMINGROUP = "perm_admingroup";
    private static final String PROP_ADMIN_GROUP = "usergroup";

    private String getErrorMessage() {
        // Message text is looked up by resource id, so the returned string follows the current
        // locale's resources.
        return ResManager.loadKDString("反射获得的字段名在当前DynamicObject中找不到。",
                "AbstractPermissionServiceImpl_0", SYSTEM_TYPE);
    }

    /** 用于判断指定用户是否具有某个功能的指定权限。 */
    @Override
    @Deprecated
    public boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        // Passing null as appId makes the four-argument overload search every checkPerm app
        // registered for the entity.
        return hasSpecificPerm(userId, null, entityNum, permItemId);
    }


    /** 用于判断指定用户是否具有某个功能的指定权限。 */
    @Override
    public boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        // Only a non-null result whose code equals 0 counts as granted; any other code, or null,
        // gives false.
        PermResult permResult = this.checkPermission(new CheckPermissionReq(userId, orgViewType, appId, entityNum, permItemId));
        if (null != permResult && Objects.equals(0, permResult.getCode())) {
            return true;
        }
        return false;
    }

    @Override
    public PermResult checkPermission(CheckPermissionReq req) {
        // try-with-resources closes the trace span on every one of the many early returns below.
        try (TraceSpan span = Tracer.create(TRACESPAN_TYPE, "checkPermission")) {
            //0.0) 参数准备
            Long userId = req.getUserId();
            String appId = req.getAppId();
            String entityNum = req.getEntityNum();
            String permItemId = req.getPermItemId();
            String orgViewType = req.getOrgViewType();
            // Tags are set before any check, so both granted and denied calls record their full
            // inputs.
            span.addTag(USER_ID, String.valueOf(userId));
            span.addTag(TAG_ORGVIEWTYPE, orgViewType);
            span.addTag(APP_ID, appId);
            span.addTag(ENTITY_NUM, entityNum);
            span.addTag(PERM_ITEM_ID, permItemId);

            //1) 超级用户判定
            boolean isSuperUser = this.isSuperUser(userId);
            if (isSuperUser) {
                return PermResult.ok();
            }

            //2.1) 无绑定菜单函数权限，直接返回true
            boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
            // Runs before item validation, so an entity with no bound function permission is open
            // to everyone, whatever item id is passed.
            if (!hasBindingFunPerm) {
                return PermResult.ok();
            }

            //2.2) 权限项非法
            boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
            if (!validPermItemId) {
                // The invalid item id is formatted into the localized failure text.
                return PermResult.fail(String.format(ResManager.loadKDString("非法的权限项：%s。", "AbstractPermissionServiceImpl_1", SYSTEM_TYPE), permItemId));
            }

            //3.1) 获取checkPerm appId，以下有部分操作需要用到
            // 为防止有人传入伪 appNum 先通过getAppIdFromSuspectedAppNum处理一遍
            String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 若传入viewpageid "15"则置空orgViewType
            if("15".equals(orgViewType)){
                // Clearing the value lets "15" behave exactly like passing no view type.
                orgViewType = null;
            }
            // From here on entityNum holds the form config's entity type id, so every later lookup
            // uses the entity id rather than the form number.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            // checkPermAppId only drives the administrator branch and the app name in messages;
            // the dimension lookups below use realAppId.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(realAppId, entityNum);

            //3.2) 管理员权限处理
            AppInfo appInfo = AppHelper.getMetaAppInfo(checkPermAppId);
            // Falls back to the raw app id for messages when no app metadata is found.
            String appName = (null == appInfo ? checkPermAppId : appInfo.getName().getLocaleValue());
            String entityName = FormHelper.getFormName(entityNum);
            String permItemName = PermItemHelper.getPermItemNameById(permItemId);
            // The administrator branch runs only when the user is an admin and the app/entity pair
            // requires an admin check.
            if (this.isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                boolean isAdmin = false;
                isAdmin = AdminPermService.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                // For a super admin the admin check is final, whether granted or not. An org admin
                // returns only when granted; otherwise control falls through to the ordinary
                // checks below. For example, an org admin who lacks the admin permission but has
                // it through a role still passes.
                if (this.isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
                    return (isAdmin ? PermResult.ok() :
                            PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTEM_TYPE), appName, entityName, permItemName)));
                } else if (isAdmin) { // 组织管理员
                    return (isAdmin ? PermResult.ok() :
                            PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTEM_TYPE), appName, entityName, permItemName)));
                }
            }

            //4） 获取权限维度及维度主键字段
            String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
            // The dimension field key decides which branch follows: none means a dimension-free
            // check, otherwise the dimension type chooses the org or non-org path.
            String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
            if (StringUtils.isEmpty(checkPermDimObjFieldKey)) {
                //4.1) 没有维度主键字段时，按无维度校验
                boolean hasPerm = this.checkPermission(userId, orgViewType, "DIM_NULL", 0L, realAppId, entityNum, permItemId) == 1;
                return (hasPerm ? PermResult.ok() :
                        PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTEM_TYPE), appName, entityName, permItemName)));
            }

            //5) 权限项没有绑定菜单,返回有权限
            boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
            // Second, per-item binding check, made after the entity-level check at the top: an
            // item not bound to a function permission is granted.
            if (!isBinding) {
                return PermResult.ok();
            }

            //6） 按权限维度校验
            //6.1）如果是组织维度
            if ("DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
                //6.1.0) 获取主要维度和次要维度
                Set<String> orgViewSet = new HashSet<>(2);

                //主要维度
                String mainPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
                orgViewSet.add(mainPermCtrlOrgView);

                //次要维度
                String assistPermCtrlField = PermCommonUtil.getCheckPermOrg(entityNum, "2");
                // The assist dimension counts only when its field is non-empty and not the literal
                // text "null".
                if (StringUtils.isNotEmpty(assistPermCtrlField) && !"null".equalsIgnoreCase(assistPermCtrlField)) {
                    String assistPermCtrlOrgView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
                    orgViewSet.add(assistPermCtrlOrgView);
                }

                //7) 把当前用户的此权限项的所有权限组织数据取得; 所有权限 = 主要维度 + 次要维度
                HasPermOrgResult result = this.getAllPermOrgs(userId, orgViewSet, realAppId, entityNum, permItemId);

                //8) 返回判断结果
                if (result.hasAllOrgPerm()) {
                    return PermResult.ok();
                }
                List<Long> hasPermOrgs = result.getHasPermOrgs();
                Map<String, String> permOrgFuncNameMap = PermCommonUtil.getPermOrgFuncNameMap(orgViewSet);
                String permOrgFuncNameStr = getPermOrgFuncNameStr(permOrgFuncNameMap);
                // The failure message is built with the joined org function names of the checked
                // views.
                return (null != hasPermOrgs && !hasPermOrgs.isEmpty() ?
                        PermResult.ok() : PermResult.fail(ResManager.loadKDString("无法打开菜单，请您联系管理员。"
                                + "可能是以下情况：\r\n1、授权组织被禁权；\r\n2、授权组织没有当前对象指定的组织职能类型：%s。", "AbstractPermissionServiceImpl_3", SYSTEM_TYPE, permOrgFuncNameStr))
                );
            } else {
                //6.2) 如果是非组织的维度
                HasPermDimObjResult result = this.getHasPermDimObjs(userId, realAppId, entityNum, permItemId);
                if (result.hasAllDimObjPerm()) {
                    return PermResult.ok();
                }
                List<Long> hasPermDimObjs = result.getHasPermDimObjs();
                return (null != hasPermDimObjs && !hasPermDimObjs.isEmpty() ?
                        PermResult.ok() :
                        PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTEM_TYPE), appName, entityName, permItemName))
                );
            }

        }
    }

    /**
     * Joins the map values with a separator loaded from resources and drops the trailing
     * character. For example, values A and B give "A、B". A null or empty map yields a single
     * space.
     */
    private String getPermOrgFuncNameStr(Map<String, String> permOrgFuncNameMap) {
        if (null != permOrgFuncNameMap && !permOrgFuncNameMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> permOrgFuncName : permOrgFuncNameMap.entrySet()) {
                sb.append(permOrgFuncName.getValue()).append(ResManager.loadKDString("、", "AbstractPermissionServiceImpl_5", SYSTEM_TYPE));
            }
            return sb.substring(0, sb.length() - 1);
        }
        return " ";
    }

    /**
     * 用于判断指定用户是否具有某个功能的指定权限。<br>
     * <p>
     * 用法：
     * appId 如果为空，会根据业务实体主键关联查询 => checkPerm AppId
     * <p>
     */
    @Override
    public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        // 如果参数中有appId，按照原来方式执行
        if (StringUtils.isNotEmpty(appId)) return this.hasSpecificPerm(userId, null, appId, entityNum, permItemId);
        // 没有appId，根据业务实体主键查询 checkPermAppId
        List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
        // 没有授权应用，直接返回false
        if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) return false;

        // 遍历所有checkPerm AppId，只要有一个为true就返回true
        for (String checkPermAppId : allCheckPermAppIds) {
            // Blank app ids are skipped. The first app that grants returns true, so the order of
            // apps only changes how many checks run.
            if (StringUtils.isEmpty(checkPermAppId)) continue;
            boolean tempResult = this.hasSpecificPerm(userId, null, checkPermAppId, entityNum, permItemId);
            if (tempResult) return true;
        }
        return false;
    }

    @Override
    @Deprecated
    public boolean hasNewPermission(long userId, String entityNum) {
        // Delegates through the deprecated three-argument overload, which searches all checkPerm
        // apps with this fixed permission item id.
        return this.hasSpecificPerm(userId, entityNum, "47156aff000000ac");
    }

    @Override
    public boolean hasNewPermission(long userId, String appId, String entityNum) {
        // Same fixed item id as above, but with the caller's appId; an empty appId still triggers
        // the search across all apps.
        return this.hasSpecificPerm(userId, appId, entityNum, "47156aff000000ac");
    }

    @Deprecated
    public boolean hasViewPermission(long userId, String entityNum) {
        // Uses a different fixed permission item id, resolved across all checkPerm apps for the
        // entity.
        return this.hasSpecificPerm(userId, entityNum, "47150e89000000ac");
    }

    @Override
    public boolean hasViewPermission(long userId, String appId, String entityNum) {
        // Same item id as the deprecated overload above; appId is optional in the same way as for
        // hasNewPermission.
        return this.hasSpecificPerm(userId, appId, entityNum, "47150e89000000ac");
    }

    @Override
    public DimensionPermOrgResult getAllPermDimObj(Long userId,
                                                   String appId, String entityNum, String permItemId) {
        DimensionPermOrgResult result;

        // 如果参数中有appId，按照原来方式执行
        if (StringUtils.isNotEmpty(appId)) {
            result = this.getAllPermDimObjPrivate(userId, appId, entityNum, permItemId);
        } else {
            // 没有appId，根据业务实体主键查询所有授权应用
            result = new DimensionPermOrgResult();
            result.setMainDimension(new HasPermOrgResultImpl(false, new ArrayList<>(8)));
            result.setAssistDimension(new HasPermOrgResultImpl(false, new ArrayList<>(8)));
            List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
            // 没有授权应用，直接返回空
            if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {
                logger.error("PermissionServiceImpl.getAllPermOrgs: Can't find any checkPerm AppId");
                // When the entity has no checkPerm app, the caller gets this empty not-all result
                // rather than null.
                return result;
            }
            // 遍历所有checkPerm AppId，返回结果合并
            for (String checkPermAppId : allCheckPermAppIds) {
                if (StringUtils.isEmpty(checkPermAppId)) continue;
                DimensionPermOrgResult tempResult = this.getAllPermDimObjPrivate(userId, checkPermAppId, entityNum, permItemId);
                // A null per-app result is skipped without affecting the merge.
                if (tempResult == null) continue;

                // 合并主要维度
                HasPermOrgResult mainDimRes = tempResult.getMainDimension();
                // When an app grants all organisations, that app's result becomes the main
                // dimension. Otherwise its ids are appended, so the lists form a union that can
                // hold duplicates: app A [1,2] and app B [2,3] give [1,2,2,3].
                if (mainDimRes.hasAllOrgPerm()) {
                    result.setMainDimension(mainDimRes);
                } else {
                    List<Long> hasPermOrgIds = mainDimRes.getHasPermOrgs();
                    if (hasPermOrgIds != null && !hasPermOrgIds.isEmpty()) {
                        result.getMainDimension().getHasPermOrgs().addAll(hasPermOrgIds);
                    }
                }

                // 合并次要维度
                HasPermOrgResult assistDimRes = tempResult.getAssistDimension();
                // The assist dimension is merged by the same rule as the main dimension.
                if (assistDimRes.hasAllOrgPerm()) {
                    result.setAssistDimension(assistDimRes);
                } else {
                    List<Long> hasPermOrgIds = assistDimRes.getHasPermOrgs();
                    // This continue is the last statement of the loop body, so it only skips the
                    // append for an empty or null list.
                    if (hasPermOrgIds == null || hasPermOrgIds.isEmpty()) continue;
                    result.getAssistDimension().getHasPermOrgs().addAll(hasPermOrgIds);
                }
            }
        }
        return result;
    }

    private DimensionPermOrgResult getAllPermDimObjPrivate(Long userId, String appId,
                                                           String entityNum, String permItemId) {
        // Builds both dimension results for a single app. checkPermission does not use this path;
        // it is reached only through getAllPermDimObj.
        DimensionPermOrgResult result = new DimensionPermOrgResult();
        //超级用户判定
        boolean superUser = SuperUserCache.isSuperUser(userId);
        //是否需要维度控制
        boolean needDimControl = PermCommonUtil.needDimControl(entityNum);
        //权限项绑定功能权限
        boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);

        //权限项无效时返回无权限
        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);
        if (!validPermItemId) {
            // An invalid item makes both dimensions share one not-all result with an empty list.
            HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(false, new ArrayList<>(8));
            result.setMainDimension(hasPermOrgResult);
            result.setAssistDimension(hasPermOrgResult);
            return result;
        }

        int INIT_CAPACITY = 10;
        List<Long> hasPermOrgs = new ArrayList<>(INIT_CAPACITY);
        // The default grants all organisations, and one object is shared by both dimensions. It is
        // returned unchanged for a super user, an entity without dimension control, or an unbound
        // item.
        HasPermOrgResult hasPermOrgResult = new HasPermOrgResultImpl(true, hasPermOrgs);
        result.setMainDimension(hasPermOrgResult);
        result.setAssistDimension(hasPermOrgResult);

        if (superUser || !needDimControl || !isBind) {
            return result;
        }

        //判断权限维度逻辑
        boolean isOrgDim = false;
        PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
        String dimType = permControl.getDimension();
        // Only "DIM_ORG" counts as an organisation dimension here, while checkPermission also
        // accepts "bos_org".
        if ("DIM_ORG".equals(dimType)) {
            isOrgDim = true;
        }

        //主要维度
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        // The main dimension field comes from control level "1" and falls back to the entity's
        // main org. If neither exists, the all-organisations default is returned.
        String dimensionField = PermCommonUtil.getCheckPermDimObjFieldKey(dataEntityType, "1");
        if (StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)) {
            dimensionField = dataEntityType.getMainOrg();
            if (StringUtils.isEmpty(dimensionField) || "null".equalsIgnoreCase(dimensionField)) {
                return result;
            }
        }

        // Non-org dimensions keep view "15". Org dimensions resolve the view scheme from the field
        // itself.
        String dimensionFieldView = "15";
        if (isOrgDim) {
            dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, dimensionField);
        }

        //获取主维度权限结果
        HasPermOrgResult dimensionResult = getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
        result.setMainDimension(dimensionResult);

        //次要维度
        String assistDimensionField = PermCommonUtil.getCheckPermOrg(dataEntityType, "2");
        if (StringUtils.isNotEmpty(assistDimensionField) && !"null".equalsIgnoreCase(assistDimensionField)) {
            String assistDimensionFieldView = "15";
            if (isOrgDim) {
                assistDimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, assistDimensionField);
            }

            HasPermOrgResult assistDimensionResult;
            // When both fields map to the same view, the main result object is reused instead of
            // querying a second time.
            if (dimensionFieldView.equals(assistDimensionFieldView)) {
                assistDimensionResult = dimensionResult;
            } else {
                assistDimensionResult = getAllPermOrgs(userId, dimType, assistDimensionFieldView, appId, entityNum, permItemId);
            }
            result.setAssistDimension(assistDimensionResult);
        } else {
            // Without an assist field, the assist dimension reports no all-organisation grant and
            // wraps the still-empty default list.
            result.setAssistDimension(new HasPermOrgResultImpl(false, hasPermOrgs));

        }
        return result;
    }

	/*
	 * Works out which organizations a user may act in for a form and permission item, returning an
	 * all-organizations flag plus an explicit list of org ids. The public overloads fill in defaults
	 * and funnel into the seven-argument getAllPermOrgs. When no app id is given, that method runs the
	 * lookup once per check-permission app of the entity and merges the results. Each per-app lookup
	 * is timed and reported by getAllPermOrgsPrivate, then computed in getAllPermOrgsNoCache, which
	 * checks, in order, all-user apps, administrator charge orgs, granted dimension objects, and, for
	 * one item, frozen or disabled orgs.
	 */
	/**
	 * Holds no state apart from the logger, so every result object is built fresh for each call and
	 * callers may add to its list.
	 */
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
				return new HasPermOrgResultImpl(true, new ArrayList<>(10));
			}
		} else {
			if (!fieldKey.equals(dataDimensionField) && !fieldKey.equals(dataAssistDimensionField)) {
				return new HasPermOrgResultImpl(true, new ArrayList<>(10));
			}
		}

		// A restricted field is looked up in the org view scheme bound to that field, not the
		// entity's default view.
		String dimensionFieldView = PermCommonUtil.getPermOrgViewSchemeByOrgField(dataEntityType, fieldKey);
		return getAllPermOrgs(userId, dimType, dimensionFieldView, appId, entityNum, permItemId);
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
					if (isAdminUserWithParaMap(userId, ADMINTYPE_SUPERADMIN, paraMap)) {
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

			return new HasPermOrgResultImpl(hasAllOrgPerm, new ArrayList<>(hasPermDimObjSet));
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

	/*
	 * Answers function-permission questions for a user: which organizations they may use for a
	 * business object and permission item, and whether one dimension object passes a check, giving 1
	 * or 0. The public entry points normalize their arguments and funnel into getAllPermOrgsPrivate or
	 * checkPermissionPrivate, which work on one check-permission app at a time. When no app id is
	 * given, the entity's candidate app ids come from PermCommonUtil and the results are combined. Org
	 * lists are unioned unless some app grants all orgs, and checks pass on the first app that returns
	 * 1.
	 */
	/**
	 * Holds no fields; every method works only on its arguments and on static caches and helpers, so
	 * nothing carries over between calls.
	 */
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
			if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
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
					if (isAdminUser(userId.longValue(), ADMINTYPE_SUPERADMIN) && !AdminUtil.isAllowAdminBizOperate()) {
						return 0;
					}
				}
				// The last fallback returns FunctionPermission's 1 or 0 for the normalized
				// check-permission app.
				return FunctionPermission.check(userId, orgViewType, dimType, dimObjId, checkPermAppId,
						entityNum, permItemId);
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
		return checkPermission(userId, orgViewType, "bos_org", orgId, appId, entityNum, permItemId);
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
	/**
	 * The list, deprecated and app-less overloads here all end in the single-object checkPermission or
	 * the four-argument getOperationRule overloads, so those hold the actual rules these wrappers rely
	 * on.
	 */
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
                if (0 == countTrueFlags(copyUserPerm, copyRole, copyBizRole, copyDisFunPerm)) {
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
                    // putAll replaces any set already stored for the same appId. For an app that
                    // appears in more than one copied category, the set from the category added
                    // later wins.
                    map.putAll(DirectAuthorizeHelper.getUserDirectAppEntSetMap(sourceUserId));
                }

                // 复制通用角色
                if (copyRole) {
                    UserRoleDuplicator.copy(sourceUserId, targetUserId);
                    // Differs from the business-role call below only in its last two flags, which
                    // are swapped. The role set is read from the source user after the copy call,
                    // and only its app and entity links are used.
                    Set<String> roles = UserRoleCache.getRolesByUserIdNoMultiThread(sourceUserId, null, null, true, false);
                    map.putAll(PermRoleHelper.getCommRoleAppEntSetMap(roles));
                }

                // 复制业务角色
                if (copyBizRole) {
                    UserBizRoleDuplicator.copy(sourceUserId, targetUserId);
                    Set<String> roles = UserRoleCache.getRolesByUserIdNoMultiThread(sourceUserId, null, null, false, true);
                    // Business roles are mapped to apps and entities with the same helper used for
                    // common roles.
                    map.putAll(PermRoleHelper.getCommRoleAppEntSetMap(roles));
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
    private int countTrueFlags(boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm) {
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
        return getUserBizApps(new GetPermLevelHashReq(pUserID, null, null, true));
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
            // such link, the check uses the normalized app id.
            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(realAppId);
            String originAppId = extAppAndOrgnlAppRel.get(realAppId);
            if (StringUtils.isEmpty(originAppId)) {
                originAppId = realAppId;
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

	/*
	 * Serves permission queries: whether a user is an admin and of which type, field-level control
	 * rules, and the menus a user may not open. It also routes role, user and organization assignments
	 * to bundle or unbundle operations. Most read methods hand the call to AdminUserCache,
	 * FieldPermission, FieldPermissionCache or UserMenuService inside a trace span tagged with their
	 * inputs. The two rule-map methods also open an ObserveRecord with a 500 ms cost threshold.
	 * getFieldControlRules additionally memoizes its lookup per thread. The assignment overloads only
	 * pick bundle or unbundle from ifAdd, reshape the input and fill in defaults.
	 */
	/**
	 * Builds a parameter map whose only entry is the enableOldAdmin flag from PermCommonUtil, then
	 * delegates to isAdminUserWithParaMap.
	 */
	@Deprecated
	public boolean isAdminUser(long userId,AdminType adminType){
		Map<String,Object> paraMap=new HashMap<>(8);
		paraMap.put("enableOldAdmin",PermCommonUtil.hasEnableOldAdmin());
		return isAdminUserWithParaMap(userId,adminType,paraMap);
	}
	/**
	 * The user id becomes its decimal string to form the AdminUserCache key. A null adminType is
	 * tagged on the span as an empty string and calls the cache overload that takes no type;
	 * otherwise the type-specific overload is used.
	 */
	@Override
	public boolean isAdminUserWithParaMap(long userId,AdminType adminType,Map<String,Object> paraMap){
		try(TraceSpan span=Tracer.create("Permission","isAdminUser")){
			span.addTag("userId",String.valueOf(userId));
			String adminTypeStr=null;
			if(adminType!=null){
				adminTypeStr=adminType.toString();
			}else{
				adminTypeStr="";
			}
			span.addTag("adminType",adminTypeStr);
			boolean isAdminUser=false;
			String key=String.valueOf(userId);
			if(adminType==null){
				isAdminUser=AdminUserCache.isAdminUserWithParaMap(key,paraMap);
			}else{
				isAdminUser = AdminUserCache.isAdminUserWithParaMap(key, adminType, paraMap);
			}
			return isAdminUser;
		}
	}
	/**
	 * 获取管理员类型
	 */
	public AdminType getAdminType(long userId){
		// As in isAdminUserWithParaMap, the cache is keyed by the user id's decimal string.
		try(TraceSpan span=Tracer.create("Permission","getAdminType")){
			span.addTag("userId",String.valueOf(userId));
			return AdminUserCache.getAdminType(Long.toString(userId));
		}
	}
	/**
	 * Passes an empty app id straight to FieldPermission, so none of the app-id resolution done by
	 * the three-argument overload happens here.
	 */
	@Deprecated
	public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pEntityNum){
		try(TraceSpan span=Tracer.create("Permission","getAllFieldControlRule_deprecated")){
			span.addTag("userId",String.valueOf(pUserId));
			span.addTag("entityNum",pEntityNum);
			return FieldPermission.getAllFieldControlRule(pUserId, "", pEntityNum);
		}
	}
	@Deprecated
	public Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum){
		try(TraceSpan span=Tracer.create("Permission","getAllFieldControlRule")){
			span.addTag("userId",String.valueOf(pUserId));
			span.addTag("appId",pAppId);
			span.addTag("entityNum",pEntityNum);
			// The span already holds the caller's raw pAppId. The lookup instead uses the value
			// returned by getAppIdFromSuspectedAppNum, which getCheckPermAppId then combines with
			// the entity number to choose the app id actually checked.
			pAppId=PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
			String checkPermAppId=PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
			return FieldPermission.getAllFieldControlRule(pUserId,checkPermAppId,pEntityNum);
		}
	}
	/**
	 * Times the cache lookup and logs it at info level with the request keys and the unreadable
	 * fields as JSON, or an empty string when that set is null. The log call reads from the
	 * returned rule, so this relies on the cache never returning null.
	 */
	public FieldControlRule getFieldControlRule(GetFieldControlRulesReq getFieldControlRulesReq){
		long start=System.currentTimeMillis();
		FieldControlRule fieldControlRule=FieldPermissionCache.getFieldControlRule(getFieldControlRulesReq);
		logger.info("AbstractPermissionServiceImpl_getFieldControlRule_timeused: {}ms, userId: {}, appId: {}, entNum: {}, dimId: {}, canNotReadFields: {}",
				(System.currentTimeMillis()-start),getFieldControlRulesReq.getUserId(), getFieldControlRulesReq.getAppId(),
				getFieldControlRulesReq.getEntNum(), getFieldControlRulesReq.getDimId(),
				null==fieldControlRule.getCanNotReadFields()?"":JSON.toJSONString(fieldControlRule.getCanNotReadFields()));
		return fieldControlRule;
	}
	/**
	 * Plain delegation with no span, observe record or thread cache, unlike getFieldControlRules.
	 */
	public FieldControlRules getFieldControlRulesV8(GetFieldControlRulesReq req){
		return FieldPermissionCache.getFieldControlRulesV8(req);
	}
	public FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum){
		Map<String, String> observeLabels=new HashMap<>();
		observeLabels.put("pUserId", String.valueOf(pUserId));
		observeLabels.put("pAppId", pAppId);
		observeLabels.put("pEntityNum", pEntityNum);
		try(
				ObserveRecord observe=ObserveReporter.startRecord("bos","permission","bos_perm_fieldperm",null,observeLabels);
				EntityTraceSpan span=EntityTracer.create("perm","getFieldControlRules");
				){
			// Sets a 500 ms cost threshold on the observe record for this call.
			observe.setCostThreshold(500L);

			// 线程级缓存，同一线程内相同参数只查询一次
			// Parts are joined with no separator, e.g. account "100", user 12, app "a", entity "b"
			// give "getFieldControlRules_10012ab".
			String key=String.format("%s%s%s%s%s","getFieldControlRules_",RequestContext.get().getAccountId(),pUserId,pAppId,pEntityNum);
			// The loader wraps the result in a map so that a null result is cached too, as an
			// empty map. A repeat call in the same thread then gets null from the map instead of
			// querying FieldPermissionCache again.
			Map<String, FieldControlRules> threadCacheMap=ThreadCache.get(key,()->{
				Map<String,FieldControlRules> map=new HashMap<>(8);
				FieldControlRules fieldControlRulesNoThreadCache=FieldPermissionCache.getFieldControlRules(pUserId,pAppId,pEntityNum);
				if(null==fieldControlRulesNoThreadCache){
					return map;
				}
				map.put("fieldControlRulesNoThreadCache",fieldControlRulesNoThreadCache);
				return map;
			});
			// Null when the uncached lookup found no rules.
			FieldControlRules fieldControlRules=threadCacheMap.get("fieldControlRulesNoThreadCache");

			// The rules are only serialized to JSON for realtime spans, so ordinary calls skip
			// that cost.
			if(span.isRealtime()){
				span.addLocaleTag("pUserId",pUserId);
				span.addLocaleTag("pAppId",pAppId);
				span.addLocaleTag("pEntityNum",pEntityNum);
				span.addLocaleTag("fieldControlRules",JSON.toJSONString(fieldControlRules));
			}
			return fieldControlRules;
		}
	}
	/**
	 * Observe labels are read from req before anything else, so req must be non-null on this path.
	 */
	public PermRes<Map<String,FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req){
		Map<String,String> observeLabels=new HashMap<>();
		observeLabels.put("mainOrg",req.getMainOrg());
		observeLabels.put("dimension",req.getDimension());
		observeLabels.put("dataDimensionField",req.getDataDimensionField());
		try(
				ObserveRecord observe=ObserveReporter.startRecord("bos","permission","bos_perm_fieldperm_rule2map",null,observeLabels);
				EntityTraceSpan span=EntityTracer.create("perm","fieldControlRules2RuleMap");
		){
			observe.setCostThreshold(500L);
			// Any failure inside the helper comes back as a PermRes with code -1, so this method
			// does not see that exception.
			PermRes permRes=fieldControlRules2RuleMapPri(req);
			if(span.isRealtime()){
				span.addLocaleTag("mainOrg",req.getMainOrg());
				span.addLocaleTag("dimension",req.getDimension());
				span.addLocaleTag("dataDimensionField",req.getDataDimensionField());
				span.addLocaleTag("fieldControlRules",null==req.getFieldControlRules()?"":JSON.toJSONString(req.getFieldControlRules()));
				span.addLocaleTag("permRes",null==permRes?"":JSON.toJSONString(permRes));
			}
			return permRes;
		}
	}
	/**
	 * A null req is replaced by an empty request. On any exception the request is logged as JSON
	 * and a PermRes with code -1 and message "error" is returned. Its map gives each row of
	 * req.getDoc() that has a non-null primary key a FieldControlRule with empty unreadable and
	 * unwritable lists and sets. For example, rows with keys 101 and 102 yield entries "101" and
	 * "102".
	 */
	private static PermRes fieldControlRules2RuleMapPri(FieldControlRules2RuleReq req){
		if(null==req){
			req=new FieldControlRules2RuleReq();
		}
		try (TraceSpan span = Tracer.create("Permission", "fieldControlRules2RuleMap")) {
			span.addTag("mainOrg", req.getMainOrg());
			span.addTag("dimension", req.getDimension());
			span.addTag("dataDimensionField", req.getDataDimensionField());
			return FieldPermissionCache.fieldControlRules2RuleMap(req);
		}catch (Exception e){
			logger.warn("PermissionServiceImpl.fieldControlRules2RuleMap error, reqStr: {}",SerializationUtils.toJsonString(req),e);
			Map<String,FieldControlRule> map=new HashMap<>(8);
			DynamicObjectCollection doc=req.getDoc();
			// With no rows the fallback map stays empty but is still returned inside the error
			// result.
			if(null==doc||doc.isEmpty()){
				return new PermRes(-1,"error",map);
			}
			FieldControlRule fieldControlRule=null;
			Object pkValue=null;
			for(DynamicObject dyn:doc){
				pkValue=dyn.getPkValue();
				// Rows without a primary key get no entry, because the key is what callers look
				// rules up by.
				if(null==pkValue){
					continue;
				}
				fieldControlRule=new FieldControlRule();
				fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
				fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
				fieldControlRule.setCanNotReadFields(new HashSet<>());
				fieldControlRule.setCanNotWriteFields(new HashSet<>());
				map.put(String.valueOf(pkValue),fieldControlRule);
			}
			return new PermRes(-1,"error",map);
		}
	}
	/**
	 * 获取用户某应用中无权限的菜单
	 *
	 * @param userId 用户id
	 * @param appId  应用id
	 * @return 列表
	 */
	public List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId){
		// Wraps the single appId in a set for the batch lookup. A missing or empty result yields a
		// new empty list, never null, and the list order follows the set's iteration order.
		try (TraceSpan span = Tracer.create("Permission", "getAllNoPermMenuIdsByAppId")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			Map<String,Set<String>> userNoPermMenuByBatchApp=getUserNoPermMenuByBatchApp(userId, Sets.newHashSet(appId));
			if(null==userNoPermMenuByBatchApp||userNoPermMenuByBatchApp.isEmpty()){
				return new ArrayList<>(1);
			}
			Set<String> menuIdSet=userNoPermMenuByBatchApp.get(appId);
			if(null==menuIdSet||menuIdSet.isEmpty()){
				return new ArrayList<>(1);
			}
			return new ArrayList<>(menuIdSet);
		}
	}
	/**
	 * The app set is tagged as JSON, or an empty string when it is null or empty. The
	 * UserMenuService map is returned unchanged after a debug log of the result.
	 */
	public Map<String,Set<String>> getUserNoPermMenuByBatchApp(Long userId,Set<String> appIdSet){
		try(TraceSpan span=Tracer.create("Permission","getUserNoPermMenuByBatchApp")){
			String appIdSetStr=CollectionUtils.isEmpty(appIdSet)?"":JSON.toJSONString(appIdSet);
			span.addTag("userId",String.valueOf(userId));
			span.addTag("appId",appIdSetStr);
			Map<String,Set<String>> map=UserMenuService.getUserNoPermMenuByBatchApp(userId,appIdSet);
			logger.debug("[getUserNoPermMenuByBatchApp]批量应用获取用户无权菜单 userId={}, appIdSet={}, noPermMenu={}",userId,appIdSetStr,CollectionUtils.isEmpty(map)?"":JSON.toJSONString(map));
			return map;
		}

	}
	/**
	 * Defaults the dimension type to "bos_org".
	 */
	public boolean roleAssignOrgUser(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd){
		return roleAssignOrgUser(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}
	/**
	 * Only the bundle path uses dimObjInfo; unbundling needs just the role and the org-to-user
	 * lists.
	 */
	public boolean roleAssignOrgUser(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return roleBundleOrgUser(roleId,dimType,assignInfo,dimObjInfo);
		}
		return roleUnbundleOrgUser(roleId,dimType,assignInfo);
	}
	/**
	 * Bundling passes the Object[] rows through unchanged. Unbundling first reduces them to user
	 * ids.
	 */
	public boolean roleAssignOrgUser(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return roleBundleOrgUser(roleId,assignInfo,dimType,dimObjInfo);
		}
		// 解绑只需要用户id，取每条用户信息的第一个元素
		Map<Long,List<Long>> newAssignInfo=new HashMap<>(assignInfo.size());
		for(Map.Entry<Long,List<Object[]>> entry:assignInfo.entrySet()){
			Long orgId=entry.getKey();
			List<Object[]> userInfos=entry.getValue();
			ArrayList<Long> list=new ArrayList<>(8);
			// Each row must start with a Long. A shorter row or another type throws. For example,
			// {5: [[7, x], [8, y]]} becomes {5: [7, 8]}.
			for(Object[] userInfo:userInfos){
				list.add((Long)userInfo[0]);
			}
			newAssignInfo.put(orgId,list);
		}
		return roleUnbundleOrgUser(roleId,dimType,newAssignInfo);
	}
	/**
	 * The deprecated overloads drop source and bizRoleId and forward to the matching current
	 * overload.
	 */
	@Deprecated
	public boolean roleAssignOrgUser(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignOrgUser(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}
	@Deprecated
	public boolean roleAssignOrgUser(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignOrgUser(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}
	@Deprecated
	public boolean roleAssignOrgUser(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignOrgUser(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	/**
	 * Mirror of roleAssignOrgUser with user ids as the map keys. dimObjInfo is again used only
	 * when bundling.
	 */
	public boolean roleAssignUserOrg(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return roleBundleUserOrg(roleId,dimType,assignInfo,dimObjInfo);
		}
		return roleUnbundleUserOrg(roleId,dimType,assignInfo);
	}
	public boolean roleAssignUserOrg(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return roleBundleUserOrg(roleId,assignInfo,dimType,dimObjInfo);
		}
		// 解绑只需要组织id，取每条组织信息的第一个元素
		Map<Long,List<Long>> newAssignInfo=new HashMap<>(assignInfo.size());
		// Rows keyed by user id are reduced to org ids the same way, so each Object[] must begin
		// with a Long.
		for(Map.Entry<Long,List<Object[]>> entry:assignInfo.entrySet()){
			Long userId=entry.getKey();
			List<Object[]> orgInfos=entry.getValue();
			ArrayList<Long> list=new ArrayList<>(8);
			for(Object[] orgInfo:orgInfos){
				list.add((Long)orgInfo[0]);
			}
			newAssignInfo.put(userId,list);
		}
		return roleUnbundleUserOrg(roleId,dimType,newAssignInfo);
	}
	/**
	 * Defaults the dimension type to "bos_org".
	 */
	public boolean roleAssignUserOrg(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd){
		return roleAssignUserOrg(roleId,"bos_org",assignInfo,orgInfo,ifAdd);
	}
	@Deprecated
	public boolean roleAssignUserOrg(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignUserOrg(roleId,assignInfo,dimType,dimObjInfo,ifAdd);
	}
	@Deprecated
	public boolean roleAssignUserOrg(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId){
		return roleAssignUserOrg(roleId,dimType,assignInfo,dimObjInfo,ifAdd);
	}
	/**
	 * Same routing as the overload below, with the dimension type fixed to "bos_org". assignInfo
	 * maps a dimension object id to role ids.
	 */
	public boolean userAssignRole(Long userId,Map<Long,List<String>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd){
		if(ifAdd){
			return userBundleRole(userId,"bos_org",assignInfo,orgInfo);
		}
		return userUnbundleRole(userId,"bos_org",assignInfo);
	}
	/**
	 * Bundling uses dimObjInfo; unbundling ignores it.
	 */
	public boolean userAssignRole(Long userId,String dimType,Map<Long,List<String>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd){
		if(ifAdd){
			return userBundleRole(userId,dimType,assignInfo,dimObjInfo);
		}
		return userUnbundleRole(userId,dimType,assignInfo);
	}

	/*
	 * Grants and revokes user-role assignments stored as perm_userrole rows, each scoped to a
	 * dimension object such as an organisation. The public userAssignRole entry points reshape their
	 * maps into one map per role, from dimension object to user entries. They pass each map to
	 * roleBundleOrgUser or roleUnbundleOrgUser, which insert, update or delete the rows, clear the
	 * permission caches and, when change notices are enabled, call cancelShowFormRights for the
	 * affected users. The user-side paths run all roles in one TX.required transaction and stop
	 * calling further roles after the first false result. Entries are Object arrays holding an id,
	 * optionally followed by a start and end time.
	 */
    /**
     * assignInfo maps a dimension object id to entries whose element 0 is a role id String,
     * optionally followed by a start time at index 1 and an end time at index 2. When ifAdd is
     * true the entries go to userBundleRole with their time bounds. Otherwise only the role ids
     * are kept and userUnbundleRole removes the rows. dimObjInfo, the per-object include-sub-org
     * flag, is used only when adding.
     */
    public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
            Map<Long, Boolean> dimObjInfo, boolean ifAdd) {
        if (ifAdd) {
            return userBundleRole(userId, assignInfo, dimType, dimObjInfo);
        }
        // 仅保留角色ID，转换为解绑所需的结构
        Map<Long, List<String>> newAssignInfo = new HashMap<>();
        for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
            Long orgId = entry.getKey();
            List<Object[]> roleInfos = entry.getValue();
            for (Object[] roleInfo : roleInfos) {
                // Element 0 must be a String, or the cast throws, and nothing in this method
                // catches it. Example: {100: [["r1", t1, t2], ["r2"]]} becomes {100: ["r1",
                // "r2"]}, so the time bounds play no part in removal.
                newAssignInfo.computeIfAbsent(orgId, k -> new ArrayList<>()).add((String) roleInfo[0]);
            }
        }
        return userUnbundleRole(userId, dimType, newAssignInfo);
    }

    /**
     * source and bizRoleId are ignored; rows created on this path still get source "2" and
     * bizroleid 0.
     */
    @Deprecated
    public boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
            Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId) {
        return userAssignRole(userId, assignInfo, dimType, orgInfo, ifAdd);
    }

    /**
     * Drops source and bizRoleId and forwards to the overload that takes role-id lists, keeping
     * the other arguments in the same order.
     */
    @Deprecated
    public boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,
            Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId) {
        return userAssignRole(userId, dimType, assignInfo, dimObjInfo, ifAdd);
    }

    /**
     * unbundleInfo maps an org id to user ids. Each pair adds one "role and org and user" clause,
     * the clauses are ORed, and a single delete removes every matching row. Example: {10: [1, 2]}
     * gives (role=r, org=10, user=1) OR (role=r, org=10, user=2). The filter matches on role, org
     * and user only; dimType is not part of it.
     */
    private boolean roleUnbundleOrgUser(String roleId, String dimType, Map<Long, List<Long>> unbundleInfo) {
        try {
            QFilter newFilter = null;
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                Long orgId = entry.getKey();
                List<Long> valueList = entry.getValue();
                for (Long userId : valueList) {
                    QFilter qfilter = new QFilter("role", "=", roleId).and(new QFilter("org", "=", orgId))
                            .and(new QFilter("user", "=", userId));
                    if (newFilter == null) {
                        newFilter = qfilter;
                    } else {
                        newFilter = newFilter.or(qfilter);
                    }
                }
            }
            // Still null when the map is empty or every list is empty; the method then returns
            // false without deleting anything or touching caches.
            if (newFilter == null) {
                return false;
            }
            DeleteServiceHelper.delete("perm_userrole", new QFilter[]{newFilter});
            // The users are collected into a set, so a user listed under several orgs is passed to
            // cancelShowFormRights once.
            Set<Long> forClearCacheUserIds = new HashSet<>();
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                List<Long> userIds = entry.getValue();
                for (Long userId : userIds) {
                    forClearCacheUserIds.add(userId);
                }
            }
            // Clears all permission caches, whichever users changed; the per-user list is used
            // only for the form-rights notice.
            PermissionServiceHelper.clearAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    // A failure here is logged and ignored, so a delete that succeeded still
                    // returns true.
                    FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
                } catch (Exception ex) {
                    logger.warn("[clearDynamicCache]\u6e05\u9664\u9886\u57df\u7f13\u5b58\u5f02\u5e38", ex);
                }
            }
            return true;
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * unbundleInfo is keyed by user id with org ids as values. It is inverted before delegating,
     * e.g. {1: [10, 11], 2: [10]} becomes {10: [1, 2], 11: [1]}.
     */
    private boolean roleUnbundleUserOrg(String roleId, String dimType, Map<Long, List<Long>> unbundleInfo) {
        boolean result = false;
        try {
            Map<Long, List<Long>> unbundleInfoForOrg = new HashMap<>();
            // 反转数据结构
            for (Map.Entry<Long, List<Long>> entry : unbundleInfo.entrySet()) {
                Long userId = entry.getKey();
                List<Long> orgIds = entry.getValue();
                for (Long orgId : orgIds) {
                    unbundleInfoForOrg.computeIfAbsent(orgId, k -> new ArrayList<>()).add(userId);
                }
            }
            result = roleUnbundleOrgUser(roleId, dimType, unbundleInfoForOrg);
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * unbundleInfo maps a dimension object id to role ids for the single user userId. It is
     * regrouped as role -> {object -> [userId]} so each role needs one delete call. Example: {10:
     * ["r1", "r2"], 11: ["r1"]} gives r1: {10: [u], 11: [u]} and r2: {10: [u]}. TX.required puts
     * all the deletes in one transaction.
     */
    private boolean userUnbundleRole(Long userId, String dimType, Map<Long, List<String>> unbundleInfo) {
        boolean result = true;
        Map<String, Map<Long, List<Long>>> roleUnbundleOrgUserMap = new HashMap<>();
        try (TXHandle h = TX.required()) {
            try {
                for (Map.Entry<Long, List<String>> entry : unbundleInfo.entrySet()) {
                    Long dimObjId = entry.getKey();
                    List<String> roleIds = entry.getValue();
                    for (String roleId : roleIds) {
                        roleUnbundleOrgUserMap.computeIfAbsent(roleId, k -> new HashMap<>())
                                .computeIfAbsent(dimObjId, k -> new ArrayList<>()).add(userId);
                    }
                }
                for (Map.Entry<String, Map<Long, List<Long>>> entry : roleUnbundleOrgUserMap.entrySet()) {
                    String roleId = entry.getKey();
                    Map<Long, List<Long>> orgUserMap = entry.getValue();
                    // Short-circuits: once a role returns false, the remaining roles are not
                    // called. HashMap order decides which roles those are.
                    result = result && roleUnbundleOrgUser(roleId, dimType, orgUserMap);
                }
                // roleUnbundleOrgUser turns a failed delete into false; the earlier deletes are
                // then rolled back too.
                if (!result) {
                    h.markRollback();
                }
            } catch (Exception e) {
                h.markRollback();
                logger.warn(e.getLocalizedMessage());
                result = false;
            }
            // The return value is fixed here, before the finally block runs, and the finally block
            // reads the same result.
            return result;
        } finally {
            // The caches are cleared here only when result is false. On success, each
            // roleUnbundleOrgUser call has already run clearAllCache itself.
            if (!result) {
                Set<Long> forClearCacheUserIds = new HashSet<>();
                for (Map.Entry<String, Map<Long, List<Long>>> entry : roleUnbundleOrgUserMap.entrySet()) {
                    Map<Long, List<Long>> orgUserMap = entry.getValue();
                    for (Map.Entry<Long, List<Long>> subEntry : orgUserMap.entrySet()) {
                        List<Long> userIds = subEntry.getValue();
                        for (Long tempUserId : userIds) {
                            forClearCacheUserIds.add(tempUserId);
                        }
                    }
                }
                // Clears each permission cache family one by one, then the common role-function
                // permission cache type kept by CacheMrg.
                UserAppCache.removeUserAppCache();
                UserMenuCache.removeUserMenuAllCache();
                UserHasPermDimObjCache.removeAllCache();
                FieldPermissionCache.removeAllCache();
                DataPermissionCache.removeAllCache();
                DataRuleCache.removeAllCache();
                CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
                    } catch (Exception e) {
                        logger.warn("[clearDynamicCache]\u6e05\u9664\u9886\u57df\u7f13\u5b58\u5f02\u5e38", e);
                    }
                }
            }
        }
    }

    /**
     * assignInfo maps an org id to entries of [userId] or [userId, start, end]; dimObjInfo gives
     * each org's include-sub-org flag. The method loads the role's existing rows once, updates the
     * matching ones and creates the rest. It returns false without writing if the role does not
     * exist.
     */
    private boolean roleBundleOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
            Map<Long, Boolean> dimObjInfo) {
        // A null dimType throws here, outside the try, so the exception reaches the caller.
        // userBundleRole then marks its rollback.
        if (dimType.equals("DIM_ORG")) {
            dimType = "bos_org";
        } else if (dimType.equals("DIM_BCM_MODEL")) {
            dimType = "bcm_model";
        }
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType, true);
        // The dimtype stored and queried is element 1 of getSuitableDimType for the normalised
        // name, e.g. the value derived from "bos_org" when DIM_ORG was passed.
        dimType = suitableDimType[1];
        if (!QueryServiceHelper.exists("perm_role", roleId)) {
            return false;
        }
        // A null map makes every org get includesuborg false; a missing key does the same below.
        if (dimObjInfo == null) {
            dimObjInfo = new HashMap<>();
        }
        try {
            String selectedField = new StringBuilder("id").append(",").append("org").append(",").append("user")
                    .append(",").append("dimtype").append(",").append("source").append(",").append("bizroleid")
                    .append(",").append("includesuborg").append(",").append("starttime").append(",").append("endtime")
                    .toString();
            // All of the role's rows for this dimtype are loaded once, and matching happens in
            // memory, so the cost grows with rows times entries.
            QFilter[] arrQf = {new QFilter("role", "=", roleId), new QFilter("dimtype", "=", dimType)};
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_userrole", selectedField, arrQf);
            List<DynamicObject> forInsertObjs = new ArrayList<>();
            List<DynamicObject> forUpdateObjs = new ArrayList<>();
            if (arrDObj != null && arrDObj.length != 0) {
                for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                    Long orgId = entry.getKey();
                    Boolean includeSubOrg = dimObjInfo.get(orgId);
                    if (includeSubOrg == null) {
                        includeSubOrg = Boolean.FALSE;
                    }
                    List<Object[]> userInfos = entry.getValue();
                    for (Object[] userInfo : userInfos) {
                        boolean ifFound = false;
                        // 已存在的分配记录只更新是否包含下级
                        for (DynamicObject dObj : arrDObj) {
                            Long tempOrgId = dObj.getLong("org.id");
                            Long tempUserId = dObj.getLong("user.id");
                            Date startTime = dObj.getDate("starttime");
                            Date endTime = dObj.getDate("endtime");
                            // A row matches on the same org and user when the entry holds only the
                            // user id (any times; the first row found wins), or when it has three
                            // or more elements and both times are equal under Objects.equals (null
                            // equals null). A two-element entry never matches and always inserts.
                            // Example: an existing row for org 10, user 1 with null times is
                            // updated by [1] or [1, null, null], while [1, t1, t2] adds a second
                            // row.
                            if (tempOrgId.equals(orgId) && tempUserId.equals(userInfo[0]) && (userInfo.length == 1
                                    || userInfo.length > 2 && Objects.equals(startTime, userInfo[1])
                                    && Objects.equals(endTime, userInfo[2]))) {
                                // On a match only includesuborg changes; the row's source,
                                // bizroleid and times are kept.
                                dObj.set("includesuborg", includeSubOrg);
                                forUpdateObjs.add(dObj);
                                ifFound = true;
                                break;
                            }
                        }
                        if (!ifFound) {
                            DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                            newDObj.set("org", orgId);
                            newDObj.set("user", userInfo[0]);
                            newDObj.set("role", roleId);
                            newDObj.set("includesuborg", includeSubOrg);
                            newDObj.set("dimtype", dimType);
                            // New rows always get source "2" and bizroleid 0, whatever the
                            // deprecated overloads were given.
                            newDObj.set("source", "2");
                            newDObj.set("bizroleid", 0L);
                            // Each time is copied only when present and non-null, so a two-element
                            // entry keeps its start time here.
                            if (userInfo.length > 1 && userInfo[1] != null) {
                                newDObj.set("starttime", userInfo[1]);
                            }
                            if (userInfo.length > 2 && userInfo[2] != null) {
                                newDObj.set("endtime", userInfo[2]);
                            }
                            forInsertObjs.add(newDObj);
                        }
                    }
                }
            } else {
                for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                    Long orgId = entry.getKey();
                    Boolean includeSubOrg = dimObjInfo.get(orgId);
                    if (includeSubOrg == null) {
                        includeSubOrg = Boolean.FALSE;
                    }
                    List<Object[]> userInfos = entry.getValue();
                    for (Object[] userInfo : userInfos) {
                        DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                        newDObj.set("org", orgId);
                        newDObj.set("user", userInfo[0]);
                        newDObj.set("role", roleId);
                        newDObj.set("includesuborg", includeSubOrg);
                        newDObj.set("dimtype", dimType);
                        newDObj.set("source", "2");
                        newDObj.set("bizroleid", 0L);
                        // With no existing rows, times are copied only when the entry has three or
                        // more elements, nulls included; a two-element entry loses its start time.
                        if (userInfo.length > 2) {
                            newDObj.set("starttime", userInfo[1]);
                            newDObj.set("endtime", userInfo[2]);
                        }
                        forInsertObjs.add(newDObj);
                    }
                }
            }
            // Inserts are saved before updates, in separate calls; either array may be empty.
            SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(forUpdateObjs.toArray(new DynamicObject[0]));
            Set<Long> forClearCacheUserIds = new HashSet<>();
            for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                List<Object[]> userInfos = entry.getValue();
                for (Object[] userInfo : userInfos) {
                    // User ids must be Long here. A failed cast comes after both saves, and the
                    // catch below turns it into false rather than an exception.
                    forClearCacheUserIds.add((Long) userInfo[0]);
                }
            }
            PermissionServiceHelper.clearAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                try {
                    FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
                } catch (Exception ex) {
                    logger.warn("[clearDynamicCache]\u6e05\u9664\u9886\u57df\u7f13\u5b58\u5f02\u5e38", ex);
                }
            }
            return true;
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Wraps each user id as a one-element entry, so existing rows match whatever their times and
     * new rows get no times. An empty map returns false at once.
     */
    private boolean roleBundleOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
            Map<Long, Boolean> dimObjInfo) {
        HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<>();
        if (assignInfo.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, List<Long>> entry : assignInfo.entrySet()) {
            List<Object[]> newUserInfos = new ArrayList<>(8);
            Long orgId = entry.getKey();
            List<Long> userInfos = entry.getValue();
            for (Long userId : userInfos) {
                newUserInfos.add(new Object[]{
                        userId
                });
            }
            newAssignInfo.put(orgId, newUserInfos);
        }
        return roleBundleOrgUser(roleId, newAssignInfo, dimType, dimObjInfo);
    }

    /**
     * The map's keys are user ids and its values org ids. Each org id is wrapped as a one-element
     * entry before roleBundleUserOrg inverts the map. An empty map returns false.
     */
    private boolean roleBundleUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
            Map<Long, Boolean> orgInfo) {
        HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<>();
        if (assignInfo.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, List<Long>> entry : assignInfo.entrySet()) {
            List<Object[]> newOrgInfos = new ArrayList<>(8);
            Long userId = entry.getKey();
            List<Long> orgIds = entry.getValue();
            for (Long orgId : orgIds) {
                newOrgInfos.add(new Object[]{
                        orgId
                });
            }
            newAssignInfo.put(userId, newOrgInfos);
        }
        return roleBundleUserOrg(roleId, newAssignInfo, dimType, orgInfo);
    }

    /**
     * Inverts user -> [orgId] or [orgId, start, end] into org -> [userId] or [userId, start, end],
     * keeping the time bounds with each pair. Example: {1: [[10], [11, t1, t2]]} becomes {10:
     * [[1]], 11: [[1, t1, t2]]}.
     */
    private boolean roleBundleUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
            Map<Long, Boolean> orgInfo) {
        boolean result = false;
        try {
            Map<Long, List<Object[]>> assignInfoForOrg = new HashMap<>();
            // 反转数据结构
            for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                Long userId = entry.getKey();
                List<Object[]> orgInfos = entry.getValue();
                for (Object[] orgObj : orgInfos) {
                    if (orgObj.length == 1) {
                        assignInfoForOrg.computeIfAbsent((Long) orgObj[0], k -> new ArrayList<>()).add(new Object[]{
                                userId
                        });
                    } else {
                        assignInfoForOrg.computeIfAbsent((Long) orgObj[0], k -> new ArrayList<>()).add(new Object[]{
                                userId, orgObj[1], orgObj[2]
                        });
                    }
                }
            }
            result = roleBundleOrgUser(roleId, assignInfoForOrg, dimType, orgInfo);
        } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Wraps each role id as a one-element entry, so no time bounds reach the matching step. An
     * empty map returns false before any transaction starts.
     */
    private boolean userBundleRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,
            Map<Long, Boolean> dimObjInfo) {
        HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<>();
        if (assignInfo.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, List<String>> entry : assignInfo.entrySet()) {
            List<Object[]> newRoleInfos = new ArrayList<>(10);
            Long orgId = entry.getKey();
            List<String> roleInfos = entry.getValue();
            for (String roleInfo : roleInfos) {
                newRoleInfos.add(new Object[]{
                        roleInfo
                });
            }
            newAssignInfo.put(orgId, newRoleInfos);
        }
        return userBundleRole(userId, newAssignInfo, dimType, dimObjInfo);
    }

    /**
     * assignInfo maps a dimension object id to role entries for the single user userId. It is
     * regrouped by role into object -> [userId, optional start, end], and roleBundleOrgUser is
     * called once per role inside one transaction. Example: {10: [["r1", t1, t2]], 11: [["r1"]]}
     * gives r1: {10: [[u, t1, t2]], 11: [[u]]}.
     */
    private boolean userBundleRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
            Map<Long, Boolean> dimObjInfo) {
        boolean result = true;
        Map<String, Map<Long, List<Object[]>>> roleAssignOrgUserMap = new HashMap<>();
        try (TXHandle h = TX.required()) {
            try {
                // 按角色重组为 维度对象 -> 用户信息
                for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                    Long dimObjId = entry.getKey();
                    List<Object[]> roleInfos = entry.getValue();
                    for (Object[] roleInfo : roleInfos) {
                        // Entries longer than one must have at least three elements, because
                        // indexes 1 and 2 are read. A shorter one throws into the catch below,
                        // which marks the rollback.
                        if (roleInfo.length == 1) {
                            roleAssignOrgUserMap.computeIfAbsent((String) roleInfo[0], k -> new HashMap<>())
                                    .computeIfAbsent(dimObjId, k -> new ArrayList<>())
                                    .add(new Object[]{
                                            userId
                                    });
                        } else {
                            roleAssignOrgUserMap.computeIfAbsent((String) roleInfo[0], k -> new HashMap<>())
                                    .computeIfAbsent(dimObjId, k -> new ArrayList<>())
                                    .add(new Object[]{
                                            userId, roleInfo[1], roleInfo[2]
                                    });
                        }
                    }
                }
                for (Map.Entry<String, Map<Long, List<Object[]>>> entry : roleAssignOrgUserMap.entrySet()) {
                    String roleId = entry.getKey();
                    Map<Long, List<Object[]>> dimUserMap = entry.getValue();
                    // Short-circuits like the unbind path: after the first false result, no
                    // further roles are bound.
                    result = result && roleBundleOrgUser(roleId, dimUserMap, dimType, dimObjInfo);
                }
                // roleBundleOrgUser returns false without throwing for a missing role or a failed
                // save; the roles bound before it are then rolled back too.
                if (!result) {
                    h.markRollback();
                }
            } catch (Exception e) {
                h.markRollback();
                logger.warn(e.getLocalizedMessage());
                result = false;
            }
            return result;
        } finally {
            // The user-role caches are cleared here only on failure; a successful bind has already
            // cleared them inside roleBundleOrgUser.
            if (!result) {
                clearUserRoleCache();
            }
        }
    }

	/*
	 * Changes whether users are marked "in charge" of organisations and grants or removes per-user
	 * direct function permissions, and hands field and data permission lookups to helper classes.
	 * modifyUserAsOrgAdmin validates the requests and indexes them by user and org. saveUserAsOrgAdmin
	 * then edits the users' position rows and records failures on each AdminParam.
	 * modifyYzjUserAsOrgAdmin finally pushes the changed rows to the Yzj user service. The legacy
	 * userDirectAssignPerm edits perm_userperm headers and their rows directly and then clears the
	 * per-user caches; the newer request-based methods delegate to UserDirectPermService,
	 * FunctionPermission, FieldPermission and DataPermission.
	 */
	/**
	 * Shared base for PermissionService implementations; it keeps no instance state, so every method
	 * works only from its arguments and the stores it reads.
	 */
    /**
     * Results are reported by changing the AdminParam objects in place through setSuccess and
     * setMsg, not by a return value, so callers must read paramList back after the call; a null or
     * empty list does nothing.
     */
    @Override
    public void modifyUserAsOrgAdmin(List<AdminParam> paramList) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        // Sizes the collections from the request count; entries rejected below are never added, so
        // the lists may end up shorter.
        int count = paramList.size();
        // 用户信息处理
        List<Long> orgIds = new ArrayList<>(count);
        List<Long> userIds = new ArrayList<>(count);
        Map<Long, Map<Long, AdminParam>> adminMap = new HashMap<>(count);

        for (AdminParam param : paramList) {
            long userId = param.getUserId();
            // A zero id is treated as "not given", so a request for user 0 is rejected with a
            // message rather than looked up.
            if (userId == 0) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("人员ID不能为空", "AbstractPermissionServiceImpl_9", "bos-mservice-permission", new Object[0]));
                continue;
            }
            userIds.add(userId);
            long orgId = param.getOrgId();
            if (orgId == 0) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("组织ID不能为空", "AbstractPermissionServiceImpl_10", "bos-mservice-permission", new Object[0]));
                continue;
            }
            orgIds.add(orgId);
            // Requests are indexed by user and then by org; if the same user/org pair appears
            // twice, the later AdminParam replaces the earlier one, which then gets no result
            // message from the later steps.
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            if (orgMap == null) {
                orgMap = new HashMap<>();
            }
            orgMap.put(orgId, param);
            adminMap.put(userId, orgMap);
        }
        // Stops here when every request failed validation, so no user query is made.
        if (adminMap.isEmpty()) {
            return;
        }
        Map<Long, String> userMap = new HashMap<>();
        List<AdminParam> editUserList = new ArrayList<>();
        // Order matters: the save step fills editUserList with only the rows it actually changed
        // and userMap with open ids, and the Yzj step reads both.
        saveUserAsOrgAdmin(editUserList, adminMap, userMap, userIds);
        modifyYzjUserAsOrgAdmin(editUserList, orgIds, userMap);
    }

    /**
     * 保存人员为组织管理员
     */
    private void saveUserAsOrgAdmin(List<AdminParam> editUserList, Map<Long, Map<Long, AdminParam>> adminMap, Map<Long, String> userMap, List<Long> userIds) {
        // Loads the position entries (entryentity) with their department and in-charge flag, so
        // admin status is kept per position row rather than on the user header.
        String selectProperties = "id,name,useropenid,enable,entryentity.isincharge,entryentity.dpt";
        QFilter[] filters = {new QFilter("id", "in", userIds)};
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
        if (userArr == null) {
            userArr = new DynamicObject[0];
        }
        List<Long> changeUserList = new ArrayList<>();
        Map<Long, Map<Long, AdminParam>> existsMap = new HashMap<>();
        for (DynamicObject user : userArr) {
            long userId = user.getLong("id");
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            // For a disabled user, every requested org is marked failed with the user's name in
            // the message, and the user's positions are skipped.
            if (!user.getBoolean("enable")) {
                String msg = String.format(ResManager.loadKDString("人员(%s)已被禁用", "AbstractPermissionServiceImpl_11", "bos-mservice-permission", new Object[0]),
                        user.getString("name"));
                if (orgMap != null) {
                    for (Map.Entry<Long, AdminParam> entry : orgMap.entrySet()) {
                        AdminParam param = entry.getValue();
                        param.setSuccess(false);
                        param.setMsg(msg);
                    }
                    existsMap.put(userId, orgMap);
                }
                continue;
            }
            // The open id is recorded only for enabled users; the Yzj step looks it up by user id.
            userMap.put(userId, user.getString("useropenid"));
            DynamicObjectCollection posCol = user.getDynamicObjectCollection("entryentity");
            if (posCol == null || posCol.isEmpty()) {
                continue;
            }
            for (DynamicObject pos : posCol) {
                DynamicObject org = pos.getDynamicObject("dpt");
                if (org == null) {
                    continue;
                }
                long orgId = org.getLong("id");
                // Positions in orgs that were not requested are left untouched.
                if (orgMap == null || !orgMap.containsKey(orgId)) {
                    continue;
                }
                AdminParam param = orgMap.get(orgId);
                // existsMap records every requested org where the user really holds a position,
                // whether or not a change was needed; the pass after the save uses it to tell
                // "user missing" from "not in that org".
                Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
                if (existsOrgMap == null) {
                    existsOrgMap = new HashMap<>();
                }
                existsOrgMap.put(orgId, param);
                existsMap.put(userId, existsOrgMap);
                // Only a real flip is written. For example, a request with isAdmin true on a row
                // already in charge is matched but neither saved nor sent to Yzj.
                if (param.isAdmin() != pos.getBoolean("isincharge")) {
                    pos.set("isincharge", param.isAdmin());
                    changeUserList.add(userId);
                    editUserList.add(param);
                }
            }
        }
        // All loaded users are saved in one call, but only when at least one row changed, and
        // history is written for the changed user ids; a user with two flipped positions appears
        // twice in that list.
        if (!changeUserList.isEmpty()) {
            SaveServiceHelper.save(userArr);
            UserHistoryUtils.saveUserHistory(changeUserList);
        }
        // Second pass over every request: pairs that matched a position keep whatever state they
        // already had, and the others get a failure message.
        for (Map.Entry<Long, Map<Long, AdminParam>> entry : adminMap.entrySet()) {
            long userId = entry.getKey();
            Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
            // No requested org matched any position of this user, which includes the case where
            // the user was not loaded at all, so every request for the user is marked as a missing
            // user.
            if (existsOrgMap == null) {
                for (Map.Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
                    AdminParam param = orgEntry.getValue();
                    param.setSuccess(false);
                    param.setMsg(ResManager.loadKDString("人员不存在，请重新设置人员内码", "AbstractPermissionServiceImpl_12", "bos-mservice-permission", new Object[0]));
                }
            } else {
                for (Map.Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
                    long orgId = orgEntry.getKey();
                    if (existsOrgMap.containsKey(orgId)) {
                        continue;
                    }
                    AdminParam param = orgEntry.getValue();
                    param.setSuccess(false);
                    param.setMsg(ResManager.loadKDString("人员不在该组织下，请重新设置组织内码", "AbstractPermissionServiceImpl_13", "bos-mservice-permission", new Object[0]));
                }
            }
        }
    }

    /**
     * Pushes the changed admin flags to the Yzj user service; paramList here is editUserList, so
     * requests that needed no change are never sent.
     */
    private void modifyYzjUserAsOrgAdmin(List<AdminParam> paramList, List<Long> orgIds, Map<Long, String> userMap) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        IYzjUserService yzjService = YzjServiceFactory.getUserService();
        // Does nothing unless the configured sync mode equals 3.
        if (3 != yzjService.getConfig().getSyncMode()) {
            return;
        }
        // Full names are fetched for all requested org ids in one call, not only for the changed
        // ones.
        Map<Long, String> fullNameMap = OrgViewUtils.getOrgYzjFullname(orgIds);
        List<YzjUserModel> addList = new ArrayList<>();
        List<YzjUserModel> deleteList = new ArrayList<>();
        for (AdminParam param : paramList) {
            // Params not already marked successful are skipped, so only successful ones reach the
            // remote calls.
            if (!param.isSuccess()) {
                continue;
            }
            long orgId = param.getOrgId();
            String orgFullName = fullNameMap.get(orgId);
            // A blank or missing full name fails the request here, after the local save has
            // already been written.
            if (StringUtils.isBlank(orgFullName)) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("组织长名称查找失败。", "AbstractPermissionServiceImpl_14", "bos-mservice-permission", new Object[0]));
                continue;
            }
            YzjUserModel userModel = new YzjUserModel();
            userModel.setOpenId(userMap.get(param.getUserId()));
            userModel.setDepartmentID(orgId);
            userModel.setDepartment(orgFullName);
            // An admin request adds the user as org admin remotely; a non-admin request removes
            // it.
            if (param.isAdmin()) {
                addList.add(userModel);
            } else {
                deleteList.add(userModel);
            }
        }
        // Deletions are sent before additions, and both calls are made even when a list is empty.
        yzjService.deleteOrgAdmin(deleteList);
        yzjService.addOrgAdmin(addList);
    }

    /**
     * Overload without source or role; it always passes isIncludeSub as false.
     */
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
                                        Map<String, Map<String, java.util.List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    /**
     * source and bizRoleId are ignored; only isIncludeSub is passed on.
     */
    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
                                        Map<String, Map<String, java.util.List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub,
                                        String source, Long bizRoleId) {
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, isIncludeSub);
    }

    /**
     * 用户直接授权接口，请尽量不要使用该接口
     * 如果使用请保证性能和数据量级
     * 内部会存在数据查询循环，请尽量减少appEntityPermItemMap参数的数据量级
     */
    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
                                        Map<String, Map<String, java.util.List<String>>> appEntityPermItemMap, boolean addOrRemove, String source,
                                        Long bizRoleId) {
        // As with the overload above, source and bizRoleId are dropped and isIncludeSub defaults
        // to false.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    /**
     * 用户直接授权接口，请尽量不要使用该接口
     * 如果使用请保证性能和数据量级
     * 内部会存在数据查询循环，请尽量减少appEntityPermItemMap参数的数据量级
     */
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
                                        Map<String, Map<String, java.util.List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub) {
        // Returns false without touching data or caches on any missing argument or an empty map;
        // true is returned only after the add or delete path has run.
        if (userId == null || StringUtils.isEmpty(dimType) || dimObjId == null || appEntityPermItemMap == null
                || appEntityPermItemMap.size() == 0) {
            return false;
        }

        // Both dimension type variants from getSuitableDimType are used to match existing headers;
        // index 0 is stored on a new header and index 1 on each new row.
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        List<String> dimTypes = new ArrayList<String>();
        dimTypes.add(dimTypeInfo[0]);
        dimTypes.add(dimTypeInfo[1]);
        String detailDimType = dimTypeInfo[1];

        // true adds the listed permission items; false removes every row with source "1" for the
        // user and dimension, whatever the map contains.
        if (addOrRemove) { // 如果用户已经直接授权了，那么可能存在两种不一样的组织模型（普通，经典），需要兼容一下这两种模型的数据
            // 用户直接授权
            final DynamicObjectCollection old = QueryServiceHelper.query("perm_userperm", "id",
                    new QFilter[]{new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
                            new QFilter("user", "=", userId)});
            DynamicObject userPermObj = null;
            Long dUserId = 0L, dDimId = 0L;
            Boolean dInclude = false;
            // Only the first matching header is loaded and extended, even if the query returns
            // several.
            if (old != null && !old.isEmpty()) {

                String id = old.get(0).getString("id");
                userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");

                // Rows inherit the stored header's user, org and include-sub flag, so an
                // isIncludeSub argument that differs from the stored flag has no effect on an
                // existing header.
                dUserId = userPermObj.getLong("user_id");
                dDimId = userPermObj.getLong("org_id");
                dInclude = userPermObj.getBoolean("includesuborg");
            } else {
                // 还是需要保存的
                userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                // A new header is built but not saved until all rows have been added.
                userPermObj.set("org", dimObjId);
                userPermObj.set("user", userId);
                userPermObj.set("dimtype", dimTypeInfo[0]);
                userPermObj.set("includesuborg", isIncludeSub);
                dUserId = userId;
                dDimId = dimObjId;
                dInclude = isIncludeSub;
            }

            // 新增授权数据
            for (Map.Entry<String, Map<String, java.util.List<String>>> entry : appEntityPermItemMap.entrySet()) {
                String appId = entry.getKey();
                Map<String, java.util.List<String>> entityPermItemMap = entry.getValue();
                for (Map.Entry<String, java.util.List<String>> mapEntry : entityPermItemMap.entrySet()) {
                    String entityNum = mapEntry.getKey();
                    java.util.List<String> permitemIds = mapEntry.getValue();
                    DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");

                    // Works on a copy so the caller's list is left unchanged. Each existing row
                    // with the same app, entity and item removes one occurrence; for example, a
                    // request of a, b, c with rows already holding a and c leaves only b to add.
                    List<String> pitems = new ArrayList<>(permitemIds);
                    for (int i = 0; i < userPermEntry.size(); i++) {
                        DynamicObject entryRowFromDB = userPermEntry.get(i);
                        if (appId.equals(entryRowFromDB.getString("bizapp"))
                                && entityNum.equals(entryRowFromDB.getString("entitytype.id"))
                                && pitems.contains(entryRowFromDB.getString("permitem.id"))) {

                            pitems.remove(pitems.indexOf(entryRowFromDB.getString("permitem.id")));
                            if (pitems.size() == 0) {
                                break;
                            }
                        }
                    }

                    // Every item that is left becomes a new row; duplicates in the request that
                    // were not matched become duplicate rows.
                    for (String permitemId : pitems) {
                        final DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
                        newRow.set("bizapp", appId);
                        newRow.set("entitytype", entityNum);
                        newRow.set("permitem", permitemId);
                        newRow.set("controlmode", "10");
                        // Source "1" marks rows created by this direct assignment, and the delete
                        // branch removes exactly those rows.
                        newRow.set("source", "1");
                        newRow.set("bizroleid", 0L);
                        newRow.set("userfield", dUserId);
                        newRow.set("dim_id", dDimId);
                        newRow.set("dim_type", detailDimType);
                        // A null or false include flag is stored as "0" and anything else as "1".
                        newRow.set("includesub", null == dInclude || Boolean.FALSE.equals(dInclude) ? "0" : "1");
                        userPermEntry.add(newRow);
                    }
                }
            }

            // One save writes the header and all its new rows, whether the header was loaded or
            // newly created.
            SaveServiceHelper.save(new DynamicObject[]{userPermObj});
        } else {// 删除
            // The delete branch loads full objects with their rows, so other-source rows can be
            // kept when the objects are saved back.
            List<String> idListForDel = new ArrayList<>();
            QFilter[] qFilters = {new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
                    new QFilter("user", "=", userId)};
            StringBuilder selField = new StringBuilder();
            selField.append("id").append(",").append("org").append(",").append("user").append(",")
                    .append("includesuborg").append(",").append("dimtype").append(",").append("entryentity.source")
                    .append(",").append("entryentity.bizroleid").append(",").append("entryentity.controlmode")
                    .append(",").append("entryentity.bizapp").append(",").append("entryentity.entitytype").append(",")
                    .append("entryentity.permitem");
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_userperm", selField.toString(),
                    qFilters);
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject userPerm : dynamicObjects) {
                    String id = userPerm.getString("id");
                    // 处理删除entry,重点是不能删其它的entry
                    final DynamicObjectCollection userPermDetail = userPerm.getDynamicObjectCollection("entryentity");
                    Iterator<DynamicObject> iterator = userPermDetail.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject dynamicObject = iterator.next();
                        String permSource = dynamicObject.getString("source");
                        // A row with no source is treated as source "1" and removed along with the
                        // direct rows.
                        if (StringUtils.isEmpty(permSource)) {
                            permSource = "1";
                        }
                        // Rows from any other source, such as role-based grants, stay in place.
                        if (permSource.equals("1")) {
                            iterator.remove();
                        }
                    }
                    // Headers left with no rows are collected for deletion after the save.
                    if (userPermDetail.isEmpty()) {
                        idListForDel.add(id);
                    }
                }

                // 存在删除主clo的场景
                SaveServiceHelper.save(dynamicObjects);
                // Uses the first loaded object's entity type, which is valid because all loaded
                // objects are perm_userperm.
                if (!CollectionUtils.isEmpty(idListForDel)) {
                    DeleteServiceHelper.delete(dynamicObjects[0].getDataEntityType(), idListForDel.toArray());
                }
            }
        }

        // Runs after both branches so that menus, apps, dimension objects and direct function
        // permissions are rebuilt on the user's next access.
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        UserHasPermDimObjCache.removeCache(userId);
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        return true;
    }

    /**
     * A null request counts as success. Otherwise each add entry without a source description gets
     * a default localized one before the request is delegated, which changes the caller's request
     * objects.
     */
    public PermResult userDirectAssignPerm(UserDirectAssignReq req) {
        if (null == req) {
            return PermResult.ok();
        }
        List<UserDirectAssignPermReq> reqList = req.getReqList();
        if (!CollectionUtils.isEmpty(reqList)) {
            for (UserDirectAssignPermReq one : reqList) {
                List<DimFuncPermReq> addList = one.getAddList();
                if (!CollectionUtils.isEmpty(addList)) {
                    addList.stream().forEach(x -> {
                        String fromTypeDesc = x.getFromTypeDesc();
                        if (StringUtils.isEmpty(fromTypeDesc)) {
                            x.setFromTypeDesc(ResManager.loadKDString("用户直接授权接口。", "AbstractPermissionServiceImpl_56", "bos-mservice-permission", new Object[0]));
                        }
                    });
                }
            }
        }
        // All validation and persistence for the request-based form happen in
        // UserDirectPermService.
        return UserDirectPermService.userDirectAssignPerm(req);
    }

    /**
     * 获取用户所具备权限的实体信息
     */
    public String getUsableEntitiesInfo(Long userId) {
        // Returns the JSON text built by FunctionPermission unchanged.
        return FunctionPermission.getUsableEntitiesInfo(userId);
    }

    @Override
    public String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
        // Request-based variant; it delegates directly with no tracing.
        return FunctionPermission.getUsableEntitiesInfo(req);
    }

    /**
     * Legacy form with no app id: it passes an empty app id to FieldPermission and skips the
     * app-id resolution done by the three-argument form.
     */
    @Override
    @Deprecated
    public FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum) {

        // The trace span is closed by try-with-resources, even when the lookup throws.
        try (TraceSpan span = Tracer.create("Permission", "getFieldRulesSum_deprecated");) {
            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("entityNum", pEntityNum);

            // The empty string stands for "no app" in the FieldPermission call.
            return FieldPermission.getFieldRulesSum(pUserId, "", pEntityNum);
        }

    }

    /**
     * Records user, app and entity on the span before resolving the app id, so the tag keeps the
     * raw value the caller passed.
     */
    @Override
    @Deprecated
    public FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
        try (TraceSpan span = Tracer.create("Permission", "getFieldRulesSum");) {

            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", pAppId);
            span.addTag("entityNum", pEntityNum);
            // The argument may be an app number rather than an id, so it is first turned into an
            // id; the permission app is then chosen from that id and the entity.
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
            return FieldPermission.getFieldRulesSum(pUserId, checkPermAppId, pEntityNum);
        }

    }

    /**
     * Returns a QFilter that callers add to their queries to limit rows to the user's data
     * permission, with no organisation list.
     */
    @Override
    public QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum) {
        try (TraceSpan span = Tracer.create("Permission", "getDataPermission_noorg");) {

            span.addTag("userId", String.valueOf(pUserId));
            span.addTag("appId", String.valueOf(pAppId));
            span.addTag("entityNum", pEntityNum);
            pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
            // Uses getCheckPermAppId2, not the getCheckPermAppId used for field rules, so the app
            // checked for data permission can differ from the one checked for field rules.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId2(pAppId, pEntityNum);
            return DataPermission.getDataPerm(pUserId, checkPermAppId, pEntityNum);
        }

    }

    /**
     * Same app resolution as the traced variant, but it opens no span and passes the caller's
     * organisation list on to DataPermission.
     */
    @Override
    public QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
        appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
        return DataPermission.getDataPerm(userId, checkPermAppId, entityNum, orgIds);
    }

	/*
	 * Implements the shared part of the permission service: data-permission filters, user and role
	 * lookups, cache clearing, and creating or updating user, business-partner and partner-user
	 * records. Read methods mostly hand off to permission caches or FunctionPermission, and
	 * getDataPermWithOrg wraps its work in an observe record and a trace span. The create methods
	 * share one flow: check the input, build a new DynamicObject, copy the model's non-null getter
	 * values onto it by reflection through createObject, overwrite system fields, give it a new id,
	 * then save it. modifyUser loads the stored record and applies the same copy before saving.
	 */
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
		return FunctionPermission.getAppUser(appId);
	}

	/**
	 * 根据权限项获取有该权限项的用户id集合
	 * 
	 * @param req 入参
	 */
	@Override
	public Set<Long> getUidByPermItem(GetUidByPermItemReq req) {
		return FunctionPermission.getUidByPermItem(req);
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
				dynamicObject.set("simplepinyin", HZPinyin.getFirstSpell(username));
				// 用户name全拼
				dynamicObject.set("fullpinyin", HZPinyin.getFullSpell(username));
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
            dynamicObject.set("picturefield", "/SYS/BASE/user_default_icon_0_4U7tp7yPyw8U05Anh3.jpg");
            // 默认密码
            dynamicObject.set("password", UserServiceHelper.getUserDefaultPsw());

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

	/*
	 * Implements the shared part of the permission service on top of the platform's data helpers. It
	 * edits, loads and deletes business partner and partner-user records, maintains entity-to-app
	 * links, records or removes a user's disabled function permissions, and answers which dimension
	 * objects a user may act on for a permission item. Loads copy record properties into plain beans
	 * by reflection. Edits go through modifyObject and then stamp modifier and time before saving.
	 * Writes to disabled permissions clear two permission caches, and the dimension-object query
	 * layers admin charge orgs over the per-user cache result.
	 */
	/**
	 * Loads the stored partner by id, lets modifyObject apply the bean onto it, and saves only
	 * when that succeeds. A null errorInfo gives false with nothing recorded, since there is
	 * nowhere to report the reason.
	 */
	@Override
	public boolean modifyBizpartner(Bizpartner bo, StringBuilder errorInfo)
	{
		if (errorInfo == null) return false;
		if (bo == null || bo.getId() == null)
		{
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "AbstractPermissionServiceImpl_30", "bos-mservice-permission"));
			return false;
		}

		DynamicObject dobj = BusinessDataServiceHelper.loadSingle(bo.getId(), "bd_bizpartner");
		boolean isSuccess = modifyObject(bo, "bd_bizpartner", errorInfo, dobj);
		if (!isSuccess) return false;
		// Set after modifyObject, so these two audit values always win over anything the bean
		// carried for the same properties.
		dobj.set("modifier", RequestContext.get().getUserId());
		dobj.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dobj.getDataEntityType(), new DynamicObject[] { dobj });

		return true;
	}

	/**
	 * Same flow as modifyBizpartner, aimed at the partner-user entity; the missing-id message
	 * reuses the partner text key.
	 */
	@Override
	public boolean modifyBizpartnerUser(BizpartnerUser bo, StringBuilder errorInfo)
	{
		if (errorInfo == null) return false;
		if (bo == null || bo.getId() == null)
		{
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空", "AbstractPermissionServiceImpl_30", "bos-mservice-permission"));
			return false;
		}

		DynamicObject dobj = BusinessDataServiceHelper.loadSingle(bo.getId(), "bos_bizpartneruser");
		boolean isSuccess = modifyObject(bo, "bos_bizpartneruser", errorInfo, dobj);
		if (!isSuccess) return false;
		dobj.set("modifier", RequestContext.get().getUserId());
		dobj.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dobj.getDataEntityType(), new DynamicObject[] { dobj });

		return true;
	}

	/**
	 * Builds one relation row per entity and app pair. For example, {"E1":["A1","A2"],"E2":[]}
	 * yields two new rows for E1 and deletes every existing relation of E2. An empty map is
	 * rejected before any delete runs.
	 */
	@Override
	public boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap, StringBuilder errorInfo)
	{
		if (entityAppMap.size() == 0)
		{
			errorInfo.append(ResManager.loadKDString("entityAppMap不能为空", "AbstractPermissionServiceImpl_31", "bos-mservice-permission"));
			return false;
		}
		int i = 0;
		DynamicObjectCollection dobjs = new DynamicObjectCollection();
		ArrayList<String> deleteArray = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet())
		{
			// entities without any app lose all their existing relations
			if ((entry.getValue() == null) || (entry.getValue().size() == 0))
			{
				deleteArray.add(entry.getKey());
			}
			else
			{
				for (String appId : entry.getValue())
				{
					DynamicObject dobj = BusinessDataServiceHelper.newDynamicObject("perm_bizobjapp");
					dobj.set("bizobj", entry.getKey());
					dobj.set("bizapp", appId);
					dobjs.add(dobj);
					i++;
				}
			}
		}
		// The delete runs before the save and only touches entities listed with no apps. Relations
		// already stored for entities in the new rows are not removed here.
		DeleteServiceHelper.delete("perm_bizobjapp", new QFilter[] { new QFilter("bizobj", "in", deleteArray) });
		// i counts the built rows; with none the save call is skipped and the result is still
		// true.
		if (i == 0) return true;
		SaveServiceHelper.save(dobjs.getDynamicObjectType(), dobjs.toArray());

		return true;
	}

	/**
	 * Deletes all records of entityNo whose id is in ids. Any exception is caught: the entity name
	 * and message are appended to errorInfo, and the whole buffer (including earlier text) is
	 * logged. false is then returned instead of rethrowing.
	 */
	private boolean deleteObj(String entityNo, List<Long> ids, StringBuilder errorInfo)
	{
		try
		{
			DeleteServiceHelper.delete(entityNo, new QFilter[] { new QFilter("id", "in", ids) });
			return true;
		}
		catch (Exception e)
		{
			errorInfo.append(String.format(ResManager.loadKDString("删除%s时出现异常:", "AbstractPermissionServiceImpl_32", "bos-mservice-permission"), new Object[] { entityNo })).append(e.getMessage());

			logger.warn(errorInfo.toString(), e);
		}
		return false;
	}

	@Override
	public boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo)
	{
		return deleteObj("bd_bizpartner", ids, errorInfo);
	}

	@Override
	public boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo)
	{
		return deleteObj("bos_bizpartneruser", ids, errorInfo);
	}

	@Override
	@Deprecated
	public boolean deleteUser(List<Long> ids, StringBuilder errorInfo)
	{
		return true;
	}

	/**
	 * Fills obj from the record with the given id, matching each field declared directly on obj's
	 * class (inherited fields are not visited) to a property of the same name. The first public
	 * method named set plus the capitalised field name receives the value.
	 */
	@Deprecated
	private boolean queryObject(Object obj, String entityNo, Long id, StringBuilder errorInfo)
	{
		DynamicObject loadedObj = BusinessDataServiceHelper.loadSingle(id, entityNo);

		Field[] fields = obj.getClass().getDeclaredFields();
		Method[] mthArr = obj.getClass().getMethods();

		// copies each loaded property into the bean through its matching setter
		for (int i = 0; i < fields.length; i++) {
		try
		{
			Object value;
			String fieldName = fields[i].getName();
			try
			{
				value = loadedObj.get(fieldName);
			}
			catch (ORMDesignException e)
			{
				logger.warn(getErrorMessage(), e);
				continue;
			}
			if (null != value)
			{
				// Multilingual values are reduced to the text for the current locale before the
				// setter sees them.
				if ((value instanceof ILocaleString)) {
					value = ((ILocaleString)value).getLocaleValue();
				}
				String curMethodName = "set" + upperFirstLetterCase(fields[i].getName());
				for (Method method : mthArr)
				{
					if (method.getName().equals(curMethodName))
					{
						// Reference properties arrive as DynamicObject. They are reduced to their
						// id when the setter takes String or Long; otherwise the object itself is
						// passed.
						if ((value instanceof DynamicObject))
						{
							if (method.getParameterTypes()[0] == String.class)
								value = ((DynamicObject)value).getString("id");
							else if (method.getParameterTypes()[0] == Long.class) {
								value = Long.valueOf(((DynamicObject)value).getLong("id"));
							}
						}
						method.invoke(obj, new Object[] { value });
						break;
					}
				}
			}
		} catch (Exception e) {
			String errorMsg = String.format(
					ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Fields为：%1$s，主要原因：%2$s", "AbstractPermissionServiceImpl_33", "bos-mservice-permission"), 
					fields[i], e.getMessage());
			
			logger.warn(errorMsg, e);
			errorInfo.append(errorMsg);
			
			return false;
		 }		
		}
		return true;
	}

	/**
	 * Returns null instead of a partly filled bean whenever queryObject reports failure; the
	 * reason is then in errorInfo.
	 */
	@Override
	public kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo)
	{
		kd.bos.permission.model.User user = new kd.bos.permission.model.User();

		boolean isSuccess = queryObject(user, "bos_user", id, errorInfo);

		if (!isSuccess) user = null;

		return user;
	}

	@Override
	public Bizpartner queryBizpartner(Long id, StringBuilder errorInfo)
	{
		Bizpartner bizpartner = new Bizpartner();

		boolean isSuccess = queryObject(bizpartner, "bd_bizpartner", id, errorInfo);

		if (!isSuccess) bizpartner = null;

		return bizpartner;
	}

	@Override
	public BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo)
	{
		BizpartnerUser bos_bizpartneruser = new BizpartnerUser();

		boolean isSuccess = queryObject(bos_bizpartneruser, "bos_bizpartneruser", id, errorInfo);

		if (!isSuccess) bos_bizpartneruser = null;

		return bos_bizpartneruser;
	}

	/**
	 * The source and bizRoleId arguments are ignored; both deprecated overloads delegate to the
	 * five-argument form, and the org variant fixes the dimension type to bos_org.
	 */
	@Override
	@Deprecated
	public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
		return userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove);
	}

	@Override
	@Deprecated
	public boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId) {
		return userDisFuncPerm(userId, "bos_org", orgIds, appEntityPermItemMap, addOrRemove);
	}

	/**
	 * Adds (addOrRemove true) or removes disabled function permissions for one user across every
	 * id in dimObjIds. It returns false without touching the store or caches when userId or
	 * dimObjIds is missing, or when adding with an empty map.
	 */
	@Override
	public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
		if ((userId == null) || (dimObjIds == null) || (dimObjIds.size() == 0)) {
			return false;
		}
		// The whole returned array is used to match existing rows, while only element 1 is written
		// into new rows.
		String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);

		if (addOrRemove)
		{
			if ((appEntityPermItemMap == null) || (appEntityPermItemMap.size() == 0)) {
				return false;
			}

			// Reads the rows already disabled for this user on these dimension objects, flattened
			// to keys shaped org@app#entity|item, e.g. org 1, app A, entity E, item P gives "1@A#E|P".
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("perm_disfunperm", "org_id,bizapp_id,entitytype_id,permitem_id", 
					new QFilter[] { new QFilter("org", "in", dimObjIds), new QFilter("user", "=", userId), new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)) });

			int disObjLength = dynamicObjects.size();
			List<String> appEntityPermItems = new ArrayList<>(disObjLength);
			for (int i = 0; i < disObjLength; i++) {
				String bizAppId = dynamicObjects.get(i).getString("bizapp_id");
				String entityId = dynamicObjects.get(i).getString("entitytype_id");
				String permItemId = dynamicObjects.get(i).getString("permitem_id");
				long orgId = dynamicObjects.get(i).getLong("org_id");
				StringBuilder sbAppEntityPermItem = new StringBuilder().append(orgId).append('@').append(bizAppId).append('#').append(entityId).append('|').append(permItemId);
				appEntityPermItems.add(sbAppEntityPermItem.toString());
			}

			// drop the permission items that are already disabled for this user
			Iterator<Map.Entry<String, Map<String, List<String>>>> iterAppEntityPermItem = appEntityPermItemMap.entrySet().iterator();
			while (iterAppEntityPermItem.hasNext())
			{
				Map.Entry<String, Map<String, List<String>>> entry = iterAppEntityPermItem.next();
				String appId = entry.getKey();
				Map<String, List<String>> entityPermItemMap = entry.getValue();
				Iterator<Map.Entry<String, List<String>>> iterEntityPermItem = entityPermItemMap.entrySet().iterator();
				while (iterEntityPermItem.hasNext())
				{
					Map.Entry<String, List<String>> entityPermItemEntry = iterEntityPermItem.next();
					String entity = entityPermItemEntry.getKey();
					List<String> permItemList = entityPermItemEntry.getValue();
					Iterator<String> iterPermItem = permItemList.iterator();
					while (iterPermItem.hasNext())
					{
						String permItem = iterPermItem.next();
						StringBuilder sbStr = new StringBuilder(appId).append('#').append(entity).append('|').append(permItem);

						// An item is dropped only when it is already disabled on every dimension
						// object; the rows below skip the objects where it is.
						if (dimObjIds.stream().allMatch(dimObjId -> appEntityPermItems.contains(dimObjId + "@" + sbStr))) {
							iterPermItem.remove();
						}
					}
					if (permItemList.isEmpty()) {
						iterEntityPermItem.remove();
					}
				}
				if (entityPermItemMap.size() == 0) {
					iterAppEntityPermItem.remove();
				}
			}

			List<DynamicObject> objList = new ArrayList<>();
			for (Map.Entry<String, Map<String, List<String>>> appEntityPermItemEntry : appEntityPermItemMap.entrySet())
			{
				String appId = appEntityPermItemEntry.getKey();
				Map<String, List<String>> entityPermItemMap = appEntityPermItemEntry.getValue();
				for (Map.Entry<String, List<String>> entityPermItemEntry : entityPermItemMap.entrySet())
				{
					String entityId = entityPermItemEntry.getKey();
					List<String> permItemList = entityPermItemEntry.getValue();
					// One row per remaining item and dimension object where it is not yet
					// disabled: 2 items on 3 such orgs give 6 rows.
					for (String permItemId : permItemList) {
						for (Long dimObjId : dimObjIds) {
							if (appEntityPermItems.contains(dimObjId + "@" + appId + '#' + entityId + '|' + permItemId)) {
								continue;
							}
							DynamicObject disFuncPerm = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
							disFuncPerm.set("user", userId);
							disFuncPerm.set("org", dimObjId);
							disFuncPerm.set("dimtype", dimTypeInfo[1]);
							disFuncPerm.set("bizapp", appId);
							disFuncPerm.set("entitytype", entityId);
							disFuncPerm.set("permitem", permItemId);
							disFuncPerm.set("from", 0);
							objList.add(disFuncPerm);
						}
					}
				}
			}
			if ((objList != null) && (objList.size() > 0)) {
				SaveServiceHelper.save(objList.get(0).getDataEntityType(), objList.toArray());
			}
		}
		else
		{
			QFilter[] qFilters = null;
			qFilters = new QFilter[] { new QFilter("org", "in", dimObjIds), new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)), new QFilter("user", "=", userId) };

			// Removal ignores appEntityPermItemMap and deletes every disabled permission of the
			// user on those dimension objects and types.
			DeleteServiceHelper.delete("perm_disfunperm", qFilters);
		}
		// Both caches are cleared after either branch, so later permission reads see the change.
		CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
		CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
		return true;
	}

	/**
	 * Regroups the per-app entity sets from PermRoleHelper into lists keyed by app id; an app id
	 * seen once simply gets its set copied into a new list.
	 */
	@Override
	public Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
		Map<String, Set<String>> commRoleAppEntSetMap = PermRoleHelper.getCommRoleAppEntSetMap(roleIdSet);
		Map<String, List<String>> appEntityMap = new HashMap<>();
		for (Map.Entry<String, Set<String>> entry : commRoleAppEntSetMap.entrySet()) {
			String appId = entry.getKey();
			appEntityMap.computeIfAbsent(appId, k -> new ArrayList<>()).addAll(entry.getValue());
		}
		return appEntityMap;
	}

	@Override
	public Set<String> getRoles(Long pUserId, Long pOrgId) {
		return UserRoleCache.getRoles(pUserId, pOrgId);
	}

	/**
	 * Resolves the effective app id first, then returns "all objects, empty list" early when the
	 * entity needs no check: permission in all user apps, no function control, or no permission
	 * items. Otherwise the cached per-user result is combined with the admin result.
	 */
	@Override
	public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
		// The span is closed by try-with-resources on every return path, including the early ones.
		try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs");) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);
			if (hasPermInAllUserApp) {
				return new HasPermDimObjResultImpl(true, new ArrayList<>());
			}
			PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
			boolean controlFunction = permCtrlType.isControlFunction();
			if (!controlFunction)
				return new HasPermDimObjResultImpl(true, new ArrayList<>());
			Set<String> permItems = EntityMetadataCache.getPermissionItems(entityNum);
			if (CollectionUtils.isEmpty(permItems)) {
				return new HasPermDimObjResultImpl(true, new ArrayList<>());
			}
			HasPermDimObjResultImpl adminResult = null;
			// The admin branch uses mustQueryAll false, unlike getAdminChargeOrgs. Under the "10"
			// admin check the admin answer is final: its orgs when the admin permission check
			// passes, otherwise no orgs and no full access.
			if ((isAdminUser(userId)) && (PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum))) {
				HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
				boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
				List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();
				boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);
				if (isAdminUser(userId, ADMINTYPE_SUPERADMIN)) {
					if (!adminPermResult) {
						adminChargeOrgs = new ArrayList<>();
						hasAllOrgPerm = false;
					}
					return new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
				}
				if (adminPermResult) {
					adminResult = new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
				}
			}
			HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(Long.valueOf(userId), checkPermAppId, entityNum, permItemId);
			// Admin orgs only matter when the cached result lacks full access. A full-access admin
			// result replaces it; otherwise the admin orgs are appended to the cached result's own
			// list, which is then returned.
			if ((!result.hasAllDimObjPerm()) && (adminResult != null))
			{
				if (adminResult.hasAllDimObjPerm()) {
					return adminResult;
				}
				result.getHasPermDimObjs().addAll(adminResult.getHasPermDimObjs());
			}
			return result;
		}
	}

	/**
	 * Asks for the complete charge list (mustQueryAll true) and drops the all-orgs flag, returning
	 * only the org ids.
	 */
	@Override
	public List<Long> getAdminChargeOrgs(Long adminUserId)
	{
		HasPermOrgResult adminChargeOrg = getAdminChargeOrg(adminUserId, "15", true);


		return adminChargeOrg.getHasPermOrgs();
	}

	@Override
	@Deprecated
	public HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll)
	{
		// The old-admin switch is read on each call and passed through the parameter map to
		// getAdminChargeOrgWithParaMap.
		Map<String, Object> paraMap = new HashMap<>(8);
		paraMap.put("enableOldAdmin", Boolean.valueOf(PermCommonUtil.hasEnableOldAdmin()));
		return getAdminChargeOrgWithParaMap(adminUserId, orgViewType, mustQueryAll, paraMap);
	}

	/*
	 * Resolves what a permission administrator controls: the organizations they may manage, the users
	 * in their charge, their extra users and the applications they administer. Each query first sorts
	 * the caller into system administrator (type "10"), organization administrator (type "20") or
	 * non-administrator, then reads either the newer cache-backed sources (AdminPermCache, CacheMrg)
	 * or the older perm_admin records, depending on the enableOldAdmin switch. The switch comes from
	 * the optional paraMap when present, otherwise from PermCommonUtil. User scope builds on the
	 * organization scope: it collects the users of the managed organizations, adds business-partner
	 * users bound to them, then the administrator's extra users.
	 */
	/**
	 * Abstract base for PermissionService; the admin-type checks isAdminUser, isAdminUserWithParaMap
	 * and getAdminChargeOrg are called here but not defined in this class body.
	 */
   public HasPermOrgResult getAdminChargeOrgWithParaMap(Long adminUserId , String orgViewType, boolean mustQueryAll , Map<String, Object> paraMap){
       // A non-null "enableOldAdmin" entry in paraMap overrides the global switch and must be a
       // Boolean, because it is cast directly; a null map or a missing entry falls back to
       // PermCommonUtil.
       boolean enableOldAdmin = (null != paraMap && null != paraMap.get("enableOldAdmin")) ?
               (boolean)paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();

       HasPermOrgResult result = null;
       List<Long> hasPermOrgs = new ArrayList<>();

       // System administrators always get the all-organization flag; the list is filled only when
       // mustQueryAll is true, so with mustQueryAll false the result is (true, empty list).
       if(isAdminUserWithParaMap(adminUserId, ADMINTYPE_SUPERADMIN, paraMap)){
           if(mustQueryAll){//orgViewType 组织视图
               hasPermOrgs = OrgUnitServiceHelper.getAllOrg(orgViewType);
           }
           result = new HasPermOrgResultImpl(true , hasPermOrgs);
           return result;
       } else if(isAdminUserWithParaMap(adminUserId, ADMINTYPE_ORGADMIN, paraMap)){//组织管理员
           // View "01" ranges come from AdminPermCache in the new mode, or from the recursive
           // perm_admin walk in getUserChargeAdminOrgs in the old mode.
           if ("01".equals(orgViewType)) {
               HasPermOrgResult chargeAdminOrgs;
               if (!enableOldAdmin) {
                   chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
               } else {
                   chargeAdminOrgs = getUserChargeAdminOrgs(adminUserId);
               }
               if (chargeAdminOrgs.hasAllOrgPerm()) {
                   // With all-organization rights, mustQueryAll swaps the source result for (true,
                   // every "01" org); otherwise the source result is returned unchanged.
                   if (mustQueryAll) {
                       result = new HasPermOrgResultImpl(true, OrgUnitServiceHelper.getAllOrg("01"));
                   } else {
                       result = chargeAdminOrgs;
                   }
               } else {
                   // The result is rebuilt with the flag forced to false, keeping only the
                   // source's organization list.
                   result = new HasPermOrgResultImpl(false, chargeAdminOrgs.getHasPermOrgs());
               }
           } else {
               if (!enableOldAdmin) {
                   HasPermOrgResult chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
                   if (chargeAdminOrgs.hasAllOrgPerm()) {//所有组织
                       if (mustQueryAll) {
                           List<Long> allOrg = OrgUnitServiceHelper.getAllOrg(orgViewType);
                           // For views other than "15", all-organization rights are reported with
                           // the flag false even though the full org list of that view is
                           // returned; for example, view "02" with mustQueryAll gives (false, all
                           // "02" orgs), and view "15" gives (true, all "15" orgs).
                           if (!"15".equals(orgViewType)) {
                               result = new HasPermOrgResultImpl(false, allOrg);
                           } else {
                               result = new HasPermOrgResultImpl(true, allOrg);
                           }
                       } else {
                           result = chargeAdminOrgs;
                       }
                   } else {
                       List<Long> permOrgs = chargeAdminOrgs.getHasPermOrgs();
                       if (!"15".equals(orgViewType)) {
                           // Except for view "15", the managed orgs are narrowed by filterOrgDuty
                           // to those that fit the requested view.
                           permOrgs = OrgUnitServiceHelper.filterOrgDuty(permOrgs, orgViewType);
                       }
                       result = new HasPermOrgResultImpl(false, permOrgs);
                   }
               } else {
                   List<Long> bizUnits = new ArrayList<>();
                   // Old mode outside view "01": each perm_admin row of this user yields one
                   // bizlist.biznumber value read as orgid.
                   DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin", "id, bizlist.biznumber orgid", new QFilter[]{
                           new QFilter("user", "=", adminUserId)
                   }, null);
                   if (doc != null && doc.size() > 0) {
                       for (int i = 0; i < doc.size(); i++) {
                           DynamicObject dObj = doc.get(i);
                           Long orgId = dObj.getLong("orgid");
                           // A zero orgid is skipped, so rows without a business unit add nothing.
                           if (orgId != 0) {
                               bizUnits.add(orgId);
                           }
                       }
                   }
                   if (!"15".equals(orgViewType)) {
                       result = new HasPermOrgResultImpl(false, OrgUnitServiceHelper.filterOrgDuty(bizUnits, orgViewType));
                   } else {
                       result = new HasPermOrgResultImpl(false, bizUnits);
                   }

               }
           }
       }else{
           // Neither a system nor an organization administrator: (false, empty list).
           result = new HasPermOrgResultImpl(false , hasPermOrgs);
       }

       return result;
   }

   /**
     * 查询用户的管理员管理组织
     * @param adminUserId
     * @return
     */
   private HasPermOrgResult getUserChargeAdminOrgs(Long adminUserId){
       // Old-mode lookup by user id; when the record has no admin-org rows, the parent chain is
       // walked through the String overload.
       HasPermOrgResult result = null;
       DynamicObject admin = null;
       List<Long> adminOrgs = new ArrayList<Long>(); //负责管理组织集合

       //获取user_id用户负责的管理组织(adminorg)集合
       try {
           admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[]{new QFilter("user", "=", adminUserId)});
       } catch (Exception e) {
          // A failed load is only logged; admin stays null and the method answers as if no
          // administrator existed.
          logger.warn("查询管理员查询失败", e);
       }

       if (admin == null) {
           //未找到当前管理员对象，返回空数据
           return new HasPermOrgResultImpl(false , adminOrgs);
       }

       Long userId = admin.getLong("user_id");
       // If the record's user is a system administrator, the all-org flag is returned with an
       // empty list and no rows are read.
       if(isAdminUser(userId, ADMINTYPE_SUPERADMIN)){
           return new HasPermOrgResultImpl(true , adminOrgs);
       }

       DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
       if(adminOrgCollection != null && !adminOrgCollection.isEmpty()){
           for(Iterator<DynamicObject> iterator = adminOrgCollection.iterator(); iterator.hasNext(); ){
               DynamicObject adminOrgEntryRow = iterator.next();
               long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
               adminOrgs.add(adminOrgID); //获取负责管理组织id
           }
           result = new HasPermOrgResultImpl(false , adminOrgs);
       }else{
           // No org rows of its own, so the range is taken from the parent administrator record
           // named by parent_id.
           String parentAdminID = admin.getString("parent_id");
           result = getUserChargeAdminOrgs(parentAdminID);
       }

       return result;
   }

    //通过父级递归查询
    private HasPermOrgResult getUserChargeAdminOrgs(String adminID){
        // Same steps as the Long overload, but looks the record up by its own id, so it can follow
        // parent_id links. The walk stops at the first record that has admin-org rows, whose user
        // is a system administrator, or that cannot be loaded.
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<Long>(); //负责管理组织集合

        //获取user_id用户负责的管理组织(adminorg)集合
        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[]{new QFilter("id", "=", adminID)});
        } catch (Exception e) {
			logger.warn("查询管理员查询失败", e);
        }

        if (admin == null) {
            //未找到当前管理员对象，返回空数据
            return new HasPermOrgResultImpl(false , new ArrayList<>());
        }

        Long userId = admin.getLong("user_id");
        if(isAdminUser(userId, ADMINTYPE_SUPERADMIN)){
            return new HasPermOrgResultImpl(true , new ArrayList<>());
        }

        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        if(adminOrgCollection != null && !adminOrgCollection.isEmpty()){
            for(Iterator<DynamicObject> iterator = adminOrgCollection.iterator(); iterator.hasNext(); ){
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID); //获取负责管理组织id
            }
            return new HasPermOrgResultImpl(false , adminOrgs);
        }else{
            String parentAdminID = admin.getString("parent_id");
            result = getUserChargeAdminOrgs(parentAdminID);
        }

        return result;
    }

    public List<Long> getAdminChargeUsers(Long adminId) {
        DLock lock = null;
        try {
            // The lock is keyed per admin id, so concurrent callers for the same admin wait
            // instead of computing and writing the cache twice.
            lock = DLock.create("PermissionServiceImpl/getAdminChargeUsers/" + adminId);
            lock.lock();
            String cacheType = CacheMrg.getTypeAdminChargeUsers();
            String cacheKey = String.valueOf(adminId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // Only a missing or empty cached string triggers a rebuild; an empty list is stored as
            // "[]", which is non-empty, so an admin without users is still served from cache
            // afterwards.
            if (StringUtils.isEmpty(cachedStr)) {
                // The cached list is always the full scope, computed with mustQueryAll true.
                UserScopeResult adminChargeUser = getAdminChargeUser(adminId, true);
                List<Long> userIDs = adminChargeUser.getUserIDs();
                CacheMrg.putCache(cacheType, cacheKey, SerializationUtils.toJsonString(userIDs));
                return userIDs;
            } else {
                return SerializationUtils.fromJsonString(cachedStr, List.class);
            }
        } finally {
            // The lock is null only when DLock.create threw, and then there is nothing to release.
            if (null != lock) {
                lock.unlock();
            }
        }
    }

    /**
     * 查询管理员负责的人员范围
     *
     * @param adminUserId 管理员userId
     * @param mustQueryAll 是否必须查询人员范围，不允许截取
     * @return
     */
    public UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll) {
        // Builds a request with no third argument value and delegates to the request-based
        // overload.
        return getAdminChargeUser(new GetAdminChargeUserReq(adminUserId, mustQueryAll, null));
    }

    public UserScopeResult getAdminChargeUser(GetAdminChargeUserReq req) {
        Long adminUserId = req.getAdminUserId();
        boolean mustQueryAll = req.isMustQueryAll();
        // Unlike the paraMap variants, this reads the switch only from PermCommonUtil.
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

        UserScopeResult result = null;
        Set<Long> userIds = new HashSet<>(128);
        if(!isAdminUser(adminUserId)){
            //非管理员
            result = new UserScopeResultImpl(false, new ArrayList<>());
            return result;
        }

        // System administrators get the all-user flag; bos_user ids are read only when
        // mustQueryAll is true, otherwise the list is empty.
        if(isAdminUser(adminUserId, ADMINTYPE_SUPERADMIN)){//系统管理员
            if (mustQueryAll) {//获取所有用户
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bos_user", "id", null, null);) {
                    for (Row row: dataSet) {
                        userIds.add(row.getLong("id"));
                    }
                }
            }
            result = new UserScopeResultImpl(true, new ArrayList<>(userIds));
            return result;
        } else {
            //普通管理员
            DynamicObject adminObj = null;

            if (!enableOldAdmin) {
                // New mode: the admin-group cache entry for this user must exist, must not be
                // "{}", and must hold a non-empty "group" set; any failure yields (false, empty
                // list).
                String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminUserId + "");
                if (!StringUtils.isNotEmpty(adminInfoStr) || "{}".equals(adminInfoStr)) {
                    return new UserScopeResultImpl(false, new ArrayList<>());
                }

                Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
                Set<Long> userAdminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
                if (CollectionUtils.isEmpty(userAdminGroupIds)) {
                    return new UserScopeResultImpl(false, new ArrayList<>());
                }
            } else {
                // Old mode: the perm_admin record must exist. It is kept in adminObj because its
                // entryentity rows supply the extra users at the end, and that step is reached
                // only after this null check has passed.
                adminObj = BusinessDataServiceHelper.loadSingle("perm_admin", "entryentity,entryentity.admin_exception_user", new QFilter[]{
                        new QFilter("user", "=", adminUserId)});
                if(adminObj == null){
                    return new UserScopeResultImpl(false, new ArrayList<>());
                }
            }

            //查询管理组织
            HasPermOrgResult adminChargeOrgs = getAdminChargeOrg(adminUserId, "01", false);
            if(mustQueryAll && adminChargeOrgs.hasAllOrgPerm()){
                //组织范围，查询所有组织
                //按用户类型1、2、3、10查询
                Set<Long> filterUserType = new HashSet<>(Arrays.asList(1L, 2L, 3L,  10L));
                Set<Long> userIdSet = UserHelper.getUserIdSet("", filterUserType);
                return new UserScopeResultImpl(true, new ArrayList<>(userIdSet));
            } else if (!mustQueryAll && adminChargeOrgs.hasAllOrgPerm()) {
                // With all-org rights but no full query, userIds is still empty here, so the
                // result is (true, empty list) and extra users are not added.
                return new UserScopeResultImpl(true, new ArrayList<>(userIds));
            } else {//adminChargeOrgs.hasAllOrgPerm()==false
                List<Long> hasPermOrgsList = adminChargeOrgs.getHasPermOrgs();
                // An empty or null org list skips the user and partner lookups, leaving only the
                // extra users.
                if(null != hasPermOrgsList && !hasPermOrgsList.isEmpty()) {
                    Set<Long> inUserIdSet = req.getInUserIdSet();
                    List<Long> inUserIdList = (null != inUserIdSet && !inUserIdSet.isEmpty()) ? new ArrayList<>(inUserIdSet) : new ArrayList<>(1);
                    int idCount = hasPermOrgsList.size();
                    // More than 1000 orgs are split into batches queried in parallel on the
                    // permission thread pool; smaller lists go through a single call that also
                    // receives inUserIdList.
                    if(idCount > 1000) {
                        // The batch count comes from SqlUtil.getBatchCount with 500 as the batch
                        // size, and averageAssign spreads the orgs over batchCount lists.
                        int batchCount = SqlUtil.getBatchCount(500, idCount);
                        CountDownLatch countDownLatch = new CountDownLatch(batchCount);

                        List<List<Long>> listAvg = ListUtil.averageAssign(hasPermOrgsList, batchCount);
                        List<Future<Set<Long>>> futureList = new ArrayList<>(10);
                        // In the batched path the requested user ids are added to the result
                        // directly instead of being passed to each org query.
                        userIds.addAll(inUserIdList);
                        for (List<Long> hasPermOrgs : listAvg) {
                            futureList.add(PermThreadPools.submit(() -> {
                                try {
                                    // Any failure inside a batch is logged and turned into a
                                    // KDBizException, which future.get() then surfaces.
                                    return UserServiceHelper.getAllUsersOfOrg(hasPermOrgs, false, true);
                                } catch (Exception e) {
                                    logger.warn("AbstractPermissionServiceImpl.getAdminChargeUser.call error.", e);
                                    throw new KDBizException(new ErrorCode("0", "AbstractPermissionServiceImpl.getAdminChargeUser.call error."));
                                } finally {
                                    countDownLatch.countDown();
                                }

                            }, PermTaskType.PERM_GETADMINCHARGEUSER));
                        }

                        for (Future<Set<Long>> future : futureList) {
                            try {
                                // Waits on each batch in submission order; the first failing batch
                                // aborts the whole call with a KDBizException.
                                userIds.addAll(future.get());
                            } catch (Exception e) {
                                logger.warn("AbstractPermissionServiceImpl.getAdminChargeUser.getFuture error.", e);
                                throw new KDBizException(new ErrorCode("0", "AbstractPermissionServiceImpl.getAdminChargeUser.getFuture error."));
                            }
                        }
                    } else {
                        userIds = new HashSet<>(UserServiceHelper.getAllUsersOfOrg(hasPermOrgsList, false, true, inUserIdList));
                    }

                    StringBuilder sbBizpartnerUserCountSql = new StringBuilder();
                    sbBizpartnerUserCountSql.append("select count(fid) usercount from t_sec_bizpartneruser");
                    // The partner table is counted first so that the IN query below runs only when
                    // it holds rows; the handler returns null when the count query yields no row,
                    // hence the null check.
                    Integer userCount = DB.query(DBRoute.base, sbBizpartnerUserCountSql.toString(), null, new ResultSetHandler<Integer>() {//统计业务伙伴用户数量
                        @Override
                        public Integer handle(ResultSet rs) throws Exception {
                            if(rs.next()){
                                return rs.getInt(1);
                            }
                            return null;
                        }
                    });

                    if(null != userCount && userCount > 0) {
                        Set<Long> partnerUserIdSet = new HashSet<>(8);
                        SqlBuilder sqlBuilder = new SqlBuilder();
                        sqlBuilder.append("select fuserid from t_sec_bizpartneruser where ");
                        List<Object> hasPermOrgIdObjList = hasPermOrgsList.stream().collect(Collectors.toList());
                        // Collects partner users bound to any of the managed orgs; appendIn builds
                        // the IN clause from the org id list.
                        sqlBuilder.appendIn("forgid", hasPermOrgIdObjList);
                        DB.query(DBRoute.base, sqlBuilder, new ResultSetHandler<Void>() {
                            @Override
                            public Void handle(ResultSet rs) throws Exception {
                                while (rs.next()) {
                                    partnerUserIdSet.add(rs.getLong("fuserid"));
                                }
                                return null;
                            }
                        });
                        userIds.addAll(partnerUserIdSet);
                    }


                }
            }

            if (!enableOldAdmin) {
                // New mode takes extra users from AdminPermCache; the old mode reads them from the
                // entryentity rows of the record loaded above.
                userIds.addAll(AdminPermCache.getAdminExtraUser(adminUserId));
            } else {
                //附加用户
                DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
                if(additionUsers.size() > 0){
                    for(DynamicObject additionUser : additionUsers){
                        // Each row's admin_exception_user primary key is parsed into a Long; a row
                        // without that user would fail here with a NullPointerException.
                        userIds.add(Long.parseLong(additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                    }
                }
            }

            // Users from partial org rights are always reported with the flag false.
            result = new UserScopeResultImpl(false, new ArrayList<>(userIds));
        }
        return result;

	}

    /**
     * 查询管理员附加用户
     * @param adminUserId
     * @return
     */
    @Deprecated
    public List<Long> getAdminExtraUser(Long adminUserId) {
        // Pins the current global switch into a fresh map so the paraMap variant never has to look
        // it up again.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getAdminExtraUserWithParaMap(adminUserId, paraMap);
    }

    public List<Long> getAdminExtraUserWithParaMap(Long adminUserId , Map<String, Object> paraMap){
        boolean enableOldAdmin = (null != paraMap && null != paraMap.get("enableOldAdmin")) ?
                (boolean)paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();

        List<Long> userIds = new ArrayList<>(100);
        // Extra users are returned only for a caller that passes the check with an empty type and
        // fails the check with "10"; every other caller gets an empty list.
        if(isAdminUserWithParaMap(adminUserId, "", paraMap)
                && !isAdminUserWithParaMap(adminUserId, ADMINTYPE_SUPERADMIN, paraMap)){
            //系统管理员没有附加用户
            if (!enableOldAdmin) {
                userIds.addAll(AdminPermCache.getAdminExtraUser(adminUserId));
            } else {
                DynamicObject adminObj = BusinessDataServiceHelper.loadSingle("perm_admin", "entryentity,entryentity.admin_exception_user", new QFilter[]{
                        new QFilter("user", "=", adminUserId)});
                // Unlike getAdminChargeUser, a missing old-mode record gives an empty list instead
                // of returning early.
                if (adminObj != null) {
                    //附加用户
                    DynamicObjectCollection additionUsers = adminObj.getDynamicObjectCollection("entryentity");
                    if (additionUsers.size() > 0) {
                        for (DynamicObject additionUser : additionUsers) {
                            userIds.add(Long.parseLong(additionUser.getDynamicObject("admin_exception_user").getPkValue().toString()));
                        }
                    }
                }
            }
        }
        return userIds;
    }

    /**
     * 获取管理员负责的应用
     *
     * @param adminUserId
     * @return
     */
    public List<String> getAdminChargeApps(Long adminUserId) {
        // A null paraMap is handed to AdminPermCache, which then decides the mode on its own.
        return AdminPermCache.getAdminChargeApps(adminUserId, null);
    }

    public List<String> getAdminChargeApps(Long adminUserId , Map<String, Object> paraMap) {
        return AdminPermCache.getAdminChargeApps(adminUserId, paraMap);
    }

    /**
     * 获取管理员所负责的应用信息
     *
     * @param userId 目标管理员userId
     * @return 管理员负责的应用
     */
    public AdminAppResult getAdminApps(Long userId) {
        return getAdminApps(userId, false);
    }

    /**
     * 获取管理员所负责的应用信息
     *
     * @param userId 目标管理员userId
     * @param returnExtAppId 是否返回扩展应用ID
     * @return 管理员负责的应用
     */
    public AdminAppResult getAdminApps(Long userId, boolean returnExtAppId){
        // Results with no app ids are returned as AdminPermCache gave them, so their
        // needAdminAppRange flag passes through unchanged.
        AdminAppResult adminApps = AdminPermCache.getAdminApps(userId);
        List<String> appIds = adminApps.getAppIds();

        if(null == appIds || appIds.isEmpty())
            return adminApps;

        if(returnExtAppId){
            // Each original id is replaced by its extension ids when it has any, and kept
            // otherwise; for example [A, B], where A has extensions A1 and A2, becomes {A1, A2,
            // B}, without A.
            Set<String> allAppIds = new HashSet<>(8);
            Map<String, Set<String>> ori2ExtAppIdMap = AppHelper.getOri2ExtAppIdMap(new HashSet<>(appIds));
            for(String appId : appIds){
                Set<String> extSet = ori2ExtAppIdMap.get(appId);
                if(null == extSet || extSet.isEmpty()){
                    allAppIds.add(appId);
                    continue;
                }

                allAppIds.addAll(extSet);
            }

            return new AdminAppResult(adminApps.needAdminAppRange(), new ArrayList<>(allAppIds));
        }else{
            //扩展应用ID替换为原应用ID
            Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRelPrivate(new HashSet<>(appIds));
            Set<String> appIdSet = appIds.stream().map(x -> {
                String ori = extAppAndOrgnlAppRel.get(x);
                return StringUtils.isEmpty(ori) ? x : ori;
            }).collect(Collectors.toSet());

            return new AdminAppResult(adminApps.needAdminAppRange(), new ArrayList<>(appIdSet));
        }
    }


    /**
     * 更新管理员负责的组织范围
     *
     * @param parentOrgId 上级组织ID
     * @param forUpdateOrgIds 待更新的组织ID
     * @param ifAdd 是否新增分配
     * @return
     */
    public boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd){
        // Always updates the ranges of view "15", whatever view the orgs belong to.
        return AdminUserCache.updateAdminChargeOrgs(parentOrgId, forUpdateOrgIds, "15", ifAdd);
    }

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
	/**
	 * Holds no state of its own; every answer comes from static helpers, so subclasses inherit these
	 * behaviours unchanged unless they override them.
	 */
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
			return new HasPermOrgResultImpl(true, OrgUnitServiceHelper.getAllOrg("15"));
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
				Map<String, QFilter> qFilterMap = ThreadCache.get(key, () -> {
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

	/*
	 * Provides the shared permission-service operations that talk directly to stored data and caches.
	 * Name lookups read one field from cached records. View-scheme configuration is kept in
	 * perm_custviewscheme rows keyed by app and entity, where a single-space entity marks the
	 * app-level row; the set, query and delete overloads must agree on that key. Privacy-statement
	 * checks, the per-user app blacklist and bulk user-permission deletion each run as independent
	 * requests. Deletion runs in one transaction and then calls clearAllCache.
	 */
	/**
	 * Holds no instance state beyond a static logger, so each method is independent and needs no call
	 * order.
	 */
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
		return DataRuleCache.matchDataRuleWithoutDim(userId, appId, entityNum, permItemId,
				qFilters, dimObjIds, custParam);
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
				orgFunc = query.get(0).getLong("treetypeid");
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
			return query.get(0).getLong("viewscheme");
		}

		// This query ignores bizobject, so it may return the app-level row or a row saved for a
		// different entity of the same app.
		query = QueryServiceHelper.query("perm_custviewscheme", "viewscheme",
				new QFilter[] { new QFilter("bizapp", "=", appId) });
		if (!query.isEmpty()) {
			return query.get(0).getLong("viewscheme");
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
			return query.get(0).getLong("viewscheme");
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
			privacystmt = privacystmts.get(0);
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
			return optional.get().getString("isagree");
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
		QFilter allUserAppFilter = new QFilter("app.alluserapp", "=", Boolean.TRUE);
		// Only enabled blacklist entries whose app is flagged alluserapp are considered.
		DynamicObject[] appBlackList = BusinessDataServiceHelper.load("alluserappblacklist",
				"id, org, app, isincludesuborg", new QFilter[] { enableFilter, allUserAppFilter });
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
					if (orgId.equals(appOrgId) || superiorOrgs != null && superiorOrgs.contains(appOrgId)) {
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
				List<String> userIdStrs = userIds.stream().map(String::valueOf).collect(Collectors.toList());
				String userIdStr = String.join(",", userIdStrs);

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

	/*
	 * Answers permission questions for users: whether a user directs an operation rule and for which
	 * orgs, whether a permission item is held on given orgs, and which objects in a batch are denied.
	 * Batch checks run once per app bound to the entity, and the per-app denial lists are intersected.
	 * Data-rule, data-migration and button-permission calls are handed straight to cache and utility
	 * helpers. The admin range merges managed orgs from view "01" with business units from view "15".
	 * The only shared state is the logger.
	 */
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
		return QueryServiceHelper.exists("perm_director", qFilters);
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
		return BatchCheckPermCache.getCache4UserHasPermItems(true, userId.longValue(), 0l, 0l, appId, formNum, paramMap);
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
		if (isAdminUser(adminUserId.longValue(), ADMINTYPE_SUPERADMIN)) {
			result = new HasPermOrgResultImpl(true, hasPermOrgs);
		} else if (isAdminUser(adminUserId.longValue(), ADMINTYPE_ORGADMIN)) {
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

	/*
	 * Splits selected form rows into those inside and outside the current administrator's charge
	 * scope, and exposes permission, user-group, encryption-scheme and signature operations. The three
	 * check methods share one pattern: read the admin's charged org or user ids from CacheMrg, or on a
	 * miss fetch them with getAdminChargeOrgAndBizUnit or getAdminChargeUser and cache them. They then
	 * sort each row by its org or user value and show one error notification naming up to three
	 * out-of-scope entries. The user-group assignment methods clear every permission cache when data
	 * changed, so cached charge lists are rebuilt on the next check. The other methods delegate to
	 * UserGroupService, UserRoleService, DrService, SchemeUtil, PermFilterUtil or an
	 * EncryptSchemeService fetched from ServiceFactory.
	 */
    /**
     * 检查当前操作是否越过当前用户的管辖范围
     *
     * @param model            模型数据（用于获取模型的属性值，从而判断数据范围）
     * @param view             视图
     * @param orgIdProperty    组织ID属性
     * @param orgDymProperty   组织对象属性
     * @param selectRows       选择的行列表，即要操作的行索引列表
     * @param currUserId       当前用户ID（当前用户的管辖范围由currUserId来决定）
     * @param opName           给用户提示信息中的操作名称
     * @return result          数组长度为2，返回值说明：result[0] 在当前管理员的管辖范围的行数组；
     *                                              result[1] 不在当前管理员的管辖范围的行数组。
     */
    @Override
    public int[][] checkAdminChargeOrgsAndHint(IDataModel model, IFormView view,
                                               String orgIdProperty, String orgDymProperty,
                                               int[] selectRows, long currUserId, String opName) {
        // Both slots start null and are filled only when they have rows, so callers must
        // null-check each one. For example, when every row is in scope, result[1] stays null.
        int[][] result = new int[2][];
        String cacheType = CacheMrg.getType4AdminChargeOrgs();
        List<Long> adminChargeOrgs;
        // The key prefixes the cache type to the user id, so user 100 maps to "<type>_100". The
        // user checks below key on the bare id under their own cache type.
        String cacheKey = cacheType + "_" + currUserId;
        String cache = CacheMrg.getCache(cacheType, cacheKey);
        if (StringUtils.isNotEmpty(cache)) {
            // This sentinel string marks an admin who holds all-org permission. Every selected row
            // is returned as in scope, no row is read and no notification is shown.
            if ("chargeAllOrgAndBizUnit".equals(cache)) {
                result[0] = selectRows;
                return result;
            }
            // Any other cached value is the JSON array written on a miss below.
            adminChargeOrgs = JSON.parseArray(cache, Long.class);
        } else {
            // On a cache miss the scope is computed once and stored, so later calls for the same
            // user skip the lookup until the cache is cleared, for example by userAssignUserGroup.
            HasPermOrgResult orgResult = getAdminChargeOrgAndBizUnit(currUserId);
            if (orgResult.hasAllOrgPerm()) {
                result[0] = selectRows;
                CacheMrg.putCache(cacheType, cacheKey, "chargeAllOrgAndBizUnit");
                return result;
            }
            adminChargeOrgs = orgResult.getHasPermOrgs();
            cache = JSON.toJSONString(adminChargeOrgs);
            CacheMrg.putCache(cacheType, cacheKey, cache);
        }

        // An admin with no charged orgs gets every selected row as out of scope, returned early
        // without a notification.
        if (adminChargeOrgs.isEmpty()) {
            result[1] = selectRows;
            return result;
        }
        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        for (int row : selectRows) {
            Long orgId;
            // A non-empty orgIdProperty wins: its value is read as a string and parsed, and a
            // non-numeric string throws NumberFormatException. Otherwise the org object's primary
            // key is used. In both branches a row with no org counts as in scope.
            if (StringUtils.isNotEmpty(orgIdProperty)) {
                String value = (String)model.getValue(orgIdProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                orgId = Long.parseLong(value);
            } else {
                DynamicObject value = (DynamicObject)model.getValue(orgDymProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                orgId = (Long)value.getPkValue();
            }

            // List.contains scans linearly, so the cost grows with charged orgs times selected
            // rows.
            if (adminChargeOrgs.contains(orgId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        // Builds the hint from at most three names. With 2 out-of-scope rows named A and B the
        // text becomes "组织：“A”，“B”", and the trailing comma is then removed. With 5 rows only the
        // first three names appear and "等5个组织" is appended instead of the leading label.
        if (result[1] != null) {
            int dontChargeOrgsCount = result[1].length;
            StringBuilder builder = new StringBuilder();
            int threshold = Math.min(dontChargeOrgsCount, 3);//不超过3个组织
            if (dontChargeOrgsCount <= 3) {
                builder.append(ResManager.loadKDString("组织", "AbstractPermissionServiceImpl_35", "bos-mservice-permission")).append("：");
            }
            for (int index = 0; index < threshold; index++) {
                // Names are always read through orgDymProperty, even when ids came from
                // orgIdProperty. Rows whose org object is null add no name.
                DynamicObject org = (DynamicObject)model.getValue(orgDymProperty, result[1][index]);
                if (org != null) {
                    String orgName = org.getString("name");
                    builder.append("“").append(orgName).append("”，");
                }
            }
            // Removes the last character, which is the "，" after the final name, or the "：" when
            // no name was appended.
            builder.deleteCharAt(builder.length() - 1);//去除最后一个字符
            if (dontChargeOrgsCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个组织", "AbstractPermissionServiceImpl_36", "bos-mservice-permission"), dontChargeOrgsCount));
            }
            // opName is passed as the format argument, so the operation name fills the %s in the
            // closing sentence.
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", opName));
            // The notification does not stop processing: the partition is still returned so the
            // caller can act on result[0].
            view.showErrorNotification(builder.toString());
        }
        return result;
    }

    /**
     * 检查当前操作是否越过当前用户的管辖范围
     *
     * @param model            模型数据（用于获取模型的属性值，从而判断数据范围）
     * @param view             视图
     * @param userIdProperty   用户ID属性标识
     * @param userDymProperty  用户对象属性标识
     * @param selectRows       选择的行列表，即要操作的行索引列表
     * @param currUserId       当前用户ID（当前用户的管辖范围由currUserId来决定）
     * @param opName           给用户提示信息中的操作名称
     * @return result          数组长度为2，返回值说明：result[0] 在当前管理员的管辖范围的行数组；
     *                                              result[1] 不在当前管理员的管辖范围的行数组。
     */
    @Deprecated
    @Override
    public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view,
                                                      String userIdProperty, String userDymProperty,
                                                      int[] selectRows, long currUserId, String opName) {
        int[][] result = new int[2][];
        String cacheType = CacheMrg.getTypeAdminChargeUsers();
        // Starts empty so that a null parse result from the cache still leaves a usable list.
        List<Long> adminChargeUsersList = new ArrayList<>(1);
        // The bare user id is the key here, and the entry-based overload below uses the same type
        // and key, so either method can fill the cache for the other.
        String cacheKey = String.valueOf(currUserId);
        String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
        if (StringUtils.isEmpty(cachedStr)) {
            // On a miss the admin's charged users are fetched with the flag set to true. The ids
            // are stored as a JSON array for later calls.
            UserScopeResult adminChargeUser = getAdminChargeUser(currUserId, true);
            adminChargeUsersList.addAll(adminChargeUser.getUserIDs());
            CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(adminChargeUsersList));
        } else {
            // parseArray can return null, for example for a cached "null", which is why the result
            // is checked before adding.
            List<Long> userIdsList = JSON.parseArray(cachedStr, Long.class);
            if (userIdsList != null) {
                adminChargeUsersList.addAll(userIdsList);
            }
        }
        // No charged users means every row is out of scope, returned without a notification.
        if (adminChargeUsersList.isEmpty()) {
            result[1] = selectRows;
            return result;
        }
        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        for (int row : selectRows) {
            Long userId;
            // A non-empty userIdProperty holds the id as a parseable string. Otherwise the user
            // object's primary key is used, and rows with no user count as in scope.
            if (StringUtils.isNotEmpty(userIdProperty)) {
                String value = (String)model.getValue(userIdProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = Long.parseLong(value);
            } else {
                DynamicObject value = (DynamicObject)model.getValue(userDymProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = (Long)value.getPkValue();
            }

            // Rows whose user id is not charged go to the second slot and are reported below.
            if (adminChargeUsersList.contains(userId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        if (result[1] != null) {
            // The hint follows the org method's rules: up to three names, a leading label when
            // there are three or fewer, and a count suffix when there are more.
            int dontChargeUsersCount = result[1].length;//不受当前管理员管辖的用户数量
            StringBuilder builder = new StringBuilder();
            int threshold = Math.min(dontChargeUsersCount, 3);//不超过3个用户
            if (dontChargeUsersCount <= 3) {
                builder.append(ResManager.loadKDString("用户", "AbstractPermissionServiceImpl_39", "bos-mservice-permission")).append("：");
            }
            for (int index = 0; index < threshold; index++) {
                // Names always come from userDymProperty; rows where that value is null add no
                // name.
                DynamicObject user = (DynamicObject)model.getValue(userDymProperty, result[1][index]);
                if (user != null) {
                    String userName = user.getString("name");
                    builder.append("“").append(userName).append("”，");
                }
            }
            builder.deleteCharAt(builder.length() - 1);//去除最后一个字符
            if (dontChargeUsersCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个用户", "AbstractPermissionServiceImpl_37", "bos-mservice-permission"), dontChargeUsersCount));
            }
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", opName));
            view.showErrorNotification(builder.toString());
        }
        return result;
    }

    /**
     * 检查当前操作是否越过当前用户的管辖范围
     *
     * @param model            模型数据（用于获取模型的属性值，从而判断数据范围）
     * @param view             视图
     * @param entryentityFlag  分录标识
     * @param userIdProperty   用户ID属性标识
     * @param userDymProperty  用户对象属性标识
     * @param selectRows       选择的行列表，即要操作的行索引列表
     * @param currUserId       当前用户ID（当前用户的管辖范围由currUserId来决定）
     * @param opName           给用户提示信息中的操作名称
     * @return result          数组长度为2，返回值说明：result[0] 在当前管理员的管辖范围的行数组；
     *                                              result[1] 不在当前管理员的管辖范围的行数组。
     */
    @Override
    public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String entryentityFlag,
                                                      String userIdProperty, String userDymProperty,
                                                      int[] selectRows, long currUserId, String opName) {
        // Unlike the overload above, this one reads rows from the named entry collection rather
        // than through model.getValue.
        int[][] result = new int[2][];

        // 分录标识为空时，所有选中行都视为不在管辖范围内
        if (StringUtils.isEmpty(entryentityFlag)){
            result[1]=selectRows;
            return result;
        }

        // Reads the same cache entry as the deprecated overload, but into a set so each membership
        // test is constant time.
        String cacheType = CacheMrg.getTypeAdminChargeUsers();
        Set<Long> adminChargeUsersSet = new HashSet<>(1);
        String cacheKey = String.valueOf(currUserId);
        String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
        if (StringUtils.isEmpty(cachedStr)) {
            UserScopeResult adminChargeUser = getAdminChargeUser(currUserId, true);
            adminChargeUsersSet.addAll(adminChargeUser.getUserIDs());
            // The set, not a list, is serialized, so the cached array holds no duplicate ids and
            // parses back the same way in either overload.
            CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(adminChargeUsersSet));
        } else {
            List<Long> userIdsList = JSON.parseArray(cachedStr, Long.class);
            if (userIdsList != null) {
                adminChargeUsersSet.addAll(userIdsList);
            }
        }

        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        // If the entry does not exist, doc is null and every selected row falls into the in-scope
        // branch below.
        DynamicObjectCollection doc = model.getEntryEntity(entryentityFlag);
        for (int row : selectRows) {
            DynamicObject dyn = null;
            DynamicObject obj = null;
            String value = null;
            // An index past the end of the entry, or a missing row, is treated as in scope rather
            // than failing.
            if (doc != null && row < doc.size()){
                dyn = doc.get(row);
            }
            if (null == dyn){
                chargeRows.add(row);
                continue;
            }
            Long userId;
            if (StringUtils.isNotEmpty(userIdProperty)) {
                // With userIdProperty set, the id is taken as a string and parsed; a non-numeric
                // value throws NumberFormatException.
                value = dyn.getString(userIdProperty);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = Long.parseLong(value);
            } else {
                // Otherwise the user reference's primary key is used; a row with no user reference
                // is counted as in scope.
                obj = dyn.getDynamicObject(userDymProperty);
                if (obj == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = (Long)obj.getPkValue();
            }

            // Note that an empty charged-user set does not return early here, so every row that
            // has a user ends up out of scope.
            if (adminChargeUsersSet.contains(userId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        if (result[1] != null) {
            int dontChargeUsersCount = result[1].length;//不受当前管理员管辖的用户数量
            StringBuilder builder = new StringBuilder();
            int threshold = Math.min(dontChargeUsersCount, 3);//不超过3个用户
            if (dontChargeUsersCount <= 3) {
                builder.append(ResManager.loadKDString("用户", "AbstractPermissionServiceImpl_39", "bos-mservice-permission")).append("：");
            }
            for (int index = 0; index < threshold; index++) {
                // Only rows read from a non-null doc within its bounds can reach result[1], so
                // this lookup stays inside the collection.
                DynamicObject dyn = doc.get(result[1][index]);
                if (null != dyn){
                    // Names come from userDymProperty, even when ids came from userIdProperty.
                    DynamicObject user = dyn.getDynamicObject(userDymProperty);
                    if (user != null) {
                        String userName = user.getString("name");
                        builder.append("“").append(userName).append("”，");
                    }
                }
            }
            // Drops the final "，", or the "：" when no name was appended.
            builder.deleteCharAt(builder.length() - 1);//去除最后一个字符
            if (dontChargeUsersCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个用户", "AbstractPermissionServiceImpl_37", "bos-mservice-permission"), dontChargeUsersCount));
            }
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", opName));
            view.showErrorNotification(builder.toString());
        }
        return result;
    }

    /**
     * Delegates to PermCommonUtil and adds no caching or logic of its own.
     */
    public boolean hasEnableOldDataRule() {
        return PermCommonUtil.hasEnableOldDataRule();
    }

    @Override
    public List<AdminInfo> getTopAdminInfo() {
        return AdminGroupService.getTopAdminInfo();
    }

    @Override
    public QFilter getViewPermFilter(Long userId, String appId, String entityNum) {
        return PermFilterUtil.getViewPermFilter(userId, appId, entityNum);
    }

    /**
     * 为用户批量分配用户组，数据有变更时清除权限缓存。
     *
     * @param req 请求参数
     * @return 分配结果
     */
    @Override
    public PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
        // A code of -1 is returned as is, and no cache is touched.
        PermResult permResult = UserGroupService.userAssignUserGroup(req);
        if (-1 == permResult.getCode()) {
            return permResult;
        }
        Map<String, Object> dataMap = (Map<String, Object>)permResult.getData();
        // The delegate reports in its data map whether any assignment actually changed.
        boolean dataChange = (Boolean)dataMap.get("dataChange");
        if (dataChange) {
            // Clearing all caches also drops the admin-charge entries used by the check methods,
            // so the next check refetches the scope.
            CacheMrg.clearAllCache();
            //同时清除是否启用老管理员的缓存
            CacheMrg.clearHasEnableOldAdmin();
        }
        return permResult;
    }

    /**
     * 为用户分配用户组，同时记录程序日志和操作日志。
     */
    @Override
    public PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq) {
        // Unlike userAssignUserGroup, this variant clears no cache here; it returns whatever
        // UserGroupService produces.
        return UserGroupService.userAssignUserGroupWithPermLog(reqList, permLogReq);
    }

    /**
     * 该接口用来为用户组批量分配用户的对应关系
     */
    @Override
    public PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
        // Same flow as userAssignUserGroup: failure (-1) returns untouched, and a reported data
        // change clears every permission cache.
        PermResult permResult = UserGroupService.userGroupsAssignUser(req);
        if (-1 == permResult.getCode()) {
            return permResult;
        }
        Map<String, Object> dataMap = (Map<String, Object>)permResult.getData();
        boolean dataChange = (Boolean)dataMap.get("dataChange");
        if (dataChange) {
            CacheMrg.clearAllCache();
            //同时清除是否启用老管理员的缓存
            CacheMrg.clearHasEnableOldAdmin();
        }
        return permResult;
    }

    /**
     * 为用户组分配用户，同时记录程序日志和操作日志。
     */
    @Override
    public PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
        // Passes straight through, with no cache clearing in this class.
        return UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
    }

    /**
     * 获取用户组和用户对应关系
     *
     * @param usrGrpIdSet 用户组Id集合
     * @return 用户组ID和用户ID的Map集合
     */
    @Override
    public Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
        // Delegates the group-to-users lookup to UserGroupService unchanged.
        return UserGroupService.getGrpIdUIdSetMap(usrGrpIdSet);
    }

    /**
     * 获取用户与用户组对应关系
     *
     * @param userIdSet 用户ID集合
     * @return 用户ID和用户组ID的Map集合
     */
    @Override
    public Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
        return UserGroupService.getUIdGrpIdSetMap(userIdSet);
    }

    /**
     * 根据方案和业务数据进行解密
     * @param schemeId     方案id
     * @param bizData      业务数据
     * @return json数据
     */
    @Override
    public JSONObject decryptData(long schemeId, String bizData) {
        // The service is looked up by name on every call rather than held in a field.
        EncryptSchemeService service = (EncryptSchemeService)ServiceFactory.getService("EncryptSchemeService");
        return service.decrypt(schemeId, bizData);
    }

    /**
     * 根据方案和业务数据进行解密，批量处理
     * @param bizData   按方案区分的业务数据
     * @return 解密结果
     */
    @Override
    public SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData) {
        EncryptSchemeService service = (EncryptSchemeService)ServiceFactory.getService("EncryptSchemeService");
        // The false flag selects decryption in dataProcessing; the batch encryptData below passes
        // true for the same call.
        return service.dataProcessing(bizData, false);
    }

    /**
     * 使用指定的方案对业务进行加密
     * @param schemeId     方案id
     * @param bizData      业务数据
     * @return json数据
     */
    @Override
    public JSONObject encryptData(long schemeId, String bizData) {
        EncryptSchemeService service = (EncryptSchemeService)ServiceFactory.getService("EncryptSchemeService");
        // Single-value encryption under one scheme id, the counterpart of decrypt above.
        return service.encrypt(schemeId, bizData);
    }

    /**
     * 根据方案和业务数据进行加密，批量处理
     * @param bizData   按方案区分的业务数据
     * @return 加密结果
     */
    @Override
    public SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData) {
        EncryptSchemeService service = (EncryptSchemeService)ServiceFactory.getService("EncryptSchemeService");
        // The true flag selects encryption; the input map groups privacy data by scheme, as in the
        // batch decryption.
        return service.dataProcessing(bizData, true);
    }



    @Override
    public List<DynamicObject> getSchemes() {
        // The scheme list and scheme checks come from SchemeUtil, not EncryptSchemeService.
        return SchemeUtil.getSchemes();
    }

    @Override
    public boolean checkSchemeEnable(long schemeId) {
        return SchemeUtil.checkSchemeEnable(schemeId);
    }

    @Override
    public JSONObject generateSignature(String data, long schemeId) {
        // The generateSignature overloads take either a string or a string map, and pick the
        // scheme by id, by number, or by tenant and account. Each forwards unchanged to the
        // matching SchemeUtil method.
        return SchemeUtil.generateSignature(data, schemeId);
    }

    @Override
    public JSONObject generateSignature(String data, String schemeNumber) {
        return SchemeUtil.generateSignature(data, schemeNumber);
    }

    @Override
    public JSONObject generateSignature(String data, String tenantId, String accountId) {
        return SchemeUtil.generateSignature(data, tenantId, accountId);
    }

    @Override
    public JSONObject generateSignature(Map<String, String> data, long schemeId) {
        return SchemeUtil.generateSignature(data, schemeId);
    }

    @Override
    public JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        return SchemeUtil.generateSignature(data, schemeNumber);
    }

    @Override
    public JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
        return SchemeUtil.generateSignature(data, tenantId, accountId);
    }

    @Override
    public long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
        // algorithm and length are passed through as given; this method does not validate them.
        return SchemeUtil.addNewScheme(schemeNumber, schemeName, algorithm, length);
    }

    @Override
    public Map<String, List<Integer>> getSupportAlgorithms() {
        // Returns what SchemeUtil reports, keyed by string with integer lists as values.
        return SchemeUtil.getSupportAlgorithms();
    }

    @Override
    public String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        // sbNotMatchTips is handed to OperationRuleObjCache, so any tips it appends are visible to
        // the caller afterwards.
        return OperationRuleObjCache.getSpecialDataPermScript(appId, entityNum, operationKey, sbNotMatchTips);
    }

    /**
     * 通用角色分配用户，未指定来源描述的分配项使用默认描述。
     */
    public PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
        // Only add items are touched; they are changed in place on the caller's request objects
        // before delegation. A null or empty list skips straight to UserRoleService.
        if (!CollectionUtils.isEmpty(reqList)) {
            for (RoleAssignUserDimReq roleAssignUserDimReq : reqList) {
                List<UserDimReq> addList = roleAssignUserDimReq.getAddList();
                if (!CollectionUtils.isEmpty(addList)) {
                    addList.stream().forEach(userDimReq -> {
                        String fromTypeDesc = userDimReq.getFromTypeDesc();
                        if (StringUtils.isEmpty(fromTypeDesc)) {
                            // An item with a null or empty description gets the fixed localized
                            // text, while a supplied description is kept.
                            userDimReq.setFromTypeDesc(ResManager.loadKDString("通用角色分配用户接口。", "AbstractPermissionServiceImpl_55", "bos-mservice-permission"));
                        }
                    });
                }
            }
        }
        return UserRoleService.roleAssignUserDim(reqList, permLogReq);
    }

    /**
     * 用户分配通用角色，未指定来源描述的分配项使用默认描述。
     */
    public PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
        // Mirrors roleAssignUserDim: add items without a source description get the default in
        // place before UserRoleService is called.
        if (!CollectionUtils.isEmpty(reqList)) {
            for (UserAssignDimRoleReq userAssignDimRoleReq : reqList) {
                List<DimRoleReq> addList = userAssignDimRoleReq.getAddList();
                if (!CollectionUtils.isEmpty(addList)) {
                    addList.stream().forEach(dimRoleReq -> {
                        String fromTypeDesc = dimRoleReq.getFromTypeDesc();
                        if (StringUtils.isEmpty(fromTypeDesc)) {
                            dimRoleReq.setFromTypeDesc(ResManager.loadKDString("用户分配通用角色接口。", "AbstractPermissionServiceImpl_54", "bos-mservice-permission"));
                        }
                    });
                }
            }
        }
        return UserRoleService.userAssignDimRole(reqList, permLogReq);
    }

    public PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
        // Passes the before and after states, the affected user ids and the log request to
        // DrService unchanged.
        return DrService.justDrPermLog(pre, after, userIdSet, permLogReq);
    }

	/*
	 * Exposes permission administration (admin membership, admin groups, group permissions, business
	 * roles) and permission lookups as the PermissionService entry point. The two admin-editing
	 * methods build DynamicObject records, wrap them in a PermOperationReq and run it through
	 * CommonService.genOperateOptionAndExec. Each request asks for a permission log entry and a full
	 * cache clear, so every change is recorded and cached permission data is refreshed. Those two
	 * methods turn any exception into a generic failure result and never throw. The remaining methods
	 * pass calls straight through to cache and BizRoleService helpers and hold no state of their own.
	 */
	/**
	 * Abstract and holding no instance fields, so concrete subclasses inherit all of this behaviour
	 * and can be shared across threads without extra state.
	 */
	@Override
    public PermResult addOrDelAdmin(Set<Long> userIds , Long adminGroupId , boolean add){
		try{
			// A null or empty user set, or a null or zero group id, skips all work and returns an
			// ok result. Callers therefore cannot tell this case apart from a real change.
			if(null != userIds && !userIds.isEmpty() && null!=adminGroupId && !Objects.equals(0L,adminGroupId)){
				PermResult result;
				if(add) {
					List<DynamicObject> saveList = new ArrayList<>(10);
					// Each user gets its own perm_useradmingroup row with user and group loaded by
					// id. The group is reloaded for every user. Because the input is a Set, no
					// user id appears twice in one save.
					userIds.forEach(primaryKeyValue -> {
						DynamicObject userAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
						userAdminGroup.set("user", BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_user", "id, number, name"));
						userAdminGroup.set("usergroup", BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup", "id, number, name"));
						saveList.add(userAdminGroup);
					});
					// The save runs as a normal operation on perm_useradmingroup. Log type
					// "admin_add" and the interface method name tag the permission log entry.
					// NeedClearAllCache "1" refreshes cached permissions after the membership
					// change.
					PermOperationReq req = PermBuilder.of(PermOperationReq::new)
							.with(PermOperationReq::setOperEntnum,"perm_useradmingroup")
							.with(PermOperationReq::setOperationKey ,"save")
							.with(PermOperationReq::setDataEntities ,saveList.toArray(new DynamicObject[saveList.size()]) )
							.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
							.with(PermOperationReq::setNeedClearAllCache,"1")
							.with(PermOperationReq::setPermLogBusiType,"admin_add")
							.with(PermOperationReq::setPermLogOp ,"save")
							.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getAdd())
							.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdmin")
							.build();
					PermResult permResult = CommonService.genOperateOptionAndExec(req);
					// On success the operation's own result is replaced by a fixed localized
					// message. On failure the operation's result is returned unchanged, so its
					// error details reach the caller.
					if(permResult.isOk()){
						result=  PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。", "AbstractPermissionServiceImpl_46",
								"bos-mservice-permission", new Object[0])));
					}else{
						result= permResult;
					}
				}else{
					// Only the ids of rows matching both this group and one of the given users are
					// loaded. Users who are not in the group are ignored, so the delete may
					// receive an empty array.
					DynamicObject[] dynArr = BusinessDataServiceHelper.load("perm_useradmingroup", "id" ,
							new QFilter[]{
									new QFilter("usergroup", "=", adminGroupId),
									new QFilter("user", "in", userIds) });

					PermOperationReq req = PermBuilder.of(PermOperationReq::new)
							.with(PermOperationReq::setOperEntnum,"perm_useradmingroup")
							.with(PermOperationReq::setOperationKey ,"delete")
							.with(PermOperationReq::setDataEntities ,dynArr)
							.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
							.with(PermOperationReq::setNeedClearAllCache,"1")
							.with(PermOperationReq::setPermLogBusiType,"admin_del")
							.with(PermOperationReq::setPermLogOp ,"delete")
							.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getDel())
							.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdmin")
							.build();
					PermResult permResult = CommonService.genOperateOptionAndExec(req);
					if(!permResult.isOk()){
						result = permResult;
					}else{
						result = PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。", "AbstractPermissionServiceImpl_47",
								"bos-mservice-permission", new Object[0])));
					}
				}
				return result;
			}
			else{
				return  PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。", "AbstractPermissionServiceImpl_46",
						"bos-mservice-permission", new Object[0])));
			}
		}catch (Exception e){
			// Any exception in either branch, including failed loads, ends here. The stack trace
			// is logged and only a generic localized failure goes back to the caller.
			logger.warn("PermissionServiceImpl.addOrDelAdmin error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。",
					"AbstractPermissionServiceImpl_48", "bos-mservice-permission", new Object[0]));
		}
	}

	@Override
    public PermResult addOrDelAdminGroup(String type , AdminGroupReq adminGroupInfo){
		// The type string selects add, update or delete by comparing it with the OperationTypeEnum
		// codes. Any other value, including null, gets a failure result.
		try{
			// 新增
			if(OperationTypeEnum.ADD.getCode().equals(type)){
				// 父节点
				Long parentGroupId = adminGroupInfo.getParent();
				// Add mode takes longnumber, level, admin scheme and admin type from the parent
				// group. The new group therefore always sits inside the parent's scheme and type.
				DynamicObject parentAdminGroup = BusinessDataServiceHelper.loadSingle(parentGroupId ,
						"perm_admingroup");
				// 父节点编码
				String parentLongNumber = parentAdminGroup.getString("longnumber");
				// 父节点级别
				Long parentLevel = parentAdminGroup.getLong("level");
				// 管理员方案
				Long adminSchemeId = parentAdminGroup.getLong("adminscheme.id");
				// 管理员类型
				Long adminTypeId = parentAdminGroup.getLong("admintype.id");
				// 新建管理员分组
				DynamicObject newAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
				// 管理员分组名称
				String name = adminGroupInfo.getName();
				// 管理员分组编码
				String number = adminGroupInfo.getNumber();
				// Both name and number must be non-empty before anything is built. Otherwise the
				// failure message includes the number and name that were given.
				if(StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)){
					newAdminGroup.set("name" , name);
					newAdminGroup.set("number" , number);
					// The long number extends the parent's path. For example, parent "root.a" and
					// number "b" give "root.a.b".
					newAdminGroup.set("longnumber", parentLongNumber + "." + number);
					newAdminGroup.set("parent", parentAdminGroup);
					String description = adminGroupInfo.getDescription();
					if(description != null){
						newAdminGroup.set("description", description);
					}
					// When the parent group is a domain group, the new group is forced to be a
					// domain group with the parent's domain. Any domain in the request is ignored.
					boolean parentIsDomain = parentAdminGroup.getBoolean("isdomain");
					if(!parentIsDomain) {
						// Otherwise the group becomes a domain group only when the request asks
						// for it. In that case the requested domain id is stored as given.
						boolean isDomain = adminGroupInfo.domainGroup();
						if(isDomain){
							newAdminGroup.set("isdomain", true);
							newAdminGroup.set("domain", adminGroupInfo.getDomain());
						}
					}else {
						Long parentDomainId = parentAdminGroup.getLong("domain.id");
						newAdminGroup.set("isdomain", true);
						newAdminGroup.set("domain", parentDomainId);
					}
					// A new group is always created as a leaf one level below its parent. For
					// example, a parent at level 2 gives level 3.
					newAdminGroup.set("isleaf", true);
					newAdminGroup.set("level" ,parentLevel + 1L);
					newAdminGroup.set("status", "C");
					newAdminGroup.set("adminscheme", adminSchemeId);
					newAdminGroup.set("admintype", adminTypeId);
					newAdminGroup.set("enable", "1");
					// The id is generated up front so it can also serve as masterid and be
					// returned to the caller once the save succeeds.
					Long newGroupId = DB.genLongId("t_perm_admingroup");
					newAdminGroup.set("id", newGroupId);
					newAdminGroup.set("masterid", newGroupId);
					PermOperationReq req = PermBuilder.of(PermOperationReq::new)
							.with(PermOperationReq::setOperEntnum,"perm_admingroup")
							.with(PermOperationReq::setOperationKey ,"save")
							.with(PermOperationReq::setDataEntities ,new DynamicObject[]{newAdminGroup})
							.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
							.with(PermOperationReq::setNeedClearAllCache,"1")
							.with(PermOperationReq::setPermLogBusiType,"admingroup_add")
							.with(PermOperationReq::setPermLogOp ,"save")
							.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getAdd())
							.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdminGroup")
							.with(PermOperationReq::setAlreadyCheckBusiParam,"1")
							.build();
					PermResult permResult = CommonService.genOperateOptionAndExec(req);
					if(permResult.isOk()){
						// The result of a successful add carries the new group id, not a message.
						return PermResult.ok(newGroupId);
					}else {
						return permResult;
					}
				}else{
					return PermResult.fail(String.format(ResManager.loadKDString("新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。",
							"AbstractPermissionServiceImpl_49", "bos-mservice-permission", new Object[0]), number, name));
				}
			}else if(OperationTypeEnum.UPDATE.getCode().equals(type)){
				// 更新
				Long adminGroupId = adminGroupInfo.getId();
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle(adminGroupId , "perm_admingroup");
				String name = adminGroupInfo.getName();
				// Update only overwrites name when it is non-empty. A null description leaves the
				// stored one alone, while an empty string is written and clears it.
				if(StringUtils.isNotEmpty(name)) {
					adminGroup.set("name", name);
				}
				String description = adminGroupInfo.getDescription();
				if(description != null){
					adminGroup.set("description", description);
				}
				boolean parentIsDomain = adminGroup.getBoolean("parent.isdomain");
				// The domain flag is only ever set to true here. Passing domainGroup false leaves
				// existing isdomain and domain values unchanged, and nothing changes at all when
				// the group's parent is a domain group.
				if(!parentIsDomain) {
					boolean isDomain = adminGroupInfo.domainGroup();
					if(isDomain){
						adminGroup.set("isdomain", true);
						adminGroup.set("domain", adminGroupInfo.getDomain());
					}
				}
				PermOperationReq req = PermBuilder.of(PermOperationReq::new)
						.with(PermOperationReq::setOperEntnum,"perm_admingroup")
						.with(PermOperationReq::setOperationKey ,"save")
						.with(PermOperationReq::setDataEntities ,new DynamicObject[]{adminGroup})
						.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
						.with(PermOperationReq::setNeedClearAllCache,"1")
						.with(PermOperationReq::setPermLogBusiType,"admingroup_modify")
						.with(PermOperationReq::setPermLogOp ,"save")
						.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getUpdate())
						.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdminGroup")
						.with(PermOperationReq::setAlreadyCheckBusiParam,"1")
						.build();
				PermResult permResult = CommonService.genOperateOptionAndExec(req);
				if(permResult.isOk()){
					return  PermResult.ok( new StringBuilder(ResManager.loadKDString("保存成功。", "AbstractPermissionServiceImpl_50",
							"bos-mservice-permission", new Object[0])));
				}else {
					return permResult;
				}
			}else if(OperationTypeEnum.DELETE.getCode().equals(type)){
				// 删除操作
				Long adminGroupId = adminGroupInfo.getId();
				PermOperationReq req = PermBuilder.of(PermOperationReq::new)
						.with(PermOperationReq::setOperEntnum,"perm_admingroup")
						.with(PermOperationReq::setOperationKey ,"delete")
						.with(PermOperationReq::setDataEntities ,new DynamicObject[]{BusinessDataServiceHelper.loadSingle(adminGroupId , "perm_admingroup")})
						.with(PermOperationReq::setEntSavePermlog,Boolean.TRUE)
						.with(PermOperationReq::setNeedClearAllCache,"1")
						.with(PermOperationReq::setPermLogBusiType,"admingroup_del")
						.with(PermOperationReq::setPermLogOp ,"delete")
						.with(PermOperationReq::setPermLogOpbtn,ConstantsHelper.getDel())
						.with(PermOperationReq::setPermLogInterfaceMethod,"AbstractPermissionServiceImpl.addOrDelAdminGroup")
						.with(PermOperationReq::setAlreadyCheckBusiParam,"1")
						.build();
				PermResult permResult = CommonService.genOperateOptionAndExec(req);
				if(permResult.isOk()) {
					return  PermResult.ok(  new StringBuilder(ResManager.loadKDString("删除成功。", "AbstractPermissionServiceImpl_47",
							"bos-mservice-permission", new Object[0])));
				}else{
					return permResult;
				}
			}else{
                // Reached for any type that matches none of the three operation codes.
                return PermResult.fail(ResManager.loadKDString("无当前操作类型type=%s", "AbstractPermissionServiceImpl_53",
                        "bos-mservice-permission", new Object[]{type}));
			}
		}catch (Exception e){
			logger.warn("PermissionServiceImpl.addOrDelAdminGroup error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。",
					"AbstractPermissionServiceImpl_48", "bos-mservice-permission", new Object[0]));
		}
	}

	@Override
    public PermResult saveAdminGroupPerm(String type , Long adminGroupId , Set<String> addPerms, Set<String> delPerms){
		// Add/delete permission handling is delegated entirely to AdminGroupService, including its
		// own validation and result building.
		return AdminGroupService.saveAdminGroupPerm(type , adminGroupId , addPerms , delPerms);
	}

	@Override
	public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String dimType) {
		// The span is tagged with the query inputs so traces can be filtered by user, app and
		// dimension type. Try-with-resources closes the span even if the cache lookup throws.
		try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("dimType", dimType);
			return UserHasPermDimObjCache.getUserHasPermDimObjs(userId, appId, dimType);
		}
	}

	@Override
	public Map<String, Boolean> getMultiPermItemInfos(long pUserId, String pAppId, String pFormNum) {
		// Returns a map keyed by permission item for the whole form, built by BatchCheckPermCache.
		return BatchCheckPermCache.getMultiPermItemInfos(pUserId, pAppId, pFormNum);
	}

	@Override
	public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pAppId, String pFormNum, Set<String> pPermItems) {
		// Same batch cache as above, but limited to the permission items the caller supplies.
		return BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pAppId, pFormNum, pPermItems);
	}


	/**
	 * This and the following business-role methods are direct pass-throughs to BizRoleService.
	 * Filtering, validation and persistence all happen there.
	 */
	public BizRoleInfo[] queryBizRoles(QFilter q) {
		return BizRoleService.queryBizRoles(q);
	}

	public BizRoleInfo getBizRoleInfoById(Long bizRoleId) {
		return BizRoleService.getBizRoleInfoById(bizRoleId);
	}

	public List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
		return BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
	}

	public List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId) {
		return BizRoleService.getBizRoleDisPermByBizRoleId(bizRoleId);
	}

	public List<Long> getUsersByBizRoleID(Long bizRoleId) {
		return BizRoleService.getUsersByBizRoleID(bizRoleId);
	}

	public List<Long> getUsersByBizRoleNum(String bizRoleNum) {
		return BizRoleService.getUsersByBizRoleNum(bizRoleNum);
	}

	public List<Long> getBizRolesByUserID(Long userID) {
		return BizRoleService.getBizRolesByUserID(userID);
	}

	/**
	 * The boolean and modify methods report success through their return value. The caller's
	 * StringBuilder is passed on so BizRoleService can add processing details to it.
	 */
	public boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
		return BizRoleService.newBizRole(bizRoleInfo, processInfo);
	}

	public boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo) {
		return BizRoleService.modifyBizRole(bizRoleInfo, processInfo);
	}

	public boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo) {
		return BizRoleService.modifyBizRoleCommRoles(bizRoleId, commonRoleList, processInfo);
	}

	public boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo) {
		return BizRoleService.modifyBizRoleOrgs(bizRoleId, bizRoleOrgList, processInfo);
	}

	/**
	 * addOrRemove is forwarded unchanged. Its meaning for granting versus revoking is set by
	 * BizRoleService.
	 */
	public boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo) {
		return BizRoleService.bizRoleAssignFuncPerm(bizRoleId, bizRolePermList, addOrRemove, processInfo);
	}

	public boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo) {
		return BizRoleService.bizRoleDisFuncPerm(bizRoleId, bizRoleDisPermList, addOrRemove, processInfo);
	}

	/**
	 * assignInfo maps business role ids to Object arrays whose layout BizRoleService defines. The
	 * same shape is used by bizRoleBundleUser, keyed by user id instead.
	 */
	public boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
		return BizRoleService.userBundleBizRole(userId, assignInfo, processInfo);
	}

	public boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo) {
		return BizRoleService.userUnBundleBizRole(userId, bizRoleIds, processInfo);
	}

	public boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo) {
		return BizRoleService.bizRoleBundleUser(bizRoleId, assignInfo, processInfo);
	}

	/**
	 * Takes the reverse direction of userUnBundleBizRole: users are unbound from one role rather
	 * than roles from one user.
	 */
	public boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo) {
		return BizRoleService.bizRoleUnBundleUser(bizRoleId, userIds, processInfo);
	}

	/*
	 * Answers permission queries by handing each call to a static helper or cache, such as
	 * business-role, batch-check, data-rule, entity-map, upgrade, app and form helpers, and adds
	 * little logic of its own. Three lookups (multi-item checks and the two special data-permission
	 * queries) wrap their delegate in an ObserveRecord with a 500 cost threshold and close it in a
	 * finally block. A few methods do local work: resolving entity metadata before delegating,
	 * deciding anonymous access from the request context, and flattening the current user's
	 * usable-entity tree and permitted orgs into sets. No instance state is kept, so each call reads
	 * the request context and helpers afresh.
	 */
	/**
	 * Abstract: checkUserEntFuncPerm and getHasPermUsedOrgs call hasSpecificPerm and getAllPermOrgs on
	 * this instance, so the concrete implementation's behaviour decides their results.
	 */
   /**
    * The business-role operations below forward unchanged. pProcessInfo is a shared StringBuilder,
    * so any text the service appends is visible to the caller after the call returns.
    */
   public boolean clearBizRoleUserBundingByBizRoleId(Long pBizRoleId, StringBuilder pProcessInfo) {
      return BizRoleService.clearBizRoleUserBundingByBizRoleId(pBizRoleId, pProcessInfo);
   }

   public boolean clearBizRoleUserBundingByUserId(Long pUserId, StringBuilder pProcessInfo) {
      return BizRoleService.clearBizRoleUserBundingByUserId(pUserId, pProcessInfo);
   }

   public boolean delBizRoleById(Long pBizRoleId, StringBuilder pProcessInfo) {
      return BizRoleService.delBizRoleById(pBizRoleId, pProcessInfo);
   }

   public boolean delBizRoleByNum(String pBizRoleNum, StringBuilder pProcessInfo) {
      return BizRoleService.delBizRoleByNum(pBizRoleNum, pProcessInfo);
   }

   /**
    * Convenience overload that always asks for the menu/app check by passing true.
    */
   public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems) {
      return this.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, true);
   }

   public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems, boolean pNeedCheckMenuApp) {
      // Labels are strings, so String.valueOf turns a null pPermItems into the text "null" instead
      // of failing.
      Map<String, String> observeLabels = new HashMap();
      observeLabels.put("pUserId", String.valueOf(pUserId));
      observeLabels.put("pFormNum", pFormNum);
      observeLabels.put("pPermItems", String.valueOf(pPermItems));
      // Starts the observation before the work so the record covers the whole delegate call; the
      // null Long is passed through as given.
      ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_op_check_multipermitem", null, observeLabels);
      Throwable primaryError = null;

      Map result;
      try {
         // The threshold is set inside the try, so a failure here still reaches the finally that
         // closes the record.
         observe.setCostThreshold(500L);
         result = BatchCheckPermCache.checkMultiPermItemInfos(pUserId, pFormNum, pPermItems, pNeedCheckMenuApp);
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         // Guards the close in case startRecord returned no record.
         if (observe != null) {
            if (primaryError != null) {
               // When the call already failed, a close failure is attached as suppressed so the
               // original error is the one that propagates.
               try {
                  observe.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               // On the success path an exception from close propagates and the computed result is
               // not returned.
               observe.close();
            }
         }

      }

      return result;
   }

   /**
    * Deprecated entity-map operations forward unchanged to EntityMapHelper.
    */
   @Deprecated
   public String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId) {
      return EntityMapHelper.changeCheckPermEntity(pSrcEntNum, pSrcAppId);
   }

   @Deprecated
   public List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
      return EntityMapHelper.getAllCheckPermEntityMap();
   }

   @Deprecated
   public PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd) {
      return EntityMapHelper.saveCheckPermEntMap(pEntityMapList, isAdd);
   }

   /**
    * The three upgrade entry points pass their Object[] rows through as-is; the row layout is
    * whatever each upgrade utility expects.
    */
   public PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo) {
      return AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewMapList, pProcessInfo);
   }

   public PermResult appendPermItemAuthByAppUpgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder pProcessInfo) {
      return AppendPermItemAuthByAppUpgradeUtil.upgrade(needAppendAppEntPermItemMapList, pProcessInfo);
   }

   public PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo) {
      return AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList, pProcessInfo);
   }

   public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      // Returns the data-rule cache's list directly, with no copy or null check.
      return DataRuleCache.getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
   }

   public List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      // Resolves metadata from entityNum as given, then calls the IDataEntityType overload through
      // this, so an override of that overload also applies here.
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      return this.getHasPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
   }

   public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      return DataRuleCache.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
   }

   public List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      // Same resolution as the permitted-ids variant: entityNum is used directly as the entity
      // type key.
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      return this.getNoPermPkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
   }

   public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      return DataRuleCache.getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
   }

   public Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam) {
      // Unlike the has/no-permission variants, this overload first maps the form number to its
      // entity type id through the form config, then loads metadata for that id. The parameter is
      // reassigned, so the original form number is not used after this line.
      entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
      IDataEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      return this.getAblePkIdsForMulBdProp(userId, appId, dataEntityType, mulBaseDataPropKey, selectedPkIds, dimObjIds, customParam);
   }

   public Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam) {
      return DataRuleCache.getMulBdPropKeysByHasSetDataRule(userId, appId, entityNum, customParam);
   }

   public boolean existsMulBdPropDataRule(long userId, String appId, String entityNum, String mulBdPropKey, Map<String, Object> customParam) {
      // The string overload resolves a MainEntityType and widens it to the IDataEntityType
      // overload.
      MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
      return this.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
   }

   public boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam) {
      return DataRuleCache.existsMulBdPropDataRule(userId, appId, dataEntityType, mulBdPropKey, customParam);
   }

   public List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp) {
      return AdminSchemeHelper.queryAllSysApp(returnNum, includeSpecificApp);
   }

   public Map<String, String> getExtAppAndOrgnlAppRel(GetExtAppAndOrgnlAppRelReq req) {
      // Only the request's app id set is passed on; other request fields are ignored here.
      return AppHelper.getExtAppAndOrgnlAppRel(req.getAppIdSet());
   }

   public Map<String, String> getAppIdByFormNum(GetAppIdByFormNumReq req) {
      // A null or empty entity set becomes an empty list, so the helper never receives null;
      // otherwise the set is copied into a new list.
      List<String> entNumList = CollectionUtils.isEmpty(req.getEntityNumSet()) ? new ArrayList(0) : new ArrayList(req.getEntityNumSet());
      return FormHelper.getAppIdByFormNum(entNumList);
   }

   public Map<String, PermissionControlType> getPermControlType() {
      return PermCommonUtil.getPermControlType();
   }

   public PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList) {
      return PermUpgradeService.upgradePreProcess(fileList);
   }

   public boolean notNeedCheckPermForEntityInApp(String pCurViewAppId, String pEntityNum) {
      return AppHelper.notNeedCheckPermForEntityInApp(pCurViewAppId, pEntityNum);
   }

   public List<String> getAllCheckPermAppIds(String pFormNum) {
      return PermCommonUtil.getAllCheckPermAppIds(pFormNum);
   }

   public Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMap(DynamicObject[] dynArr) {
      return FormHelper.getDynCheckDimObjParamMap(dynArr);
   }

   public Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entNum, Set<Object> pkIdSet) {
      return FormHelper.getPkCheckDimObjParamMap(entNum, pkIdSet);
   }

   /**
    * Same observation pattern as checkMultiPermItemInfos, under its own metric name and with the
    * operation key among the labels.
    */
   public PermResult getSpecialDataPermScript(Long userId, String appId, String entityNum, String operationKey) {
      Map<String, String> observeLabels = new HashMap();
      observeLabels.put("userId", String.valueOf(userId));
      observeLabels.put("appId", appId);
      observeLabels.put("entityNum", entityNum);
      observeLabels.put("operationKey", operationKey);
      ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_specialdataperm_getscript", null, observeLabels);
      Throwable primaryError = null;

      PermResult result;
      try {
         observe.setCostThreshold(500L);
         result = OperationRuleObjCache.getSpecialDataPermScript(userId, appId, entityNum, operationKey);
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (observe != null) {
            if (primaryError != null) {
               try {
                  observe.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               observe.close();
            }
         }

      }

      return result;
   }

   /**
    * Mirrors getSpecialDataPermScript but asks the operation-rule cache for the filter form, under
    * a separate metric name.
    */
   public PermResult getSpecialDataPermFilter(Long userId, String appId, String entityNum, String operationKey) {
      Map<String, String> observeLabels = new HashMap();
      observeLabels.put("userId", String.valueOf(userId));
      observeLabels.put("appId", appId);
      observeLabels.put("entityNum", entityNum);
      observeLabels.put("operationKey", operationKey);
      ObserveRecord observe = ObserveReporter.startRecord("bos", "permission", "bos_perm_specialdataperm_getfilter", null, observeLabels);
      Throwable primaryError = null;

      PermResult result;
      try {
         observe.setCostThreshold(500L);
         result = OperationRuleObjCache.getSpecialDataPermFilter(userId, appId, entityNum, operationKey);
      } catch (Throwable error) {
         primaryError = error;
         throw error;
      } finally {
         if (observe != null) {
            if (primaryError != null) {
               try {
                  observe.close();
               } catch (Throwable closeError) {
                  primaryError.addSuppressed(closeError);
               }
            } else {
               observe.close();
            }
         }

      }

      return result;
   }

   /**
    * Returns nothing; the caller's resultMap is handed to AdminPermService as the only channel for
    * per-item outcomes.
    */
   public void checkAdminPermItems(Long adminId, String appId, String formNum, Set<String> itemIds, Map<String, Boolean> resultMap) {
      AdminPermService.checkAdminPermItems(adminId, appId, formNum, itemIds, resultMap);
   }

   public DynamicObjectCollection getDimObjDoc(GetDimObjDocReq req) {
      // Delegates to DataPermission in the same package.
      return DataPermission.getDimObjDoc(req);
   }

   public boolean isAnonymousUserAccess(String formNum) {
      try {
         // A form number without a form config throws here, which the catch below turns into
         // false.
         String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
         MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
         // Both conditions must hold: the entity's control type enables anonymous-user control and
         // the request's user id string is "-1", compared ignoring case.
         if (met.getPermissionControlType().isAnonymousUserControl() && RequestContext.get().getUserId().equalsIgnoreCase("-1")) {
            return true;
         }
      } catch (Exception e) {
         logger.error(e);
      }

      // Also reached when the entity does not enable anonymous control or the user id differs.
      return false;
   }

   public List<QFilter> getPermAndBdCtrlFilter(String checkRightAppId, String formNum, Map<String, Object> customParam) {
      return PermFilterUtil.getPermAndBdCtrlFilter(checkRightAppId, formNum, customParam);
   }

   public Map<Long, Set<String>> getDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req) {
      return UserRoleCache.getDimIdRoleIdSetMap(req);
   }

   public Set<String> getUserEntNums() {
      // Always returns a set, possibly empty, never null.
      Set<String> result = new HashSet(8);
      long currUserId = RequestContext.get().getCurrUserId();
      // Restricts the lookup to the single entity type "DynamicFormModel".
      Set<String> entTypeListSet = Sets.newHashSet(new String[]{"DynamicFormModel"});
      // The third argument is left null, so no extra restriction is passed beyond user and entity
      // type.
      GetUsableEntitiesInfoReq usableEntitiesInfoReq = new GetUsableEntitiesInfoReq(currUserId, entTypeListSet, null);
      // Entities that carry no permission control are left out of the tree, so only
      // permission-controlled entities can appear in the result.
      usableEntitiesInfoReq.setNeedReturnNoPermCtrlEnt(false);
      String usableEntitiesInfoStr = FunctionPermission.getUsableEntitiesInfo(usableEntitiesInfoReq);
      // A null or empty response short-circuits to the empty set without parsing.
      if (StringUtils.isEmpty(usableEntitiesInfoStr)) {
         return result;
      } else {
         // The usable-entities tree nests apps under each root node and entities under each app.
         List<JSONObject> deserializedList = JSON.parseArray(usableEntitiesInfoStr, JSONObject.class);
         // parseArray can yield null or an empty list; both return the empty set.
         if (null != deserializedList && !deserializedList.isEmpty()) {
            Iterator rootIterator = deserializedList.iterator();

            while(rootIterator.hasNext()) {
               JSONObject jsonObject = (JSONObject)rootIterator.next();
               // Root nodes without a children array are skipped.
               JSONArray appArr = jsonObject.getJSONArray("children");
               if (null != appArr && !appArr.isEmpty()) {
                  Iterator appIterator = appArr.iterator();

                  while(appIterator.hasNext()) {
                     Object app = appIterator.next();
                     // Non-object entries in the children arrays are ignored rather than cast, so
                     // malformed nodes cannot throw here.
                     if (app instanceof JSONObject) {
                        JSONArray entArr = ((JSONObject)app).getJSONArray("children");
                        if (null != entArr && !entArr.isEmpty()) {
                           Iterator entIterator = entArr.iterator();

                           while(entIterator.hasNext()) {
                              Object ent = entIterator.next();
                              if (ent instanceof JSONObject) {
                                 JSONObject entJson = (JSONObject)ent;
                                 // Ids are collected into a set, so an entity listed under two
                                 // apps, for example under app A and app B, is added once; an
                                 // entity node without an id key adds null.
                                 result.add(entJson.getString("id"));
                              }
                           }
                        }
                     }
                  }
               }
            }

            return result;
         } else {
            return result;
         }
      }
   }

   public boolean checkUserEntFuncPerm(String entNum, String permItemId) {
      // Passes a null app id, so the check is not tied to any particular app.
      return this.hasSpecificPerm(RequestContext.get().getCurrUserId(), null, entNum, permItemId);
   }

   public Set<BaseDataInfo> getHasPermUsedOrgs(String entNum, String permItemId) {
      // Always returns a set, possibly empty.
      Set<BaseDataInfo> result = new HashSet(8);
      long currUserId = RequestContext.get().getCurrUserId();
      // The fixed arguments are passed exactly as shown; only entNum and permItemId vary.
      HasPermOrgResult allPermOrgs = this.getAllPermOrgs(currUserId, null, "15", false, "", entNum, permItemId);
      // With all-org permission every org known to OrgHelper is returned, rather than a listed
      // subset.
      if (allPermOrgs.hasAllOrgPerm()) {
         wrapUserHasPermOrgSet(OrgHelper.getAllOrgMap(), result);
         return result;
      } else {
         // A null or empty list of permitted org ids yields the empty set without an org lookup.
         List<Long> hasPermOrgList = allPermOrgs.getHasPermOrgs();
         if (null != hasPermOrgList && !hasPermOrgList.isEmpty()) {
            wrapUserHasPermOrgSet(OrgHelper.getOrgMap(hasPermOrgList), result);
            return result;
         } else {
            return result;
         }
      }
   }

   /**
    * Appends to resSet in place; a null or empty map leaves it unchanged.
    */
   private static void wrapUserHasPermOrgSet(Map<Long, Org> orgMap, Set<BaseDataInfo> resSet) {
      if (null != orgMap && !orgMap.isEmpty()) {
         Iterator orgIterator = orgMap.entrySet().iterator();

         while(orgIterator.hasNext()) {
            Entry<Long, Org> orgKv = (Entry)orgIterator.next();
            Long orgId = orgKv.getKey();
            Org value = orgKv.getValue();
            // Skips the placeholder org id 0 and entries without org data.
            if (null != orgId && !Objects.equals(0L, orgId) && null != value) {
               // The id comes from the Org value's getOrgId(), not the map key, and is turned into
               // a string with String.valueOf; number and name are copied as stored on the Org.
               resSet.add(PermBuilder.of(BaseDataInfo::new)
                     .with((info, id) -> info.setId(id), String.valueOf(value.getOrgId()))
                     .with((info, number) -> info.setNumber(number), value.getOrgNumber())
                     .with((info, name) -> info.setName(name), value.getOrgName()).build());
            }
         }
      }

   }
}
