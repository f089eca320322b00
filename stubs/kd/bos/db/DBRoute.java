// Stand-in for the host platform: the name of a database route; every route goes to the in-memory H2 database.
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
