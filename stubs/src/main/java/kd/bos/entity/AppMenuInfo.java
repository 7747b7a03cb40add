// Stand-in for the platform's app menu metadata: one menu entry of an app.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

public class AppMenuInfo {
    private String id;
    private String formId;
    private String appId;
    private String parentId;
    private String params;
    private String permission;
    private String paramType;

    // A menu without "parent" sits directly under its app; "params" may be a JSON object or its text.
    AppMenuInfo(String appId, JSONObject menu) {
        this.id = menu.getString("id");
        this.formId = menu.getString("form");
        this.appId = appId;
        this.parentId = menu.containsKey("parent") ? menu.getString("parent") : appId;
        this.params = menu.getString("params");
        this.permission = menu.getString("permission");
        this.paramType = menu.getString("paramType");
    }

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
