// Stand-in for the platform's main entity type: an entity's metadata with its main org and permission control.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {
    private String name;
    private String mainOrg;
    private PermissionControlType permissionControlType;

    @Override
    public String getName() {
        return name;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public Object getProperty(String propertyKey) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public PermissionControlType getPermissionControlType() {
        return permissionControlType;
    }
}
