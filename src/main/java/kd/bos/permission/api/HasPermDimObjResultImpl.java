package kd.bos.permission.api;

import java.util.List;

// Holds the flag and the id list as given; the list is returned itself, so callers may append.
public class HasPermDimObjResultImpl implements HasPermDimObjResult {

    private final boolean hasAllDimObjPerm;
    private final List<Long> hasPermDimObjs;

    public HasPermDimObjResultImpl(boolean hasAllDimObjPerm, List<Long> hasPermDimObjs) {
        this.hasAllDimObjPerm = hasAllDimObjPerm;
        this.hasPermDimObjs = hasPermDimObjs;
    }

    @Override
    public boolean hasAllDimObjPerm() {
        return hasAllDimObjPerm;
    }

    @Override
    public List<Long> getHasPermDimObjs() {
        return hasPermDimObjs;
    }
}
