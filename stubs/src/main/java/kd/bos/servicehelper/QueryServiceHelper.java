// Stand-in for the platform's query service: flat query rows and existence checks on the store. A row holds each
// selected path under its name (or alias), a reference as its id; a selected entry field gives one row per entry row.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityType;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(null, entityName, selectFields, filters, null);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        EntityType type = EntityType.of(entityName);
        Map<String, String> paths = new LinkedHashMap<>();
        String entry = null;
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            int dot = words[0].indexOf('.');
            if (dot > 0 && type.getEntries().containsKey(words[0].substring(0, dot))) {
                entry = words[0].substring(0, dot);
            }
            paths.put(words[words.length - 1], words[0]);
        }
        EntityType rowType = new EntityType(entityName, paths.keySet());
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            List<DynamicObject> entryRows = entry == null ? List.of() : obj.getDynamicObjectCollection(entry);
            for (int i = 0; i < Math.max(1, entryRows.size()); i++) {
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> path : paths.entrySet()) {
                    boolean inEntry = entry != null && path.getValue().startsWith(entry + ".");
                    DynamicObject source = !inEntry ? obj : entryRows.isEmpty() ? null : entryRows.get(i);
                    Object value = source == null ? null : source.get(inEntry ? path.getValue().substring(entry.length() + 1) : path.getValue());
                    row.set(path.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                Comparator<DynamicObject> key = Comparator.comparing(row -> (Comparable) row.get(words[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
                order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? key.reversed() : key);
            }
            rows.sort(order);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(algoKey, entityName, selectFields, filters, orderBy);
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                List<Row> list = new ArrayList<>();
                for (DynamicObject row : rows) {
                    list.add(field -> row.get(field) == null ? null : row.getLong(field));
                }
                return list.iterator();
            }

            @Override
            public void close() {
            }
        };
    }

    public static boolean exists(String entityName, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters).length > 0;
    }
}
