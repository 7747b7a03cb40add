package kd.bos.permission.model.perm.req;

// A function permission granted on a dimension, with the description of its source.
public class DimFuncPermReq {

    private String fromTypeDesc;

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
