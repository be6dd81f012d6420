/* Stands in for the ZenleNix scripting plugin (dev.zenlenix.runtime): an item as a script value. */
package dev.zenlenix.runtime;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.lang.ScriptException;
import dev.zenlenix.lang.Values;

import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.ItemStack;

/**
 * An item: material (normalised, e.g. "paper"), amount, display name and lore. It may keep the
 * stack it was made from (its base), which the host clones when it makes a stack again.
 */
public final class ItemValue {

    public final String material;
    public final int amount;
    public final String name;
    public final List<String> lore;
    /** The stack this value was made from, or null. */
    public final Object base;

    public ItemValue(String material, int amount, String name, List<String> lore) {
        this(material, amount, name, lore, null);
    }

    private ItemValue(String material, int amount, String name, List<String> lore, Object base) {
        this.material = normalize(material);
        this.amount = amount;
        this.name = name;
        this.lore = lore == null ? List.of() : List.copyOf(lore);
        this.base = base;
    }

    /** An item value, a stack, or a text naming a material, as an item value. */
    public static ItemValue of(Object value) {
        if (value instanceof ItemValue v) {
            return v;
        }
        if (value instanceof ItemStack s) {
            return ZenleNixAPI.item(s);
        }
        if (value instanceof String s && !s.isBlank()) {
            return new ItemValue(s, 1, null, List.of());
        }
        throw new ScriptException("'" + Values.str(value) + "' is not an item");
    }

    /** "Minecraft:Oak Log" and "OAK_LOG" both give "oak_log". */
    public static String normalize(String material) {
        String m = material.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        return m.startsWith("minecraft:") ? m.substring(10) : m;
    }

    public ItemValue withName(String name) {
        return new ItemValue(material, amount, name, lore, base);
    }

    public ItemValue withLore(List<String> lore) {
        return new ItemValue(material, amount, name, lore, base);
    }

    public ItemValue withBase(Object base) {
        return new ItemValue(material, amount, name, lore, base);
    }

    @Override
    public String toString() {
        return (amount == 1 ? "" : amount + " of ") + material + (name == null ? "" : " named " + name);
    }
}
