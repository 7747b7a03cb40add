/*
 * Pairs one user group id with two sets of user ids, one to add and one to remove, fixed by the
 * constructor.
 */
package kd.bos.permission.model.perm.req;

import java.util.Set;

// A user group to give users and to take others from.
public class UserGroupAssignUserReq {

    private Long usrGrpId;
    /**
     * The sets are kept by reference and may be null. An id present in both sets is not rejected
     * here.
     */
    private Set<Long> addUserIds;
    private Set<Long> delUserIds;

    public UserGroupAssignUserReq() {
    }

    public UserGroupAssignUserReq(Long usrGrpId, Set<Long> addUserIds, Set<Long> delUserIds) {
        this.usrGrpId = usrGrpId;
        this.addUserIds = addUserIds;
        this.delUserIds = delUserIds;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public Set<Long> getAddUserIds() {
        return addUserIds;
    }

    public Set<Long> getDelUserIds() {
        return delUserIds;
    }
}
