// Stand-in for the platform's business data service: creates and loads entity objects (headers with their entries,
// every field whatever the select list) from the store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityType;
import kd.bos.orm.store.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityType.of(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, filters, true);
    }

    // Headers with their entries, or without them (for flat queries that read no entry).
    static DynamicObject[] load(String entityName, QFilter[] filters, boolean withEntries) {
        EntityType type = EntityType.of(entityName);
        return Store.select(type, "*", filters).stream().map(row -> read(type, row, withEntries)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(entityName, null, new QFilter[] { new QFilter("id", "=", pk) });
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        DynamicObject[] objs = load(entityName, selectProperties, filters);
        return objs.length == 0 ? null : objs[0];
    }

    /**
     * Reads the store on every call, so later saves show up at once; the platform's version serves
     * these loads from its cache.
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /**
     * Also reads the store on every call instead of the platform's cache, keyed by each object's
     * primary key in load order.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objs = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectProperties, filters)) {
            objs.put(obj.getPkValue(), obj);
        }
        return objs;
    }

    private static DynamicObject read(EntityType type, Map<String, Object> row, boolean withEntries) {
        DynamicObject obj = new DynamicObject(type);
        for (EntityType.Field field : type.getFields().values()) {
            obj.set(field.name(), row.get(field.column()));
        }
        for (EntityType entry : withEntries ? type.getEntries().values() : List.<EntityType>of()) {
            String sql = "select * from " + entry.getTable() + " where " + entry.getParentColumn() + " = ? order by fseq";
            for (Map<String, Object> entryRow : Store.rows(sql, List.of(row.get(type.getPk().column())))) {
                obj.getDynamicObjectCollection(entry.getName()).add(read(entry, entryRow, true));
            }
        }
        return obj;
    }
}
