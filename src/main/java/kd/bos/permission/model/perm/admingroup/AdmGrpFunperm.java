package kd.bos.permission.model.perm.admingroup;

// A function permission of an admin group: app, entity and permission item.
public class AdmGrpFunperm {

    private String appId;
    private String entNum;
    private String permItemId;

    public String getAppId() {
        return appId;
    }

    public String getEntNum() {
        return entNum;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
