package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

// Who is an administrator, and of which type.
// Cache entries per user id: new mode (getType4AdminGroupUser) {"group": "[group ids]", "type": "10"|"20"}, old mode
// (getType4AdminUserOld) {"type": "10"|"20"}; "{}" for a user who is no administrator.
public class AdminUserCache {

    private static final String SYS_ADMIN = "10";
    private static final String ORG_ADMIN = "20";

    public static AdminType getAdminType(String userIdStr) {
        return getAdminTypeWithParaMap(userIdStr, null);
    }

    public static AdminType getAdminTypeWithParaMap(String userIdStr, Map<String, Object> paraMap) {
        String code = typeCode(userIdStr, paraMap);
        for (AdminType adminType : AdminType.values()) {
            if (adminType.toString().equals(code)) {
                return adminType;
            }
        }
        return AdminType.NotAdmin;
    }

    public static boolean isAdminUserWithParaMap(String userIdStr, Map<String, Object> paraMap) {
        return typeCode(userIdStr, paraMap) != null;
    }

    public static boolean isAdminUserWithParaMap(String userIdStr, String type, Map<String, Object> paraMap) {
        return type != null && type.equals(typeCode(userIdStr, paraMap));
    }

    public static boolean isAdminUserWithParaMap(String userIdStr, AdminType adminType, Map<String, Object> paraMap) {
        return getAdminTypeWithParaMap(userIdStr, paraMap) == adminType;
    }

    // Orgs added under parentOrgId join the ranges that hold parentOrgId itself (without its suborgs, which already
    // cover them); removed ones leave those ranges. Old mode: view "01" updates the admin orgs, others the business units.
    public static boolean updateAdminChargeOrgs(Long parentOrgId, List<Long> forUpdateOrgIds, String orgViewType, boolean ifAdd) {
        boolean old = PermCommonUtil.hasEnableOldAdmin();
        String entityNum = old ? "perm_admin" : "perm_admingroup";
        String entry = old ? ("01".equals(orgViewType) ? "entry_adminorg" : "bizlist") : "entry_org";
        String field = old ? ("01".equals(orgViewType) ? "adminorg" : "biznumber") : "org";
        String select = "id, " + entry + "." + field + (old ? "" : ", entry_org.includesuborg");
        DynamicObject[] admins = BusinessDataServiceHelper.load(entityNum, select,
                new QFilter[] { new QFilter(entry + "." + field, "=", parentOrgId) });
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject admin : admins) {
            DynamicObjectCollection rows = admin.getDynamicObjectCollection(entry);
            Set<Long> orgIds = new TreeSet<>();
            boolean parentWithSub = false;
            for (DynamicObject row : rows) {
                orgIds.add(row.getLong(field));
                parentWithSub |= !old && row.getLong(field) == parentOrgId && row.getBoolean("includesuborg");
            }
            int size = rows.size();
            if (!ifAdd) {
                rows.removeIf(row -> forUpdateOrgIds.contains(row.getLong(field)));
            } else if (!parentWithSub) {
                for (Long orgId : forUpdateOrgIds) {
                    if (orgIds.add(orgId)) {
                        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                        row.set(field, orgId);
                        rows.add(row);
                    }
                }
            }
            if (rows.size() != size) {
                changed.add(admin);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            CacheMrg.clearAllCache();
        }
        return true;
    }

    // The admin groups of the user (new mode), empty for none.
    static Set<Long> getAdminGroupIds(String userIdStr, Map<String, Object> paraMap) {
        Set<Long> groupIds = new TreeSet<>();
        String groups = adminInfo(userIdStr, paraMap).getString("group");
        if (StringUtils.isNotEmpty(groups)) {
            for (Object id : JSON.parseArray(groups)) {
                groupIds.add(Long.valueOf(String.valueOf(id)));
            }
        }
        return groupIds;
    }

    // "10", "20", or null for a user who is no administrator; an admin type already in paraMap is taken as it is.
    private static String typeCode(String userIdStr, Map<String, Object> paraMap) {
        Object given = paraMap == null ? null : paraMap.get("adminType");
        if (given instanceof AdminType) {
            return given == AdminType.NotAdmin ? null : given.toString();
        }
        return adminInfo(userIdStr, paraMap).getString("type");
    }

    // The user's entry of the current mode: the one in paraMap ("strAdminInfo" read under "type4Admin"), else the
    // cached one, else computed from the store and cached.
    private static JSONObject adminInfo(String userIdStr, Map<String, Object> paraMap) {
        boolean old = PermCommonUtil.hasEnableOldAdmin(paraMap);
        String cacheType = old ? CacheMrg.getType4AdminUserOld() : CacheMrg.getType4AdminGroupUser();
        Object given = paraMap != null && cacheType.equals(paraMap.get("type4Admin")) ? paraMap.get("strAdminInfo") : null;
        String info = given instanceof String ? (String) given : CacheMrg.getCache(cacheType, userIdStr);
        if (StringUtils.isEmpty(info)) {
            info = old ? loadOld(Long.valueOf(userIdStr)) : loadNew(Long.valueOf(userIdStr));
            CacheMrg.putCache(cacheType, userIdStr, info);
        }
        return JSON.parseObject(info);
    }

    // A member of a system admin group ("10") is a system administrator, of other groups an org administrator.
    private static String loadNew(Long userId) {
        Set<Long> groupIds = new TreeSet<>();
        String type = null;
        for (DynamicObject row : QueryServiceHelper.query("perm_useradmingroup", "usergroup, usergroup.admintype admintype",
                new QFilter[] { new QFilter("user", "=", userId) })) {
            // A membership of a missing (deleted) group grants nothing.
            if (row.getLong("usergroup") != 0L && row.getLong("admintype") != 0L) {
                groupIds.add(row.getLong("usergroup"));
                type = SYS_ADMIN.equals(type) || SYS_ADMIN.equals(row.getString("admintype")) ? SYS_ADMIN : ORG_ADMIN;
            }
        }
        JSONObject info = new JSONObject();
        if (type != null) {
            info.put("group", JSON.toJSONString(groupIds));
            info.put("type", type);
        }
        return info.toJSONString();
    }

    // Old mode: the top perm_admin record (no parent) is the system administrator, the others org administrators.
    private static String loadOld(Long userId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("perm_admin", "id, parent",
                new QFilter[] { new QFilter("user", "=", userId) });
        JSONObject info = new JSONObject();
        if (!rows.isEmpty()) {
            info.put("type", rows.get(0).getLong("parent") == 0L ? SYS_ADMIN : ORG_ADMIN);
        }
        return info.toJSONString();
    }
}
