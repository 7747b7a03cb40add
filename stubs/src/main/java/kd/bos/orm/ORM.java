// Stand-in for the platform's ORM: queries entity rows with references as objects.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface ORM {

    static ORM create() {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters);
}
