// Stand-in for the platform's app metadata: id, name, org function, all-user flag, cloud (an entry of the "apps" declarations).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private String id;
    private ILocaleString name;
    private String orgFunc;
    private boolean allUserApp;
    private String cloudId;

    AppInfo(String id, JSONObject app) {
        this.id = id;
        // This stub gives one name for every locale, where the platform's app name keeps a text
        // per language.
        this.name = new LocaleString(app.getString("name"));
        this.orgFunc = app.getString("orgFunc");
        this.allUserApp = app.getBooleanValue("allUserApp");
        this.cloudId = app.getString("cloudId");
    }

    public String getId() {
        return id;
    }

    public ILocaleString getName() {
        return name;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }

    public String getCloudId() {
        return cloudId;
    }
}
