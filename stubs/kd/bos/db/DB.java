// Stand-in for the host platform: runs SQL on the in-memory H2 database (kd.bos.launcher.Launcher.DB_URL); an
// entity's records follow the changes of its table (see DataStore).
package kd.bos.db;

import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.launcher.DataStore;
import kd.bos.launcher.Launcher;

public class DB {
    public static long genGlobalLongId() {
        return DataStore.nextId();
    }

    /**
     * Every method that takes a DBRoute here ignores it and connects to the one H2 database at
     * Launcher.DB_URL. The platform's DB, unlike this stub, sends the SQL to the database that the
     * route names.
     */
    public static boolean execute(DBRoute route, String sql, Object... params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    /** Runs an update; returns the count of rows changed. */
    public static int update(DBRoute route, String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.execute();
            DataStore.readTables();
            return Math.max(statement.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return update(route, sql.getSQL(), sql.getParams());
    }

    /** Runs the statement once for each row of parameters. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (Connection connection = connect(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(statement, row);
                statement.addBatch();
            }
            int[] counts = params.isEmpty() ? new int[0] : statement.executeBatch();
            DataStore.readTables();
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    /** The rows of a query, read into memory; field names are the columns' labels in lower case. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params);
                ResultSet rs = statement.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] fields = new String[meta.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = meta.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    Object value = rs.getObject(i + 1);
                    row[i] = value instanceof Clob ? rs.getString(i + 1) : value;
                }
                rows.add(row);
            }
            return new ListDataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + ": " + sql, e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSQL(), sql.getParams());
    }

    public static boolean exitsTable(DBRoute route, String table) {
        return !getColumnNames(route, table).isEmpty();
    }

    public static boolean existColumn(DBRoute route, String table, String column) {
        return getColumnNames(route, table).contains(column.toLowerCase(Locale.ROOT));
    }

    /** The columns of a table, in lower case. */
    public static List<String> getColumnNames(DBRoute route, String table) {
        List<String> names = new ArrayList<>();
        try (Connection connection = connect();
                ResultSet rs = connection.getMetaData().getColumns(null, null, table.trim().toUpperCase(Locale.ROOT), null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return names;
    }

    /** The tables of the schema, in lower case. */
    public static List<String> getTables(DBRoute route) {
        List<String> names = new ArrayList<>();
        try (Connection connection = connect()) {
            DatabaseMetaData meta = connection.getMetaData();
            try (ResultSet rs = meta.getTables(null, connection.getSchema(), null, new String[] {"TABLE"})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return names;
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(Launcher.DB_URL);
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            // a check box is kept as '1' or '0', as the host keeps it in its char(1) column
            statement.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                    ? new Timestamp(((Date) value).getTime()) : value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value);
        }
    }
}
