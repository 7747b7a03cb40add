package kd.bos.permission.duplicator;

// Copies one user's disabled function permissions to another user.
public class UserDisFunPermDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        UserDirectPermDuplicator.copyRows("perm_disfunperm", sourceUserId, targetUserId, null);
    }
}
