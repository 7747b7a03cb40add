package kd.bos.permission.duplicator;

// Copies one user's common roles to another user.
public class UserRoleDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }
}
