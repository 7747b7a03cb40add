/*
 * Pairs one user id with two sets of user group ids, one to join and one to leave, fixed by the
 * constructor.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;

// A user to put into user groups and to take out of others.
public class UserAssignUserGroupReq {

    private Long userId;
    /**
     * The sets are kept by reference and may be null. An id present in both sets is not rejected
     * here.
     */
    private Set<Long> addUsrGrpIds;
    private Set<Long> delUsrGrpIds;

    public UserAssignUserGroupReq() {
    }

    public UserAssignUserGroupReq(Long userId, Set<Long> addUsrGrpIds, Set<Long> delUsrGrpIds) {
        this.userId = userId;
        this.addUsrGrpIds = addUsrGrpIds;
        this.delUsrGrpIds = delUsrGrpIds;
    }

    public Long getUserId() {
        return userId;
    }

    public Set<Long> getAddUsrGrpIds() {
        return addUsrGrpIds;
    }

    public Set<Long> getDelUsrGrpIds() {
        return delUsrGrpIds;
    }
}
