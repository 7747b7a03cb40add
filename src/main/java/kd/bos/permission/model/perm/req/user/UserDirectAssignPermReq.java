package kd.bos.permission.model.perm.req.user;

import java.util.List;

import kd.bos.permission.model.perm.req.DimFuncPermReq;

// The function permissions to grant a user directly.
public class UserDirectAssignPermReq {

    private List<DimFuncPermReq> addList;

    public List<DimFuncPermReq> getAddList() {
        return addList;
    }
}
