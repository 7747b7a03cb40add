package kd.bos.permission.model.perm.req;

import java.util.List;

// A common role and the users to give it or take it from, with their dimensions.
public class RoleAssignUserDimReq {

    private String roleId;
    private List<UserDimReq> addList;
    private List<UserDimReq> delList;

    public RoleAssignUserDimReq() {
    }

    public RoleAssignUserDimReq(String roleId, List<UserDimReq> addList, List<UserDimReq> delList) {
        this.roleId = roleId;
        this.addList = addList;
        this.delList = delList;
    }

    public String getRoleId() {
        return roleId;
    }

    public List<UserDimReq> getAddList() {
        return addList;
    }

    public List<UserDimReq> getDelList() {
        return delList;
    }
}
