// Stand-in for the platform's database route: names the database a statement runs on.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute permission = new DBRoute("permission");
    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
