package com.lorlevo.nanotime;

import com.lorlevo.mysql.MysqlManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Tracks session start times keyed by player name. On save, elapsed time becomes whole minutes
 * added to the database.
 */
public class NanoListener implements Listener {
    Main main;
    ConcurrentHashMap<String, Long> loginTimes = new ConcurrentHashMap<>();

    public NanoListener(Main main){
        this.main = main;
    }

    @EventHandler
    public void onLogin(final PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        final String playerName = player.getName();
        String playerUUID = player.getUniqueId().toString();

        // In online mode the UUID is stable, so a changed name is written over the stored
        // one. An unknown UUID yields "", which never equals a nonempty name.
        if(main.isOnlineMode() && !MysqlManager.times.getPlayerName(playerUUID).equals(playerName))
            MysqlManager.times.updatePlayerName(playerUUID, playerName);

        // The check waits one second so getServer() reflects the server joined. Joining a
        // blacklisted server, or a player who has left by then, starts no timer.
        ProxyServer.getInstance().getScheduler().schedule(main, new Runnable() {
            @Override
            public void run() {
                if(player.isConnected() && !main.getBlacklistServers().contains(player.getServer().getInfo().getName())) {
                    loginTimes.put(playerName, System.currentTimeMillis());
                }
            }
        }, 1, TimeUnit.SECONDS);
    }

    @EventHandler
    public void onSwitch(ServerSwitchEvent event){
        final ProxiedPlayer player = event.getPlayer();
        // Closes the session for the old server first. 333 ms later the timer restarts unless the
        // new server is blacklisted or the player has left, and containsKey keeps any start time
        // that is still tracked.
        savePlayer(player.getName(),false);
        ProxyServer.getInstance().getScheduler().schedule(main, new Runnable() {
            @Override
            public void run() {
                if(player.isConnected() && !main.getBlacklistServers().contains(player.getServer().getInfo().getName()) && !loginTimes.containsKey(player.getName()))
                    loginTimes.put(player.getName(), System.currentTimeMillis());
            }
        }, 333, TimeUnit.MILLISECONDS);
    }

    @EventHandler
    public void onQuit(PlayerDisconnectEvent event){
        String playerName = event.getPlayer().getName();
        savePlayer(playerName,false);
        // A session too short to be saved ends here too.
        loginTimes.remove(playerName);
    }


    /**
     * forced is true, so every session is saved whatever its length. reAdd restarts timers for all
     * connected players afterwards.
     */
    public void saveAll(boolean reAdd) {
        // iterate over a copy, save() removes entries from loginTimes
        for(Map.Entry<String, Long> entry : new HashMap<>(loginTimes).entrySet()) {
            save(entry.getKey(), true);
        }
        loginTimes.clear();
        if(reAdd) {
            for (ProxiedPlayer player : main.getProxy().getPlayers()) {
                loginTimes.put(player.getName(), System.currentTimeMillis());
            }
        }
    }

    public int savePlayer(String playerName, boolean reAdd) {
        return savePlayer(playerName, reAdd, false);
    }

    /**
     * Returns -2 when no session is tracked, 0 when saved and restarted, and -1 when not
     * restarted. save() keeps the entry when it skips a short session.
     */
    public int savePlayer(String playerName, boolean reAdd, boolean forced) {
        if(!loginTimes.containsKey(playerName)) {
            if(!playerName.equals("CONSOLE"))
                main.getLogger().info("NanoTime for player " + playerName + " cannot be saved. No new login time found, so it remains same.");
            return -2;
        }
        save(playerName, forced);
        ProxiedPlayer tPlayer = main.getProxy().getPlayer(playerName);
        if(reAdd && tPlayer != null && tPlayer.isConnected()) {
            loginTimes.put(playerName, System.currentTimeMillis());
            return 0;
        }
        return -1;
    }

    public void save(String player, boolean forced) {
        // Example: 150 s adds 2 minutes, and 50 s adds 0 but still removes the entry. Under 45 s
        // and not forced, nothing is written and the entry stays, so the session keeps counting.
        int newTimeSec = (int) ((System.currentTimeMillis() - loginTimes.get(player)) / 1000);
        if(newTimeSec < 45 && !forced) return;
        int newTime = newTimeSec / 60;
        MysqlManager.times.increaseNanoTime(player, newTime);
        loginTimes.remove(player);
    }

}
