// Stand-in for the platform's data entity object: one row of an entity, bound to its type. A reference field holds
// the id and reads as the referenced row; "x.id", "x_id" and dotted paths through references and entries work.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.store.EntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObject {

    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(IDataEntityType type) {
        this.type = type instanceof EntityType ? (EntityType) type : EntityType.of(type.getName());
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object get(String property) {
        return value(property, true);
    }

    public void set(String property, Object value) {
        EntityType.Field field = type.getFields().get(property);
        if (field == null) {
            throw new ORMDesignException("property " + property + " is not a field of " + type.getName());
        }
        values.put(property, field.norm(value));
    }

    public long getLong(String property) {
        Long value = EntityType.toLong(value(property, false));
        return value == null ? 0L : value;
    }

    public String getString(String property) {
        return EntityType.text(value(property, false));
    }

    public boolean getBoolean(String property) {
        return EntityType.toBoolean(value(property, false));
    }

    public Date getDate(String property) {
        return EntityType.toDate(value(property, false));
    }

    public DynamicObject getDynamicObject(String property) {
        return (DynamicObject) value(property, true);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String property) {
        EntityType entry = type.getEntries().get(property);
        if (entry == null) {
            throw new ORMDesignException("property " + property + " is not an entry of " + type.getName());
        }
        return (DynamicObjectCollection) values.computeIfAbsent(property, k -> new DynamicObjectCollection(entry));
    }

    public Object getPkValue() {
        return values.get("id");
    }

    // A reference reads as the referenced row when refAsObject, else as its id. A reference whose row is missing
    // reads as an object holding only the id.
    private Object value(String property, boolean refAsObject) {
        EntityType.Field field = type.getFields().get(property);
        if (field != null) {
            Object value = values.get(property);
            if (field.ref() == null || value == null) {
                return value;
            }
            if (value instanceof DynamicObject) {
                return refAsObject ? value : ((DynamicObject) value).getPkValue();
            }
            if (!refAsObject) {
                return value;
            }
            if (Long.valueOf(0L).equals(value) || "".equals(value)) {
                return null;
            }
            DynamicObject row = BusinessDataServiceHelper.loadSingle(value, field.ref());
            if (row == null) {
                row = new DynamicObject(EntityType.of(field.ref()));
                row.set("id", value);
            } else {
                values.put(property, row);
            }
            return row;
        }
        if (type.getEntries().containsKey(property)) {
            return getDynamicObjectCollection(property);
        }
        int dot = property.indexOf('.');
        String head = dot > 0 ? property.substring(0, dot) : property.endsWith("_id") ? property.substring(0, property.length() - 3) : null;
        String rest = dot > 0 ? property.substring(dot + 1) : "id";
        EntityType.Field headField = head == null ? null : type.getFields().get(head);
        if (headField != null && headField.ref() != null || head != null && type.getEntries().containsKey(head)) {
            if (headField != null && "id".equals(rest)) {
                return value(head, false);
            }
            Object target = value(head, true);
            if (target instanceof DynamicObjectCollection) {
                target = ((DynamicObjectCollection) target).isEmpty() ? null : ((DynamicObjectCollection) target).get(0);
            }
            return target == null ? null : ((DynamicObject) target).value(rest, refAsObject);
        }
        throw new ORMDesignException("property " + property + " is not declared on " + type.getName());
    }
}
