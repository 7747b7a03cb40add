package kd.bos.permission.api.req;

// Request for the documents of dimension objects on which a user holds a permission item of an entity.
public class GetDimObjDocReq {

    private Long userId;
    private String appId;
    private String entityNum;
    private String permItemId;

    public GetDimObjDocReq() {
    }

    public GetDimObjDocReq(Long userId, String appId, String entityNum, String permItemId) {
        this.userId = userId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public Long getUserId() {
        return userId;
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
}
