// Stand-in for the platform's app metadata: id, name, org function, all-user flag, cloud.
package kd.bos.entity;

import kd.bos.dataentity.entity.ILocaleString;

public class AppInfo {
    private String id;
    private ILocaleString name;
    private String orgFunc;
    private boolean allUserApp;
    private String cloudId;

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
