/*
 * Implements the public HyperBenchApi by delegating to the owning plugin. Pack contributions go
 * into the plugin's contributor registry and mark the build as changed. Pack queries read the most
 * recently built pack, and model queries resolve names through the plugin's current model library.
 * Registration calls are confined to the server's main thread. Display transformations reuse item
 * shapes cached per model name, and that cache is dropped whenever the plugin's library object is
 * replaced.
 */
package dev.zenlenix.bench;

import dev.zenlenix.bench.api.BlockModel;
import dev.zenlenix.bench.api.BlockModelOptions;
import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.bench.api.ModelBounds;
import dev.zenlenix.bench.api.PackContributor;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.ModelLibrary;
import dev.zenlenix.bench.pack.BuiltPack;
import dev.zenlenix.bench.pack.ModelShapes;
import dev.zenlenix.bench.pack.PackSender;
import dev.zenlenix.bench.world.DisplayMath;
import dev.zenlenix.bench.world.Items;
import dev.zenlenix.bench.world.ModelItems;
import dev.zenlenix.runtime.ItemValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;

final class ApiImpl implements HyperBenchApi {

    private final HyperBenchPlugin plugin;

    /**
     * Model shapes derived on demand, keyed by name and cleared when the library instance changes.
     */
    private final Map<String, ModelShapes.ItemShape> shapes = new HashMap<>();
    /**
     * The library instance the cached shapes were computed from; displayTransformation compares it
     * by identity, not equality.
     */
    private ModelLibrary shapesOf;

    ApiImpl(HyperBenchPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String version() {
        return plugin.getDescription().getVersion();
    }

    // ---------------------------------------------------------------- contributions

    @Override
    public void registerPack(Plugin owner, PackContributor contributor) {
        Objects.requireNonNull(contributor, "contributor");
        // The identity check runs before the thread and enabled checks, so the plugin registering
        // itself is refused on any thread.
        if (owner == plugin) {
            throw new IllegalArgumentException("the owner must be your own plugin");
        }
        requireMainThread("registerPack");
        if (!owner.isEnabled()) {
            throw new IllegalArgumentException(owner.getName() + " is not enabled: register in onEnable or later");
        }
        // Keyed by the owner's name, so a second registration from the same plugin replaces the
        // first rather than adding another contributor.
        plugin.contributors().put(owner.getName(), contributor);
        plugin.builds().changed();
    }

    @Override
    public boolean unregisterPack(Plugin owner) {
        requireMainThread("unregisterPack");
        boolean had = plugin.contributors().remove(owner.getName());
        // Only an actual removal marks the build as changed, so unregistering a plugin that never
        // registered does not cause a rebuild.
        if (had) {
            plugin.builds().changed();
        }
        return had;
    }

    /**
     * Rejects calls made off the server&#8217;s main thread.
     */
    private static void requireMainThread(String method) {
        if (!Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(method + " must be called on the main thread");
        }
    }

    @Override
    public void requestRebuild() {
        // Unlike registration, this never throws off the main thread; it hands the build scheduler
        // a flag saying whether the call came from the main thread.
        plugin.builds().request(Bukkit.isPrimaryThread());
    }

    @Override
    public String packSha1() {
        BuiltPack pack = plugin.currentPack();
        // A pack that exists but has no content is reported the same as no pack, as an empty
        // string.
        return pack != null && pack.hasContent() ? pack.sha1() : "";
    }

    @Override
    public UUID packId() {
        return PackSender.PACK_ID;
    }

    @Override
    public boolean isPackSent(Player player) {
        return plugin.packSender().isSent(player);
    }

    @Override
    public Map<String, Integer> packContributors() {
        BuiltPack pack = plugin.currentPack();
        return pack == null ? Map.of() : pack.contributions();
    }

    // ---------------------------------------------------------------- models

    @Override
    public List<String> modelNames() {
        // Names are collected and then sorted, so the order is alphabetical whatever the library's
        // iteration order; with no library loaded the result is an empty list, and callers can
        // modify neither.
        List<String> out = new ArrayList<>();
        ModelLibrary lib = plugin.library();
        if (lib != null) {
            lib.all().forEach(m -> out.add(m.name()));
        }
        Collections.sort(out);
        return Collections.unmodifiableList(out);
    }

    @Override
    public boolean hasModel(String model) {
        return find(model) != null;
    }

    @Override
    public ModelBounds modelBounds(String model) {
        Model m = find(model);
        // Unknown or null names yield null here rather than an exception, unlike the methods that
        // go through need.
        return m == null ? null : ModelShapes.bounds(m);
    }

    // ---------------------------------------------------------------- items

    @Override
    public ItemStack modelItem(String model, Material base) {
        Model m = need(model);
        Object from = null;
        if (base != null) {
            // Air and materials with no item form are rejected; a null base leaves from as null,
            // and that null is passed on to ModelItems.value.
            if (!base.isItem() || base.isAir()) {
                throw new IllegalArgumentException(base + " is not an item");
            }
            from = new ItemValue(base.name(), 1, null, List.of());
        }
        ItemStack stack = Items.whole(ModelItems.value(m.name(), from));
        // Turning a null from Items.whole into an exception means this method never returns null.
        if (stack == null) {
            throw new IllegalArgumentException("could not make the item of " + m.name());
        }
        return stack;
    }

    @Override
    public String modelOf(ItemStack item) {
        return ModelItems.modelOf(item);
    }

    // ---------------------------------------------------------------- displays

    @Override
    public Transformation displayTransformation(String model, float yaw, float size) {
        Model m = need(model);
        // The comparison is by identity, so any new library object clears every cached shape, even
        // one holding the same models; on the first call shapesOf is null and the cache starts
        // empty.
        if (shapesOf != plugin.library()) {
            shapesOf = plugin.library();
            shapes.clear();
        }
        ModelShapes.ItemShape s = shapes.computeIfAbsent(m.name(), n -> ModelShapes.itemShape(m));
        // The shape's offset becomes a translation matrix, which is combined with yaw, size, the
        // shape's downscale factor and an item turn chosen from the server's Bukkit version
        // string, then split back into a Transformation.
        return DisplayMath.decompose(DisplayMath.displayMatrix(
                yaw, size,
                new Matrix4f().translation((float) s.x(), (float) s.y(), (float) s.z()),
                (float) s.downscale(),
                DisplayMath.itemTurnFor(Bukkit.getBukkitVersion())));
    }

    @Override
    public BlockModel blockModel(String model, BlockModelOptions options) {
        // need runs before the options check, so an unknown model is reported even when options is
        // null.
        return ModelShapes.blockModel(need(model), Objects.requireNonNull(options, "options"));
    }

    // ---------------------------------------------------------------- helpers

    private Model find(String name) {
        ModelLibrary lib = plugin.library();
        return lib != null && name != null ? lib.get(name).orElse(null) : null;
    }

    private Model need(String name) {
        Model m = find(name);
        if (m == null) {
            throw new IllegalArgumentException("there is no model '" + name + "'");
        }
        return m;
    }
}
