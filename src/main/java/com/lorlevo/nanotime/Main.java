/*
 * BungeeCord plugin entry point that loads config.yml, sets up the MySQL layer and then registers
 * the command and the NanoListener. onEnable runs these steps in order and stops early if the
 * config or the database check fails, leaving listener null, which is why onDisable checks it. The
 * fields filled by readyConfig supply the database settings and the flags that MysqlManager and
 * the listener read through the getters, and the save methods forward to the listener.
 */
package com.lorlevo.nanotime;

import com.lorlevo.mysql.MysqlManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {

    Configuration config;
    boolean onlineMode;
    boolean debugMode;
    long updateInterval;
    NanoListener listener;
    ArrayList<String> blackList = new ArrayList<>();
    String prefix;



    @Override
    public void onEnable() {
        // Config must load first, since initializeDatabase reads the DataSource keys and
        // MysqlManager's error logging reads debugMode.
        if(!readyConfig()){
            getLogger().warning("Cannot create or read config file. Stopping plugin...");
            return;
        }
        if(!initializeDatabase()) {
            getLogger().warning("Cannot connect to database or create tables. Stopping plugin...");
            return;
        }
        getLogger().info("Database connection is succusfull.");
        getProxy().getPluginManager().registerCommand(this, new NanoTimeCommand(this, config));
        listener = new NanoListener(this);
        getProxy().getPluginManager().registerListener(this, listener);
    }

    @Override
    public void onDisable(){
        if(listener != null)
            listener.saveAll(false);
    }

    private boolean initializeDatabase() {
        // The constructor itself connects and creates the table; the instance is discarded because
        // all state lives in MysqlManager's static fields.
        new MysqlManager(
                config.getString("DataSource.mySQLHost"),
                config.getString("DataSource.mySQLPort"),
                config.getString("DataSource.mySQLDatabase"),
                config.getString("DataSource.mySQLUsername"),
                config.getString("DataSource.mySQLPassword"),
                this);
        return MysqlManager.isInitialized;
    }

    public boolean readyConfig(){

        if(!getDataFolder().exists())
            getDataFolder().mkdir();

        File file = new File(getDataFolder(), "config.yml");
        // The bundled default config.yml is copied out only when the file is missing, so an
        // existing file is never overwritten here.
        if (!file.exists()) {
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                getLogger().warning("Unable to create a config file!");
                e.printStackTrace();
                return false;
            }
        }

        try {
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            onlineMode = config.getBoolean("OnlineMode");
            debugMode = config.getBoolean("DebugMode", false);

            getLogger().info("Debug Mode is set to "+debugMode+".");
            getLogger().info("OnlineMode is set to "+onlineMode+".");

            // An empty prefix marks the file as outdated: it is renamed to config_old.yml, and the
            // recursive call then finds no config.yml, copies the default and loads it.
            if(config.getString("Messages.STR_PREFIX").equals("")) {
                File oldConfig = new File(getDataFolder(), "config_old.yml");
                file.renameTo(oldConfig);
                getLogger().warning("Your config.yml was old and replaced with a new one. ");
                readyConfig();
            }

            // NanoListener compares these names with the player's current server to decide where
            // no time is counted.
            blackList.addAll((List)config.getList("Blacklist-Servers"));
            if(blackList.isEmpty())
                getLogger().info("No blacklist servers found in config.");

            return true;
        } catch (IOException e) {
            getLogger().warning("Unable to load config file!");
            e.printStackTrace();
        }
        return false;
    }

    public boolean isOnlineMode() {
        return onlineMode;
    }

    public boolean isDebugMode(){
        return debugMode;
    }

    public ArrayList<String> getBlacklistServers(){
        return blackList;
    }

    /**
     * The unforced form, so a session under 45 seconds is not written to the database.
     */
    public int savePlayer(String playerName, boolean reAdd) {
        return savePlayer(playerName, reAdd, false);
    }

    public int savePlayer(String playerName, boolean reAdd, boolean forced) {
        // Returns the listener's code: -2 when no login time is tracked, 0 when the timer was
        // restarted, -1 otherwise.
        return listener.savePlayer(playerName, reAdd, forced);
    }

    public void saveAll(boolean reAdd){
        listener.saveAll(reAdd);
    }

    public Configuration getConfig(){
        return config;
    }
}
