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
package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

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
        boolean exists = QueryServiceHelper.exists("perm_role", roleId);
        if (!exists) {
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
     * The map's keys are used as user ids and its values as org ids (the loop variable names say
     * otherwise). Each org id is wrapped as a one-element entry before roleBundleUserOrg inverts
     * the map. An empty map returns false.
     */
    private boolean roleBundleUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo,
            Map<Long, Boolean> orgInfo) {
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
            } catch (Exception e) {
                // Rollback is marked only for an exception. roleBundleOrgUser returns false
                // without throwing for a missing role or a failed save, and the transaction is
                // then left unmarked.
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
}
