package kd.bos.permission.model.perm.req;

// A user group to give users.
public class UserGroupAssignUserReq {

    public UserGroupAssignUserReq() {
    }
}
