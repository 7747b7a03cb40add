package kd.bos.permission.model;

// Menus that may be assigned to a user directly.
public class AssignMenuInfo {

    public AssignMenuInfo() {
    }
}
