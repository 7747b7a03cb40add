package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;

// Permission-item checks of one form, many items at once, answered by the service's own checks; keyed by item id.
public class BatchCheckPermCache {

    // The given items (every bound item when null), each checked in the app (every check-permission app when empty).
    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNum, Set<String> permItems) {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        Map<String, Boolean> result = new HashMap<>(8);
        for (String item : permItems == null ? items(formNum) : permItems) {
            result.put(item, service.hasSpecificPerm(userId, appId, formNum, item));
        }
        return result;
    }

    // An item is granted by any check-permission app of the form, or with needCheckMenuApp by an app whose menus open it.
    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String formNum, Set<String> permItems, boolean needCheckMenuApp) {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        Set<String> appIds = new LinkedHashSet<>(PermCommonUtil.getAllCheckPermAppIds(formNum));
        if (needCheckMenuApp) {
            AppMetadataCache.getAllAppMenus().values().stream().flatMap(List::stream).filter(menu -> Objects.equals(formNum, menu.getFormId()))
                    .map(menu -> AppHelper.getMetaAppInfo(menu.getAppId())).filter(Objects::nonNull).forEach(app -> appIds.add(app.getId()));
        }
        Map<String, Boolean> result = new HashMap<>(8);
        for (String item : permItems == null ? items(formNum) : permItems) {
            result.put(item, appIds.stream().anyMatch(appId -> service.hasSpecificPerm(userId, null, appId, formNum, item)));
        }
        return result;
    }

    public static Map<String, Boolean> getCache4UserHasPermBtns(boolean listView, long userId, long dimObjId, long assistDimObjId, String appId, String formNum) {
        return getCache4UserHasPermItems(listView, userId, dimObjId, assistDimObjId, appId, formNum);
    }

    public static Map<String, Boolean> getCache4UserHasPermItems(boolean listView, long userId, long dimId, long assistDimId, String appId, String formNum, Map<String, Object> paramMap) {
        return getCache4UserHasPermItems(listView, userId, dimId, assistDimId, appId, formNum);
    }

    // Each bound item of the form: held on some object (listView), else held on dimId or on assistDimId.
    public static Map<String, Boolean> getCache4UserHasPermItems(boolean listView, long userId, long dimId, long assistDimId, String appId, String formNum) {
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        String dimType = PermCommonUtil.getDimTypeByEntityNum(formNum);
        Map<String, Boolean> result = new HashMap<>(8);
        for (String item : items(formNum)) {
            result.put(item, listView ? service.hasSpecificPerm(userId, appId, formNum, item)
                    : service.checkPermission(userId, dimType, dimId, appId, formNum, item) == 1
                            || assistDimId != 0L && service.checkPermission(userId, dimType, assistDimId, appId, formNum, item) == 1);
        }
        return result;
    }

    public static Map<String, Boolean> getMultiPermItemInfos(long userId, String appId, String formNum) {
        return getCache4UserHasPermItems(true, userId, 0L, 0L, appId, formNum);
    }

    private static Set<String> items(String formNum) {
        return EntityMetadataCache.getPermissionItems(PermCommonUtil.entityOf(formNum));
    }
}
