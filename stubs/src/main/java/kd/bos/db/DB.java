// Stand-in for the platform's database access: raw SQL on the store and id generation.
package kd.bos.db;

public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        throw new UnsupportedOperationException("not yet: data layer");
    }

    public static long genLongId(String tableName) {
        throw new UnsupportedOperationException("not yet: data layer");
    }
}
