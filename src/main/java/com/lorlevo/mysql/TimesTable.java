/*
 * Reads and writes per-player time rows in the nanotime table, keyed by UUID or by player name,
 * through MysqlManager's static helpers. Lookups pass a handler and a fallback, so a missing row
 * or a failed query yields -1, "" or an empty map instead of an exception. increaseNanoTime is the
 * write path the listener uses: it checks for the player's row and either adds to it or inserts
 * one.
 */
package com.lorlevo.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;

public class TimesTable implements Table {

    public void createTable(){
                // UUID is UNIQUE but Player is not, so the name-based updates below change every
                // row carrying that name.
                MysqlManager.runUpdate(
                        "CREATE TABLE IF NOT EXISTS nanotime ("+
                            "`UUID` VARCHAR(36) NOT NULL UNIQUE,"+
                            "`Player` VARCHAR(20) NOT NULL,"+
                            "`time` INT NOT NULL DEFAULT 0"+
                            ");");
    }

    public void createUser(String UUID, String player){
                MysqlManager.runUpdate("INSERT INTO nanotime SET `UUID`=?, `Player`=?, `time`=?", UUID, player, 0);
    }

    /**
     * Returns the time of the first matching row, or -1 both when no row matches and when the
     * query fails.
     */
    public int getUserNanoTime(String player) {
        return (int) MysqlManager.runQuery(new ResultHandler() {
            @Override
            public Object run(ResultSet rs) throws SQLException {
                if (rs.next())
                    return rs.getInt("time");
                return -1;
            }
        }, -1, "SELECT * FROM nanotime WHERE `Player`=?;", player);
    }

    public void updatePlayerName(String UUID, String player){
                MysqlManager.runUpdate("UPDATE nanotime SET `Player`=? WHERE `UUID`=?;", player, UUID);
    }

    public String getPlayerName(String UUID){
        return (String) MysqlManager.runQuery(new ResultHandler() {
            @Override
            public Object run(ResultSet rs) throws SQLException {
                if (rs.next())
                    return rs.getString("Player");
                return null;
            }
        }, "", "SELECT `Player` FROM nanotime WHERE `UUID`=?", UUID);
    }

    public void setUserNanoTime(String player, int time) {
                MysqlManager.runUpdate("UPDATE nanotime SET `time`=? WHERE `Player`=?;", time, player);
    }

    public void decreaseNanoTime(String player, Integer amount) {
                MysqlManager.runUpdate("UPDATE nanotime SET `time`=`time`-? WHERE `Player`=?;", amount, player);
    }

    public void increaseNanoTime(String player, Integer amount) {
        MysqlManager.runQuery(new ResultHandler() {
            @Override
            public Object run(ResultSet rs) throws SQLException {
                // The update runs inside the handler while the SELECT's statement is still open on
                // the same shared connection.
                if(rs.next()) {
                    MysqlManager.runUpdate("UPDATE nanotime SET `time`=`time`+? WHERE `Player`=?;", amount, player);
                } else {
                    // A new row takes its UUID from the online player with this name, so the
                    // player must still be on the proxy here.
                    String uuid = MysqlManager.main.getProxy().getPlayer(player).getUniqueId().toString();
                    MysqlManager.runUpdate("INSERT INTO nanotime SET `UUID`=?, `Player`=?, `time`=?;", uuid, player, amount);
                }
                // Returning null makes runQuery fall back to its default, which is also null, and
                // the caller ignores it.
                return null;
            }
        }, null, "SELECT * FROM nanotime WHERE `Player`=?;", player);
    }

    public void resetTable() {
                MysqlManager.runUpdate("TRUNCATE TABLE nanotime;");
    }

    public LinkedHashMap<String, Integer> getTopTimes(int toplistSize) {
        // Rows arrive sorted by time descending and LinkedHashMap keeps insertion order, so
        // iterating the map yields the ranking.
        return (LinkedHashMap) MysqlManager.runQuery(new ResultHandler() {
            @Override
            public Object run(ResultSet rs) throws SQLException {
                LinkedHashMap<String, Integer> map= new LinkedHashMap<>();
                while (rs.next()) {
                    map.put(rs.getString("Player"), rs.getInt("time"));
                }
                return map;
            }
        }, new LinkedHashMap<String, Integer>(),
        "SELECT * FROM nanotime ORDER by time DESC LIMIT " + toplistSize);


    }

}
