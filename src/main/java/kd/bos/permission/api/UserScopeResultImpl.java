package kd.bos.permission.api;

import java.util.List;

// Holds the all-user flag and the user id list as given.
public class UserScopeResultImpl implements UserScopeResult {

    private final boolean allUser;
    private final List<Long> userIds;

    public UserScopeResultImpl(boolean allUser, List<Long> userIds) {
        this.allUser = allUser;
        this.userIds = userIds;
    }

    @Override
    public List<Long> getUserIDs() {
        return userIds;
    }
}
