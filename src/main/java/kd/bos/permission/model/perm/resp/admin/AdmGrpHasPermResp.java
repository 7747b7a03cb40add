package kd.bos.permission.model.perm.resp.admin;

import java.util.Set;

import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;

// The function permissions admin groups hold: all of them, or the listed ones.
public class AdmGrpHasPermResp {

    private boolean hasAllFunperm;
    private Set<AdmGrpFunperm> funpermSet;

    public AdmGrpHasPermResp(boolean hasAllFunperm, Set<AdmGrpFunperm> funpermSet) {
        this.hasAllFunperm = hasAllFunperm;
        this.funpermSet = funpermSet;
    }

    public boolean isHasAllFunperm() {
        return hasAllFunperm;
    }

    public Set<AdmGrpFunperm> getFunpermSet() {
        return funpermSet;
    }
}
