/*
 * Drives the NanoTime plug-in end to end: startProxy copies the built jar into the plugins folder,
 * points System.out into SENT and starts StandInProxy, which loads and enables it. Each test then
 * seeds rows in the nanotime table, joins, switches and quits players, and backdates their login
 * times through reflection. It then checks what type captured and what the table holds. restart
 * re-runs onEnable after writing a config file, and restoreConfig does so with the bundled config
 * after every test. The database connection, the proxy, the plug-in and SENT are static and shared
 * by all tests.
 */
package com.lorlevo.nanotime;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.StandInProxy;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the built plug-in jar as the proxy does: loaded by the API's PluginManager in the stand-in
 * proxy, against the project's MariaDB. Commands go through dispatchCommand, events through
 * callEvent; results are read from what was sent and from the nanotime table.
 */
public class NanoTimeTest {

    /**
     * Plugins folder handed to the proxy; the plug-in's data folder is its NanoTime subfolder,
     * where its config.yml is read and written.
     */
    private static final Path PLUGINS = Paths.get("target", "test-proxy", "plugins");
    private static final Path DATA_FOLDER = PLUGINS.resolve("NanoTime");
    /**
     * Collects everything printed to standard output once startProxy redirects it; type clears it
     * before each command.
     */
    private static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();
    /**
     * Text of src/main/resources/config.yml, used both as the expected file content and as the
     * config restored after each test.
     */
    private static String bundledConfig;
    private static Connection db;
    private static StandInProxy proxy;
    private static Plugin plugin;

    @BeforeClass
    public static void startProxy() throws Exception {
        File bundled = new File("src/main/resources/config.yml");
        bundledConfig = new String(Files.readAllBytes(bundled.toPath()), UTF_8);
        Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(bundled);
        // The test connects with the same DataSource settings that the bundled config gives the
        // plug-in, so both work on one database.
        db = DriverManager.getConnection("jdbc:mysql://" + config.getString("DataSource.mySQLHost") + ":"
                + config.getString("DataSource.mySQLPort") + "/" + config.getString("DataSource.mySQLDatabase"),
                config.getString("DataSource.mySQLUsername"), config.getString("DataSource.mySQLPassword"));
        // Starts from no table, so the plug-in's first enable has to create it.
        query("DROP TABLE IF EXISTS nanotime");
        Files.createDirectories(DATA_FOLDER);
        // With no config in the data folder, the first enable has to write the bundled one, as
        // startWritesConfigAndCreatesTable also expects.
        Files.deleteIfExists(DATA_FOLDER.resolve("config.yml"));
        Files.copy(Paths.get("target", "nanotime.jar"), PLUGINS.resolve("nanotime.jar"), StandardCopyOption.REPLACE_EXISTING);
        // Both the console sender and the players StandInProxy makes print with
        // System.out.println, so from here on their messages land in SENT; autoflush makes each
        // println visible at once.
        System.setOut(new PrintStream(SENT, true));
        // Constructing the proxy loads and enables the jar copied above.
        proxy = new StandInProxy(PLUGINS.toFile());
        plugin = proxy.getPluginManager().getPlugin("NanoTime");
    }

    @After
    public void restoreConfig() throws Exception {
        // Rows and sessions are not cleared between tests, which is why each test works with
        // player names of its own.
        restart(bundledConfig);
    }

    @Test
    public void startWritesConfigAndCreatesTable() throws Exception {
        // Both the config file and the table are removed before re-enabling, so the plug-in must
        // recreate each on its own.
        Files.delete(DATA_FOLDER.resolve("config.yml"));
        query("DROP TABLE nanotime");
        restart();
        assertEquals(bundledConfig, read("config.yml"));
        assertEquals("nanotime", query("SHOW TABLES LIKE 'nanotime'"));
        assertEquals("[NanoTime] Player not found.", type(null, "nanotime Nobody"));
    }

    @Test
    public void startMovesOutdatedConfigAside() throws Exception {
        // Emptying the prefix gives a config that differs from the bundled one; the plug-in is
        // expected to rename it to config_old.yml and write the bundled file in its place.
        String outdated = bundledConfig.replace("'[NanoTime]'", "''");
        restart(outdated);
        assertEquals(outdated, read("config_old.yml"));
        assertEquals(bundledConfig, read("config.yml"));
        assertEquals("[NanoTime] Player not found.", type(null, "nanotime Nobody"));
    }

    @Test
    public void playTimeCountsOutsideBlacklistedServers() throws Exception {
        join("Carol", "lobby");
        startedAgo("Carol", 150);
        proxy.switchServer("Carol", "limbo");
        // 150 s of play counts as 2 minutes: only whole minutes are stored, and the remaining 30 s
        // are dropped when the switch to limbo ends the session.
        assertEquals(2, minutes("Carol"));
        // The row is keyed by the offline-mode UUID, the same one uuid builds.
        assertEquals(uuid("Carol"), query("SELECT UUID FROM nanotime WHERE Player = ?", "Carol"));
        // The waits give the plug-in time to react to the switch events before sessions is read.
        Thread.sleep(700);
        assertFalse(sessions().containsKey("Carol"));
        proxy.switchServer("Carol", "lobby");
        Thread.sleep(700);
        startedAgo("Carol", 60);
        proxy.getPlayer("Carol").setDisplayName("Caro");
        proxy.quit("Carol");
        // Another 60 s in the lobby adds 1 minute, so 2 + 1 = 3. The display name change before
        // quitting must leave the Player column, which the row is found by, as Carol.
        assertEquals(3, minutes("Carol"));
        // limbo is expected to be blacklisted, so joining there starts no session.
        join("Dave", "limbo");
        assertFalse(sessions().containsKey("Dave"));
        join("Vic", "lobby");
        startedAgo("Vic", 30);
        proxy.quit("Vic");
        // A 30 s session that ends by quitting is removed from sessions even though it is shorter
        // than a minute.
        assertFalse(sessions().containsKey("Vic"));
    }

    @Test
    public void onlineModeWritesChangedName() throws Exception {
        restart(bundledConfig.replace("OnlineMode: false", "OnlineMode: true"));
        // In online mode the row seeded for Erin's UUID under another name is expected to take the
        // current name on join.
        query("INSERT INTO nanotime (UUID, Player, time) VALUES (?, ?, ?)", uuid("Erin"), "OldErin", 7);
        proxy.join("Erin", "lobby");
        assertEquals("Erin", query("SELECT Player FROM nanotime WHERE UUID = ?", uuid("Erin")));
    }

    @Test
    public void ownTimeSavesRunningSessionFirst() throws Exception {
        row("Frank", 60);
        join("Frank", "lobby");
        startedAgo("Frank", 125);
        // The 60 stored minutes plus the running 125 s, cut to 2 minutes, give 62 = 1 hour 2
        // minutes; a player's lines carry the "[Frank] " prefix that its sendMessage prints.
        assertEquals("[Frank] [NanoTime] Your online time: 0 days 1 hours 2 minutes.", type("Frank", "nanotime"));
        // Saving is expected to restart the session, so its login time now lies within the last
        // few seconds.
        assertTrue(System.currentTimeMillis() - sessions().get("Frank") < 5000);
    }

    @Test
    public void topListsHighestTimesUpToToplistSize() throws Exception {
        row("TopA", 100000);
        row("TopB", 90000);
        row("TopC", 80000);
        restart(bundledConfig.replace("ToplistSize: 15", "ToplistSize: 2"));
        // With ToplistSize 2 only TopA and TopB are listed. 100000 minutes = 69 days (99360) + 640
        // = 10 h 40 min, and 90000 = 62 days (89280) + 720 = 12 h 0 min.
        assertEquals("[NanoTime] Top online times:\n 1. TopA -> 69 days 10 hours 40 minutes.\n"
                + " 2. TopB -> 62 days 12 hours 0 minutes.", type(null, "nanotime top"));
    }

    @Test
    public void otherPlayersTime() throws Exception {
        row("Gina", 1565);
        // 1565 minutes = 1440 + 125, that is 1 day 2 hours 5 minutes.
        assertEquals("[NanoTime] Online time of Gina: 1 days 2 hours 5 minutes.", type(null, "nanotime Gina"));
    }

    @Test
    public void setWritesTheValue() throws Exception {
        row("Hank", 5);
        join("Hank", "lobby");
        startedAgo("Hank", 150);
        assertEquals("[NanoTime] Online time updated.", type(null, "nanotime set Hank 90"));
        proxy.quit("Hank");
        // The final 90 shows that neither the old 5 minutes nor the 150 s running at the time of
        // the command end up in the row.
        assertEquals(90, minutes("Hank"));
    }

    @Test
    public void addIncreasesTheTime() throws Exception {
        row("Ivan", 5);
        assertEquals("[NanoTime] Online time updated.", type(null, "nanotime add Ivan 10"));
        assertEquals(15, minutes("Ivan"));
    }

    @Test
    public void removeDecreasesTheTime() throws Exception {
        row("Judy", 50);
        assertEquals("[NanoTime] Online time updated.", type(null, "nanotime remove Judy 20"));
        assertEquals(30, minutes("Judy"));
    }

    @Test
    public void resetSetsZero() throws Exception {
        row("Kate", 50);
        join("Kate", "lobby");
        startedAgo("Kate", 150);
        assertEquals("[NanoTime] Online time reset to 0.", type(null, "nanotime reset Kate"));
        proxy.quit("Kate");
        // 0 shows that the 150 s running before the reset are not added when the player quits.
        assertEquals(0, minutes("Kate"));
    }

    @Test
    public void resetAllSavesSessionsThenEmptiesTable() throws Exception {
        // Liam gets nanotime.admin, which resetall needs; joined players hold only the permissions
        // passed to join.
        join("Liam", "lobby", "nanotime.admin");
        startedAgo("Liam", 180);
        assertEquals("[Liam] [NanoTime] All online times are deleted.", type("Liam", "nanotime resetall"));
        // Comparing with 0L expects the driver to return COUNT(*) as a Long.
        assertEquals(0L, query("SELECT COUNT(*) FROM nanotime"));
        // The running session is kept and restarted rather than discarded.
        assertTrue(System.currentTimeMillis() - sessions().get("Liam") < 5000);
    }

    @Test
    public void helpNamesAuthorAndLink() {
        assertEquals("[NanoTime] BungeeCord online time plugin by ExampleDev\n"
                + "Visit http://plugins.example/resources/nanotime/ for details.", type(null, "nanotime help"));
    }

    @Test
    public void stopSavesRunningSessions() throws Exception {
        join("Mona", "lobby");
        startedAgo("Mona", 120);
        // Calling onDisable directly, as a proxy shutdown does, saves the 120 s session as 2
        // minutes; the plug-in stays disabled until restoreConfig enables it again.
        plugin.onDisable();
        assertEquals(2, minutes("Mona"));
    }

    @Test
    public void shortSessionIsKeptUnlessForced() throws Exception {
        join("Nora", "lobby");
        startedAgo("Nora", 30);
        long start = sessions().get("Nora");
        proxy.switchServer("Nora", "arena");
        Thread.sleep(700);
        // A 30 s session is under one minute, so the switch to arena writes no row (minutes gives
        // -1) and keeps the original login time, while the player's own command still reports 0
        // minutes.
        assertEquals(-1, minutes("Nora"));
        assertEquals(start, (long) sessions().get("Nora"));
        assertEquals("[Nora] [NanoTime] Your online time: 0 days 0 hours 0 minutes.", type("Nora", "nanotime"));
    }

    @Test
    public void hourDisplayShowsWholeHours() throws Exception {
        restart(bundledConfig.replace("HourDisplay: false", "HourDisplay: true"));
        row("Olga", 1565);
        // With HourDisplay on, 1565 minutes show only as whole hours: 1565 / 60 = 26, and the 5
        // minutes left over are not shown.
        assertEquals("[NanoTime] Online time of Olga: 26 hours.", type(null, "nanotime Olga"));
    }

    @Test
    public void topListIsCachedForUpdateInterval() throws Exception {
        restart(bundledConfig.replace("updateInterval: 600", "updateInterval: 1"));
        type(null, "nanotime top");
        row("Cached", 999999);
        // The first top call above fills the cache, so the row just added stays unseen; after the
        // 1.1 s wait the one-second interval has passed, and 999999 minutes puts Cached first.
        assertFalse(type(null, "nanotime top").contains("Cached"));
        Thread.sleep(1100);
        assertTrue(type(null, "nanotime top").contains(" 1. Cached"));
    }

    @Test
    public void blacklistedServerRefusesCommand() {
        proxy.join("Pete", "limbo", "nanotime.admin");
        // Even with nanotime.admin, the command is refused on the blacklisted limbo server.
        assertEquals("[Pete] [NanoTime] NanoTime is not available on this server.", type("Pete", "nanotime top"));
    }

    @Test
    public void eachSubcommandNeedsItsPermission() throws Exception {
        row("Ruth", 10);
        proxy.join("Quin", "lobby", "nanotime.add");
        // Quin holds only nanotime.add: looking up another player, set, remove, reset and resetall
        // are all refused, so each needs its own permission.
        for (String command : new String[] {"Ruth", "set Ruth 5", "remove Ruth 5", "reset Ruth", "resetall"}) {
            assertEquals("[Quin] [NanoTime] You have no permission to do that.", type("Quin", "nanotime " + command));
        }
        assertEquals("[Quin] [NanoTime] Online time updated.", type("Quin", "nanotime add Ruth 5"));
        assertEquals(15, minutes("Ruth"));
    }

    @Test
    public void missingArgumentsPrintUsage() {
        // Each pair is what is typed after nanotime and the usage line expected back; reset
        // without a name lacks its only argument.
        String[][] typedAndUsage = {{"set Hank", "set <nick> <minutes>"}, {"add Hank", "add <nick> <minutes>"},
                {"remove Hank", "remove <nick> <minutes>"}, {"reset", "reset <nick>"}};
        for (String[] command : typedAndUsage) {
            assertEquals("[NanoTime] Usage: /nanotime " + command[1], type(null, "nanotime " + command[0]));
        }
    }

    @Test
    public void unknownPlayerIsNotFound() {
        // A name with no row gives the same answer for the lookup and for every change.
        for (String command : new String[] {"Nobody", "set Nobody 5", "add Nobody 5", "remove Nobody 5", "reset Nobody"}) {
            assertEquals("[NanoTime] Player not found.", type(null, "nanotime " + command));
        }
    }

    @Test
    public void valueBelowOneIsRefused() throws Exception {
        row("Sam", 10);
        for (String command : new String[] {"set Sam 0", "add Sam 0", "remove Sam -5"}) {
            assertEquals("[NanoTime] The value must be 1 or more.", type(null, "nanotime " + command));
        }
        // 0 and -5 are both below 1, and the unchanged 10 shows that a refused change writes
        // nothing.
        assertEquals(10, minutes("Sam"));
    }

    /** Enables the plug-in again, as a restarted proxy does, after writing config to its data folder. */
    private static void restart(String config) throws Exception {
        Files.write(DATA_FOLDER.resolve("config.yml"), config.getBytes(UTF_8));
        restart();
    }

    private static void restart() {
        // The commands and listeners of the earlier enable are unregistered first, since onEnable
        // registers new ones and the old listener would otherwise still receive events.
        proxy.getPluginManager().unregisterCommands(plugin);
        proxy.getPluginManager().unregisterListeners(plugin);
        plugin.onEnable();
    }

    private static void join(String player, String server, String... permissions) throws InterruptedException {
        proxy.join(player, server, permissions);
        // Waits 1.5 s after the login event before the caller reads sessions or the table; tests
        // that only check a command's answer call proxy.join directly and skip the wait.
        Thread.sleep(1500);
    }

    /** What a command sends, typed by the player, or by the console for null. */
    private static String type(String player, String command) {
        SENT.reset();
        CommandSender sender = player == null ? proxy.getConsole() : proxy.getPlayer(player);
        proxy.getPluginManager().dispatchCommand(sender, command);
        // Output of earlier calls is cleared first; trim removes the line end println adds, while
        // multi-line answers keep their inner line breaks.
        return SENT.toString().trim();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Long> sessions() throws Exception {
        // Reaches the plug-in's private listener field and that object's loginTimes map by
        // reflection; the map holds each player's login time in milliseconds, so tests read and
        // change the live sessions.
        return (Map<String, Long>) field(field(plugin, "listener"), "loginTimes");
    }

    private static void startedAgo(String player, int seconds) throws Exception {
        // Backdating the login time by this many seconds makes the next save count that much play;
        // 1000L keeps the product a long.
        sessions().put(player, System.currentTimeMillis() - seconds * 1000L);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(DATA_FOLDER.resolve(file)), UTF_8);
    }

    private static String uuid(String player) {
        // Builds the offline-mode UUID from "OfflinePlayer:" plus the name, the one StandInProxy's
        // players report, so seeded rows match joined players.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(UTF_8)).toString();
    }

    private static void row(String player, int minutes) throws SQLException {
        query("INSERT INTO nanotime (UUID, Player, time) VALUES (?, ?, ?)", uuid(player), player, minutes);
    }

    private static int minutes(String player) throws SQLException {
        Object minutes = query("SELECT time FROM nanotime WHERE Player = ?", player);
        // -1 stands for no row; the time column is read as an Integer.
        return minutes == null ? -1 : (Integer) minutes;
    }

    /** The first column of the first row, or null for an update or no row. */
    private static Object query(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // execute returns false for statements without a result set, such as INSERT and DROP,
            // so these give null.
            if (!statement.execute()) return null;
            ResultSet result = statement.getResultSet();
            return result.next() ? result.getObject(1) : null;
        }
    }
}
