package kd.bos.permission.service.admingroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

// The function permissions assigned to admin groups (perm_admgrpfunperm). The enabled admin scheme lists, per admin
// type, the function permissions that type may hold; groups holding all of them hold every function permission.
public class AdmGrpFunpermService {

    public static AdmGrpHasPermResp getAssignedAdmGrpHasPerm(Set<Long> adminGroupIds, Long adminId) {
        Map<String, AdmGrpFunperm> funperms = getGroupFunperms(adminGroupIds);
        Set<String> schemeKeys = new HashSet<>();
        getSchemeFunperms(AdminUserCache.getAdminType(String.valueOf(adminId)).toString()).forEach(f -> schemeKeys.add(key(f)));
        return new AdmGrpHasPermResp(!schemeKeys.isEmpty() && funperms.keySet().containsAll(schemeKeys), new LinkedHashSet<>(funperms.values()));
    }

    // The function permissions assigned to the groups, by key, each once.
    public static Map<String, AdmGrpFunperm> getGroupFunperms(Set<Long> adminGroupIds) {
        List<Long> groupIds = new ArrayList<>();
        // The ids may arrive as Integers (parsed from the cache entry).
        for (Object id : adminGroupIds == null ? Set.of() : adminGroupIds) {
            groupIds.add(Long.valueOf(String.valueOf(id)));
        }
        Map<String, AdmGrpFunperm> funperms = new LinkedHashMap<>();
        if (!groupIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("perm_admgrpfunperm", "bizapp, entitytype, permitem",
                    new QFilter[] { new QFilter("admingroup", "in", groupIds) })) {
                AdmGrpFunperm funperm = new AdmGrpFunperm(row.getString("bizapp"), row.getString("entitytype"), row.getString("permitem"));
                funperms.putIfAbsent(key(funperm), funperm);
            }
        }
        return funperms;
    }

    // The function permissions of the admin type in the enabled admin scheme.
    public static List<AdmGrpFunperm> getSchemeFunperms(String adminType) {
        List<AdmGrpFunperm> funperms = new ArrayList<>();
        for (DynamicObject scheme : BusinessDataServiceHelper.load("perm_adminscheme", "id",
                new QFilter[] { new QFilter("enable", "=", Boolean.TRUE) })) {
            for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
                if (String.valueOf(entry.getLong("admintype")).equals(adminType)) {
                    for (DynamicObject detail : entry.getDynamicObjectCollection("subentryentity")) {
                        funperms.add(new AdmGrpFunperm(detail.getString("bizapp"), detail.getString("entitytype"), detail.getString("permitem")));
                    }
                }
            }
        }
        return funperms;
    }

    // The key shape shared with the menu rules: app id, entity number and permission item id, joined.
    public static String key(AdmGrpFunperm funperm) {
        return funperm.getAppId() + funperm.getEntNum() + funperm.getPermItemId();
    }
}
