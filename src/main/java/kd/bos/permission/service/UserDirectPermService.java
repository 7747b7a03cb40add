package kd.bos.permission.service;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;

// Function permissions granted or revoked directly on users.
public class UserDirectPermService {

    public static PermResult userDirectAssignPerm(UserDirectAssignReq req) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
