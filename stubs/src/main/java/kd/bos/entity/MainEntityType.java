// Stand-in for the platform's main entity type: an entity's metadata with its main org and permission control.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.OrgProp;

public class MainEntityType implements IDataEntityType {
    private String name;
    private String mainOrg;
    private PermissionControlType permissionControlType;
    private JSONObject fields;
    private JSONObject orgFields;

    MainEntityType(String name, JSONObject decl) {
        JSONObject perm = decl.getJSONObject("permission");
        perm = perm == null ? new JSONObject() : perm;
        this.name = name;
        this.mainOrg = perm.getString("mainOrg");
        this.permissionControlType = new PermissionControlType(perm);
        this.fields = decl.getJSONObject("fields") == null ? new JSONObject() : decl.getJSONObject("fields");
        this.orgFields = perm.getJSONObject("orgFields") == null ? new JSONObject() : perm.getJSONObject("orgFields");
    }

    @Override
    public String getName() {
        return name;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    // Org fields (references to bos_org, or fields named in "orgFields") are the only property kind modelled here.
    public Object getProperty(String propertyKey) {
        Object field = fields.get(propertyKey);
        String type = field instanceof JSONObject ? ((JSONObject) field).getString("type") : (String) field;
        JSONObject org = orgFields.getJSONObject(propertyKey);
        if (org == null && !"bos_org".equals(type)) {
            if (field == null) {
                return null;
            }
            // A declared field that is not an org field throws in this stub, whereas the
            // platform's getProperty returns the property object of every declared field.
            throw new UnsupportedOperationException("not an org property: " + name + "." + propertyKey);
        }
        org = org == null ? new JSONObject() : org;
        return new OrgProp(org.getLong("viewScheme"), org.getString("orgFunc"));
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }
}
