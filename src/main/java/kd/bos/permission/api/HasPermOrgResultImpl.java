package kd.bos.permission.api;

import java.util.List;

// Holds the flag and the org list as given; the list is returned itself, so callers may append.
public class HasPermOrgResultImpl implements HasPermOrgResult {

    private final boolean hasAllOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResultImpl(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    @Override
    public boolean hasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    @Override
    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
