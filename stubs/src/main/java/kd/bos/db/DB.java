// Stand-in for the platform's database access: raw SQL on the store (every route is the one database) and id generation.
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

import kd.bos.orm.store.Store;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Store.query(sql, params == null ? List.of() : Arrays.asList(params), handler);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return Store.query(sql, List.of(), handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return Store.query(sql.getSql(), sql.getParams(), handler);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        Store.execute(sql, params == null ? List.of() : Arrays.asList(params));
    }

    public static long genLongId(String tableName) {
        return Store.newId();
    }
}
