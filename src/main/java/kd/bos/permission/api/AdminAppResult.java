package kd.bos.permission.api;

import java.util.List;

// The apps an administrator is in charge of, and whether the app range applies at all.
public class AdminAppResult {

    private final boolean needAdminAppRange;
    private final List<String> appIds;

    public AdminAppResult(boolean needAdminAppRange, List<String> appIds) {
        this.needAdminAppRange = needAdminAppRange;
        this.appIds = appIds;
    }

    public boolean needAdminAppRange() {
        return needAdminAppRange;
    }

    public List<String> getAppIds() {
        return appIds;
    }
}
