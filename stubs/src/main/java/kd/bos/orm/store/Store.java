// Stand-in for the platform's databases: one embedded H2 in-memory database behind every route, its tables made
// from the merged declarations, with thread-bound transactions.
package kd.bos.orm.store;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final String URL = "jdbc:h2:mem:kdstore;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(100000000000000L);
    private static final ThreadLocal<Tx> CURRENT = new ThreadLocal<>();
    private static Connection shared;

    private Store() {
    }

    // Drops every table, reloads the declarations (plus the given ones) and creates the tables anew.
    public static synchronized void reset(JSONObject metadata) {
        if (shared == null) {
            shared = open(true);
        }
        execute("drop all objects", Collections.emptyList());
        Metadata.reset(metadata);
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String number : Metadata.section("entities").keySet()) {
            columns(EntityType.of(number), null, tables);
        }
        for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
            String create = "create table if not exists " + table.getKey() + " (%s %s primary key)";
            for (Map.Entry<String, String> column : table.getValue().entrySet()) {
                execute(String.format(create, column.getKey(), column.getValue()), Collections.emptyList());
                create = "alter table " + table.getKey() + " add column if not exists %s %s";
            }
        }
    }

    private static void columns(EntityType type, String parentType, Map<String, Map<String, String>> tables) {
        Map<String, String> columns = tables.computeIfAbsent(type.getTable(), k -> new LinkedHashMap<>());
        for (EntityType.Field field : type.getFields().values()) {
            columns.putIfAbsent(field.column(), field.sqlType());
        }
        if (parentType != null) {
            columns.putIfAbsent(type.getParentColumn(), parentType);
            columns.putIfAbsent("fseq", "int");
        }
        for (EntityType entry : type.getEntries().values()) {
            columns(entry, type.getPk().sqlType(), tables);
        }
    }

    private static synchronized Connection connection() {
        Tx tx = CURRENT.get();
        if (tx != null) {
            return tx.connection;
        }
        if (shared == null) {
            reset(null);
        }
        return shared;
    }

    private static Connection open(boolean autoCommit) {
        try {
            Connection connection = DriverManager.getConnection(URL);
            connection.setAutoCommit(autoCommit);
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static <T> T query(String sql, List<?> params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int execute(String sql, List<?> params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // Rows as maps from lower-case column label to value.
    public static List<Map<String, Object>> rows(String sql, List<?> params) {
        return query(sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    private static void bind(PreparedStatement statement, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object value = params.get(i) instanceof SqlParameter ? ((SqlParameter) params.get(i)).getValue() : params.get(i);
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }

    // The given columns of the type's rows that pass the non-null filters.
    public static List<Map<String, Object>> select(EntityType type, String columns, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        return rows("select " + columns + " from " + type.getTable() + where(type, filters, params), params);
    }

    // " where (f1) and (f2)" for the non-null filters, or "".
    private static String where(EntityType type, QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(") and (", " where (", ")").setEmptyValue("");
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                where.add(filter.toSql(type, params));
            }
        }
        return where.toString();
    }

    // Deletes the rows with these keys and, first, their entry rows.
    public static void delete(EntityType type, List<Object> pks) {
        if (!pks.isEmpty()) {
            delete(type, type.getPk().column() + " in (" + String.join(", ", Collections.nCopies(pks.size(), "?")) + ")", pks);
        }
    }

    // Deletes the rows that meet the condition and, first, their entry rows.
    public static void delete(EntityType type, String where, List<Object> params) {
        for (EntityType entry : type.getEntries().values()) {
            delete(entry, entry.getParentColumn() + " in (select " + type.getPk().column() + " from " + type.getTable() + " where " + where + ")", params);
        }
        execute("delete from " + type.getTable() + " where " + where, params);
    }

    // Runs the work in the current transaction, or in a new one that is rolled back if the work fails.
    public static void atomic(Runnable work) {
        if (CURRENT.get() != null) {
            work.run();
            return;
        }
        try (TXHandle tx = begin()) {
            try {
                work.run();
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    // Opens a transaction on this thread, or joins the open one (then a rollback mark applies to the whole of it).
    public static TXHandle begin() {
        connection();
        Tx outer = CURRENT.get();
        Tx tx = outer != null ? outer : new Tx(open(false));
        CURRENT.set(tx);
        return new TXHandle() {
            private boolean open = true;

            @Override
            public void markRollback() {
                tx.rollback = true;
            }

            @Override
            public void close() {
                if (!open || outer != null) {
                    open = false;
                    return;
                }
                open = false;
                CURRENT.remove();
                try (Connection connection = tx.connection) {
                    if (tx.rollback) {
                        connection.rollback();
                    } else {
                        connection.commit();
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
            }
        };
    }

    private static final class Tx {
        private final Connection connection;
        private boolean rollback;

        private Tx(Connection connection) {
            this.connection = connection;
        }
    }
}
