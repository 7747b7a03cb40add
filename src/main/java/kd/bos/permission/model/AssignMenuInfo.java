package kd.bos.permission.model;

import java.util.Map;
import java.util.Set;

// Menus that may be assigned to a user directly: app id -> menu ids.
public class AssignMenuInfo {

    private Long userId;
    private Map<String, Set<String>> appMenuIds;

    public AssignMenuInfo() {
    }

    public AssignMenuInfo(Long userId, Map<String, Set<String>> appMenuIds) {
        this.userId = userId;
        this.appMenuIds = appMenuIds;
    }

    public Long getUserId() {
        return userId;
    }

    public Map<String, Set<String>> getAppMenuIds() {
        return appMenuIds;
    }
}
