package kd.bos.permission.api;

// A common role.
public class RoleInfo {

    public RoleInfo() {
    }
}
