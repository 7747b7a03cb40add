// Stand-in for the platform's save service: inserts or updates entity objects (by primary key) with their entries,
// which are replaced; objects without an id get a new one.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.orm.store.EntityType;
import kd.bos.orm.store.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        save(null, dataEntities);
        return dataEntities;
    }

    /**
     * The type argument goes unused here: each object's own entity type picks its table, whereas
     * the platform's save works through the given type.
     */
    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        Store.atomic(() -> {
            for (Object obj : dataEntities) {
                write((DynamicObject) obj, null, 0);
            }
        });
        return dataEntities;
    }

    private static void write(DynamicObject obj, Object parentId, int seq) {
        EntityType type = (EntityType) obj.getDataEntityType();
        Object pk = obj.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk)) {
            obj.set("id", DB.genLongId(type.getTable()));
            pk = obj.getPkValue();
        }
        String pkColumn = type.getPk().column();
        boolean exists = parentId == null
                && !Store.rows("select 1 from " + type.getTable() + " where " + pkColumn + " = ?", List.of(pk)).isEmpty();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (EntityType.Field field : type.getFields().values()) {
            columns.add(field.column());
            values.add(field.toDb(obj.get(field.ref() == null ? field.name() : field.name() + "_id")));
        }
        if (parentId != null) {
            columns.add(type.getParentColumn());
            values.add(parentId);
            columns.add("fseq");
            values.add(seq);
        }
        if (exists) {
            values.add(pk);
            Store.execute("update " + type.getTable() + " set " + String.join(" = ?, ", columns) + " = ? where " + pkColumn + " = ?", values);
        } else {
            Store.execute("insert into " + type.getTable() + " (" + String.join(", ", columns) + ") values ("
                    + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values);
        }
        for (EntityType entry : type.getEntries().values()) {
            if (exists) {
                Store.delete(entry, entry.getParentColumn() + " = ?", List.of(pk));
            }
            int entrySeq = 0;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                write(row, pk, entrySeq++);
            }
        }
    }
}
