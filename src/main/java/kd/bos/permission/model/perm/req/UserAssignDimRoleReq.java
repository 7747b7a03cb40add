package kd.bos.permission.model.perm.req;

import java.util.List;

// A user and the common roles to give, with their dimensions.
public class UserAssignDimRoleReq {

    private List<DimRoleReq> addList;

    public List<DimRoleReq> getAddList() {
        return addList;
    }
}
