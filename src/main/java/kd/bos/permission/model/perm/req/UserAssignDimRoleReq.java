/*
 * Pairs one user id with a list of role assignments to add and a list to remove, all fixed by the
 * constructor.
 */
package kd.bos.permission.model.perm.req;

import java.util.List;

// A user and the common roles to give or take, with their dimensions.
public class UserAssignDimRoleReq {

    private Long userId;
    /**
     * Both lists are kept as passed, not copied, and are null after the no-arg constructor. An
     * entry present in both lists is not detected here.
     */
    private List<DimRoleReq> addList;
    private List<DimRoleReq> delList;

    public UserAssignDimRoleReq() {
    }

    public UserAssignDimRoleReq(Long userId, List<DimRoleReq> addList, List<DimRoleReq> delList) {
        this.userId = userId;
        this.addList = addList;
        this.delList = delList;
    }

    public Long getUserId() {
        return userId;
    }

    public List<DimRoleReq> getAddList() {
        return addList;
    }

    public List<DimRoleReq> getDelList() {
        return delList;
    }
}
