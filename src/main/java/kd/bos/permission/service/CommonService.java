/*
 * Dispatches on the operation key. "save" checks references through missingReference, unless the
 * caller marked them checked, and then saves all objects. "delete" collects primary keys through
 * pks and deletes by id. Any other key fails before touching data, logs or caches. After either
 * operation, the log goes through DrService.saveLog and the caches are cleared through CacheMrg,
 * each only when the request flags it with TRUE or "1".
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// Runs a save or delete operation described by a PermOperationReq, then writes its permission log entry (perm_log)
// and clears all caches when the request asks for them.
public class CommonService {

    public static PermResult genOperateOptionAndExec(PermOperationReq req) {
        String entityNum = req.getOperEntnum();
        // A null array counts as empty: a save stores nothing, a delete is skipped, and the log
        // records an empty id list.
        DynamicObject[] dataEntities = req.getDataEntities() == null ? new DynamicObject[0] : req.getDataEntities();
        if ("save".equals(req.getOperationKey())) {
            // Unless the caller checked them, every reference of a saved object must be set.
            String missing = "1".equals(req.getAlreadyCheckBusiParam()) ? null : missingReference(entityNum, dataEntities);
            if (missing != null) {
                return PermResult.fail(String.format(ResManager.loadKDString("保存失败，“%1$s”的“%2$s”不能为空。",
                        "CommonService_0", "bos-mservice-permission"), entityNum, missing));
            }
            SaveServiceHelper.save(dataEntities);
        } else if ("delete".equals(req.getOperationKey())) {
            // Objects without a key are dropped; if none remain, the delete is skipped, but the
            // log and cache steps below still run.
            List<Object> pks = pks(dataEntities);
            if (!pks.isEmpty()) {
                DeleteServiceHelper.delete(entityNum, new QFilter[] { new QFilter("id", "in", pks) });
            }
        } else {
            return PermResult.fail(String.format(ResManager.loadKDString("不支持的操作：%s。", "CommonService_1",
                    "bos-mservice-permission"), req.getOperationKey()));
        }
        if (Boolean.TRUE.equals(req.getEntSavePermlog())) {
            // The saved objects are the state after, the deleted ones the state before.
            Map<String, Object> content = new LinkedHashMap<>();
            content.put("entity", entityNum);
            content.put("op", req.getPermLogOp());
            // Ids come from pks, so null objects and objects without a key are left out of the
            // log.
            content.put("ids", pks(dataEntities));
            boolean save = "save".equals(req.getOperationKey());
            // The content goes into the before slot for a delete and the after slot for a save; no
            // user list is logged.
            DrService.saveLog(new PermLogReq(req.getPermLogBusiType(), req.getPermLogOpbtn(), req.getPermLogInterfaceMethod()),
                    save ? null : content, save ? content : null, null);
        }
        if ("1".equals(req.getNeedClearAllCache())) {
            // Clears the old-admin flag along with all other caches.
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
        }
        return PermResult.ok();
    }

    private static List<Object> pks(DynamicObject[] dataEntities) {
        List<Object> pks = new ArrayList<>(dataEntities.length);
        for (DynamicObject obj : dataEntities) {
            if (obj != null && obj.getPkValue() != null) {
                pks.add(obj.getPkValue());
            }
        }
        return pks;
    }

    // The first declared reference field that is empty on one of the objects, or null.
    private static String missingReference(String entityNum, DynamicObject[] dataEntities) {
        // A field counts as a reference when its declared type, given either as a plain value or
        // as an object's "type", names an entity that Metadata knows. Objects are scanned in order
        // and fields in the JSON key order, so the first object with an empty reference decides
        // which field is reported.
        JSONObject fields = Metadata.entity(entityNum).getJSONObject("fields");
        for (DynamicObject obj : dataEntities) {
            for (String field : fields.keySet()) {
                Object type = fields.get(field);
                String ref = type instanceof JSONObject ? ((JSONObject) type).getString("type") : String.valueOf(type);
                if (Metadata.entity(ref) != null && obj.get(field) == null) {
                    return field;
                }
            }
        }
        return null;
    }
}
