/*
 * Describes one user's role assignment on a dimension object with its time window. The constructor
 * fixes user, dimension and times, and afterwards only fromTypeDesc can change.
 */
package kd.bos.permission.model.perm.req;

import java.util.Date;

// A user given a common role on a dimension, with the description of its source.
public class UserDimReq {

    private Long userId;
    private String dimType;
    private Long dimId;
    private boolean includeSub;
    /**
     * startTime and endTime are stored as the given Date objects, not copies, and may be null.
     * Nothing here checks that start comes before end.
     */
    private Date startTime;
    private Date endTime;
    /**
     * Left null by both constructors until setFromTypeDesc is called.
     */
    private String fromTypeDesc;

    public UserDimReq() {
    }

    public UserDimReq(Long userId, String dimType, Long dimId, boolean includeSub, Date startTime, Date endTime) {
        this.userId = userId;
        this.dimType = dimType;
        this.dimId = dimId;
        this.includeSub = includeSub;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getUserId() {
        return userId;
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

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
