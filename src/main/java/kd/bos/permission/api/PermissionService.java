/*
 * Declares the permission service's operations and holds no state of its own. They cover
 * function-permission checks on a user, app, entity and permission item, and queries for permitted
 * orgs or dimension objects, returned as HasPermOrgResult, HasPermDimObjResult or bare id lists.
 * They also return data, operation and field rules as QFilter, DataRule or FieldControlRule, and
 * perform writes that assign roles, business roles and permissions, reporting through a boolean
 * plus a StringBuilder or through PermResult. Privacy-scheme encryption and signing complete the
 * set. Many overloads differ only in how many String arguments follow the user id, so the argument
 * count chooses the method.
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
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
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.permission.api.req.GetDimObjDocReq;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.PermissionControlType;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.model.PermRes;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.permission.model.perm.BaseDataInfo;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import kd.bos.permission.model.perm.req.app.GetExtAppAndOrgnlAppRelReq;
import kd.bos.permission.model.perm.req.field.FieldControlRules2RuleReq;
import kd.bos.permission.model.perm.req.field.GetFieldControlRulesReq;
import kd.bos.permission.model.perm.req.form.GetAppIdByFormNumReq;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.permission.model.perm.req.user.CheckUserBizAppReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.permission.model.perm.req.userrole.GetDimIdRoleIdSetMapReq;

// The permission service's public contract: every method AbstractPermissionServiceImpl marks @Override.
public interface PermissionService {

    /**
     * The hasSpecificPerm overloads are told apart by how many Strings follow userId: two means
     * entity and item, three puts appId first, and four puts orgViewType before appId. Since all
     * are Strings, passing entityNum where appId belongs still compiles and asks a different
     * question.
     */
    @Deprecated
    boolean hasSpecificPerm(long userId, String entityNum, String permItemId);
    boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId);
    /**
     * Request-object form of the check, returning PermResult instead of the int or boolean the
     * positional overloads give.
     */
    PermResult checkPermission(CheckPermissionReq req);
    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);
    /**
     * Deprecated form without appId; the overload below names the app explicitly.
     */
    @Deprecated
    boolean hasNewPermission(long userId, String entityNum);
    boolean hasNewPermission(long userId, String appId, String entityNum);
    boolean hasViewPermission(long userId, String appId, String entityNum);
    /**
     * Takes a boxed Long userId, unlike most overloads here, and returns the main and assist
     * dimensions as two separate HasPermOrgResult values inside one DimensionPermOrgResult.
     */
    DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId);
    /**
     * Takes the same user, app, entity and item arguments as getAllPermOrgs plus a fieldKey
     * String.
     */
    HasPermOrgResult getAppointFieldPermOrgs(long userId, String appId, String entityNum, String permItemId, String fieldKey);
    /**
     * Returns a bare id list, without the hasAllOrgPerm flag that the HasPermOrgResult overloads
     * carry beside their lists.
     */
    @Deprecated
    List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId);
    @Deprecated
    HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId);
    @Deprecated
    List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId);
    /**
     * Worked overload choice for getAllPermOrgs with only Strings after userId: (u, app, ent,
     * item) resolves to the four-argument form, (u, view, app, ent, item) to the orgViewType form,
     * and (u, dim, view, app, ent, item) to the dimType form. The two forms here add a trailing
     * mustQuery and, in the second, includeDisable.
     */
    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean mustQuery);
    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId, boolean mustQuery, boolean includeDisable);
    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum, String permItemId);
    /**
     * Adds a boolean needFilterOrgView between orgView and appId; the boolean in that position is
     * what separates it from the all-String form above.
     */
    HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView, String appId, String entityNum, String permItemId);
    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId);
    HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean needFilterOrgView, String appId, String entityNum, String permItemId);
    @Deprecated
    HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgViewType, String appId, String entityNum, String permItemId);
    /**
     * Request-object form of getAuthorizedBizOrg; the deprecated form above takes user, view, app,
     * entity and item positionally.
     */
    HasPermOrgResult getAuthorizedBizOrg(GetAllHasPermDimObjsReq req);
    /**
     * Takes a Set of org views, so a view name repeated by the caller is passed once.
     */
    HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum, String permItemId);
    /**
     * Uses primitive long for userId and dimObjId, so a null Long passed here throws
     * NullPointerException at the call when Java unboxes it. The result is an int, unlike the
     * boolean hasSpecificPerm.
     */
    int checkPermission(long userId, String dimType, long dimObjId, String appId, String entityNum, String permItemId);
    /**
     * Two spellings of the admin check: the type as a free String or as an AdminType, with paraMap
     * carrying extra named values as Map<String, Object>.
     */
    boolean isAdminUserWithParaMap(long userId, String type, Map<String, Object> paraMap);
    boolean isAdminUserWithParaMap(long userId,AdminType adminType,Map<String,Object> paraMap);
    /**
     * Returns void, so unlike the boolean writers below it gives the caller no success flag.
     */
    void modifyUserAsOrgAdmin(List<AdminParam> paramList);
    /**
     * The nested appEntityPermItemMap holds Strings three levels deep, named like the app, entity
     * and permission-item triple a BizRolePerm holds. One addOrRemove boolean applies to every
     * entry in it. The deprecated forms here add source and bizRoleId; the request form further
     * down returns PermResult.
     */
    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub, String source, Long bizRoleId);
    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);
    /**
     * Returns the result as one String; the Long-userId overload further down takes the user
     * directly instead of a request.
     */
    String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req);
    /**
     * Deprecated; returns one FieldControlRule for the whole entity, where getAllFieldControlRule
     * and getFieldControlRules return one per dimension object keyed by a Long id.
     */
    @Deprecated
    FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum);
    @Deprecated
    FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum);
    /**
     * Data-permission filters come back as QFilter. The second form also takes a list of orgIds,
     * and the getDataPermWithOrg pair adds an optional customParam map.
     */
    QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum);
    QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds);
    QFilter getDataPermWithOrg(long userId, String appId, String entityNum);
    QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam);
    @Deprecated
    Set<Long> getAppUser(String appId);
    /**
     * Returns a Set<Long>, so any user id appears at most once in the result.
     */
    Set<Long> getUidByPermItem(GetUidByPermItemReq req);
    /**
     * Role ids are Strings here while user and org ids are Longs; getOrgRolesByUser groups String
     * role ids under a Long key.
     */
    Set<String> getRolesByUser(Long userId);
    Map<Long, Set<String>> getOrgRolesByUser(Long userId);
    RoleInfo getRoleInfos(String roleId);
    /**
     * The clear methods take no arguments and report only a boolean.
     */
    boolean clearAllCache();
    boolean clearHasEnableOldAdmin();
    boolean clearAllUserAppCache();
    /**
     * The create, modify, delete and query calls for users, business partners and partner users
     * all take a caller-supplied StringBuilder errorInfo beside their boolean or returned object.
     * Being mutable, it is the channel through which text can come back, so the caller allocates
     * it and reads it after the call.
     */
    boolean createUser(kd.bos.permission.model.User user, StringBuilder errorInfo);
    boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo);
    boolean createBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo);
    boolean modifyUser(kd.bos.permission.model.User user, StringBuilder errorInfo);
    boolean modifyBizpartner(Bizpartner bo, StringBuilder errorInfo);
    boolean modifyBizpartnerUser(BizpartnerUser bo, StringBuilder errorInfo);
    /**
     * Map keys are unique, so each entity key carries exactly one list of Strings.
     */
    boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap, StringBuilder errorInfo);
    boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo);
    boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo);
    @Deprecated
    boolean deleteUser(List<Long> ids, StringBuilder errorInfo);
    kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo);
    Bizpartner queryBizpartner(Long id, StringBuilder errorInfo);
    BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo);
    /**
     * Of the userDisFuncPerm overloads, the two deprecated ones add source and bizRoleId, and the
     * one without dimType takes orgIds instead. The current form keeps dimType, the dimObjIds
     * list, the nested map and addOrRemove.
     */
    @Deprecated
    boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);
    @Deprecated
    boolean userDisFuncPerm(Long userId, List<Long> orgIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source, Long bizRoleId);
    boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove);
    Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet);
    Set<String> getRoles(Long pUserId, Long pOrgId);
    /**
     * The two getHasPermDimObjs overloads share their leading types: three Strings (app, entity,
     * item) pick this one, and two Strings (app, dimType) pick the one further down.
     */
    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId);
    /**
     * getAdminChargeOrgs returns a bare list, while the deprecated getAdminChargeOrg returns
     * HasPermOrgResult and takes an orgViewType and a mustQueryAll flag.
     */
    List<Long> getAdminChargeOrgs(Long adminUserId);
    @Deprecated
    HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll);
    /**
     * The orgViewType overload; the one further down with the same other parameters omits it.
     */
    boolean updateAdminChargeOrgs(Long parentOrgId,List<Long> forUpdateOrgIds,String orgViewType,boolean ifAdd);
    /**
     * The one-argument form below takes no mustQueryAll flag, unlike this two-argument form.
     */
    HasPermOrgResult getUserHasPermOrgs(long userId, boolean mustQueryAll);
    HasPermOrgResult getUserHasPermOrgs(long userId);
    HasPermDimObjResult getUserHasPermDimObjs(long userId, String dimType);
    @Deprecated
    List<Long> getUserBeyondChargeOrg(long adminId);
    List<Long> getUsersByRoleID(String roleId);
    List<Long> getUsersByRoleNum(String roleNum);
    /**
     * getOperationRule returns a DataRule whose condition and param the caller reads.
     * getOperationRuleFilter returns a QFilter and, in the forms taking sbNotMatchTips, can write
     * text back through that StringBuilder.
     */
    @Deprecated
    DataRule getOperationRule(String appId, String entityNum, String operationKey, Long orgId);
    @Deprecated
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId);
    @Deprecated
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId, StringBuilder sbNotMatchTips);
    /**
     * Result keys are Object, the same element type as pkIds, so a caller looks up each of its own
     * keys in the returned map.
     */
    Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds, StringBuilder sbNotMatchTips);
    QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);
    UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId);
    AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId);
    /**
     * Role writes take a RoleInfo and a StringBuilder processInfo and return a boolean; queryRoles
     * takes a QFilter and returns a RoleInfo array.
     */
    boolean newRole(RoleInfo roleInfo, StringBuilder processInfo);
    boolean modifyRole(RoleInfo roleInfo, StringBuilder processInfo);
    boolean deleteRole(RoleInfo roleInfo, StringBuilder processInfo);
    RoleInfo[] queryRoles(QFilter q);
    boolean roleAssignFuncPerm(String roleId, Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, StringBuilder processInfo);
    /**
     * In data-rule management, delDataRule and queryDataRule take an array of QFilter, and
     * modifyDataRule names the rule to replace by its old id beside the new DataRuleInfo.
     */
    boolean newDataRule(DataRuleInfo dataRuleInfo, StringBuilder processInfo);
    boolean delDataRule(QFilter[] qfilter, StringBuilder processInfo);
    boolean modifyDataRule(Long oldDataRuleId, DataRuleInfo dataRuleInfo, StringBuilder processInfo);
    DataRuleInfo[] queryDataRule(QFilter[] qfilter, StringBuilder processInfo);
    @Deprecated
    DataRulesInfo queryUserDatatRules(Long userId);
    @Deprecated
    AssignDataRulesInfo queryUserDataRules(Long userId);
    @Deprecated
    DataRulesInfo queryUserDataRules(Long userId,Long dimObjId, String dimType);
    @Deprecated
    DataRulesInfo queryRoleDatatRules(String roleId);
    /**
     * assignMode is a free String; the interface gives it no fixed set of values.
     */
    @Deprecated
    boolean userAssignDataRules(Long userId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo);
    @Deprecated
    boolean userAssignDataRules(Long userId, AssignDataRulesInfo assignDataRulesInfo, String assignMode, StringBuilder processInfo);
    @Deprecated
    boolean roleAssignDataRules(String roleId, DataRulesInfo dataRulesInfo, String assignMode, StringBuilder processInfo);
    /**
     * getDataRuleForBdProp has an IDataEntityType form and an entity-number form with otherwise
     * matching parameters, as do the MulBdProp methods further down.
     */
    QFilter getDataRule(long userId, String appId, String entityNum, String permItemId);
    QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam);
    QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam);
    /**
     * Both getDataRuleWithoutDim forms take dimObjIds; the first adds customParam.
     */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds, Map<String, Object> customParam);
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds);
    /**
     * The first matchDataRule returns one boolean for the filters given, while the customParam
     * form returns a Map<Object, Boolean>.
     */
    boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters);
    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, Map<String, Object> customParam);
    /**
     * The WithoutDim match takes a boxed Long userId where matchDataRule takes a primitive long,
     * so only this form accepts a null user id without unboxing at the call.
     */
    Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, List<Long> dimObjIds);
    Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam);
    String getPermCtrlTypeNameByNumber(String number);
    String getPermItemNameById(String id);
    String getPermItemNameByNumber(String number);
    /**
     * setOrgFuncAndViewScheme(String, String, Long) and (String, Long, Long) have the same arity
     * and differ only in the second type, entityNum versus orgFunc. Passing a literal null there
     * is ambiguous and fails to compile, so cast it.
     */
    boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long viewscheme);
    boolean setOrgFuncAndViewScheme(String appId, Long viewscheme);
    @Deprecated
    boolean setOrgFuncAndViewScheme(String appId, String entityNum, Long orgFunc, Long viewscheme);
    boolean setOrgFuncAndViewScheme(String appId, Long orgFunc, Long viewscheme);
    /**
     * Returns a boxed Long, so assigning it to a long unboxes it and throws NullPointerException
     * if the value is null.
     */
    @Deprecated
    Long queryViewSchemeCfg(String appId, String entityNum);
    @Deprecated
    Long queryViewSchemeCfg(String appId);
    @Deprecated
    boolean deleteViewSchemeCfg(String appId, String entityNum);
    boolean deleteViewSchemeCfg(String appId);
    Map<String, String> getUserPrivacyStmt(String formid, String locale, Long userId);
    Set<String> getAppBlackSet(Long userId);
    boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo);
    List<Long> getUserBizRoles(Long pUserID);
    /**
     * Takes and returns List<CheckDimObjParam>; the overload further down adds pNeedCheckMenuApp.
     * The values of getDynCheckDimObjParamMap and getPkCheckDimObjParamMap are CheckDimObjParam,
     * so they can be gathered into this list.
     */
    List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId, List<CheckDimObjParam> checkDimObjParam);
    /**
     * Takes the form's model and view, the property names for the org id and the org object, and
     * the selected row indexes, and returns a two-dimensional int array.
     */
    int[][] checkAdminChargeOrgsAndHint(IDataModel model, IFormView view, String orgIdProperty, String orgDymProperty, int[] selectRows, long currUserId, String opName);
    @Deprecated
    int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String userIdProperty, String userDymProperty, int[] selectRows, long currUserId, String opName);
    /**
     * entryentityFlag is the first String here, so this eight-argument form and the deprecated
     * seven-argument one above differ by count, not by type.
     */
    int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String entryentityFlag, String userIdProperty, String userDymProperty, int[] selectRows, long currUserId, String opName);
    List<AdminInfo> getTopAdminInfo();
    QFilter getViewPermFilter(Long userId, String appId, String entityNum);
    /**
     * Each user-group assignment has a single-request form and a WithPermLog form that takes a
     * list of requests plus one PermLogReq for the batch.
     */
    PermResult userAssignUserGroup(UserAssignUserGroupReq req);
    PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq);
    PermResult userGroupsAssignUser(UserGroupAssignUserReq req);
    PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq);
    /**
     * The two maps read the group-user relation in opposite directions: by group id to user ids,
     * and by user id to group ids.
     */
    Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet);
    Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet);
    /**
     * encryptData and decryptData each take either one scheme id with a String and return
     * JSONObject, or a map of PrivacyDataModel lists and return SchemeDataProcessingResult.
     */
    JSONObject decryptData(long schemeId, String bizData);
    SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData);
    JSONObject encryptData(long schemeId, String bizData);
    SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData);
    List<DynamicObject> getSchemes();
    boolean checkSchemeEnable(long schemeId);
    /**
     * The six generateSignature overloads cross two data shapes, String or Map<String, String>,
     * with three scheme selectors: a long id, a String number, or a tenantId and accountId pair.
     * With String data, two Strings pick the number form and three pick the tenant form.
     */
    JSONObject generateSignature(String data, long schemeId);
    JSONObject generateSignature(String data, String schemeNumber);
    JSONObject generateSignature(String data, String tenantId, String accountId);
    JSONObject generateSignature(Map<String, String> data, long schemeId);
    JSONObject generateSignature(Map<String, String> data, String schemeNumber);
    JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId);
    /**
     * addNewScheme takes algorithm and length as Strings, while getSupportAlgorithms returns
     * Map<String, List<Integer>>, so an Integer taken from that map must be converted to a String
     * before it is passed as length.
     */
    long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length);
    Map<String, List<Integer>> getSupportAlgorithms();
    /**
     * Returns the script as a String and takes sbNotMatchTips; the userId overload further down
     * returns PermResult instead.
     */
    String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);
    /**
     * A single boolean add applies to the whole userIds set.
     */
    PermResult addOrDelAdmin(Set<Long> userIds , Long adminGroupId , boolean add);
    PermResult addOrDelAdminGroup(String type , AdminGroupReq adminGroupInfo);
    /**
     * Takes separate add and delete sets, so one call can carry both.
     */
    PermResult saveAdminGroupPerm(String type , Long adminGroupId , Set<String> addPerms, Set<String> delPerms);
    HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String dimType);
    /**
     * getMultiPermItemInfos takes no item list, while checkMultiPermItemInfos takes a Set of
     * items. Its overloads further down drop pAppId, and one of them adds pNeedCheckMenuApp.
     */
    Map<String, Boolean> getMultiPermItemInfos(long pUserId, String pAppId, String pFormNum);
    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pAppId, String pFormNum, Set<String> pPermItems);

    // Public methods of AbstractPermissionServiceImpl that the host calls through the service.
    @Deprecated
    boolean hasViewPermission(long userId, String entityNum);

    /**
     * Four-argument getAllPermOrgs: the three Strings after userId are read as app, entity and
     * item.
     */
    HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId);

    /**
     * Deprecated int-returning check without appId; the checkPermission overloads below take boxed
     * Long ids.
     */
    @Deprecated
    int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId);

    /**
     * Of the boxed-Long checkPermission overloads, this one takes an orgId and the next inserts
     * orgViewType. The Map form pairs each org id with a view type, and the List form takes a
     * dimType and several dimObjIds.
     */
    int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId);

    int checkPermission(Long userId, String dimType, List<Long> dimObjIds, String appId, String entityNum, String permItemId);

    @Deprecated
    int checkFuncPermByDim(long userId, long dimObjId, String entityNum, String permItemId, String dimType);

    /**
     * The deprecated getOperationRule forms here are all-String: two Strings are entity and
     * operation, and three put appId first. The orgId form appears earlier.
     */
    @Deprecated
    DataRule getOperationRule(String entityNum, String operationKey);

    @Deprecated
    DataRule getOperationRule(String appId, String entityNum, String operationKey);

    /**
     * Deprecated; returns a DataPermissionResult and takes one orgId as a primitive long.
     */
    @Deprecated
    DataPermissionResult getDataPermission(long userId, long orgId, String appId, String entityNum, String permItemId);

    @Deprecated
    FieldControlRule getFieldControlRule(long userId, long orgId, String entityNum);

    FieldControlRule getFieldControlRule(long userId, long orgId, String appId, String entityNum);

    /**
     * Returns a bare list of org ids with no all-orgs flag.
     */
    List<Long> getUserOrgs(long userId);

    /**
     * The binding checks take only entity or form numbers and no user id.
     */
    boolean isBindingAddNewPerm(String entityNum);

    boolean hasBindingFunctionPerm(String formNum);

    boolean hasBindingFunctionPerm(String formNum, String permItemID);

    boolean isBindingViewPerm(String entityNum);

    /**
     * The copyUserPermission flags pick what is copied. The current forms add copyBizRole before
     * copyDisFunPerm, and the last takes a list of target users. All return void, so text can come
     * back only through a StringBuilder argument, which the first form lacks.
     */
    @Deprecated
    void copyUserPermission(final long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm);

    @Deprecated
    void copyUserPermission(final long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyDisFunPerm, StringBuilder licErrorMsg);

    void copyUserPermission(final long sourceUserId, long targetUserId, boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm, StringBuilder licErrorMsg);

    void copyUserPermission(final long sourceUserId, List<Long> targetUserIds, boolean copyUserPerm, boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm, StringBuilder licAssignMsg);

    /**
     * One form takes the user id and the other a GetPermLevelHashReq; both return app id Strings
     * as a list.
     */
    List<String> getUserBizApps(Long pUserID);

    List<String> getUserBizApps(GetPermLevelHashReq req);

    /**
     * Returns a boxed Boolean, so testing it directly in an if unboxes it and throws
     * NullPointerException should it be null. The request form below returns PermResult.
     */
    Boolean checkUserBizApp(Long userID, String bizAppID);

    PermResult checkUserBizApp(CheckUserBizAppReq req);

    /**
     * isSuperUser and getAdminType are not deprecated, unlike the isAdminUser overloads that
     * follow; getAdminType returns the AdminType type that one of them takes.
     */
    boolean isSuperUser(long userId);

    @Deprecated
    boolean isAdminUser(long userId);

    @Deprecated
    boolean isAdminUser(long userId, String type);

    @Deprecated
    boolean isAdminUser(long userId,AdminType adminType);

    AdminType getAdminType(long userId);

    /**
     * Returns Map<Long, FieldControlRule>, the same shape FieldControlRules holds in getDimRules.
     */
    @Deprecated
    Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pEntityNum);

    @Deprecated
    Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum);

    /**
     * The same GetFieldControlRulesReq yields one FieldControlRule here and a FieldControlRules
     * map from getFieldControlRulesV8.
     */
    FieldControlRule getFieldControlRule(GetFieldControlRulesReq getFieldControlRulesReq);

    FieldControlRules getFieldControlRulesV8(GetFieldControlRulesReq req);

    FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum);

    /**
     * Returns the rules keyed by String inside PermRes, unlike the Long keys of FieldControlRules.
     */
    PermRes<Map<String,FieldControlRule>> fieldControlRules2RuleMap(FieldControlRules2RuleReq req);

    /**
     * One app gives a list of menu id Strings; a set of app ids gives a map from String keys to
     * sets.
     */
    List<String> getAllNoPermMenuIdsByAppId(Long userId, String appId);

    Map<String,Set<String>> getUserNoPermMenuByBatchApp(Long userId,Set<String> appIdSet);

    /**
     * roleAssignOrgUser, roleAssignUserOrg and userAssignRole each have a plain-list form and a
     * List<Object[]> form. Both maps erase to the same Map type, so the two forms can coexist only
     * because dimType sits after assignInfo in the Object[] form. Calling with dimType second
     * picks the plain-list form.
     */
    boolean roleAssignOrgUser(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd);

    boolean roleAssignOrgUser(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd);

    boolean roleAssignOrgUser(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd);

    /**
     * The deprecated overloads repeat the same layouts with source and bizRoleId appended.
     */
    @Deprecated
    boolean roleAssignOrgUser(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd,String source,Long bizRoleId);

    @Deprecated
    boolean roleAssignOrgUser(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId);

    @Deprecated
    boolean roleAssignOrgUser(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId);

    /**
     * Has the same parameter layouts as roleAssignOrgUser above; the form with orgInfo takes no
     * dimType.
     */
    boolean roleAssignUserOrg(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd);

    boolean roleAssignUserOrg(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd);

    boolean roleAssignUserOrg(String roleId,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd);

    @Deprecated
    boolean roleAssignUserOrg(String roleId,Map<Long,List<Object[]>> assignInfo,String dimType,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId);

    @Deprecated
    boolean roleAssignUserOrg(String roleId,String dimType,Map<Long,List<Long>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd,String source,Long bizRoleId);

    /**
     * Takes one Long userId with assignInfo mapping Long keys to String lists, where
     * roleAssignOrgUser takes one String roleId with Long lists.
     */
    boolean userAssignRole(Long userId,Map<Long,List<String>> assignInfo,Map<Long,Boolean> orgInfo,boolean ifAdd);

    boolean userAssignRole(Long userId,String dimType,Map<Long,List<String>> assignInfo,Map<Long,Boolean> dimObjInfo,boolean ifAdd);

    boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo, boolean ifAdd);

    @Deprecated
    boolean userAssignRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean userAssignRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo, boolean ifAdd, String source, Long bizRoleId);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, java.util.List<String>>> appEntityPermItemMap, boolean addOrRemove);

    @Deprecated
    boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId, Map<String, Map<String, java.util.List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub);

    /**
     * Request form of userDirectAssignPerm, returning PermResult instead of a boolean.
     */
    PermResult userDirectAssignPerm(UserDirectAssignReq req);

    String getUsableEntitiesInfo(Long userId);

    /**
     * Adds paraMap to the admin org query and returns HasPermOrgResult.
     */
    HasPermOrgResult getAdminChargeOrgWithParaMap(Long adminUserId , String orgViewType, boolean mustQueryAll , Map<String, Object> paraMap);

    /**
     * The admin user queries return a bare list, or a UserScopeResult from either a mustQueryAll
     * flag or a GetAdminChargeUserReq.
     */
    List<Long> getAdminChargeUsers(Long adminId);

    UserScopeResult getAdminChargeUser(Long adminUserId, boolean mustQueryAll);

    UserScopeResult getAdminChargeUser(GetAdminChargeUserReq req);

    @Deprecated
    List<Long> getAdminExtraUser(Long adminUserId);

    List<Long> getAdminExtraUserWithParaMap(Long adminUserId , Map<String, Object> paraMap);

    /**
     * getAdminChargeApps returns only app id Strings. getAdminApps returns AdminAppResult, which
     * adds the needAdminAppRange flag to an id list, and its two-argument form takes
     * returnExtAppId.
     */
    List<String> getAdminChargeApps(Long adminUserId);

    List<String> getAdminChargeApps(Long adminUserId , Map<String, Object> paraMap);

    AdminAppResult getAdminApps(Long userId);

    AdminAppResult getAdminApps(Long userId, boolean returnExtAppId);

    boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, boolean ifAdd);

    /**
     * Returns the data rule as a String script, where getDataRule returns a QFilter.
     */
    String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam);

    /**
     * isOpRuleDirector takes one org id; getOpRuleDirectorChargeOrgs returns a list of org ids for
     * a user, app, entity and operation.
     */
    boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey);

    List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey);

    /**
     * No-argument switches that return primitive booleans.
     */
    boolean isEnableValidateTime();

    boolean isEnableSingleBizRole();

    /**
     * Seven-argument checkPermission with dimType, an org-to-view-type map and a trailing
     * appointOrg flag.
     */
    int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, String permItemId, boolean appointOrg);

    List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId, List<CheckDimObjParam> checkDimObjParam,boolean pNeedCheckMenuApp);

    /**
     * Of the deprecated overall-data-rule methods, a single entity gives a QFilter and no entity
     * gives a map from String to QFilter.
     */
    @Deprecated
    boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList, String assignMode, StringBuilder processInfo);

    @Deprecated
    QFilter getUserOverAllDataRule(Long userId, String entityNum);

    @Deprecated
    Map<String, QFilter> getUserOverAllDataRule(Long userId);

    @Deprecated
    QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum);

    boolean hasEnableOldAdmin();

    /**
     * generateOpRulesSql, generateComRolesSql and generateBizRolesSql return a StringBuilder, the
     * type exportDataBySqlFile accepts. The List<String> that the export returns is the type
     * importDataBySqlFile takes, and threshold is an int passed beside the export path.
     */
    StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser, boolean containExUserGrp, boolean containExRole);

    List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold);

    boolean importDataBySqlFile(List<String> fileUrlList);

    /**
     * Common roles are chosen by String ids and business roles by Long ids, matching the types of
     * CommonRole.getRoleId and BizRoleInfo.getId.
     */
    StringBuilder generateComRolesSql(Set<String> roleIds);

    StringBuilder generateBizRolesSql(Set<Long> bizRoleIds);

    /**
     * The list-view form takes no dimension ids; the bill-view form takes a main and an assist
     * dimension id as primitive longs.
     */
    Map<String, Boolean> getListViewHasPermBtnList(long userId, String appId, String formNum);

    Map<String, Boolean> getBillViewHasPermBtnList(long userId, long dimObjId, long assistDimObjId, String appId, String formNum);

    /**
     * The getHasPermItems overloads are the deprecated three-argument one, one with paramMap, and
     * one with main and assist dimension ids.
     */
    @Deprecated
    Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum);

    Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum, Map<String,Object> paramMap);

    Map<String, Boolean> getHasPermItems(Long userId, long dimId, long assistDimId, String appId, String formNum);

    Map<String, List<String>> getCheckPermAllUserAppEntMap();

    HasPermOrgResult getAdminChargeOrgAndBizUnit(Long adminUserId);

    boolean hasEnableOldDataRule();

    /**
     * The batch assignment forms take a list of requests and one PermLogReq; justDrPermLog takes
     * before and after LogDrInfo values and a set of user ids as Strings.
     */
    PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq);

    PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq);

    PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq);

    /**
     * queryBizRoles selects with a QFilter and returns an array of BizRoleInfo; getBizRoleInfoById
     * fetches one.
     */
    BizRoleInfo[] queryBizRoles(QFilter q);

    BizRoleInfo getBizRoleInfoById(Long bizRoleId);

    /**
     * Perms and disabled perms come back as separately typed lists; because generic lists are
     * invariant, a List<BizRoleDisPerm> cannot be assigned to a List<BizRolePerm> variable
     * although the element types are related.
     */
    List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId);

    List<BizRoleInfo.BizRoleDisPerm> getBizRoleDisPermByBizRoleId(Long bizRoleId);

    List<Long> getUsersByBizRoleID(Long bizRoleId);

    List<Long> getUsersByBizRoleNum(String bizRoleNum);

    List<Long> getBizRolesByUserID(Long userID);

    /**
     * The business-role writes take the role or its id plus a StringBuilder processInfo and return
     * a boolean; modifyBizRoleCommRoles and modifyBizRoleOrgs take lists of the nested CommonRole
     * and BizRoleOrg types.
     */
    boolean newBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo);

    boolean modifyBizRole(BizRoleInfo bizRoleInfo, StringBuilder processInfo);

    boolean modifyBizRoleCommRoles(Long bizRoleId, List<BizRoleInfo.CommonRole> commonRoleList, StringBuilder processInfo);

    boolean modifyBizRoleOrgs(Long bizRoleId, List<BizRoleInfo.BizRoleOrg> bizRoleOrgList, StringBuilder processInfo);

    /**
     * Assign and disable each apply one addOrRemove flag to the whole list passed.
     */
    boolean bizRoleAssignFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRolePerm> bizRolePermList, boolean addOrRemove, StringBuilder processInfo);

    boolean bizRoleDisFuncPerm(Long bizRoleId, List<BizRoleInfo.BizRoleDisPerm> bizRoleDisPermList, boolean addOrRemove, StringBuilder processInfo);

    /**
     * Bundling takes a Map<Long, Object[]> assignInfo, while unbundling needs only a Set of Long
     * ids.
     */
    boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder processInfo);

    boolean userUnBundleBizRole(Long userId, Set<Long> bizRoleIds, StringBuilder processInfo);

    boolean bizRoleBundleUser(Long bizRoleId, Map<Long, Object[]> assignInfo, StringBuilder processInfo);

    boolean bizRoleUnBundleUser(Long bizRoleId, Set<Long> userIds, StringBuilder processInfo);

    /**
     * Each clear takes a single Long id and a StringBuilder.
     */
    boolean clearBizRoleUserBundingByBizRoleId(Long pBizRoleId, StringBuilder pProcessInfo);

    boolean clearBizRoleUserBundingByUserId(Long pUserId, StringBuilder pProcessInfo);

    /**
     * Delete by Long id or by String number.
     */
    boolean delBizRoleById(Long pBizRoleId, StringBuilder pProcessInfo);

    boolean delBizRoleByNum(String pBizRoleNum, StringBuilder pProcessInfo);

    /**
     * These forms take no pAppId; the second adds pNeedCheckMenuApp.
     */
    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems);

    Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum, Set<String> pPermItems, boolean pNeedCheckMenuApp);

    /**
     * The deprecated check-perm entity methods return a String array for a source entity and app,
     * return the full mapping list, and save a list with isAdd.
     */
    @Deprecated
    String[] changeCheckPermEntity(String pSrcEntNum, String pSrcAppId);

    @Deprecated
    List<SaveEntityMapInfo> getAllCheckPermEntityMap();

    @Deprecated
    PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> pEntityMapList, boolean isAdd);

    /**
     * The upgrade helpers take lists of Object arrays and a StringBuilder processInfo, and return
     * PermResult.
     */
    PermResult appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder pProcessInfo);

    PermResult appendPermItemAuthByAppUpgrade(List<Object[]> needAppendAppEntPermItemMapList, StringBuilder pProcessInfo);

    PermResult appendPermByAppEntNumMapUpgrade(List<Object[]> appIdEntNumMapObjList, StringBuilder pProcessInfo);

    /**
     * The multi-basedata property checks pair an IDataEntityType form with an entity-number form;
     * the has-perm and no-perm forms return List<Object>, while the able form returns Map<String,
     * Object>.
     */
    List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam);

    List<Object> getHasPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam);

    List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam);

    List<Object> getNoPermPkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam);

    Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, IDataEntityType dataEntityType, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam);

    Map<String, Object> getAblePkIdsForMulBdProp(long userId, String appId, String entityNum, String mulBaseDataPropKey, List<Object> selectedPkIds, List<Long> dimObjIds, Map<String, Object> customParam);

    /**
     * Returns a set of property key Strings; existsMulBdPropDataRule asks about one key, in both
     * entity forms.
     */
    Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNum, Map<String, Object> customParam);

    boolean existsMulBdPropDataRule(long userId, String appId, String entityNum, String mulBdPropKey, Map<String, Object> customParam);

    boolean existsMulBdPropDataRule(long userId, String appId, IDataEntityType dataEntityType, String mulBdPropKey, Map<String, Object> customParam);

    /**
     * Takes two adjacent booleans, returnNum then includeSpecificApp, so swapping them compiles.
     */
    List<String> queryAllSysApp(boolean returnNum, boolean includeSpecificApp);

    /**
     * Request forms that return String-to-String maps.
     */
    Map<String, String> getExtAppAndOrgnlAppRel(GetExtAppAndOrgnlAppRelReq req);

    Map<String, String> getAppIdByFormNum(GetAppIdByFormNumReq req);

    /**
     * Returns PermissionControlType values keyed by String.
     */
    Map<String, PermissionControlType> getPermControlType();

    PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList);

    /**
     * Takes a view app id and an entity number; getAllCheckPermAppIds returns app ids for one form
     * number.
     */
    boolean notNeedCheckPermForEntityInApp(String pCurViewAppId, String pEntityNum);

    List<String> getAllCheckPermAppIds(String pFormNum);

    /**
     * These build a CheckDimObjParam for each DynamicObject or primary key of entNum, keyed by the
     * element types of their inputs. Their values fit the List<CheckDimObjParam> that
     * checkPermissionBatch takes.
     */
    Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMap(DynamicObject[] dynArr);

    Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entNum, Set<Object> pkIdSet);

    /**
     * PermResult forms of the special data-permission script and filter, taking a userId.
     */
    PermResult getSpecialDataPermScript(Long userId, String appId, String entityNum, String operationKey);

    PermResult getSpecialDataPermFilter(Long userId, String appId, String entityNum, String operationKey);

    /**
     * Returns void, so any per-item outcome reaches the caller only through the resultMap it
     * supplies.
     */
    void checkAdminPermItems(Long adminId, String appId, String formNum, Set<String> itemIds, Map<String, Boolean> resultMap);

    DynamicObjectCollection getDimObjDoc(GetDimObjDocReq req);

    boolean isAnonymousUserAccess(String formNum);

    /**
     * Returns a List of QFilter, not a single one, from an app id, a form number and customParam.
     */
    List<QFilter> getPermAndBdCtrlFilter(String checkRightAppId, String formNum, Map<String, Object> customParam);

    /**
     * Returns Map<Long, Set<String>>, the same shape as getOrgRolesByUser.
     */
    Map<Long, Set<String>> getDimIdRoleIdSetMap(GetDimIdRoleIdSetMapReq req);

    /**
     * getUserEntNums and checkUserEntFuncPerm take no user id parameter.
     */
    Set<String> getUserEntNums();

    boolean checkUserEntFuncPerm(String entNum, String permItemId);

    /**
     * Returns a Set<BaseDataInfo> for an entity and item, with no user id.
     */
    Set<BaseDataInfo> getHasPermUsedOrgs(String entNum, String permItemId);
}
