// Stand-in for the platform's organisation field property: its view scheme and org function.
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp {
    private OrgViewSchemeProp orgViewScheme;
    private String orgFunc;

    public OrgProp(Long viewSchemeId, String orgFunc) {
        this.orgViewScheme = viewSchemeId == null ? null : new OrgViewSchemeProp(viewSchemeId);
        this.orgFunc = orgFunc;
    }

    public OrgViewSchemeProp getOrgViewScheme() {
        return orgViewScheme;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
