// Stand-in for the platform's delete service: deletes entity objects and their entry rows from the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityType;
import kd.bos.orm.store.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        EntityType type = EntityType.of(entityName);
        String pkColumn = type.getPk().column();
        List<Object> pks = Store.select(type, pkColumn, filters).stream().map(row -> row.get(pkColumn)).toList();
        Store.atomic(() -> Store.delete(type, pks));
        return pks.size();
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        EntityType entityType = type instanceof EntityType ? (EntityType) type : EntityType.of(type.getName());
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(entityType.getPk().toDb(pk));
        }
        Store.atomic(() -> Store.delete(entityType, keys));
    }
}
