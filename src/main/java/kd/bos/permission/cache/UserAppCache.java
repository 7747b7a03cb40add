package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.req.GetPermLevelHashReq;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

// The apps a user may use, cached per user under CacheMrg.getType4UserApp() as {"exp": expiry millis, "apps": [ids]}.
public class UserAppCache {

    // Every app for a super user; else the apps of the user's held grants, the perm_userapp rows and the all-user
    // apps outside the user's blacklist. The whole list, whatever app the request names.
    public static List<String> getCache(GetPermLevelHashReq req) {
        long userId = req.getUserId();
        String cached = CacheMrg.getCache(CacheMrg.getType4UserApp(), String.valueOf(userId));
        if (StringUtils.isNotEmpty(cached)) {
            return new ArrayList<>(JSON.parseObject(cached).getJSONArray("apps").toJavaList(String.class));
        }
        Set<String> apps = new LinkedHashSet<>();
        if (SuperUserCache.isSuperUser(userId)) {
            apps.addAll(Metadata.section("apps").keySet());
        } else {
            UserHasPermDimObjCache.getHeldGrants(userId).forEach(grant -> apps.add(grant.appId()));
            QueryServiceHelper.query("perm_userapp", "bizapp", new QFilter[] { new QFilter("user", "=", userId) })
                    .forEach(row -> apps.add(row.getString("bizapp")));
            Set<String> blackApps = ServiceFactory.getService(PermissionService.class).getAppBlackSet(userId);
            PermCommonUtil.getAllUserAppIds().stream().filter(appId -> !blackApps.contains(appId)).forEach(apps::add);
        }
        JSONObject value = new JSONObject();
        value.put("exp", System.currentTimeMillis() + CacheMrg.getExpireTime() * 1000L);
        value.put("apps", apps);
        CacheMrg.putCache(CacheMrg.getType4UserApp(), String.valueOf(userId), value.toJSONString());
        return new ArrayList<>(apps);
    }

    public static void removeCache(Long userId) {
        CacheMrg.putCache(CacheMrg.getType4UserApp(), String.valueOf(userId), "");
    }

    public static void removeUserAppCache() {
        CacheMrg.clearCache(CacheMrg.getType4UserApp());
    }
}
