package kd.bos.permission.duplicator;

import kd.bos.orm.query.QFilter;

// Copies one user's common roles to another user.
public class UserRoleDuplicator {

    // The perm_userrole rows not given by a business role.
    public static void copy(long sourceUserId, long targetUserId) {
        UserDirectPermDuplicator.copyRows("perm_userrole", sourceUserId, targetUserId,
                new QFilter("bizroleid", "=", 0L).or(new QFilter("bizroleid", "is null", null)));
    }
}
