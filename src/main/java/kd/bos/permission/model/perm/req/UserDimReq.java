package kd.bos.permission.model.perm.req;

// A user given a common role on a dimension, with the description of its source.
public class UserDimReq {

    private String fromTypeDesc;

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
