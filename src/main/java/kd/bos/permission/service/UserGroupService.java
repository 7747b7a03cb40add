package kd.bos.permission.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;

// User group memberships.
public class UserGroupService {

    public static PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
