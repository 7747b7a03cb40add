package kd.bos.permission.service;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermOperationReq;

// Runs a save or delete operation described by a PermOperationReq.
public class CommonService {

    public static PermResult genOperateOptionAndExec(PermOperationReq req) {
        throw new UnsupportedOperationException("not yet: admin");
    }
}
