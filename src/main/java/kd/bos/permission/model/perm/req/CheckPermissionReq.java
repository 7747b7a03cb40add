/*
 * Immutable request whose five values are fixed by the constructor and only read afterwards, so
 * checking something else needs a new instance.
 */
package kd.bos.permission.model.perm.req;

// Which user, org view, app, entity and permission item to check.
public class CheckPermissionReq {

    private final Long userId;
    /**
     * orgViewType and the other strings are stored as given, and none is checked for null or blank
     * here.
     */
    private final String orgViewType;
    private final String appId;
    private final String entityNum;
    private final String permItemId;

    public CheckPermissionReq(Long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        this.userId = userId;
        this.orgViewType = orgViewType;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getOrgViewType() {
        return orgViewType;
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
