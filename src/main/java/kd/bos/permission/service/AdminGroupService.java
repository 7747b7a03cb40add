/*
 * Reads the top administrators and edits an admin group's function permissions. getTopAdminInfo
 * reads the old perm_admin table or the admin-group membership table, depending on
 * PermCommonUtil.hasEnableOldAdmin. saveAdminGroupPerm checks the operation type and the group,
 * then indexes both the scheme's permissions and the group's stored rows by
 * AdmGrpFunpermService.key. It builds the rows to insert and the rows to remove, and hands each
 * batch to exec, which wraps it in a PermOperationReq for CommonService to run, log and clear
 * caches. Saves run before deletes, and a failed save skips the delete.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

// Admin groups: the top administrators and an admin group's function permissions.
public class AdminGroupService {

    // The members of the top admin groups (no parent); old mode: the users of the top perm_admin records.
    public static List<AdminInfo> getTopAdminInfo() {
        List<AdminInfo> result = new ArrayList<>();
        if (PermCommonUtil.hasEnableOldAdmin()) {
            // A parent of 0 marks a root record; every old-mode admin found here gets the admin
            // type code "10".
            for (DynamicObject row : QueryServiceHelper.query(null, "perm_admin", "id, user, parent", new QFilter[0], "id")) {
                if (row.getLong("parent") == 0L) {
                    result.add(new AdminInfo(row.getLong("user"), row.getLong("id"), "10"));
                }
            }
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query(null, "perm_useradmingroup",
                "user, usergroup, usergroup.parent parent, usergroup.admintype admintype", new QFilter[0], "usergroup, user")) {
            // Rows with no group or no admin type are skipped, as are groups that have a parent;
            // ordering by usergroup then user keeps each group's members together.
            if (row.getLong("usergroup") != 0L && row.getLong("admintype") != 0L && row.getLong("parent") == 0L) {
                result.add(new AdminInfo(row.getLong("user"), row.getLong("usergroup"), row.getString("admintype")));
            }
        }
        return result;
    }

    // type "add" adds addPerms, "delete" removes delPerms, "update" does both. A permission is its key: app id,
    // entity number and permission item id joined; an added one must be a function permission of the group's admin
    // type in the enabled admin scheme.
    public static PermResult saveAdminGroupPerm(String type, Long adminGroupId, Set<String> addPerms, Set<String> delPerms) {
        // "update" sets both flags, so one call adds and deletes; any other type leaves both false
        // and fails below.
        boolean add = OperationTypeEnum.ADD.getCode().equals(type) || OperationTypeEnum.UPDATE.getCode().equals(type);
        boolean del = OperationTypeEnum.DELETE.getCode().equals(type) || OperationTypeEnum.UPDATE.getCode().equals(type);
        if (!add && !del) {
            return PermResult.fail(ResManager.loadKDString("无当前操作类型type=%s", "AdminGroupService_0", "bos-mservice-permission", type));
        }
        // A null id fails without a load.
        DynamicObject group = adminGroupId == null ? null : BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup");
        if (group == null) {
            return PermResult.fail(ResManager.loadKDString("管理员分组不存在[id=%s]。", "AdminGroupService_1", "bos-mservice-permission", adminGroupId));
        }
        Map<String, AdmGrpFunperm> schemePerms = new HashMap<>();
        // Indexes the scheme's permissions by key, so each added key can be checked and turned
        // back into app, entity and item values.
        AdmGrpFunpermService.getSchemeFunperms(String.valueOf(group.getLong("admintype"))).forEach(f -> schemePerms.put(AdmGrpFunpermService.key(f), f));
        Map<String, DynamicObject> held = new HashMap<>();
        // Indexes the group's stored rows by the same key; if a key is stored twice, the last row
        // loaded wins.
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_admgrpfunperm", "id, bizapp, entitytype, permitem",
                new QFilter[] { new QFilter("admingroup", "=", adminGroupId) })) {
            held.put(AdmGrpFunpermService.key(new AdmGrpFunperm(row.getString("bizapp"), row.getString("entitytype"), row.getString("permitem"))), row);
        }
        List<DynamicObject> saveList = new ArrayList<>();
        // addPerms is ignored for "delete" or when null. One key outside the scheme fails the
        // whole call before anything is saved; keys already held are skipped, so repeating an add
        // changes nothing.
        for (String perm : add && addPerms != null ? addPerms : Set.<String>of()) {
            AdmGrpFunperm funperm = schemePerms.get(perm);
            if (funperm == null) {
                return PermResult.fail(ResManager.loadKDString("非法的权限项：%s。", "AdminGroupService_2", "bos-mservice-permission", perm));
            }
            if (!held.containsKey(perm)) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_admgrpfunperm");
                row.set("admingroup", adminGroupId);
                row.set("bizapp", funperm.getAppId());
                row.set("entitytype", funperm.getEntNum());
                row.set("permitem", funperm.getPermItemId());
                saveList.add(row);
            }
        }
        List<DynamicObject> delList = new ArrayList<>();
        // Keys the group does not hold are skipped without error.
        for (String perm : del && delPerms != null ? delPerms : Set.<String>of()) {
            if (held.containsKey(perm)) {
                delList.add(held.get(perm));
            }
        }
        // Empty batches skip exec, so a call that changes nothing still succeeds, with no log
        // entry and no cache clearing.
        PermResult result = saveList.isEmpty() ? PermResult.ok() : exec("save", saveList, ConstantsHelper.getAdd());
        if (result.isOk() && !delList.isEmpty()) {
            result = exec("delete", delList, ConstantsHelper.getDel());
        }
        // On success the result carries the localized success text; otherwise the failing result
        // is returned unchanged.
        return result.isOk() ? PermResult.ok(new StringBuilder(ResManager.loadKDString("保存成功。", "AdminGroupService_3",
                "bos-mservice-permission"))) : result;
    }

    /**
     * setAlreadyCheckBusiParam "1" makes CommonService skip its reference check. needClearAllCache
     * "1" clears caches after each batch, so an update with both adds and deletes clears them
     * twice.
     */
    private static PermResult exec(String operationKey, List<DynamicObject> dataEntities, String opBtn) {
        return CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
                .with(PermOperationReq::setOperEntnum, "perm_admgrpfunperm")
                .with(PermOperationReq::setOperationKey, operationKey)
                .with(PermOperationReq::setDataEntities, dataEntities.toArray(new DynamicObject[0]))
                .with(PermOperationReq::setEntSavePermlog, Boolean.TRUE)
                .with(PermOperationReq::setNeedClearAllCache, "1")
                .with(PermOperationReq::setPermLogBusiType, "admingroup_perm")
                .with(PermOperationReq::setPermLogOp, operationKey)
                .with(PermOperationReq::setPermLogOpbtn, opBtn)
                .with(PermOperationReq::setPermLogInterfaceMethod, "AbstractPermissionServiceImpl.saveAdminGroupPerm")
                .with(PermOperationReq::setAlreadyCheckBusiParam, "1")
                .build());
    }
}
