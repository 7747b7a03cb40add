/*
 * Describes one grant of an app's entity permission item on a dimension object. The six-argument
 * constructor fixes the grant, and afterwards only fromTypeDesc can be changed, through its
 * setter.
 */
package kd.bos.permission.model.perm.req;

// A function permission granted on a dimension, with the description of its source.
public class DimFuncPermReq {

    private String dimType;
    private Long dimId;
    /**
     * includeSub is a primitive boolean, so it is false, never null, when not given.
     */
    private boolean includeSub;
    private String appId;
    private String entityNum;
    private String permItemId;
    /**
     * fromTypeDesc is not a constructor parameter, so it stays null until setFromTypeDesc is
     * called.
     */
    private String fromTypeDesc;

    public DimFuncPermReq() {
    }

    public DimFuncPermReq(String dimType, Long dimId, boolean includeSub, String appId, String entityNum, String permItemId) {
        this.dimType = dimType;
        this.dimId = dimId;
        this.includeSub = includeSub;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public String getDimType() {
        return dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public boolean isIncludeSub() {
        return includeSub;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
