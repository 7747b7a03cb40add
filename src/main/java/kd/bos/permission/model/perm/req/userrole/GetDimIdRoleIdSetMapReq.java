package kd.bos.permission.model.perm.req.userrole;

// Request for the roles a user holds on each dimension object of a dimension type (every type when empty).
public class GetDimIdRoleIdSetMapReq {

    private Long userId;
    private String dimType;

    public GetDimIdRoleIdSetMapReq() {
    }

    public GetDimIdRoleIdSetMapReq(Long userId, String dimType) {
        this.userId = userId;
        this.dimType = dimType;
    }

    public Long getUserId() {
        return userId;
    }

    public String getDimType() {
        return dimType;
    }
}
