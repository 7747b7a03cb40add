/*
 * Reads and writes perm_entitymap rows, which redirect the permission check for a source entity in
 * an app to another entity and app. App arguments may be ids or numbers; they are first resolved
 * with getAppIdFromSuspectedAppNum, and a null app is stored as an empty string. Saving first
 * deletes the row of each source entity and app, then inserts the new rows in one batch.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

// Mappings of an entity (in an app) to the entity and app its permission is checked under: perm_entitymap rows.
public class EntityMapHelper {

    private static final String ENTITY_MAP = "perm_entitymap";

    // {check entity, check app}: the mapping of the entity in that app (any app when none is given),
    // else the entity itself in its check-permission app.
    public static String[] changeCheckPermEntity(String srcEntNum, String srcAppId) {
        // Turns an app number into its id so it can be compared with the stored srcapp.
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(srcAppId);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_MAP, "srcapp, entity, app",
                new QFilter[] { new QFilter("srcentity", "=", srcEntNum) })) {
            // The first matching row wins. With no app given, that is the first row stored for the
            // entity, whatever its srcapp.
            if (StringUtils.isEmpty(appId) || appId.equals(row.getString("srcapp"))) {
                return new String[] { row.getString("entity"), row.getString("app") };
            }
        }
        // With no mapping, the entity is checked as itself, in the app that getCheckPermAppId
        // picks for it.
        return new String[] { srcEntNum, PermCommonUtil.getCheckPermAppId(appId, srcEntNum) };
    }

    public static List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
        List<SaveEntityMapInfo> result = new ArrayList<>(16);
        // An empty filter array returns every mapping row.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY_MAP, "srcentity, srcapp, entity, app", new QFilter[0])) {
            result.add(new SaveEntityMapInfo(row.getString("srcentity"), row.getString("srcapp"),
                    row.getString("entity"), row.getString("app")));
        }
        return result;
    }

    // Adding replaces the mapping of each source entity and app; removing deletes it.
    public static PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> entityMapList, boolean isAdd) {
        if (entityMapList == null || entityMapList.isEmpty()) {
            // A null or empty list fails before anything is deleted or saved.
            return PermResult.fail(ResManager.loadKDString("映射列表不能为空。", "EntityMapHelper_0", "bos-mservice-permission"));
        }
        // Every entry is validated before any change, so one bad entry fails the whole call.
        // Removing needs only the source entity; adding also needs the check entity.
        for (SaveEntityMapInfo info : entityMapList) {
            if (StringUtils.isEmpty(info.getSrcEntNum()) || isAdd && StringUtils.isEmpty(info.getCheckEntNum())) {
                return PermResult.fail(ResManager.loadKDString("源实体和校验实体不能为空。", "EntityMapHelper_1", "bos-mservice-permission"));
            }
        }
        List<DynamicObject> rows = new ArrayList<>(entityMapList.size());
        for (SaveEntityMapInfo info : entityMapList) {
            // A null app becomes "", so the delete filter and the stored row use the same value.
            String srcAppId = nvl(PermCommonUtil.getAppIdFromSuspectedAppNum(info.getSrcAppId()));
            // The delete runs for both adding and removing; when adding, it makes the insert
            // replace the old mapping. For example, saving (A, app1 → B) and then (A, app1 → C)
            // leaves only the row for C.
            DeleteServiceHelper.delete(ENTITY_MAP, new QFilter[] { new QFilter("srcentity", "=", info.getSrcEntNum()),
                    new QFilter("srcapp", "=", srcAppId) });
            if (isAdd) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY_MAP);
                row.set("srcentity", info.getSrcEntNum());
                row.set("srcapp", srcAppId);
                row.set("entity", info.getCheckEntNum());
                row.set("app", nvl(PermCommonUtil.getAppIdFromSuspectedAppNum(info.getCheckAppId())));
                rows.add(row);
            }
        }
        // All deletes run inside the loop and the save after it, so two entries in one list with
        // the same source entity and app are both stored.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return PermResult.ok();
    }

    /**
     * Maps null to "" and leaves any other string as it is.
     */
    private static String nvl(String s) {
        return s == null ? "" : s;
    }
}
