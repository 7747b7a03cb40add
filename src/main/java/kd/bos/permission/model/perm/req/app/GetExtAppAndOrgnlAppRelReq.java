package kd.bos.permission.model.perm.req.app;

import java.util.Set;

// Request for the original apps of the given (extension) apps.
public class GetExtAppAndOrgnlAppRelReq {

    private Set<String> appIdSet;

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }
}
