/*
 * Stand-in for a Minecraft server (Spigot 1.21.4): reads server.properties, opens the game port,
 * loads and enables the plugins, ticks, and runs console lines (commands and stand-in verbs). Run
 * as a program on a folder, or started in-process by tests, which then step the ticks themselves.
 */
package standin.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.server.world.WorldHost;

public final class StandInServer implements Server {
    private static final String VERSION = "1.21.4-R0.1-SNAPSHOT";
    private static final String UNKNOWN = "Unknown command. Type \"/help\" for help.";
    /** The lists console() is filling; every printed line goes to each. */
    private static final List<List<String>> CAPTURES = new ArrayList<>();
    private static volatile StandInServer current;

    private final Path folder;
    private final String ip;
    private final Thread primary = Thread.currentThread();
    private final Map<String, Consumer<String>> verbs = new ConcurrentHashMap<>();
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private final Plugins plugins = new Plugins(this);
    private final Scheduler scheduler = new Scheduler();
    private final CommandSender console = new Console();
    private final GamePort port;
    private final WorldHost worlds;
    private volatile boolean running = true;

    private StandInServer(Path folder, ClassLoader[] classpathPlugins) throws IOException {
        this.folder = folder;
        Properties props = new Properties();
        Path file = folder.resolve("server.properties");
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(in);
            }
        }
        ip = props.getProperty("server-ip", "127.0.0.1").trim();
        int wanted = Integer.parseInt(props.getProperty("server-port", "25565").trim());
        print("[Server] Starting minecraft server version 1.21.4 (stand-in)");
        port = new GamePort(ip, wanted);
        print("[Server] Starting Minecraft server on " + (ip.isEmpty() ? "*" : ip) + ":" + port.port());
        current = this;
        Bukkit.setServer(this);
        try {
            worlds = new WorldHost(this);
            Path pluginFolder = Files.createDirectories(folder.resolve("plugins"));
            plugins.loadBuiltIn("ZenleNix", "dev.zenlenix.bukkit.ZenleNixPlugin");
            for (ClassLoader loader : classpathPlugins) {
                plugins.load(loader);
            }
            plugins.loadJars(pluginFolder);
            plugins.enableAll();
            plugins.callEvent(new ServerLoadEvent());
        } catch (IOException | RuntimeException | Error e) {
            // A start that fails half way leaves no server behind, so another may start.
            plugins.disableAll();
            scheduler.shutdown();
            port.close();
            Bukkit.setServer(null);
            current = null;
            throw e;
        }
    }

    /** Starts in-process on a folder; the calling thread is the primary thread. */
    public static StandInServer start(Path folder, ClassLoader... classpathPlugins) {
        if (current != null) {
            throw new IllegalStateException("A stand-in server is already running");
        }
        long began = System.nanoTime();
        try {
            StandInServer server = new StandInServer(folder, classpathPlugins);
            print(String.format(Locale.ROOT, "[Server] Done (%.3fs)! For help, type \"help\"", (System.nanoTime() - began) / 1e9));
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The running server. */
    public static StandInServer get() {
        StandInServer s = current;
        if (s == null) {
            throw new IllegalStateException("No stand-in server is running");
        }
        return s;
    }

    public WorldHost worlds() {
        return worlds;
    }

    public Path folder() {
        return folder;
    }

    /** The server's core object, holding the game port's listening channels. */
    public GamePort getServer() {
        return port;
    }

    Scheduler scheduler() {
        return scheduler;
    }

    /** Every line the server prints goes through here. */
    public static void print(String line) {
        System.out.println(line);
        synchronized (CAPTURES) {
            CAPTURES.forEach(c -> c.add(line));
        }
    }

    /** Prints the message (when given) and the throwable's stack trace, line by line. */
    static void printError(String message, Throwable t) {
        if (message != null) {
            print(message);
        }
        StringWriter trace = new StringWriter();
        t.printStackTrace(new PrintWriter(trace));
        trace.toString().lines().forEach(StandInServer::print);
    }

    /** A console verb: the first word of a console line, handed the rest of the line. */
    public void addVerb(String name, Consumer<String> handler) {
        verbs.put(name, handler);
    }

    /** Runs one console line (a verb, else a command) and returns the lines printed meanwhile. */
    public List<String> console(String line) {
        List<String> captured = new ArrayList<>();
        synchronized (CAPTURES) {
            CAPTURES.add(captured);
        }
        try {
            String l = line.strip();
            if (l.startsWith("/")) {
                l = l.substring(1);
            }
            int space = l.indexOf(' ');
            Consumer<String> verb = verbs.get(space < 0 ? l : l.substring(0, space));
            if (verb != null) {
                verb.accept(space < 0 ? "" : l.substring(space + 1).strip());
            } else if (!l.isEmpty()) {
                dispatch(console, l);
            }
        } catch (RuntimeException e) {
            printError("[Server] ERROR Console line '" + line + "' failed", e);
        } finally {
            synchronized (CAPTURES) {
                CAPTURES.removeIf(c -> c == captured);
            }
        }
        return captured;
    }

    /** Runs a command line (no leading slash) as the sender: plugin commands, say and stop. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.strip().split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = plugins.command(label);
        if (command != null) {
            try {
                command.execute(sender, label, args);
            } catch (RuntimeException e) {
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                printError("[Server] ERROR Unhandled exception executing '" + line + "' in "
                    + command.getPlugin().getName(), e);
            }
            return true;
        }
        switch (label.startsWith("minecraft:") ? label.substring(10) : label) {
            case "say" -> {
                if (!sender.hasPermission("minecraft.command.say")) {
                    break;
                }
                if (args.length == 0) {
                    sender.sendMessage("Usage: /say <message>");
                } else {
                    print("[" + (sender == console ? "Server" : sender.getName()) + "] " + String.join(" ", args));
                }
                return true;
            }
            case "stop" -> {
                if (!sender.hasPermission("minecraft.command.stop")) {
                    break;
                }
                print("[Server] Stopping the server");
                stop();
                return true;
            }
            default -> {
            }
        }
        sender.sendMessage(UNKNOWN);
        return false;
    }

    /** A permission's default as the plugin.yml files declare it; undeclared means op only. */
    public boolean permitted(String permission, boolean op) {
        return plugins.permitted(permission, op);
    }

    /** Steps ticks on the calling thread: due tasks, the world, then console lines that arrived. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks && running; i++) {
            scheduler.tick();
            worlds.tick();
            for (String line; running && (line = lines.poll()) != null; ) {
                console(line);
            }
        }
    }

    /** Ticks until done, a few ms apart so async tasks can finish; false if it never happened. */
    public boolean tickUntil(BooleanSupplier done, int maxTicks) {
        for (int i = 0; i < maxTicks && running; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return done.getAsBoolean();
    }

    /** Disables the plugins, closes the game port, cancels the tasks; another server may then start. */
    public void stop() {
        if (!running) {
            return;
        }
        print("[Server] Stopping server");
        plugins.disableAll();
        running = false;
        scheduler.shutdown();
        port.close();
        if (current == this) {
            Bukkit.setServer(null);
            current = null;
        }
    }

    /** Runs the server on the folder given, 20 ticks a second, with console lines from stdin. */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(Path.of(args.length > 0 ? args[0] : "."));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    server.lines.add(line);
                }
            } catch (IOException ignored) {
                // No more console input.
            }
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (server.running) {
            server.tick(1);
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            } else {
                next = System.nanoTime();
            }
        }
        System.exit(0);
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == primary;
    }

    @Override
    public String getBukkitVersion() {
        return VERSION;
    }

    @Override
    public Player getPlayerExact(String name) {
        return worlds.getPlayerExact(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return worlds.getPlayer(id);
    }

    @Override
    public Entity getEntity(UUID id) {
        return worlds.getEntity(id);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return worlds.onlinePlayers();
    }

    @Override
    public World getWorld(String name) {
        return worlds.getWorld(name);
    }

    @Override
    public int getPort() {
        return port.port();
    }

    @Override
    public String getIp() {
        return ip;
    }

    /** The console: every permission; messages are printed without colour codes. */
    private static final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            print(ChatColor.stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }
}
