// Stand-in for the platform's query service: flat query rows and existence checks on the store. A row holds each
// selected path under its name (or alias), a reference as its id; a selected entry field gives one row per entry row.
package kd.bos.servicehelper;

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
import kd.bos.orm.store.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(null, entityName, selectFields, filters, null);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        EntityType type = EntityType.of(entityName);
        Map<String, String> paths = new LinkedHashMap<>();
        String entry = null;
        boolean withEntries = false;
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            // the entry a path reads: its head before "." or "_id", as DynamicObject resolves it
            String head = words[0].replaceFirst("(\\.|_id$).*", "");
            if (type.getEntries().containsKey(head)) {
                withEntries = true;
                entry = words[0].startsWith(head + ".") ? head : entry;
            }
            paths.put(words[words.length - 1], words[0]);
        }
        EntityType rowType = new EntityType(entityName, paths.keySet());
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityName, filters, withEntries)) {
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
                return rows.stream().<Row>map(row -> field -> row.get(field) == null ? null : row.getLong(field)).iterator();
            }

            @Override
            public void close() {
            }
        };
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter("id", "=", pk).toArray());
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.select(EntityType.of(entityName), "1", filters).isEmpty();
    }
}
