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
package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * Shared base for PermissionService implementations; it keeps no instance state, so every method
 * works only from its arguments and the stores it reads.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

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
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = {idFilter};
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
        if (userArr == null || userArr.length == 0) {
            return;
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
        YzjConfig yzjConfig = yzjService.getConfig();
        // Does nothing unless the configured sync mode equals 3.
        if (3 != yzjConfig.getSyncMode()) {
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

                String id = ((DynamicObject) old.get(0)).getString("id");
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
        String jsonStr = FunctionPermission.getUsableEntitiesInfo(userId);
        return jsonStr;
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
            FieldControlRule fieldControlRule = FieldPermission.getFieldRulesSum(pUserId, "", pEntityNum);
            return fieldControlRule;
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
            FieldControlRule fieldControlRule = FieldPermission.getFieldRulesSum(pUserId, checkPermAppId, pEntityNum);
            return fieldControlRule;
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

}
