package kd.bos.permission.duplicator;

// Copies the function permissions assigned directly to one user to another user.
public class UserDirectPermDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        throw new UnsupportedOperationException("not yet: data permission");
    }
}
