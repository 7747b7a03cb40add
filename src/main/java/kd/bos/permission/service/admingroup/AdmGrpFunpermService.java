package kd.bos.permission.service.admingroup;

import java.util.Set;

import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;

// The function permissions assigned to admin groups.
public class AdmGrpFunpermService {

    public static AdmGrpHasPermResp getAssignedAdmGrpHasPerm(Set<Long> adminGroupIds, Long adminId) {
        throw new UnsupportedOperationException("not yet: admin");
    }
}
