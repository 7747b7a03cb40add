// Stand-in for the platform's data entity collection: a list of rows of one entity type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
        super();
    }

    public IDataEntityType getDynamicObjectType() {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
