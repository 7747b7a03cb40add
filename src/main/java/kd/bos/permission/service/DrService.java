package kd.bos.permission.service;

import java.util.Set;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.req.PermLogReq;

// The data-rule permission log.
public class DrService {

    public static PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
