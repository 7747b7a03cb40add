// Stand-in for the platform's query filter: a condition on an entity property, combinable with and/or; turned into
// SQL with parameters, dotted paths through references and entries as sub-queries.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.orm.store.EntityType;

/**
 * Operators are normalised and checked at construction; and/or change and return this filter, and
 * toSql wraps each nested filter in the order it was added, so a.and(b).or(c) gives ((a) and (b))
 * or (c). A path resolves to a declared column, to a reference's own column for x_id or x.id, or
 * to an IN sub-query through a reference or an entry. An empty IN list becomes 1 = 0 (1 = 1 for
 * not in), and a null value becomes is null, is not null or 1 = 0.
 */
public class QFilter {

    private static final Set<String> OPERATORS = Set.of("=", "!=", "<>", ">", "<", ">=", "<=", "like", "not like", "in",
            "not in", "is null", "is not null");
    private static final Pattern EXPRESSION = Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|like|not like|in|not in)\\s*\\(?\\s*\\?\\s*\\)?\\s*",
            Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String operator;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String operator, Object value) {
        this.property = property;
        this.operator = operator.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
        if (!OPERATORS.contains(this.operator)) {
            throw new IllegalArgumentException("unsupported operator " + operator);
        }
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] { "and", other });
        return this;
    }

    public QFilter and(String property, String operator, Object value) {
        return and(new QFilter(property, operator, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] { "or", other });
        return this;
    }

    // "property operator ?" with one parameter.
    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches() || params.length != 1) {
            throw new IllegalArgumentException("unsupported filter expression " + expression);
        }
        return new QFilter(matcher.group(1), matcher.group(2), params[0]);
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    // The SQL condition on the table of the type, appending its parameter values in order.
    public String toSql(EntityType type, List<Object> params) {
        String sql = condition(type, property, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(type, params) + ")";
        }
        return sql;
    }

    private String condition(EntityType type, String path, List<Object> params) {
        EntityType.Field field = type.getFields().get(path);
        int dot = path.indexOf('.');
        if (field == null && (dot > 0 || path.endsWith("_id"))) {
            String head = dot > 0 ? path.substring(0, dot) : path.substring(0, path.length() - 3);
            String rest = dot > 0 ? path.substring(dot + 1) : "id";
            EntityType.Field headField = type.getFields().get(head);
            EntityType entry = type.getEntries().get(head);
            if (headField != null && headField.ref() != null && !"id".equals(rest)) {
                EntityType ref = EntityType.of(headField.ref());
                return headField.column() + " in (select " + ref.getPk().column() + " from " + ref.getTable() + " where "
                        + condition(ref, rest, params) + ")";
            } else if (headField != null && headField.ref() != null) {
                field = headField;
            } else if (entry != null) {
                return type.getPk().column() + " in (select " + entry.getParentColumn() + " from " + entry.getTable()
                        + " where " + condition(entry, rest, params) + ")";
            }
        }
        if (field == null) {
            throw new ORMDesignException("property " + path + " is not declared on " + type.getName());
        }
        String column = field.column();
        if (operator.endsWith("null")) {
            return column + " " + operator;
        }
        if (operator.endsWith("in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
            if (values.isEmpty()) {
                return "in".equals(operator) ? "1 = 0" : "1 = 1";
            }
            StringJoiner marks = new StringJoiner(", ", column + " " + operator + " (", ")");
            for (Object item : values) {
                params.add(field.toDb(item));
                marks.add("?");
            }
            return marks.toString();
        }
        if (value == null) {
            return "=".equals(operator) ? column + " is null" : operator.contains("<>") || operator.contains("!=") ? column + " is not null" : "1 = 0";
        }
        params.add(operator.endsWith("like") ? String.valueOf(value) : field.toDb(value));
        return column + " " + operator + " ?";
    }
}
