package kd.bos.permission.model;

// An administrator type; toString() gives its numeric code, the admin-type id used in the store.
public enum AdminType {

    Administrator("10"),
    OrgAdministrator("20"),
    NotAdmin("0");

    private final String code;

    AdminType(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
