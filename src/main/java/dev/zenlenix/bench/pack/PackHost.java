package dev.zenlenix.bench.pack;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Decides where HyperBench's pack is fetched from, then serves it or points there.
 *
 * <ul>
 *  <li>{@link #start()} chooses and starts the serving;</li>
 *  <li>{@link #reconfigure()} restarts it only when a pack-serving setting changed;</li>
 *  <li>{@link #urlFor(Player)} gives the address a player downloads the pack from;</li>
 *  <li>{@link #stop()} tears everything down.</li>
 * </ul>
 *
 * The pack comes from an external URL ({@code pack.url}), through the game port, or from a fallback
 * server on a port of its own. After choosing, {@link ProxyCheck} is asked whether a proxy in front
 * of the server calls for a warning.
 */
public final class PackHost implements Listener {
    private final Plugin plugin;
    /** The current built pack, or null when none is built. */
    private final Supplier<BuiltPack> pack;
    private final Consumer<String> log;

    /** Where the pack comes from, as {@link #start()} chooses it. */
    enum Mode {
        /** pack.url is set in the config. Serve nothing, just point at it. */
        URL,
        /** No pack.url, so the pack rides the game port through the installed HTTP hook. */
        GAME_PORT,
        /** Neither a URL nor the game port worked. Serve the pack from a port of our own. */
        FALLBACK,
        /** Not started, or we failed to serve anything. */
        NONE
    }

    private Mode mode = Mode.NONE;
    /** The server on our own port. Non-null only while mode is FALLBACK. */
    private FallbackServer fallback;
    /** pack.url trimmed. Non-empty means we serve nothing and use this URL. */
    private String configuredUrl = "";
    /** pack.host trimmed, empty to use the address the client connected with. */
    private String configuredHost = "";
    private int fallbackPort;
    /** pack.through-game-port. False to skip the game port and use the fallback on its own port. */
    private boolean throughGamePort = true;

    /**
     * Player.getVirtualHost, on servers whose API has it: the address the client typed.
     * Null on older servers, which keep the PlayerLoginEvent tracking below.
     */
    private static final Method VIRTUAL_HOST = virtualHostMethod();
    /**
     * The address each player typed to connect, captured at PlayerLoginEvent. Used only on servers
     * without Player.getVirtualHost.
     */
    private final Map<UUID, InetSocketAddress> typedHosts = new ConcurrentHashMap<>();

    /** A host not yet started; {@link #start()} begins serving. */
    public PackHost(Plugin plugin, Supplier<BuiltPack> pack, Consumer<String> log) {
        this.plugin = plugin;
        this.pack = pack;
        this.log = log;
    }

    /** Stops whatever runs, then chooses and starts how the pack will be served. */
    public void start() {
        stop();
        begin();
    }

    /**
     * Restarts the serving only when the URL, host, port or through-game-port setting changed.
     *
     * Returns whether anything changed.
     */
    public boolean reconfigure() {
        FileConfiguration cfg = plugin.getConfig();
        if (!settingsChanged(configuredUrl, configuredHost, fallbackPort, throughGamePort,
                cfg.getString("pack.url", ""), cfg.getString("pack.host", ""), cfg.getInt("pack.port", 25599),
                cfg.getBoolean("pack.through-game-port", true))) {
            return false;
        }
        // stop() clears the typed hosts; keep those of the players already online.
        Map<UUID, InetSocketAddress> keep = new HashMap<>(typedHosts);
        stop();
        typedHosts.putAll(keep);
        begin();
        return true;
    }

    /**
     * Whether any pack-serving setting moved: the external URL, the host, the fallback port, or the
     * through-game-port flag. Strings are compared trimmed, as they are used trimmed.
     */
    static boolean settingsChanged(String oldUrl, String oldHost, int oldPort, boolean oldGame,
                                   String newUrl, String newHost, int newPort, boolean newGame) {
        return !oldUrl.trim().equals(newUrl.trim()) || !oldHost.trim().equals(newHost.trim())
                || oldPort != newPort || oldGame != newGame;
    }

    /** Starts the serving, then logs a proxy warning if there is one. */
    private void begin() {
        beginServing();
        // The warning is advisory: a failure in it must not stop the serving.
        try {
            File root = plugin.getDataFolder().getAbsoluteFile().getParentFile().getParentFile();
            String warning = root == null ? null
                    : ProxyCheck.warning(ProxyCheck.detect(root), configuredUrl, configuredHost,
                    mode == Mode.GAME_PORT);
            if (warning != null) log.accept(warning);
        } catch (RuntimeException ignored) {
        }
    }

    /** Reads the settings and chooses and starts the pack's serving. */
    private void beginServing() {
        FileConfiguration cfg = plugin.getConfig();
        configuredUrl = cfg.getString("pack.url", "").trim();
        configuredHost = cfg.getString("pack.host", "").trim();
        fallbackPort = cfg.getInt("pack.port", 25599);
        throughGamePort = cfg.getBoolean("pack.through-game-port", true);

        // Without getVirtualHost the typed address is tracked from the login event.
        if (VIRTUAL_HOST == null) Bukkit.getPluginManager().registerEvents(this, plugin);

        if (!configuredUrl.isEmpty()) {
            mode = Mode.URL;
            return;
        }
        // No URL: try the game port unless the setting turns it off.
        if (cfg.getBoolean("pack.through-game-port", true)
                && GamePortHook.install(plugin, () -> new HttpSniffer(pack), log)) {
            mode = Mode.GAME_PORT;
            return;
        }
        // Otherwise serve from a port of our own; if even that fails, the pack is not served.
        FallbackServer server = new FallbackServer(fallbackPort, pack);
        try {
            server.start();
            fallback = server;
            mode = Mode.FALLBACK;
            log.accept("Pack server: serving the pack on port " + fallbackPort);
        } catch (IOException | RuntimeException e) {
            log.accept("Pack server: could not open port " + fallbackPort + " (" + e.getMessage() + ")");
            mode = Mode.NONE;
            log.accept("Pack server: no way to serve the pack; upload plugins/HyperBench/pack.zip"
                    + " somewhere and set pack.url in config.yml");
        }
    }

    /** Undoes start. Leaves the host with nothing serving. */
    public void stop() {
        HandlerList.unregisterAll(this);
        typedHosts.clear();
        if (mode == Mode.GAME_PORT) GamePortHook.uninstall();
        if (fallback != null) {
            fallback.stop();
            fallback = null;
        }
        PackBytes.clear();
        mode = Mode.NONE;
    }

    /** True when we point at an operator-hosted pack instead of serving it ourselves. */
    public boolean external() {
        return mode == Mode.URL;
    }

    /** How the pack is served, as a phrase for messages. */
    public String describe() {
        return switch (mode) {
            case URL -> "external URL " + configuredUrl;
            case GAME_PORT -> "on the game port (" + Bukkit.getPort() + ")";
            case FALLBACK -> "by the fallback server on port " + fallbackPort;
            case NONE -> "not served";
        };
    }

    /**
     * The URL this player downloads the pack from, derived from the address they connected to.
     * See {@link #url}.
     */
    public String urlFor(Player p) {
        BuiltPack current = pack.get();
        // Without a built pack there is no hash, and so no URL.
        return url(mode, configuredUrl, configuredHost, typedHost(p),
                Bukkit.getIp(), Bukkit.getPort(), fallbackPort,
                current == null ? null : current.sha1());
    }

    /** Records the address the player typed to connect. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onLogin(PlayerLoginEvent e) {
        InetSocketAddress typed = parseHostname(e.getHostname());
        if (typed != null) typedHosts.put(e.getPlayer().getUniqueId(), typed);
    }

    /** Forgets the player's typed address. */
    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        typedHosts.remove(e.getPlayer().getUniqueId());
    }

    /**
     * The typed connect address, read fresh per call where supported.
     *
     * @return null with nothing to report
     */
    private InetSocketAddress typedHost(Player p) {
        if (VIRTUAL_HOST != null) {
            try {
                return (InetSocketAddress) VIRTUAL_HOST.invoke(p);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // No usable connection behind the player: predict without it.
            }
            return null;
        }
        return typedHosts.get(p.getUniqueId());
    }

    /** Player.getVirtualHost, null on servers whose API does not have it. */
    private static Method virtualHostMethod() {
        try {
            return Player.class.getMethod("getVirtualHost");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The host and port from the raw hostname string the client connected with. Null on a null or
     * blank string; port 0 when no valid port is given.
     */
    static InetSocketAddress parseHostname(String hostname) {
        if (hostname == null || hostname.isBlank()) return null;
        String h = hostname.trim();
        int colon = h.lastIndexOf(':');
        int port = 0;
        // Only a single colon can separate a port; a bare IPv6 literal has several.
        if (colon > 0 && h.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(h.substring(colon + 1));
                h = h.substring(0, colon);
            } catch (NumberFormatException ignored) {
                // Not a port after all: take the whole string as the host.
            }
        }
        if (port < 0 || port > 65_535) port = 0;
        // Unresolved: the name is only used to build a URL.
        return InetSocketAddress.createUnresolved(h, port);
    }

    /**
     * The pack URL, from plain arguments so it is tested without a server:
     * <ul>
     *   <li>URL mode: the configured URL.</li>
     *   <li>NONE, or no pack hash: null.</li>
     *   <li>Otherwise the host is pack.host if set, else the address the client typed, else the
     *       server's IP; the port is the fallback port in FALLBACK mode, else the typed port when
     *       known, else the server port.</li>
     * </ul>
     */
    static String url(Mode mode, String configuredUrl, String configuredHost,
                      InetSocketAddress virtualHost, String serverIp, int serverPort,
                      int fallbackPort, String sha1) {
        if (mode == Mode.URL) return configuredUrl;
        if (mode == Mode.NONE || sha1 == null) return null;
        String typed = virtualHost == null ? "" : cleanHost(virtualHost.getHostString());
        String host = !blank(configuredHost) ? configuredHost.trim()
                : !typed.isEmpty() ? typed
                : blank(serverIp) ? "" : serverIp.trim();
        if (host.isEmpty()) return null;
        int port;
        if (mode == Mode.FALLBACK) port = fallbackPort;
        else port = virtualHost != null && virtualHost.getPort() > 0 ? virtualHost.getPort() : serverPort;
        // An IPv6 literal needs brackets in a URL.
        if (host.indexOf(':') >= 0 && !host.startsWith("[")) host = "[" + host + "]";
        return "http://" + host + ":" + port + "/hyperbench/" + sha1 + ".zip";
    }

    /** A typed host cut at its first NUL, trimmed, and without trailing dots; empty for null. */
    private static String cleanHost(String host) {
        if (host == null) return "";
        int nul = host.indexOf('\u0000');
        if (nul >= 0) host = host.substring(0, nul);
        host = host.trim();
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        return host;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
