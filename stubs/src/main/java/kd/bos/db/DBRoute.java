// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.db;

public class DBRoute {
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
