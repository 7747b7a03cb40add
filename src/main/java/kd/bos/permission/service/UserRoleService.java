package kd.bos.permission.service;

import java.util.List;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;

// Common roles assigned to users with dimensions.
public class UserRoleService {

    public static PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
