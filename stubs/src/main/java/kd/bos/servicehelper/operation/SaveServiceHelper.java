// Stand-in for the platform's save service: inserts or updates entity objects in the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
