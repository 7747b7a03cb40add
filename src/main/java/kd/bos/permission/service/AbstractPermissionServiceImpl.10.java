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
package kd.bos.permission.service;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.api.UserScopeResultImpl;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.req.admin.GetAdminChargeUserReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Abstract base for PermissionService; the admin-type checks isAdminUser, isAdminUserWithParaMap
 * and getAdminChargeOrg are called here but not defined in this class body.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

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
       if(isAdminUserWithParaMap(adminUserId, "10", paraMap)){
           if(mustQueryAll){//orgViewType 组织视图
               hasPermOrgs = OrgUnitServiceHelper.getAllOrg(orgViewType);
           }
           result = new HasPermOrgResultImpl(true , hasPermOrgs);
           return result;
       } else if(isAdminUserWithParaMap(adminUserId, "20", paraMap)){//组织管理员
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
                       List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("01");
                       result = new HasPermOrgResultImpl(true, allOrg);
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
                       List<Long> filterOrgDuty = OrgUnitServiceHelper.filterOrgDuty(bizUnits, orgViewType);
                       result = new HasPermOrgResultImpl(false, filterOrgDuty);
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
       if(isAdminUser(userId, "10")){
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
        if(isAdminUser(userId, "10")){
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
        GetAdminChargeUserReq req = new GetAdminChargeUserReq(adminUserId, mustQueryAll, null);
        return getAdminChargeUser(req);
    }

    public UserScopeResult getAdminChargeUser(GetAdminChargeUserReq req) {
        Long adminUserId = req.getAdminUserId();
        boolean mustQueryAll = req.isMustQueryAll();
        // Unlike the paraMap variants, this reads the switch only from PermCommonUtil.
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();

        UserScopeResult result = null;
        Set<Long> userIds = new HashSet<>(128);
        Long adminUserID = adminUserId;
        if(!isAdminUser(adminUserID)){
            //非管理员
            result = new UserScopeResultImpl(false, new ArrayList<>());
            return result;
        }

        // System administrators get the all-user flag; bos_user ids are read only when
        // mustQueryAll is true, otherwise the list is empty.
        if(isAdminUser(adminUserID, "10")){//系统管理员
            if (mustQueryAll) {//获取所有用户
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"bos_user", "id", null, null);) {
                    for (Row row: dataSet) {
                        Long uid = row.getLong("id");
                        userIds.add(uid);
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
                String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminUserID + "");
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
                        new QFilter("user", "=", adminUserID)});
                if(adminObj == null){
                    return new UserScopeResultImpl(false, new ArrayList<>());
                }
            }

            //查询管理组织
            HasPermOrgResult adminChargeOrgs = getAdminChargeOrg(adminUserID, "01", false);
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
                        // The batch count m comes from SqlUtil.getBatchCount with 500 as the batch
                        // size, and averageAssign spreads the orgs over m lists.
                        int m = SqlUtil.getBatchCount(500, idCount);
                        CountDownLatch countDownLatch = new CountDownLatch(m);

                        List<List<Long>> listAvg = ListUtil.averageAssign(hasPermOrgsList, m);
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
                                Set<Long> set = future.get();
                                userIds.addAll(set);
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
                                int userCount = rs.getInt(1);
                                return userCount;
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
                List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
                userIds.addAll(adminExtraUser);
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
        Long adminUserID = adminUserId;
        // Extra users are returned only for a caller that passes the check with an empty type and
        // fails the check with "10"; every other caller gets an empty list.
        if(isAdminUserWithParaMap(adminUserID, "", paraMap)
                && !isAdminUserWithParaMap(adminUserID, "10", paraMap)){
            //系统管理员没有附加用户
            if (!enableOldAdmin) {
                List<Long> adminExtraUser = AdminPermCache.getAdminExtraUser(adminUserId);
                userIds.addAll(adminExtraUser);
            } else {
                DynamicObject adminObj = BusinessDataServiceHelper.loadSingle("perm_admin", "entryentity,entryentity.admin_exception_user", new QFilter[]{
                        new QFilter("user", "=", adminUserID)});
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
}
