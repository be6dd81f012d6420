/*
 * Vets the vanilla items that model items are built on. Operator input is normalised into a bare
 * key, classified as unknown, block or plain item, and then checked against a fixed list and name
 * suffixes of items whose vanilla model is not flat. resolve applies this to the single main base
 * and falls back to paper with a warning. itemBases turns a list of extra bases into a sorted map
 * from name to a vanilla item-model parent, skipping entries that get no parent. The kind lookup
 * is passed in as a function, so the public entry points use the server's Material registry and
 * other callers may supply their own.
 */
package dev.zenlenix.bench;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Material;

/**
 * This class keeps model items from replacing vanilla items.
 *
 * <p>A base item must be a plain flat item. Block items, unknown keys and items whose vanilla
 * model is not a plain flat texture are rejected. A base that fails the test is replaced by
 * {@value #DEFAULT}, and the operator is told what changed and why.
 */
public final class BaseItem {

    /**
     * The fallback base, a plain flat item.
     */
    public static final String DEFAULT = "paper";

    /**
     * Examples of safe bases, shown to operators in warnings.
     */
    public static final String SAFE_EXAMPLES =
            "paper, flint, feather, gold_nugget, iron_nugget, prismarine_shard, rabbit_hide, phantom_membrane";

    /**
     * Items whose vanilla model is not a plain flat texture.
     */
    private static final Set<String> NOT_FLAT = Set.of(
            "bow", "crossbow", "shield", "trident", "fishing_rod",
            "compass", "recovery_compass", "clock", "elytra", "spyglass", "brush", "bundle", "goat_horn",
            "potion", "splash_potion", "lingering_potion", "tipped_arrow", "filled_map", "firework_star",
            "leather_helmet", "leather_chestplate", "leather_leggings", "leather_boots",
            "leather_horse_armor", "wolf_armor",
            "light", "debug_stick", "stick", "blaze_rod", "breeze_rod",
            "bone", "mace",
            "carrot_on_a_stick", "warped_fungus_on_a_stick", "armor_stand");

    private BaseItem() {
        // constants and pure helpers only
    }

    /**
     * What kind of item a name stands for.
     *
     * <ul>
     * <li>{@link #BLOCK}. A block item; it is rejected as a base.</li>
     * <li>{@link #ITEM}. A non-block item; it may be a base if its vanilla model is flat.</li>
     * <li>{@link #UNKNOWN}. Not an item at all; it is rejected as a base.</li>
     * </ul>
     */
    enum Kind { UNKNOWN, BLOCK, ITEM }

    /**
     * Classifies a {@code minecraft:} key from the server&#8217;s own registry.
     */
    static Kind bukkitKind(String name) {
        // matchMaterial resolves the name against the server's materials; a miss, a material that
        // is not an item, and air all count as UNKNOWN.
        Material m = Material.matchMaterial(name);
        if (m == null || !m.isItem() || m.isAir()) {
            return Kind.UNKNOWN;
        }
        // Materials that are both blocks and items, such as stone, are classified BLOCK.
        return m.isBlock() ? Kind.BLOCK : Kind.ITEM;
    }

    /**
     * Normalises what an operator wrote into a bare {@code minecraft:} key.
     *
     * <p>Accepts {@code Paper} and {@code minecraft:paper}, and treats a blank value as the
     * default rather than as an error.
     */
    static String normalise(String configured) {
        // Trimming and lowercasing come first, so ' Minecraft:Paper ' becomes 'minecraft:paper'
        // and the prefix strip below then yields 'paper'.
        String name = configured == null ? "" : configured.trim().toLowerCase(Locale.ROOT);
        if (name.startsWith("minecraft:")) {
            name = name.substring("minecraft:".length());
        }
        // A null value, a blank value and a bare 'minecraft:' all end up empty here and become the
        // default.
        return name.isEmpty() ? DEFAULT : name;
    }

    /**
     * Explains why a normalised base must not be used, or {@code null} when it is safe.
     */
    static String problem(String name, Function<String, Kind> kinds) {
        // Air is forced to UNKNOWN before the kind function is consulted, whatever that function
        // would answer.
        Kind kind = name.equals("air") ? Kind.UNKNOWN : kinds.apply(name);
        if (kind == Kind.UNKNOWN) {
            return "is not an item";
        }
        if (kind == Kind.BLOCK) {
            return "is a block item; HyperBench would replace its model with a flat texture that "
                    + "does not exist, breaking the vanilla item for every player";
        }
        // The checks run in order, so a block item gets the block message even if its name also
        // matches a suffix. For example, 'iron_sword' is an ITEM but ends with _sword, so it is
        // refused, while 'paper' passes every test and gets null.
        if (NOT_FLAT.contains(name)
                || name.endsWith("_spawn_egg") || name.endsWith("_bundle")
                || name.endsWith("_sword") || name.endsWith("_pickaxe") || name.endsWith("_axe")
                || name.endsWith("_shovel") || name.endsWith("_hoe") || name.endsWith("_spear")) {
            return "is not a plain flat item; HyperBench would replace its vanilla model for "
                    + "every player";
        }
        return null;
    }

    /**
     * Normalises a configured base, substituting {@link #DEFAULT} when it could break vanilla.
     *
     * @param configured the value from {@code base-item}
     * @param log        receives a warning line when the base is replaced
     * @return a base item that is safe to override
     */
    public static String resolve(String configured, Consumer<String> log) {
        return resolve(configured, BaseItem::bukkitKind, log);
    }

    static String resolve(String configured, Function<String, Kind> kinds, Consumer<String> log) {
        String name = normalise(configured);
        String why = problem(name, kinds);
        if (why == null) {
            return name;
        }
        // The warning quotes the operator's raw value rather than the normalised name, so it
        // matches what is written in the config.
        log.accept("base-item '" + configured + "' " + why
                + ". Using " + DEFAULT + " instead. Pick a plain flat item no other pack changes, "
                + "such as " + SAFE_EXAMPLES + ".");
        return DEFAULT;
    }

    /**
     * Chooses an additional base&#8217;s item-model parent, or {@code null} when it is skipped.
     *
     * <p>Ordinary flat items use {@code generated}. Sticks, blaze rods and tools use
     * {@code handheld}. Everything else, including block items and unknown keys, gets {@code null}.
     */
    static String vanillaParent(String name, Function<String, Kind> kinds) {
        // Any name that passes problem gets the generated parent, so only rejected names reach the
        // handheld check below.
        if (problem(name, kinds) == null) {
            return "minecraft:item/generated";
        }
        // Handheld is offered only to ITEM kinds on a short name list, so spears, maces, bows and
        // the other NOT_FLAT entries still fall through to null. For example, 'diamond_pickaxe'
        // fails problem but matches _pickaxe and gets handheld, while 'oak_planks' is a BLOCK and
        // gets null.
        if (kinds.apply(name) == Kind.ITEM
                && (name.equals("stick") || name.equals("blaze_rod")
                || name.endsWith("_sword") || name.endsWith("_pickaxe")
                || name.endsWith("_axe") || name.endsWith("_shovel")
                || name.endsWith("_hoe"))) {
            return "minecraft:item/handheld";
        }
        return null;
    }

    /**
     * Vets the additional base items from {@code items.base-items}.
     *
     * <p>Names are normalised, de-duplicated, and checked for vanilla generated/handheld item
     * models. Entries without such a parent are skipped with a warning.
     *
     * @param configured the raw list from the config, possibly null
     * @param main       the resolved main base, so it is neither warned about nor listed twice
     * @param log        receives one warning line per skipped entry
     * @return a sorted map of normalised name &rarr; vanilla parent
     */
    public static Map<String, String> itemBases(List<String> configured, String main,
            Consumer<String> log) {
        return itemBases(configured, main, BaseItem::bukkitKind, log);
    }

    /**
     * Testable seam behind {@link #itemBases(List, String, Consumer)}.
     */
    static Map<String, String> itemBases(List<String> configured, String main,
            Function<String, Kind> kinds, Consumer<String> log) {
        // A TreeMap keeps the result sorted by name; a null list gives an empty map with no
        // warnings.
        Map<String, String> out = new TreeMap<>();
        if (configured == null) {
            return out;
        }
        for (String each : configured) {
            String name = normalise(each);
            // Names are compared after normalisation, so 'Flint' and 'minecraft:flint' count once
            // and the first occurrence is kept; a spelling of the main base is skipped without a
            // warning.
            if (name.equals(main) || out.containsKey(name)) {
                continue; // the main base is handled by resolve, duplicates count once
            }
            // Air never reaches vanillaParent, so it always takes the warning path.
            String parent = name.equals("air") ? null : vanillaParent(name, kinds);
            if (parent == null) {
                // The wording depends on the kind and quotes the raw entry, while the name is
                // shown with underscores turned into spaces, so 'gold_block' appears as 'gold
                // block'.
                log.accept("items.base-items: '" + each + "' "
                        + (kinds.apply(name) == Kind.UNKNOWN
                                ? "is not an item"
                                : "has a vanilla model HyperBench can't add to")
                        + ". Model items made from it still work on 1.21.2+ servers, but "
                        + "players before 1.21.4 see a plain " + name.replace('_', ' ') + ".");
                continue;
            }
            // Only entries that earned a parent are stored, each mapped to the parent
            // vanillaParent chose.
            out.put(name, parent);
        }
        return out;
    }
}
