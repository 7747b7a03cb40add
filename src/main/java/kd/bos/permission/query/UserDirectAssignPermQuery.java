package kd.bos.permission.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// The menus assigned, and assignable, directly to a user: a menu whose form's entity and permission item the user
// holds by a direct grant in the menu's app is assigned; a menu whose permission item is bound to its entity and not
// assigned is assignable. Both answer app id -> menu ids.
public class UserDirectAssignPermQuery {

    public static UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        return new UserDirectAssginMenuInfo(userId, menus(userId, true));
    }

    public static AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
        return new AssignMenuInfo(userId, menus(userId, false));
    }

    private static Map<String, Set<String>> menus(Long userId, boolean assigned) {
        Set<String> granted = new HashSet<>();
        for (DynamicObject header : BusinessDataServiceHelper.load("perm_userperm", "id", new QFilter("user", "=", userId).toArray())) {
            for (DynamicObject row : header.getDynamicObjectCollection("entryentity")) {
                granted.add(row.getString("bizapp") + '|' + row.getString("entitytype") + '|' + row.getString("permitem"));
            }
        }
        Map<String, Set<String>> result = new HashMap<>();
        for (Map.Entry<String, List<AppMenuInfo>> app : AppMetadataCache.getAllAppMenus().entrySet()) {
            for (AppMenuInfo menu : app.getValue()) {
                String entityNum = PermCommonUtil.getEntityNumByFormNum(menu.getFormId());
                if (entityNum == null || !PermCommonUtil.hasBindingFunctionPerm(entityNum, menu.getPermission())) {
                    continue;
                }
                if (assigned == granted.contains(app.getKey() + '|' + entityNum + '|' + menu.getPermission())) {
                    result.computeIfAbsent(app.getKey(), k -> new TreeSet<>()).add(menu.getId());
                }
            }
        }
        return result;
    }
}
