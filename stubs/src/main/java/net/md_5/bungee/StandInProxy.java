/*
 * Stand-in for the BungeeCord proxy (net.md-5:bungeecord-proxy is not served). It holds what
 * NanoTime and the API's PluginManager call: the players, the real PluginManager, a scheduler, a
 * logger, the plugins folder and the console. Its players, their servers and its settings are
 * plain stand-ins too; whatever no job reaches throws UnsupportedOperationException.
 * main loads the jars in ./plugins and takes typed lines from standard input until "end":
 *   join <player> <server> [<permission>...] | switch <player> <server> | quit <player>
 *   nick <player> <display name> (as another plug-in may set it)
 *   as <player> <command> | any other line is a console command
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.command.ConsoleCommandSender;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("Proxy");
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final CommandSender console = new ConsoleCommandSender();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final TaskScheduler scheduler = standIn(TaskScheduler.class, (self, method, args) -> {
        // Only the four-argument schedule(plugin, task, delay, unit) works here: the plug-in
        // argument is ignored and null is returned, whereas BungeeCord's TaskScheduler returns a
        // ScheduledTask.
        if (!method.getName().equals("schedule") || args.length != 4) throw unsupported(method);
        executor.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
        return null;
    });
    private final ProxyConfig config = standIn(ProxyConfig.class, (self, method, args) -> {
        // isLogCommands is fixed at false here instead of being read from the proxy's
        // configuration.
        if (!method.getName().equals("isLogCommands")) throw unsupported(method);
        return false;
    });

    /** Becomes the proxy instance, then loads and enables the plug-in jars in pluginsFolder. */
    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File("plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("end")) {
            try {
                proxy.handle(line.trim());
            } catch (RuntimeException ex) {
                proxy.logger.log(Level.WARNING, "Cannot run: " + line, ex);
            }
        }
        proxy.stop();
    }

    public void handle(String line) {
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join":
                join(words[1], words[2], Arrays.copyOfRange(words, 3, words.length));
                break;
            case "switch":
                switchServer(words[1], words[2]);
                break;
            case "quit":
                quit(words[1]);
                break;
            case "nick":
                players.get(words[1]).setDisplayName(words[2]);
                break;
            case "as":
                dispatch(players.get(words[1]), line.split(" +", 3)[2]);
                break;
            default:
                if (!line.isEmpty()) dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String command) {
        if (sender == null) throw new IllegalArgumentException("No such player");
        if (!pluginManager.dispatchCommand(sender, command)) logger.warning("Unknown command: " + command);
    }

    public ProxiedPlayer join(String name, String server, String... permissions) {
        PlayerHandler handler = new PlayerHandler(name, new HashSet<>(Arrays.asList(permissions)));
        handler.server = connection(server);
        ProxiedPlayer player = standIn(ProxiedPlayer.class, handler);
        players.put(name, player);
        pluginManager.callEvent(new PostLoginEvent(player, handler.server.getInfo(), (event, error) -> { }));
        return player;
    }

    public void switchServer(String name, String server) {
        ProxiedPlayer player = players.get(name);
        PlayerHandler handler = (PlayerHandler) Proxy.getInvocationHandler(player);
        ServerInfo from = handler.server.getInfo();
        handler.server = connection(server);
        pluginManager.callEvent(new ServerSwitchEvent(player, from));
    }

    public void quit(String name) {
        pluginManager.callEvent(new PlayerDisconnectEvent(players.get(name)));
        players.remove(name);
    }

    private static Server connection(String server) {
        ServerInfo info = standIn(ServerInfo.class, (self, method, args) -> {
            if (!method.getName().equals("getName")) throw unsupported(method);
            return server;
        });
        return standIn(Server.class, (self, method, args) -> {
            if (!method.getName().equals("getInfo")) throw unsupported(method);
            return info;
        });
    }

    /** A player whose display name starts as its name and whose UUID is the offline-mode one. */
    private class PlayerHandler implements InvocationHandler {
        final String name;
        final Set<String> permissions;
        volatile Server server;
        volatile String displayName;

        PlayerHandler(String name, Set<String> permissions) {
            this.name = name;
            this.displayName = name;
            this.permissions = permissions;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName":
                case "toString":
                    return name;
                case "getDisplayName":
                    return displayName;
                case "setDisplayName":
                    displayName = (String) args[0];
                    return null;
                case "getUniqueId":
                    // The UUID here is always the offline-mode one derived from the name; on a
                    // BungeeCord proxy in online mode, players carry their account UUIDs.
                    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                case "getServer":
                    return server;
                case "isConnected":
                    return players.get(name) == self;
                case "hasPermission":
                    // Only the names given at join count; BungeeCord also grants the permissions
                    // of the player's groups.
                    return permissions.contains((String) args[0]);
                case "sendMessage":
                    Object message = args[args.length - 1];
                    if (message instanceof BaseComponent) message = new BaseComponent[] {(BaseComponent) message};
                    // Messages are printed to standard output with the player's name in brackets,
                    // instead of being sent to a client.
                    System.out.println("[" + name + "] " + (message instanceof BaseComponent[]
                            ? BaseComponent.toPlainText((BaseComponent[]) message) : message));
                    return null;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                default:
                    throw unsupported(method);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T standIn(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    private static UnsupportedOperationException unsupported(Method method) {
        return new UnsupportedOperationException(method.getName());
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException();
    }

    /** Disables the plug-ins, as a proxy does when it shuts down. */
    @Override
    public void stop() {
        // Only the plug-ins are disabled and the scheduler thread stopped; players stay in the
        // map, whereas BungeeCord's stop also disconnects them.
        for (Plugin plugin : pluginManager.getPlugins()) {
            plugin.onDisable();
        }
        executor.shutdownNow();
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored here; BungeeCord uses it as the kick message for connected
        // players.
        stop();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptySet();
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        throw unsupported();
    }

    @Override
    public String getTranslation(String name, Object... args) {
        throw unsupported();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        // Throws here, where BungeeCord returns the matching player or null.
        throw unsupported();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw unsupported();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        throw unsupported();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw unsupported();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw unsupported();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw unsupported();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw unsupported();
    }

    @Override
    public void registerChannel(String channel) {
        throw unsupported();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw unsupported();
    }

    @Override
    public Collection<String> getChannels() {
        throw unsupported();
    }

    @Override
    public String getGameVersion() {
        throw unsupported();
    }

    @Override
    public int getProtocolVersion() {
        throw unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw unsupported();
    }

    @Override
    public int getOnlineCount() {
        throw unsupported();
    }

    @Override
    public void broadcast(String message) {
        throw unsupported();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        throw unsupported();
    }

    @Override
    public void broadcast(BaseComponent message) {
        throw unsupported();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        throw unsupported();
    }

    @Override
    public Title createTitle() {
        throw unsupported();
    }

    @Override
    public Unsafe unsafe() {
        throw unsupported();
    }
}
