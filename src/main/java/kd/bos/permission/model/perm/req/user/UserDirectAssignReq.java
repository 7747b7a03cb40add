/*
 * Wraps a list of per-user direct-grant changes, held as given; the list stays null when the
 * no-argument constructor is used.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.List;

// A batch of direct grants to users.
public class UserDirectAssignReq {

    private List<UserDirectAssignPermReq> reqList;

    public UserDirectAssignReq() {
    }

    public UserDirectAssignReq(List<UserDirectAssignPermReq> reqList) {
        this.reqList = reqList;
    }

    public List<UserDirectAssignPermReq> getReqList() {
        return reqList;
    }
}
