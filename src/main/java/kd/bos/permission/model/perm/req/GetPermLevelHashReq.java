package kd.bos.permission.model.perm.req;

// Request for the apps a user may use, optionally for one app.
public class GetPermLevelHashReq {

    private final Long userId;
    private final String appId;
    private final Object extra;
    private final boolean flag;

    public GetPermLevelHashReq(Long userId, String appId, Object extra, boolean flag) {
        this.userId = userId;
        this.appId = appId;
        this.extra = extra;
        this.flag = flag;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }
}
