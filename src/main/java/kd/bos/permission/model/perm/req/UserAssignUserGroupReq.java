package kd.bos.permission.model.perm.req;

// A user to put into user groups.
public class UserAssignUserGroupReq {

    public UserAssignUserGroupReq() {
    }
}
