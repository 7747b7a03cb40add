package kd.bos.permission.model.perm.req;

// A common role given on a dimension, with the description of its source.
public class DimRoleReq {

    private String fromTypeDesc;

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
