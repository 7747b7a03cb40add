package kd.bos.permission.service;

import java.util.List;
import java.util.Set;

import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.PermResult;

// Admin groups: the top administrators and an admin group's function permissions.
public class AdminGroupService {

    public static List<AdminInfo> getTopAdminInfo() {
        throw new UnsupportedOperationException("not yet: admin");
    }

    public static PermResult saveAdminGroupPerm(String type, Long adminGroupId, Set<String> addPerms, Set<String> delPerms) {
        throw new UnsupportedOperationException("not yet: admin");
    }
}
