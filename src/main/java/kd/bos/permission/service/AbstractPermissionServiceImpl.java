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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.service.user.AdminPermService;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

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
    private static final String SYSTERM_TYPE = "bos-mservice-permission";
    private static final String USER_ID = "userId";
    private static final String ENTITY_NUM = "entityNum";
    private static final String PERM_ITEM_ID = "permItemId";
    private static final String APP_ID = "appId";
    private static final String ORG_ID = "orgId";
    private static final String DIM_TYPE = "dimType";
    private static final String ORG_VIEW = "orgView";
    private static final String DIM_OBJ_ID = "dimObjId";
    private static final String COPY_DIS_FUN_PERM = "copyDisFunPerm";
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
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
                "AbstractPermissionServiceImpl_0", SYSTERM_TYPE);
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
                return PermResult.fail(String.format(ResManager.loadKDString("非法的权限项：%s。", "AbstractPermissionServiceImpl_1", SYSTERM_TYPE), permItemId));
            }

            //3.1) 获取checkPerm appId，以下有部分操作需要用到
            // 为防止有人传入伪 appNum 先通过getAppIdFromSuspectedAppNum处理一遍
            String appId_tmp = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            // 若传入viewpageid "15"则置空orgViewType
            if("15".equals(orgViewType)){
                // Clearing the value lets "15" behave exactly like passing no view type.
                orgViewType = null;
            }
            // From here on entityNum holds the form config's entity type id, so every later lookup
            // uses the entity id rather than the form number.
            entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
            // checkPermAppId only drives the administrator branch and the app name in messages;
            // the dimension lookups below use appId_tmp.
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId_tmp, entityNum);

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
                            PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName)));
                } else if (isAdmin) { // 组织管理员
                    return (isAdmin ? PermResult.ok() :
                            PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName)));
                }
            }

            //4） 获取权限维度及维度主键字段
            String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
            // The dimension field key decides which branch follows: none means a dimension-free
            // check, otherwise the dimension type chooses the org or non-org path.
            String checkPermDimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNum);
            if (StringUtils.isEmpty(checkPermDimObjFieldKey)) {
                //4.1) 没有维度主键字段时，按无维度校验
                boolean b = this.checkPermission(userId, orgViewType, "DIM_NULL", 0L, appId_tmp, entityNum, permItemId) == 1;
                return (b ? PermResult.ok() :
                        PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName)));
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
                HasPermOrgResult result = this.getAllPermOrgs(userId, orgViewSet, appId_tmp, entityNum, permItemId);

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
                                + "可能是以下情况：\r\n1、授权组织被禁权；\r\n2、授权组织没有当前对象指定的组织职能类型。", "AbstractPermissionServiceImpl_3", SYSTERM_TYPE, permOrgFuncNameStr))
                );
            } else {
                //6.2) 如果是非组织的维度
                HasPermDimObjResult result = this.getHasPermDimObjs(userId, appId_tmp, entityNum, permItemId);
                if (result.hasAllDimObjPerm()) {
                    return PermResult.ok();
                }
                List<Long> hasPermDimObjs = result.getHasPermDimObjs();
                return (null != hasPermDimObjs && !hasPermDimObjs.isEmpty() ?
                        PermResult.ok() :
                        PermResult.fail(String.format(ResManager.loadKDString("您没有以下权限：\r\n%1$s-%2$s-%3$s。", "AbstractPermissionServiceImpl_2", SYSTERM_TYPE), appName, entityName, permItemName))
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
                sb.append(permOrgFuncName.getValue()).append(ResManager.loadKDString("、", "AbstractPermissionServiceImpl_5", SYSTERM_TYPE));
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
            HasPermOrgResult assistHasPermOrgResult = new HasPermOrgResultImpl(false, hasPermOrgs);
            result.setAssistDimension(assistHasPermOrgResult);

        }
        return result;
    }
}
