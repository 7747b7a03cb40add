package kd.bos.permission.model.perm.req.user;

// Request for the users holding a permission item.
public class GetUidByPermItemReq {

    public GetUidByPermItemReq() {
    }
}
