package kd.bos.permission.model;

// Menus assigned to a user directly.
public class UserDirectAssginMenuInfo {

    public UserDirectAssginMenuInfo() {
    }
}
