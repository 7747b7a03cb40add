// Stand-in for the platform's app menu metadata: one menu entry of an app.
package kd.bos.entity;

public class AppMenuInfo {
    private String id;
    private String formId;
    private String appId;
    private String parentId;
    private String params;
    private String permission;
    private String paramType;

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    public String getAppId() {
        return appId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getParams() {
        return params;
    }

    public String getPermission() {
        return permission;
    }

    public String getParamType() {
        return paramType;
    }
}
