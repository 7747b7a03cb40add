// Stand-in for the platform's delete service: deletes entity objects from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
