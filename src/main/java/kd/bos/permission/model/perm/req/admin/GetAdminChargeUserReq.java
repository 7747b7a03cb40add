/*
 * Immutable request fixed by its constructor: an administrator's user id, a flag and an optional
 * set of user ids.
 */
package kd.bos.permission.model.perm.req.admin;

import java.util.Set;

// Request for the users under an administrator's charge, optionally among the given users.
public class GetAdminChargeUserReq {

    private final Long adminUserId;
    private final boolean mustQueryAll;
    /**
     * inUserIdSet is stored by reference and may be null. Nothing here tells a null set apart from
     * an empty one.
     */
    private final Set<Long> inUserIdSet;

    public GetAdminChargeUserReq(Long adminUserId, boolean mustQueryAll, Set<Long> inUserIdSet) {
        this.adminUserId = adminUserId;
        this.mustQueryAll = mustQueryAll;
        this.inUserIdSet = inUserIdSet;
    }

    public Long getAdminUserId() {
        return adminUserId;
    }

    public boolean isMustQueryAll() {
        return mustQueryAll;
    }

    public Set<Long> getInUserIdSet() {
        return inUserIdSet;
    }
}
