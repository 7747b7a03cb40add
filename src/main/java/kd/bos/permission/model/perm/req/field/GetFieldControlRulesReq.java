/*
 * Four values fixed by the constructor and read through getters; there are no setters.
 */
package kd.bos.permission.model.perm.req.field;

// Request for the field-control rules of a user on an entity and dimension.
public class GetFieldControlRulesReq {

    private Long userId;
    private String appId;
    private String entNum;
    /**
     * dimId is a boxed Long and may be null, and this class does not supply a default dimension.
     */
    private Long dimId;

    public GetFieldControlRulesReq() {
    }

    public GetFieldControlRulesReq(Long userId, String appId, String entNum, Long dimId) {
        this.userId = userId;
        this.appId = appId;
        this.entNum = entNum;
        this.dimId = dimId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntNum() {
        return entNum;
    }

    public Long getDimId() {
        return dimId;
    }
}
