// Stand-in for the platform's organisation field property: its view scheme and org function.
package kd.bos.entity.property;

import kd.bos.entity.property.org.OrgViewSchemeProp;

public class OrgProp {
    private OrgViewSchemeProp orgViewScheme;
    private String orgFunc;

    public OrgViewSchemeProp getOrgViewScheme() {
        return orgViewScheme;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
