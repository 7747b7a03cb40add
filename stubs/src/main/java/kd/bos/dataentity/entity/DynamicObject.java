// Stand-in for the platform's data entity object: one row of an entity, bound to its type.
package kd.bos.dataentity.entity;

import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObject {

    private final IDataEntityType type;

    public DynamicObject(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object get(String property) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public void set(String property, Object value) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public long getLong(String property) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public String getString(String property) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public boolean getBoolean(String property) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public Date getDate(String property) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public DynamicObject getDynamicObject(String property) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public Object getPkValue() {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
