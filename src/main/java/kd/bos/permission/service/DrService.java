/*
 * Writes permission log entries to perm_log. justDrPermLog rejects a change with neither a before
 * nor an after state, and otherwise passes everything to saveLog. CommonService also calls saveLog
 * for its operations. saveLog serializes the states and the user list with fastjson and saves one
 * new object per call.
 */
package kd.bos.permission.service;

import java.util.Collection;
import java.util.Date;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// The data-rule permission log.
public class DrService {

    public static PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
        // One side may be null, such as a new rule with no before state, but not both.
        if (pre == null && after == null) {
            return PermResult.fail(ResManager.loadKDString("数据规则变更前后信息不能都为空。", "DrService_0", "bos-mservice-permission"));
        }
        saveLog(permLogReq, pre, after, userIdSet);
        return PermResult.ok();
    }

    // One perm_log entry: the request's business type, button and method, the current user and time, the users
    // concerned (none when null) and the states before and after as JSON.
    static void saveLog(PermLogReq permLogReq, Object before, Object after, Collection<?> userIds) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("perm_log");
        // Without a request object, the business type, button and method stay unset.
        if (permLogReq != null) {
            log.set("busitype", permLogReq.getBusiType());
            log.set("opbtn", permLogReq.getOpBtn());
            log.set("method", permLogReq.getInterfaceMethod());
        }
        // The operator comes from the current request context, not from the request object.
        log.set("opuser", RequestContext.get().getCurrUserId());
        log.set("optime", new Date());
        // Null inputs leave the column empty instead of being serialized.
        log.set("users", userIds == null ? null : JSON.toJSONString(userIds));
        log.set("before", before == null ? null : JSON.toJSONString(before));
        log.set("after", after == null ? null : JSON.toJSONString(after));
        SaveServiceHelper.save(new DynamicObject[] { log });
    }
}
