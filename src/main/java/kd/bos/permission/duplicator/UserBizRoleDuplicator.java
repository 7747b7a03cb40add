package kd.bos.permission.duplicator;

import kd.bos.orm.query.QFilter;

// Copies one user's business roles to another user.
public class UserBizRoleDuplicator {

    // The perm_userbizrole rows and the perm_userrole rows given by a business role.
    public static void copy(long sourceUserId, long targetUserId) {
        UserDirectPermDuplicator.copyRows("perm_userbizrole", sourceUserId, targetUserId, null);
        UserDirectPermDuplicator.copyRows("perm_userrole", sourceUserId, targetUserId, new QFilter("bizroleid", "!=", 0L));
    }
}
