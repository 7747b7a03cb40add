/*
 * Mutable request filled setter by setter with a user id, an org view number, a filter flag, and
 * the app, entity and permission item to look up. Every field starts null except filterByOrgView,
 * which starts false.
 */
package kd.bos.permission.model.perm.req.permctrltype;

// Request for the business orgs a user holds a permission item on.
public class GetAllHasPermDimObjsReq {

    private Long userId;
    private String orgViewNum;
    /**
     * filterByOrgView is independent of orgViewNum: setting a view number leaves the flag false
     * until setFilterByOrgView(true) is called.
     */
    private boolean filterByOrgView;
    private String appId;
    private String entityNum;
    /**
     * permItemId, like appId and entityNum, is stored as given with no check for null or blank.
     */
    private String permItemId;

    public GetAllHasPermDimObjsReq() {
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getOrgViewNum() {
        return orgViewNum;
    }

    public void setOrgViewNum(String orgViewNum) {
        this.orgViewNum = orgViewNum;
    }

    public boolean isFilterByOrgView() {
        return filterByOrgView;
    }

    public void setFilterByOrgView(boolean filterByOrgView) {
        this.filterByOrgView = filterByOrgView;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
