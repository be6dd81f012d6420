/*
 * Loads model files into a library and a pack draft, then turns that draft into a finished
 * resource pack that is hosted, sent to players and exposed to other plugins through a static API.
 * readModels runs on the main thread and commits a provisional pack. PackBuilds then drives the
 * inner Building class, which collects other plugins' files, finishes and zips the pack off the
 * main thread, and hands the result to use. use installs it, starts the host once there is content
 * and fires PackBuiltEvent. The pack, library and base item reach the host, sender, model manager
 * and item code through suppliers, so replacing them here is seen by all of them at once. onEnable
 * must create builds before the sender and the model manager before the first read, and onDisable
 * tears things down in roughly the reverse order.
 */
package dev.zenlenix.bench;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.bench.api.ModelsReloadedEvent;
import dev.zenlenix.bench.api.PackBuiltEvent;
import dev.zenlenix.bench.model.MeshVoxelizer;
import dev.zenlenix.bench.model.ModelLibrary;
import dev.zenlenix.bench.pack.BuiltPack;
import dev.zenlenix.bench.pack.CustomModelIds;
import dev.zenlenix.bench.pack.PackBuilder;
import dev.zenlenix.bench.pack.PackBuilds;
import dev.zenlenix.bench.pack.PackBytes;
import dev.zenlenix.bench.pack.PackCollector;
import dev.zenlenix.bench.pack.PackContributors;
import dev.zenlenix.bench.pack.PackHost;
import dev.zenlenix.bench.pack.PackMerger;
import dev.zenlenix.bench.pack.PackSender;
import dev.zenlenix.bench.script.BenchEvents;
import dev.zenlenix.bench.script.BenchSyntax;
import dev.zenlenix.bench.script.ModelClickListener;
import dev.zenlenix.bench.script.ModelItemListener;
import dev.zenlenix.bench.world.ModelItems;
import dev.zenlenix.bench.world.ModelManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Glue: model manager, pack host, commands, the API.
 * Models are read on the main thread by {@link #readModels()}; the pack is
 * finished and zipped off the main thread through {@link PackBuilds} and
 * installed back on the main thread by {@link #use(BuiltPack)}.
 */
public final class HyperBenchPlugin extends JavaPlugin {

    /**
     * Atomic because the host, sender, models and items read the pack through pack::get, and
     * builds finish on an async task.
     */
    private final AtomicReference<BuiltPack> pack = new AtomicReference<>();
    private final AtomicReference<ModelLibrary> library = new AtomicReference<>();
    /**
     * Created in onEnable before the first readModels, which calls removeAll and loadKept on it;
     * null-checked elsewhere because onDisable may run after an enable that stopped early.
     */
    private ModelManager models;
    private BukkitTask ticker;
    private PackHost host;
    private PackSender sender;
    /**
     * Set only by use once the host has been started, so onDisable and applyHostSettings never
     * stop or reconfigure a host that never ran.
     */
    private boolean hostStarted;
    /**
     * Files other plugins add to the pack; a disabled plugin's entries are dropped in
     * onPluginDisable.
     */
    private final PackContributors contributors = new PackContributors();
    /**
     * Static and volatile so other plugins on any thread see null until onEnable has read the
     * models and again once onDisable begins.
     */
    private static volatile HyperBenchApi api;

    /**
     * The prepared half of the current pack. {@code null} until the first
     * {@link #readModels()} succeeds; replaced by every later one.
     */
    private PackBuilder.Draft draft;

    /**
     * Created fresh on every enable, with a Building that reads this instance's draft and
     * contributors.
     */
    private PackBuilds builds;
    /** Guards plugins/HyperBench/pack.zip against overlapping builds. */
    private final Object zipLock = new Object();
    /**
     * SHA-1 of the pack last written over an existing pack.zip (see
     * {@link #writeZip}); {@link #use(BuiltPack)} warns about it when pack.url is set.
     */
    private volatile String rewritten = "";
    /** Base item resolved by the last model read. */
    private volatile String baseItem = BaseItem.DEFAULT;
    private static final String NO_PACK = "No models in plugins/HyperBench/models yet; no resource pack is sent.";

    @Override
    @SuppressWarnings("deprecation")
    public void onEnable() {
        // Reset so Building.ready stays false until this enable has read models.
        draft = null;
        // Must exist before the sender, which holds its prompt through builds::holding.
        builds = new PackBuilds(new Building());

        saveDefaultConfig();

        // The host is built here but only started by use once a pack has content.
        host = new PackHost(this, pack::get, getLogger()::info);
        sender = new PackSender(this, host, pack::get, getLogger()::info);
        // Hold the prompt while a build is pending.
        sender.holdWhile(builds::holding);
        sender.start();

        // Clamped to at least one tick: a configured 0 or -3 becomes 1, and a missing key gives 2.
        int interval = Math.max(1, getConfig().getInt("animation-interval", 2));
        models = new ModelManager(this, library::get, pack::get, () -> baseItem, interval);
        models.setEvents(new BenchEvents());
        // A role with no entry under auto-animations uses an animation named like the role itself.
        models.setAutoAnimations(role ->
            getConfig().getString("auto-animations." + role, role));
        models.setFarAway(() ->
            getConfig().getInt("far-away.pause-animations", 48));
        models.setTurnSpeed(() ->
            getConfig().getDouble("driving.turn-speed", 90.0));
        getServer().getPluginManager().registerEvents(models, this);
        getServer().getPluginManager().registerEvents(new ModelClickListener(models), this);
        ModelItems.init(this, pack::get, () -> baseItem, getLogger()::warning);
        new ModelItemListener(this).register();
        // Unregister first so a re-enable doesn't register the syntax twice.
        ZenleNixAPI.unregister("HyperBench");
        BenchSyntax.register(models, library::get);

        HyperBenchCommand command = new HyperBenchCommand(this);
        getCommand("hyperbench").setExecutor(command);
        getCommand("hyperbench").setTabCompleter(command);

        // Ticks the model manager once per server tick, starting one tick from now.
        ticker = Bukkit.getScheduler().runTaskTimer(this, models::tick, 1L, 1L);

        // readModels needs the model manager, config and commands in place; respawnKept then
        // brings back the models read from placed.yml.
        try {
            readModels();
            models.respawnKept();
        } catch (RuntimeException | StackOverflowError e) {
            // The server must still start so a broken model can be fixed and
            // loaded with /hyperbench reload.
            getLogger().warning(
                "Could not build the resource pack (" + PackBuilds.oneLine(e) + "); continuing without one.");
        }
        // From here on other plugins may use the API.
        api = new ApiImpl(this);
        // start is requested both when the server reports it has loaded and on the first scheduled
        // tick.
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onLoaded(ServerLoadEvent e) {
                builds.start();
            }

            // Forget files contributed by a plugin that is being disabled.
            @EventHandler
            public void onPluginDisable(PluginDisableEvent e) {
                // remove reports whether that plugin had contributed files, so only a real change
                // marks the build as changed.
                if (contributors.remove(e.getPlugin().getName())) builds.changed();
            }
        }, this);
        Bukkit.getScheduler().runTask(this, builds::start);
        Bukkit.getScheduler().runTaskTimer(this, builds::tick, 1L, 1L);
        // Every minute, let go of pack bytes that are no longer needed.
        Bukkit.getScheduler().runTaskTimer(this, PackBytes::dropOld, 1200L, 1200L);

        getLogger().info("HyperBench " + getDescription().getVersion() + " enabled");
    }

    @Override
    public void onDisable() {
        // Cleared first so other plugins stop reaching a plugin that is shutting down.
        api = null;
        // A build still running would read state this method tears down.
        if (builds != null) builds.cancel();
        contributors.clear();
        if (ticker != null) { ticker.cancel(); ticker = null; }
        // Spawned models go before the sender and host stop.
        if (models != null) models.removeAll();
        if (sender != null) sender.stop();   // Stop sending before the host it serves from
        // hostStarted is reset so a later enable can start the host again.
        if (host != null && hostStarted) { host.stop(); hostStarted = false; }
        // Mirrors the unregister in onEnable.
        ZenleNixAPI.unregister("HyperBench");
        ModelItems.stop();
    }

    public BuiltPack currentPack() { return pack.get(); }
    public ModelLibrary library() { return library.get(); }
    public ModelManager models() { return models; }

    public PackSender packSender() { return sender; }

    /**
     * Re-reads the models from disk and builds the pack synchronously. On any
     * failure the previous draft, pack, library and base item are restored
     * and an {@link IllegalStateException} is thrown.
     *
     * @return whether the rebuild changed the pack.
     */
    public boolean rebuild() {
        // Snapshots everything readModels and use may replace, so a failure at any step can
        // restore it.
        PackBuilder.Draft oldDraft = draft;
        BuiltPack oldPack = pack.get();
        ModelLibrary oldLibrary = library.get();
        String oldBase = baseItem;
        boolean changed;
        try {
            readModels();
            getServer().getPluginManager().callEvent(new ModelsReloadedEvent());
            // Builds synchronously; the result says whether the installed pack changed, e.g.
            // rebuilding unchanged models gives false.
            changed = builds.now();
            if (!pack.get().hasContent()) {
                getLogger().info(NO_PACK);
            }
        } catch (Throwable failed) {
            // Stops any build started from the new draft before the old state is put back.
            builds.cancel();
            // All-or-nothing: put the previous state back.
            draft = oldDraft;
            pack.set(oldPack);
            library.set(oldLibrary);
            baseItem = oldBase;
            // Flags a change the same way onPluginDisable does, now against the restored draft.
            builds.changed();
            // Kept models are respawned on both paths because readModels removed them all.
            if (models != null) models.respawnKept();
            // Throwable is caught so even errors roll back; the caller gets a one-line message
            // with the cause attached.
            throw new IllegalStateException(PackBuilds.oneLine(failed), failed);
        }

        if (models != null) models.respawnKept();
        return changed;
    }

    /**
     * Re-reads the model files, rebuilds the library and installs a
     * provisional pack. Main thread only.
     */
    private void readModels() {
        // Clears spawned models and reloads placed.yml before the library is replaced.
        if (models != null) {
            models.removeAll();
            models.loadKept(getDataFolder().toPath().resolve("placed.yml"));
        }
        Path folder = getDataFolder().toPath().resolve("models");
        try {
            // A failed create is only logged; ModelLibrary.load still runs on the folder.
            Files.createDirectories(folder);
        } catch (IOException e) {
            getLogger().warning("Could not create " + folder + " (" + e.getMessage() + ")");
        }
        ModelLibrary lib = ModelLibrary.load(folder, getLogger()::info, meshOptions());
        // Loaded from ids.yml and saved right after prepare has used it; a failed save still
        // leaves the old state untouched.
        CustomModelIds ids = CustomModelIds.load(getDataFolder().toPath().resolve("ids.yml"));
        // The base is resolved once and passed to everything that needs it,
        // so a mistyped `base-item` warns only once.
        String base = BaseItem.resolve(getConfig().getString("base-item", BaseItem.DEFAULT), getLogger()::warning);
        Map<String, String> itemBases = BaseItem.itemBases(
                getConfig().getStringList("items.base-items"), base, getLogger()::warning);

        PackBuilder.Draft made = PackBuilder.prepare(lib.all(), ids, base, itemBases, getLogger()::info);
        ids.save();

        // Everything above may fail; from here on the new state is committed.
        baseItem = base;
        draft = made;
        library.set(lib);
        // The provisional pack is derived from the new draft and the pack it replaces; a later
        // build swaps in the finished one.
        pack.set(made.provisional(pack.get()));
    }

    /** The plugin's side of a pack build, driven by {@link PackBuilds}. */
    private final class Building implements PackBuilds.Work {

        /** The draft the running build was started with. */
        private volatile PackBuilder.Draft asked;

        /** Whether the first sync has already run. */
        private boolean firstSyncDone;

        /**
         * No build runs until some readModels has set a draft.
         */
        @Override public boolean ready() { return draft != null; }

        @Override public List<PackMerger.Contribution> collect() {
            // Snapshot the draft: a reload may replace `draft` while this build runs. asked is
            // volatile because finish, which reads it, runs on an async thread.
            asked = draft;
            return PackCollector.collect(contributors.all(), getLogger()::warning);
        }

        @Override public BuiltPack finish(List<PackMerger.Contribution> files,
                                          Consumer<String> notes,
                                          BooleanSupplier current) {
            // Uses asked rather than draft, so the draft and the collected files belong to the
            // same build.
            BuiltPack built = PackBuilder.finish(asked, files, notes);
            // Only the current build writes pack.zip, one at a time.
            synchronized (zipLock) {
                // current says whether this build is still the latest; a superseded build still
                // returns its pack but leaves pack.zip alone.
                if (current.getAsBoolean()) writeZip(built);
            }
            return built;
        }

        @Override public boolean use(BuiltPack built) { return HyperBenchPlugin.this.use(built); }

        @Override public void sync() {
            // Only the first sync logs the empty-pack notice; every sync resyncs all players.
            if (!firstSyncDone) {
                firstSyncDone = true;
                BuiltPack built = pack.get();
                if (built != null && !built.hasContent()) {
                    getLogger().info(NO_PACK);
                }
            }
            sender.syncAll();
        }

        /**
         * async and main are how PackBuilds moves its steps between threads.
         */
        @Override public void async(Runnable task) { Bukkit.getScheduler().runTaskAsynchronously(HyperBenchPlugin.this, task); }

        @Override public void main(Runnable task) {
            try {
                // runTask throws IllegalPluginAccessException once the plugin is disabled; the
                // task is then dropped.
                Bukkit.getScheduler().runTask(HyperBenchPlugin.this, task);
            } catch (IllegalPluginAccessException ignored) {
                // The plugin is being disabled.
            }
        }

        @Override public void warn(String line) { getLogger().warning(line); }
    }

    /** Installs a built pack and reports whether its hash changed. */
    private boolean use(BuiltPack built) {
        // getAndSet returns the replaced pack, so the change check and the release of old bytes
        // use the same value.
        BuiltPack before = pack.getAndSet(built);
        // A first install always counts as changed.
        boolean changed = before == null || !before.sha1().equals(built.sha1());

        // A non-blank pack.url means players fetch the pack from there, so the old pack is passed
        // to PackBytes.replaced only when serving it locally.
        boolean external = !getConfig().getString("pack.url", "").isBlank();
        if (changed && before != null && before.hasContent() && !external) {
            PackBytes.replaced(before);
        }

        // The host only starts once there is something to serve.
        if (built.hasContent() && !hostStarted && host != null) {
            host.start();
            hostStarted = true;
        }
        if (changed && !built.contributions().isEmpty()) {
            getLogger().info("Resource pack with files from " + describe(built.contributions()) + ".");
        }
        // rewritten holds the SHA-1 writeZip last wrote over an existing pack.zip, so this warns
        // only when the installed pack is the one that just replaced the file.
        if (external && built.hasContent() && built.sha1().equals(rewritten)) {
            getLogger().warning("The resource pack changed and pack.url is set: upload "
                    + "plugins/HyperBench/pack.zip there again (SHA-1 " + built.sha1()
                    + "). Until then players who join can't load the pack.");
        }
        // Cleared after every install, so one rewrite warns at most once.
        rewritten = "";
        // Listeners get an empty hash when the pack has no content.
        getServer().getPluginManager().callEvent(new PackBuiltEvent(
                built.hasContent() ? built.sha1() : "", changed));
        return changed;
    }

    /** "HyperLib (1 file), Foo (3 files)", in the map's order. */
    static String describe(Map<String, Integer> contributions) {
        // An empty map gives an empty string; use only calls this when contributions is not empty.
        List<String> out = new ArrayList<>();
        contributions.forEach((name, n) -> out.add(name + " (" + HyperBenchCommand.plural(n, "file") + ")"));
        return String.join(", ", out);
    }

    PackBuilds builds() { return builds; }
    PackContributors contributors() { return contributors; }

    /** The cross-plugin API while the plugin is enabled, or {@code null}. */
    public static HyperBenchApi api() { return api; }

    /**
     * The configured mesh conversion options. A voxel size that the options
     * correct is logged with the value used instead.
     */
    MeshVoxelizer.Options meshOptions() {
        // Conversion defaults to on and the voxel size to 1.0.
        boolean convert = getConfig().getBoolean("meshes.convert", true);
        double size = getConfig().getDouble("meshes.voxel-size", 1.0);
        MeshVoxelizer.Options options = new MeshVoxelizer.Options(convert, size);
        // Options may replace the configured size; when they do, e.g. a configured 10.0 coming
        // back as another value, both numbers are logged.
        if (options.voxelSize() != size) {
            getLogger().warning("meshes.voxel-size " + size + " is outside 0.25..4.0"
                    + " (Blockbench pixels); using " + options.voxelSize() + ".");
        }
        return options;
    }

    /** Reloads the main config. */
    public void reloadSettings() { reloadConfig(); }

    /**
     * Applies the current host settings to the running host.
     *
     * @return whether the host was running and reconfigured.
     */
    public boolean applyHostSettings() {
        // Short-circuits, so reconfigure is never called on a host that was not started.
        return hostStarted && host != null && host.reconfigure();
    }

    public PackHost host() { return host; }

    /**
     * Called only under zipLock from finish, so one build at a time touches pack.zip.
     */
    private void writeZip(BuiltPack built) {
        Path zip = getDataFolder().toPath().resolve("pack.zip");
        byte[] bytes = built.zip();
        try {
            // Leave an identical file alone.
            if (Files.exists(zip) && Arrays.equals(Files.readAllBytes(zip), bytes)) return;
            // Only overwriting an existing file counts as a rewrite.
            boolean existed = Files.exists(zip);
            // The data folder may not exist yet.
            Files.createDirectories(zip.getParent());
            Files.write(zip, bytes);
            if (existed) rewritten = built.sha1();
        } catch (IOException e) {
            getLogger().warning("Could not write " + zip + " (" + e.getMessage() + ")");
        }
    }
}
