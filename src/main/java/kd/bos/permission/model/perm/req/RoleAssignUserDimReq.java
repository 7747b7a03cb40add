package kd.bos.permission.model.perm.req;

import java.util.List;

// A common role and the users to give it, with their dimensions.
public class RoleAssignUserDimReq {

    private List<UserDimReq> addList;

    public List<UserDimReq> getAddList() {
        return addList;
    }
}
