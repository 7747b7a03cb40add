package kd.bos.permission.query;

import kd.bos.permission.model.AssignMenuInfo;
import kd.bos.permission.model.UserDirectAssginMenuInfo;

// The menus assigned, and assignable, directly to a user.
public class UserDirectAssignPermQuery {

    public static UserDirectAssginMenuInfo getUserDirectAssignedMenuInfo(Long userId) {
        throw new UnsupportedOperationException("not yet: roles");
    }

    public static AssignMenuInfo getUserDirectAssignableMenuInfo(Long userId) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
