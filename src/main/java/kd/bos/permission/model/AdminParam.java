/*
 * Carries one request to grant (admin true) or revoke org administrator rights for a user in an
 * org. The outcome is written back into the same object through setSuccess and setMsg, so the
 * caller reads each user's result from the objects it passed in.
 */
package kd.bos.permission.model;

// One user to make or unmake an org administrator; the outcome is reported in place.
public class AdminParam {

    private long userId;
    private long orgId;
    private boolean admin;
    /**
     * Starts as true, so an entry counts as successful unless a failure is recorded on it.
     */
    private boolean success = true;
    private String msg;

    public AdminParam() {
    }

    public AdminParam(long userId, long orgId, boolean admin) {
        this.userId = userId;
        this.orgId = orgId;
        this.admin = admin;
    }

    public long getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
