// Stand-in for the platform's business data service: creates and loads entity objects from the store.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
