package kd.bos.permission.model.perm.req.user;

// Request for the users holding a permission item of an entity in an app (every check-permission app when empty).
public class GetUidByPermItemReq {

    private String appId;
    private String entityNum;
    private String permItemId;

    public GetUidByPermItemReq() {
    }

    public GetUidByPermItemReq(String appId, String entityNum, String permItemId) {
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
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
