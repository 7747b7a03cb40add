package kd.bos.permission.model;

// An administrator at the top of the admin-group tree.
public class AdminInfo {

    public AdminInfo() {
    }
}
