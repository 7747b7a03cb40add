package kd.bos.permission.model.perm.admingroup;

// A function permission of an admin group: app, entity and permission item.
public class AdmGrpFunperm {

    private String appId;
    private String entNum;
    private String permItemId;

    public AdmGrpFunperm(String appId, String entNum, String permItemId) {
        this.appId = appId;
        this.entNum = entNum;
        this.permItemId = permItemId;
    }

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
