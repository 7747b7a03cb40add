package kd.bos.permission.model.perm.req.user;

// Request to check that a user may use an app.
public class CheckUserBizAppReq {

    private final Long userId;
    private final String appId;

    public CheckUserBizAppReq(Long userId, String appId) {
        this.userId = userId;
        this.appId = appId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }
}
