package kd.bos.permission.api;

// The data permission of a user on an entity.
public class DataPermissionResult {

    public DataPermissionResult() {
    }
}
