package kd.bos.permission.model.perm.req.form;

import java.util.Set;

// Request for the original app ids of the given forms.
public class GetAppIdByFormNumReq {

    private Set<String> entityNumSet;

    public Set<String> getEntityNumSet() {
        return entityNumSet;
    }

    public void setEntityNumSet(Set<String> entityNumSet) {
        this.entityNumSet = entityNumSet;
    }
}
