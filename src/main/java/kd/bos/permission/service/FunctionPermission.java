package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.AppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermDimObjCache.Grant;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

// A user's function permission from the user's own grants (UserHasPermDimObjCache): permitted orgs and dimension
// objects, checks, usable entities and the users holding an item.
public class FunctionPermission {

    // All orgs of the entity's view when the user holds the item on all.
    public static List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {
        HasPermOrgResult result = getAllPermOrgs(userId, appId, entityNum, permItemId);
        return result.hasAllOrgPerm() ? OrgUnitServiceHelper.getAllOrg(PermCommonUtil.getPermOrgViewScheme(entityNum)) : result.getHasPermOrgs();
    }

    // Merged over every check-permission app of the entity when appId is empty.
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        List<String> appIds = StringUtils.isEmpty(appId) ? PermCommonUtil.getAllCheckPermAppIds(entityNum) : Collections.singletonList(appId);
        String dimType = PermCommonUtil.getDimTypeByEntityNum(entityNum);
        Set<Long> orgs = new LinkedHashSet<>();
        for (String checkPermAppId : appIds) {
            HasPermDimObjResult result = getAllPermDimObjs(userId, dimType, checkPermAppId, entityNum, permItemId);
            if (result.hasAllDimObjPerm()) {
                return new HasPermOrgResultImpl(true, new ArrayList<>());
            }
            orgs.addAll(result.getHasPermDimObjs());
        }
        return new HasPermOrgResultImpl(false, new ArrayList<>(orgs));
    }

    public static HasPermDimObjResult getAllPermDimObjs(long userId, String dimType, String checkPermAppId, String entityNum, String permItemId) {
        return UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, null, true, checkPermAppId, entityNum, permItemId);
    }

    // 1 when the user holds the item on dimObjId (on any object when dimObjId is 0 or the dimension is "DIM_NULL").
    public static int check(Long userId, String orgViewType, String dimType, Long dimObjId, String checkPermAppId, String entityNum, String permItemId) {
        HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgViewType, true, checkPermAppId, entityNum, permItemId);
        List<Long> objs = result.getHasPermDimObjs();
        boolean anyObj = dimObjId == 0L || "DIM_NULL".equals(dimType);
        return result.hasAllDimObjPerm() || (anyObj ? !objs.isEmpty() : objs.contains(dimObjId)) ? 1 : 0;
    }

    public static String getUsableEntitiesInfo(Long userId) {
        return getUsableEntitiesInfo(new GetUsableEntitiesInfoReq(userId, null, null));
    }

    // JSON array of cloud nodes -> app nodes -> entity nodes, each node {"id", "name"} with "children". An entity is
    // usable when the user holds one of its items in the app (or is a super user, or the app is open to all users);
    // an entity without bound items only when the request asks for them.
    public static String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
        boolean superUser = SuperUserCache.isSuperUser(req.getUserId());
        Set<String> held = UserHasPermDimObjCache.getHeldGrants(req.getUserId()).stream().map(g -> g.appId() + "|" + g.entityNum()).collect(Collectors.toSet());
        Map<String, JSONObject> clouds = new LinkedHashMap<>();
        for (String appId : Metadata.section("apps").keySet()) {
            if (req.getAppIds() != null && !req.getAppIds().isEmpty() && !req.getAppIds().contains(appId)) {
                continue;
            }
            JSONArray entities = new JSONArray();
            for (String entityNum : appEntities(appId)) {
                if (req.getEntTypes() != null && !req.getEntTypes().isEmpty() && !req.getEntTypes().contains(Metadata.entity(entityNum).getString("modelType"))) {
                    continue;
                }
                boolean usable = !PermCommonUtil.hasBindingFunctionPerm(entityNum) ? req.isNeedReturnNoPermCtrlEnt()
                        : superUser || held.contains(appId + "|" + entityNum) || PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
                if (usable) {
                    entities.add(node(entityNum, FormHelper.getFormName(entityNum), null));
                }
            }
            if (!entities.isEmpty()) {
                AppInfo app = AppHelper.getMetaAppInfo(appId);
                clouds.computeIfAbsent(app.getCloudId(), id -> node(id, id, new JSONArray())).getJSONArray("children")
                        .add(node(appId, app.getName().getLocaleValue(), entities));
            }
        }
        return JSON.toJSONString(clouds.values());
    }

    // The users with a held grant in the app, and the super users.
    public static Set<Long> getAppUser(String appId) {
        String realAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
        return users(grant -> Objects.equals(realAppId, grant.appId()));
    }

    // The users holding the item of the entity in the app (any check-permission app when empty), and the super users.
    public static Set<Long> getUidByPermItem(GetUidByPermItemReq req) {
        String entity = PermCommonUtil.entityOf(req.getEntityNum());
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(req.getAppId());
        List<String> appIds = StringUtils.isEmpty(appId) ? PermCommonUtil.getAllCheckPermAppIds(entity) : Collections.singletonList(appId);
        return users(grant -> appIds.contains(grant.appId()) && Objects.equals(entity, grant.entityNum())
                && Objects.equals(req.getPermItemId(), grant.permItemId()));
    }

    private static Set<Long> users(Predicate<Grant> test) {
        Set<Long> result = new HashSet<>();
        QueryServiceHelper.query("perm_superuser", "user", new QFilter[0]).forEach(row -> result.add(row.getLong("user")));
        Set<Long> candidates = new HashSet<>();
        for (String entity : new String[] { "perm_userrole", "perm_userperm", "perm_userbizrole", "bos_usergroupstaff" }) {
            QueryServiceHelper.query(entity, "user", new QFilter[0]).forEach(row -> candidates.add(row.getLong("user")));
        }
        for (Long userId : candidates) {
            if (!result.contains(userId) && UserHasPermDimObjCache.getHeldGrants(userId).stream().anyMatch(test)) {
                result.add(userId);
            }
        }
        return result;
    }

    // The entities declared with the app, then those related to it in perm_bizobjapp.
    private static Set<String> appEntities(String appId) {
        Set<String> result = new LinkedHashSet<>();
        JSONObject entities = Metadata.section("entities");
        for (String entityNum : entities.keySet()) {
            if (appId.equals(entities.getJSONObject(entityNum).getString("app"))) {
                result.add(entityNum);
            }
        }
        QueryServiceHelper.query("perm_bizobjapp", "bizobj", new QFilter[] { new QFilter("bizapp", "=", appId) })
                .forEach(row -> result.add(row.getString("bizobj")));
        result.removeIf(entityNum -> Metadata.entity(entityNum) == null);
        return result;
    }

    private static JSONObject node(String id, String name, JSONArray children) {
        JSONObject node = new JSONObject(true);
        node.put("id", id);
        node.put("name", name);
        if (children != null) {
            node.put("children", children);
        }
        return node;
    }
}
