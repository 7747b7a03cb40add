/*
 * Holds one user's direct function-permission change as two lists, grants to add and grants to
 * take back. The constructor sets all three fields once and the getters return them as given; the
 * no-argument constructor leaves all three null.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.List;

import kd.bos.permission.model.perm.req.DimFuncPermReq;

// The function permissions to grant a user directly, and those to take back.
public class UserDirectAssignPermReq {

    private Long userId;
    private List<DimFuncPermReq> addList;
    private List<DimFuncPermReq> delList;

    public UserDirectAssignPermReq() {
    }

    public UserDirectAssignPermReq(Long userId, List<DimFuncPermReq> addList, List<DimFuncPermReq> delList) {
        this.userId = userId;
        this.addList = addList;
        this.delList = delList;
    }

    public Long getUserId() {
        return userId;
    }

    public List<DimFuncPermReq> getAddList() {
        return addList;
    }

    public List<DimFuncPermReq> getDelList() {
        return delList;
    }
}
