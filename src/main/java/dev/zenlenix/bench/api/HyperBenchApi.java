/*
 * Defines the service other plugins call: a static entry point, resource pack contribution and
 * rebuilds, model lookup and items, display transforms, and block model baking. Both static
 * methods read the instance held by HyperBenchPlugin, so a caller either checks isAvailable()
 * first or is ready for IllegalStateException from get(). A plugin registers a PackContributor to
 * write its files, can feed it the files of a baked BlockModel, and asks for a rebuild; a finished
 * build is announced through PackBuiltEvent.
 */
package dev.zenlenix.bench.api;

import dev.zenlenix.bench.HyperBenchPlugin;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;

/**
 * The HyperBench API, for other plugins.
 *
 * <p>Get an instance with {@link #get()} and check for one with {@link #isAvailable()}.</p>
 */
public interface HyperBenchApi {

    // === Entry ===

    /**
     * @return the running API instance
     * @throws IllegalStateException if HyperBench is not enabled
     */
    static HyperBenchApi get() {
        // Read once into a local so the null check and the return see the same value even if the
        // plugin is disabled in between.
        HyperBenchApi api = HyperBenchPlugin.api();
        if (api == null) {
            throw new IllegalStateException("HyperBench is not enabled");
        }
        return api;
    }

    /** @return true if HyperBench is running */
    static boolean isAvailable() {
        // Unlike get(), this never throws, which makes it the guard for optional integration.
        return HyperBenchPlugin.api() != null;
    }

    /** @return the loaded HyperBench version */
    String version();

    // === Resource pack ===

    /**
     * Lets {@code plugin} contribute files to the pack through {@code contributor}.
     *
     * @param plugin        the contributing plugin
     * @param contributor   writes the plugin's files into the pack
     */
    void registerPack(Plugin plugin, PackContributor contributor);

    /**
     * Removes {@code plugin}'s contributor, if any.
     *
     * @param plugin  the plugin that will no longer contribute
     * @return whether a contributor was removed
     */
    boolean unregisterPack(Plugin plugin);

    /** Asks for the shared pack to be rebuilt. */
    void requestRebuild();

    /** @return the current pack's SHA-1 */
    String packSha1();

    /** @return the id of the pack */
    UUID packId();

    /** @return whether the pack was sent to {@code player} */
    boolean isPackSent(Player player);

    /** @return the pack contributors with a count each */
    Map<String, Integer> packContributors();

    // === Models ===

    /** @return the names of the loaded models */
    List<String> modelNames();

    /** @return whether {@code model} is a loaded model */
    boolean hasModel(String model);

    /** @return the bounds of {@code model} */
    ModelBounds modelBounds(String model);

    /**
     * An item rendering the model.
     *
     * @param model the model name
     * @param base the vanilla item to build on
     * @return the configured item
     */
    ItemStack modelItem(String model, Material base);

    /** Which model an item renders. */
    String modelOf(ItemStack item);

    // === Display transforms ===

    /** The display transformation for {@code model}. */
    Transformation displayTransformation(String model, float yaw, float size);

    // === Block models ===

    /**
     * Bakes {@code model} to a Java block model and the pack files to ship it.
     *
     * @param model a loaded model name
     * @param options block model namespace and options
     */
    BlockModel blockModel(String model, BlockModelOptions options);
}
