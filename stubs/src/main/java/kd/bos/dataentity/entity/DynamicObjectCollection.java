// Stand-in for the platform's data entity collection: a list of rows of one entity type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(IDataEntityType rowType) {
        super();
        this.rowType = rowType;
    }

    // The row type; for a collection made without one, the type of its first row.
    public IDataEntityType getDynamicObjectType() {
        return rowType != null || isEmpty() ? rowType : get(0).getDataEntityType();
    }
}
