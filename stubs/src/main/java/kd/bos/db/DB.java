// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.host.Store;

/** Raw SQL on an in-memory H2 database whose tables come from the schema that ships with the code. */
public class DB {
    private static Connection connection;

    public static long genLongId(String entity) {
        return Store.genLongId();
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:taxc;DB_CLOSE_DELAY=-1");
            try (InputStream in = DB.class.getResourceAsStream("/schema.sql"); Statement st = connection.createStatement()) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    /** Drops every table; the next statement creates them anew from the schema. */
    public static synchronized void reset() {
        if (connection != null) {
            try (Statement st = connection.createStatement()) {
                st.execute("DROP ALL OBJECTS");
                connection.close();
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            connection = null;
        }
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Statement st = connection().createStatement()) {
            return handler.handle(st.executeQuery(sql));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        try (Statement st = connection().createStatement()) {
            return st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
