/*
 * Stand-in for a Minecraft server's plugin manager (Spigot 1.21.4): loads plugins by their
 * plugin.yml, enables them in depend order, keeps their commands and permission defaults, and
 * dispatches events to the @EventHandler methods of registered listeners.
 */
package standin.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** The loaded plugins, their commands, permissions and event handlers. */
public final class Plugins implements PluginManager {
    /** What a JavaPlugin's constructor reads while the server makes it. */
    public record Loading(Plugins host, PluginDescriptionFile description, File dataFolder) {
    }

    /** One @EventHandler method of a registered listener. */
    public record Registered(Listener listener, Plugin plugin, Method method, Class<?> type,
                             EventPriority priority, boolean ignoreCancelled) {
    }

    private static final ThreadLocal<Loading> LOADING = new ThreadLocal<>();

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = ConcurrentHashMap.newKeySet();
    private final List<Registered> handlers = new CopyOnWriteArrayList<>();
    /** Commands by lower-case name, alias and plugin:name. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** Permission defaults by lower-case permission: op, true, false or not op. */
    private final Map<String, String> permissions = new ConcurrentHashMap<>();
    /** The plugin jars' class loaders: as on a real server, each finds the others' classes. */
    private final List<JarLoader> jarLoaders = new CopyOnWriteArrayList<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    /** The plugin being constructed on this thread; only the server constructs plugins. */
    public static Loading loading() {
        Loading l = LOADING.get();
        if (l == null) {
            throw new IllegalStateException("JavaPlugin requires the server to load it");
        }
        return l;
    }

    /** A logger printing "[Name] message" (and the level, when not INFO) through the server. */
    public static Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String level = r.getLevel() == Level.INFO ? "" : r.getLevel() + ": ";
                StandInServer.print("[" + name + "] " + level + r.getMessage());
                if (r.getThrown() != null) {
                    StandInServer.printError(null, r.getThrown());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** The built-in scripting plugin, when its class is on the server's class path. */
    void loadBuiltIn(String name, String mainClass) {
        try {
            Class.forName(mainClass);
        } catch (ClassNotFoundException absent) {
            return;
        }
        instantiate(new PluginDescriptionFile(name, "stand-in", mainClass), StandInServer.class.getClassLoader());
    }

    /** The plugin whose plugin.yml the class loader finds. */
    void load(ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            StandInServer.print("[Server] ERROR No plugin.yml on the class path of " + loader);
            return;
        }
        try (InputStream in = yml.openStream()) {
            load(in.readAllBytes(), loader, yml.toString());
        } catch (IOException e) {
            StandInServer.printError("[Server] ERROR Could not read " + yml, e);
        }
    }

    /** Every jar in the folder, in name order. */
    void loadJars(Path folder) throws IOException {
        List<Path> jars;
        try (Stream<Path> files = Files.list(folder)) {
            jars = files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        for (Path jar : jars) {
            JarLoader loader = new JarLoader(jar, jarLoaders);
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                StandInServer.print("[Server] ERROR Could not load '" + jar + "': Jar does not contain plugin.yml");
                continue;
            }
            try (InputStream in = yml.openStream()) {
                load(in.readAllBytes(), loader, jar.toString());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void load(byte[] yml, ClassLoader loader, String source) {
        PluginDescriptionFile description;
        try {
            description = new PluginDescriptionFile(new ByteArrayInputStream(yml));
        } catch (RuntimeException e) {
            StandInServer.printError("[Server] ERROR Could not load '" + source + "'", e);
            return;
        }
        JavaPlugin plugin = instantiate(description, loader);
        if (plugin == null) {
            return;
        }
        if (new Yaml().load(new ByteArrayInputStream(yml)) instanceof Map<?, ?> doc
                && doc.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((name, v) -> permissions.putIfAbsent(name.toString().toLowerCase(Locale.ROOT),
                v instanceof Map<?, ?> m && m.get("default") != null ? m.get("default").toString() : "op"));
        }
        description.getCommands().forEach((name, entries) -> {
            Object a = entries.get("aliases");
            List<String> aliases = a instanceof List<?> l ? l.stream().map(String::valueOf).toList()
                : a == null ? List.of() : List.of(a.toString());
            Object permission = entries.get("permission");
            Object usage = entries.get("usage");
            PluginCommand command = new PluginCommand(name, aliases,
                permission == null ? null : permission.toString(), usage == null ? null : usage.toString(), plugin);
            commands.putIfAbsent(description.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT), command);
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
    }

    private JavaPlugin instantiate(PluginDescriptionFile description, ClassLoader loader) {
        String name = description.getName();
        if (plugins.containsKey(name)) {
            StandInServer.print("[Server] ERROR Ambiguous plugin name '" + name + "'; the second one is not loaded");
            return null;
        }
        File dataFolder = server.folder().resolve("plugins").resolve(name).toFile();
        LOADING.set(new Loading(this, description, dataFolder));
        try {
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            plugins.put(name, plugin);
            return plugin;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            StandInServer.printError("[Server] ERROR Could not load plugin " + name, e instanceof InvocationTargetException i ? i.getCause() : e);
            return null;
        } finally {
            LOADING.remove();
        }
    }

    /** Enables the loaded plugins, each after the plugins it depends on. */
    void enableAll() {
        List<JavaPlugin> pending = new ArrayList<>(plugins.values());
        Set<String> done = new LinkedHashSet<>();
        boolean progress = true;
        while (progress && !pending.isEmpty()) {
            progress = false;
            for (JavaPlugin p : List.copyOf(pending)) {
                // Only depend counts here, unlike Bukkit, whose load order (and so enable order)
                // also follows softdepend and loadbefore. A plugin naming a dependency that never
                // loads is still constructed but stays pending, where Bukkit refuses to load it at
                // all.
                if (done.containsAll(p.getDescription().getDepend())) {
                    pending.remove(p);
                    enable(p);
                    done.add(p.getName());
                    progress = true;
                }
            }
        }
        for (JavaPlugin p : pending) {
            List<String> missing = new ArrayList<>(p.getDescription().getDepend());
            missing.removeAll(done);
            StandInServer.print("[Server] ERROR Could not enable " + p.getName() + ": missing dependency " + missing);
        }
    }

    private void enable(JavaPlugin p) {
        PluginDescriptionFile d = p.getDescription();
        StandInServer.print("[" + d.getName() + "] Enabling " + d.getName() + " v" + d.getVersion());
        enabled.add(p);
        try {
            // Unlike Bukkit, which fires PluginEnableEvent once onEnable returns, this stub fires
            // no enable event.
            p.onEnable();
        } catch (Throwable t) {
            StandInServer.printError("[Server] ERROR Error occurred while enabling " + d.getName(), t);
            disable(p);
        }
    }

    /** Disables the plugins, last loaded first. */
    void disableAll() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            disable(all.get(i));
        }
    }

    /** Fires PluginDisableEvent, runs onDisable, then drops the plugin's tasks and handlers. */
    private void disable(JavaPlugin p) {
        if (!enabled.contains(p)) {
            return;
        }
        PluginDescriptionFile d = p.getDescription();
        StandInServer.print("[" + d.getName() + "] Disabling " + d.getName() + " v" + d.getVersion());
        callEvent(new PluginDisableEvent(p));
        enabled.remove(p);
        try {
            p.onDisable();
        } catch (Throwable t) {
            StandInServer.printError("[Server] ERROR Error occurred while disabling " + d.getName(), t);
        }
        // Only tasks and event handlers are dropped; Bukkit's disable also unregisters the
        // plugin's services and its plugin messaging channels.
        server.scheduler().cancel(p);
        unregister(h -> h.plugin() == p);
    }

    public boolean isEnabled(Plugin plugin) {
        return enabled.contains(plugin);
    }

    /** The command of that name, alias or plugin:name, or null. */
    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** A permission's default as the plugin.yml files declare it; undeclared means op. */
    boolean permitted(String permission, boolean op) {
        String def = permissions.getOrDefault(permission.toLowerCase(Locale.ROOT), "op");
        return switch (def.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit strips everything but letters and "!" before matching, so it also reads
            // spellings such as not_operator or !operator as not op. Here those fall to the
            // default case and mean op.
            case "not op", "notop", "!op", "not_op" -> !op;
            default -> op;
        };
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic()) {
                continue;
            }
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                StandInServer.print("[Server] ERROR " + plugin.getName()
                    + " attempted to register an invalid EventHandler method signature \"" + m + "\"");
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Registered(listener, plugin, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled()));
        }
    }

    /** Drops the handlers that match. */
    public void unregister(Predicate<Registered> which) {
        handlers.removeIf(which);
    }

    @Override
    public void callEvent(Event event) {
        // Unlike Bukkit, which throws IllegalStateException when a synchronous event is fired off
        // the primary thread or an asynchronous one on it, this stub fires any event on whatever
        // thread calls it.
        List<Registered> due = handlers.stream().filter(h -> h.type().isInstance(event))
            .sorted(Comparator.comparing(Registered::priority)).toList();
        for (Registered h : due) {
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled() || !h.plugin().isEnabled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                StandInServer.printError("[Server] ERROR Could not pass event " + event.getClass().getSimpleName()
                    + " to " + h.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A plugin jar's class loader: its own resources come before the server's. */
    private static final class JarLoader extends URLClassLoader {
        private final List<JarLoader> all;

        JarLoader(Path jar, List<JarLoader> all) throws MalformedURLException {
            super(new URL[]{jar.toUri().toURL()}, StandInServer.class.getClassLoader());
            this.all = all;
            all.add(this);
        }

        /** Its own classes first, then another plugin's. */
        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (JarLoader other : all) {
                    try {
                        if (other != this) {
                            return other.own(name);
                        }
                    } catch (ClassNotFoundException ignored) {
                        // not that plugin's either
                    }
                }
                throw e;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }
}
