package kd.bos.permission.model.perm.req.userrole;

// Request for the roles a user holds on each dimension.
public class GetDimIdRoleIdSetMapReq {

    public GetDimIdRoleIdSetMapReq() {
    }
}
