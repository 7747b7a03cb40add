// Stand-in for the platform's entity type: an entity (or entry) declared in kd-metadata.json, with its table,
// fields and entries; also the row type of flat query results.
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * of() caches one type per number in a static map, which clear() empties. A declared type takes
 * its table from the declaration, lowercased, or else t_<name>, and an entry takes <parent
 * table>_<name>; first-level entries point at their parent through fid and deeper ones through
 * fentryid, and id maps to fid, fentryid or fdetailid by depth. A field spec is either a kind or
 * an object with type and column. A kind outside KINDS names a referenced entity, whose default
 * column is f<key>id rather than f<key>, and a declared id never replaces the key. Field.norm
 * coerces values to the kind, and toDb turns them into column values: references become their key,
 * flags become "1"/"0" with null as "0", and dates become timestamps.
 */
public class EntityType implements IDataEntityType {

    private static final Set<String> KINDS = Set.of("string", "long", "int", "boolean", "decimal", "date", "localestring");
    private static final Map<String, EntityType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final String table;
    private final String parentColumn;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public static EntityType of(String number) {
        EntityType type = TYPES.get(number);
        if (type == null) {
            type = new EntityType(number);
            TYPES.put(number, type);
        }
        return type;
    }

    static void clear() {
        TYPES.clear();
    }

    // The entity declared under this number.
    public EntityType(String number) {
        this(number, declaration(number), 0, null);
    }

    // The row type of a flat query: one untyped field per selected name.
    public EntityType(String name, Collection<String> properties) {
        this.name = name;
        this.table = null;
        this.parentColumn = null;
        for (String property : properties) {
            fields.put(property, new Field(property, "any", null, null));
        }
    }

    private EntityType(String name, JSONObject decl, int level, String parentTable) {
        this.name = name;
        String declTable = decl.getString("table");
        this.table = declTable != null ? declTable.toLowerCase() : level == 0 ? "t_" + name : parentTable + "_" + name;
        this.parentColumn = level == 0 ? null : level == 1 ? "fid" : "fentryid";
        boolean stringPk = level == 0 && "string".equals(decl.getString("pk"));
        fields.put("id", new Field("id", stringPk ? "string" : "long", null, level == 0 ? "fid" : level == 1 ? "fentryid" : "fdetailid"));
        JSONObject declFields = decl.getJSONObject("fields");
        for (String key : declFields == null ? Collections.<String>emptySet() : declFields.keySet()) {
            Object spec = declFields.get(key);
            String kind = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
            String column = spec instanceof JSONObject ? ((JSONObject) spec).getString("column") : null;
            String ref = KINDS.contains(kind) ? null : kind;
            column = column != null ? column.toLowerCase() : "f" + key.toLowerCase() + (ref == null ? "" : "id");
            fields.putIfAbsent(key, new Field(key, ref == null ? kind : "ref", ref, column));
        }
        JSONObject declEntries = decl.getJSONObject("entries");
        for (String key : declEntries == null ? Collections.<String>emptySet() : declEntries.keySet()) {
            entries.put(key, new EntityType(key, declEntries.getJSONObject(key), level + 1, table));
        }
    }

    private static JSONObject declaration(String number) {
        JSONObject decl = Metadata.entity(number);
        if (decl == null) {
            throw new ORMDesignException("entity " + number + " is not declared");
        }
        return decl;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public Field getPk() {
        return fields.get("id");
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public Map<String, EntityType> getEntries() {
        return entries;
    }

    // Text of a value: flags as "1"/"0", dates as "yyyy-MM-dd HH:mm:ss", multilingual text in the current locale.
    public static String text(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value == null ? null : String.valueOf(value);
    }

    public static Long toLong(Object value) {
        if (value == null || value instanceof Number) {
            return value == null ? null : ((Number) value).longValue();
        }
        String text = text(value).trim();
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean || value instanceof Number) {
            return value instanceof Boolean ? (Boolean) value : ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date || value instanceof Number) {
            return value == null ? null : new Date(value instanceof Date ? ((Date) value).getTime() : ((Number) value).longValue());
        }
        String text = value.toString().trim().replace('T', ' ');
        return text.isEmpty() ? null : new Date(Timestamp.valueOf(text.length() <= 10 ? text + " 00:00:00" : text).getTime());
    }

    // A declared field: kind is one of KINDS, "ref" (ref = the referenced entity number) or "any" (query rows).
    public record Field(String name, String kind, String ref, String column) {

        public Object norm(Object value) {
            if (value == null || "any".equals(kind)) {
                return value;
            }
            return switch (kind) {
                case "ref" -> value instanceof DynamicObject ? value : isStringPk(ref) ? text(value) : toLong(value);
                case "long" -> toLong(value);
                case "int" -> value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text(value).trim());
                case "decimal" -> new BigDecimal(text(value).trim());
                case "boolean" -> toBoolean(value);
                case "date" -> toDate(value);
                case "localestring" -> value instanceof ILocaleString ? value : new LocaleString(text(value));
                default -> text(value);
            };
        }

        // The value as stored in the column: flags as '1'/'0', references as their id, dates as timestamps.
        public Object toDb(Object value) {
            Object norm = norm(value);
            if (norm instanceof DynamicObject) {
                return norm(((DynamicObject) norm).getPkValue());
            }
            if (norm == null) {
                return "boolean".equals(kind) ? "0" : null;
            }
            return norm instanceof Date ? new Timestamp(((Date) norm).getTime())
                    : norm instanceof Boolean || norm instanceof ILocaleString ? text(norm) : norm;
        }

        public String sqlType() {
            return switch (kind) {
                case "long" -> "bigint";
                case "int" -> "int";
                case "boolean" -> "char(1)";
                case "decimal" -> "decimal(38, 10)";
                case "date" -> "timestamp";
                case "ref" -> isStringPk(ref) ? "varchar" : "bigint";
                default -> "varchar";
            };
        }

        private static boolean isStringPk(String entity) {
            JSONObject decl = Metadata.entity(entity);
            return decl != null && "string".equals(decl.getString("pk"));
        }
    }
}
