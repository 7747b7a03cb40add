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
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;

public abstract class AbstractPermissionServiceImpl implements PermissionService {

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
                dyn = (DynamicObject)doc.get(row);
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
                obj = (DynamicObject)dyn.getDynamicObject(userDymProperty);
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
                DynamicObject dyn = (DynamicObject)doc.get(result[1][index]);
                if (null != dyn){
                    // Names come from userDymProperty, even when ids came from userIdProperty.
                    DynamicObject user = (DynamicObject)dyn.getDynamicObject(userDymProperty);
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
}
