package kd.bos.permission.duplicator;

// Copies one user's business roles to another user.
public class UserBizRoleDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }
}
