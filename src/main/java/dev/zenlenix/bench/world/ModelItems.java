/*
 * Model items: a stack of a base item that stands for a model. The stack is marked with the
 * model's name in its persistent data, under the plugin's "model" key, and carries the custom
 * model data and item model that the built pack gives that model (BuiltPack.items()). The mark is
 * what makes a stack a model item; the looks are put on again by finish whenever a stack is made,
 * so an item made before the first pack, or under an older one, shows the model of the pack now
 * served. Script item values keep their stack as their base (ItemApi.withBase), so a value made
 * here carries the mark through the scripting plugin. The item model is set by reflection, as
 * servers before 1.21.2 have no such component.
 */
package dev.zenlenix.bench.world;

import dev.zenlenix.bench.BaseItem;
import dev.zenlenix.bench.pack.BuiltPack;
import dev.zenlenix.runtime.ItemValue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/** Makes model items and tells them apart from other stacks. */
public final class ModelItems {

    private ModelItems() {}

    /** The persistent data key holding the model's name; null until init. */
    private static volatile NamespacedKey key;
    private static volatile Supplier<BuiltPack> pack = () -> null;
    private static volatile Supplier<String> baseItem = () -> BaseItem.DEFAULT;
    private static volatile Consumer<String> warn = w -> {};
    /** Warnings already given, so each is given once. */
    private static final Set<String> warned = ConcurrentHashMap.newKeySet();

    private static final Method GET_ITEM_MODEL = method("getItemModel");
    private static final Method SET_ITEM_MODEL = method("setItemModel", NamespacedKey.class);

    /**
     * @param pack     the pack now served, null before the first one
     * @param baseItem the configured base item, read live
     * @param warn     receives a warning about a base that is not an item, once each
     */
    public static void init(Plugin plugin, Supplier<BuiltPack> pack, Supplier<String> baseItem,
                            Consumer<String> warn) {
        key = new NamespacedKey(plugin, "model");
        ModelItems.pack = pack;
        ModelItems.baseItem = baseItem;
        ModelItems.warn = warn;
        warned.clear();
    }

    /** Lets go of the plugin's suppliers; stacks are no longer recognised until init. */
    public static void stop() {
        key = null;
        pack = () -> null;
        baseItem = () -> BaseItem.DEFAULT;
        warn = w -> {};
        warned.clear();
    }

    /**
     * The model item of {@code model} as a script value, made of {@code from} (null, an item value
     * or a value naming an item), else of the configured base item. Never null.
     */
    public static ItemValue value(String model, Object from) {
        ItemValue baseValue = baseValue(from);
        // The value's own stack keeps what it had (say enchantments); a bare material gets a new one.
        ItemStack stack = ItemApi.stack(baseValue);
        if (stack == null || stack.getType() == Material.AIR) {
            Material m = Material.matchMaterial(baseValue.material);
            stack = new ItemStack(m == null || !m.isItem() || m.isAir() ? base() : m);
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && key != null) {
            meta.getPersistentDataContainer().set(key, PersistentDataType.STRING, model);
            stack.setItemMeta(meta);
        }
        finish(stack);
        ItemValue made = ItemApi.withBase(baseValue, stack);
        if (made == null) {
            made = ItemApi.item(stack);
        }
        // Without the item API the value cannot carry the mark, and stays the plain base.
        return made != null ? made : baseValue;
    }

    /** The value a model item is made of: {@code from} when it names an item, else the base. */
    private static ItemValue baseValue(Object from) {
        if (from != null) {
            try {
                ItemValue v = ItemValue.of(from);
                Material m = Material.matchMaterial(v.material);
                if (m != null && m.isItem() && !m.isAir()) {
                    return v;
                }
            } catch (RuntimeException ignored) {
                // not an item: the base is used, as below
            }
            if (warned.add(String.valueOf(from))) {
                warn.accept("'" + from + "' is not an item; model items are made of "
                        + base().name().toLowerCase(java.util.Locale.ROOT) + " instead");
            }
        }
        return new ItemValue(base().name(), 1, null, List.of());
    }

    /** The configured base item when it is a real item, else paper. */
    private static Material base() {
        String name = baseItem.get();
        Material m = Material.matchMaterial(name == null ? "" : name);
        return m != null && m.isItem() && !m.isAir() ? m : Material.PAPER;
    }

    /** The model a stack or an item value stands for; null when it is no model item. */
    public static String modelOf(Object item) {
        ItemStack stack = item instanceof ItemStack s ? s : item instanceof ItemValue v ? ItemApi.stack(v) : null;
        NamespacedKey k = key;
        ItemMeta meta = stack == null || k == null ? null : stack.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(k, PersistentDataType.STRING);
    }

    /** The stack's item model, such as {@code hyperbench:dragon}; null when it has none. */
    public static String itemModel(ItemStack stack) {
        ItemMeta meta = stack == null || GET_ITEM_MODEL == null ? null : stack.getItemMeta();
        try {
            Object model = meta == null ? null : GET_ITEM_MODEL.invoke(meta);
            return model == null ? null : model.toString();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The kind of a stack for the scripting plugin: {@code hyperbench:<model>}, or null for
     *  anything that is no model item. */
    public static String kind(ItemStack stack) {
        String model = modelOf(stack);
        return model == null ? null : "hyperbench:" + model;
    }

    /** Puts the served pack's looks on a model item; other stacks, and models the pack has no
     *  item for, are left alone. */
    public static void finish(ItemStack stack) {
        String model = modelOf(stack);
        BuiltPack built = model == null ? null : pack.get();
        BuiltPack.ItemPart part = built == null ? null : built.items().get(model);
        if (part == null) {
            return;
        }
        ItemMeta meta = stack.getItemMeta();
        meta.setCustomModelData(part.customModelData());
        NamespacedKey look = NamespacedKey.fromString(part.itemModel());
        if (SET_ITEM_MODEL != null && look != null) {
            try {
                SET_ITEM_MODEL.invoke(meta, look);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // the custom model data still picks the look on the base item
            }
        }
        stack.setItemMeta(meta);
    }

    private static Method method(String name, Class<?>... args) {
        try {
            return ItemMeta.class.getMethod(name, args);
        } catch (NoSuchMethodException | LinkageError ignored) {
            return null;
        }
    }
}
