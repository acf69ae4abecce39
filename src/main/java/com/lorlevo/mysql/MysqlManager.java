/*
 * Keeps one shared JDBC connection to MySQL and runs updates and queries on it for the table
 * classes in this package. The constructor stores the connection settings and Main in static
 * fields and then calls initialize, so every static helper depends on that constructor having run.
 * Values are bound by Java type, failures are logged through main rather than thrown, and queries
 * pass their open ResultSet to a ResultHandler.
 */
package com.lorlevo.mysql;

import com.lorlevo.nanotime.Main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MysqlManager {

    private static Connection conn;

    private static String hostname;
    private static String port;
    private static String database;
    private static String user;
    private static String password;

    public static boolean isInitialized = false;

    public static Main main;

    public MysqlManager(String hostname, String port, String database, String user, String password, Main main){
        MysqlManager.hostname = hostname;
        MysqlManager.port = port;
        MysqlManager.database = database;
        MysqlManager.user = user;
        MysqlManager.password = password;
        MysqlManager.main = main;
        initialize();
    }

    protected static Connection getConnection() throws SQLException, ClassNotFoundException {
        if (conn != null && !conn.isClosed()) return conn;

        Class.forName("com.mysql.jdbc.Driver");
        conn = DriverManager.getConnection("jdbc:mysql://"+ hostname +":"+ port + "/" + database, user, password);
        return conn;
    }

    protected static void runUpdate(String query) {
        try (Statement st = getConnection().createStatement()) {
            st.executeUpdate(query);
        } catch (Exception ex){
            main.getLogger().warning("Error when executing SQL update: " + query);
            if(main.isDebugMode())
            ex.printStackTrace();
        }
    }

    protected static void runUpdate(String query, Object... values){
        try (PreparedStatement st = getConnection().prepareStatement(query)) {
            // JDBC parameter indexes start at 1, so values[0] fills the first ?; types not listed
            // go through setObject.
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Integer) st.setInt(i + 1, (Integer) values[i]);
                else if (values[i] instanceof String) st.setString(i + 1, (String) values[i]);
                else if (values[i] instanceof Long) st.setLong(i + 1, (Long) values[i]);
                else if (values[i] instanceof Boolean) st.setBoolean(i + 1, (Boolean) values[i]);
                else st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        } catch (Exception ex) {
            main.getLogger().warning("Error when executing SQL update: " + query);
            if(main.isDebugMode())
                ex.printStackTrace();
        }
    }

    protected static Object runQuery(ResultHandler handler, Object def, String query, Object... values){
        try (PreparedStatement st = getConnection().prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Integer) st.setInt(i + 1, (Integer) values[i]);
                else if (values[i] instanceof String) st.setString(i + 1, (String) values[i]);
                else if (values[i] instanceof Long) st.setLong(i + 1, (Long) values[i]);
                else if (values[i] instanceof Boolean) st.setBoolean(i + 1, (Boolean) values[i]);
                else st.setObject(i + 1, values[i]);
            }
            ResultSet rs = st.executeQuery();
            // The handler runs while rs is still open and must read what it needs here, because rs
            // is closed right after, with st.
            Object result = handler.run(rs);
            // A null handler result is treated like a failure and yields def; getPlayerName relies
            // on this to turn a missing row into "".
            if (result != null)
                return result;
        } catch (Exception ex) {
            main.getLogger().warning("Error when executing SQL query: " + query);
            if(main.isDebugMode())
                ex.printStackTrace();
        }
        return def;
    }

    /**
     * Shared instance through which initialize and the listener reach the nanotime table.
     */
    public static TimesTable times = new TimesTable();

    /**
     * Creates the nanotime table through times, then sets the flag that Main checks only when the
     * table can be read.
     */
    private static void initialize() {
        times.run();
        // The handler ignores the rows, so the flag is true whenever the SELECT runs, even on an
        // empty table, and false when it throws, as with a missing table or no connection.
        isInitialized = (boolean) runQuery(rs -> true, false, "SELECT 1 FROM nanotime LIMIT 1");
    }

}
