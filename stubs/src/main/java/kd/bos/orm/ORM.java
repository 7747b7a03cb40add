// Stand-in for the platform's ORM: queries entity objects with references as objects.
package kd.bos.orm;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * create() answers each query with the objects from BusinessDataServiceHelper.load, collected
 * under the entity's type.
 */
public interface ORM {

    static ORM create() {
        return (entityName, selectFields, filters) -> {
            DynamicObjectCollection objs = new DynamicObjectCollection(EntityType.of(entityName));
            objs.addAll(Arrays.asList(BusinessDataServiceHelper.load(entityName, selectFields, filters)));
            return objs;
        };
    }

    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);
}
