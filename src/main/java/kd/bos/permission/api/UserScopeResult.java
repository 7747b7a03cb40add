package kd.bos.permission.api;

import java.util.List;

// The users under an administrator's charge.
public interface UserScopeResult {

    List<Long> getUserIDs();
}
