/*
 * Stands in for the ZenleNix scripting plugin (dev.zenlenix.bukkit): the conversions between
 * Bukkit stacks and script item values. A value made from a stack keeps that stack as its base;
 * a stack made from a value is a clone of the base when there is one, else a new stack of the
 * material, with amount, name and lore applied and every item matcher's restore run on it.
 */
package dev.zenlenix.bukkit;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ItemValue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Stack and item value conversions of the Bukkit host. */
public final class BukkitScriptHost {

    private BukkitScriptHost() {
    }

    /** The stack a value describes; null when it names no item. */
    public static ItemStack toStack(ItemValue value) {
        ItemStack stack;
        if (value.base instanceof ItemStack base) {
            stack = base.clone();
        } else {
            Material m = Material.matchMaterial(value.material);
            if (m == null || !m.isItem() || m.isAir()) {
                return null;
            }
            stack = new ItemStack(m);
        }
        stack.setAmount(value.amount);
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && (value.name != null || !value.lore.isEmpty())) {
            if (value.name != null) {
                meta.setDisplayName(value.name);
            }
            if (!value.lore.isEmpty()) {
                meta.setLore(value.lore);
            }
            stack.setItemMeta(meta);
        }
        for (ZenleNixAPI.ItemMatcher m : ZenleNixAPI.matchers()) {
            m.restore(stack);
        }
        return stack;
    }

    /** The value of a stack, keeping a copy of it as the base; null for none or air. */
    public static ItemValue toValue(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return null;
        }
        ItemMeta meta = stack.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : null;
        List<String> lore = meta != null && meta.hasLore() ? meta.getLore() : List.of();
        return new ItemValue(stack.getType().name(), stack.getAmount(), name, lore).withBase(stack.clone());
    }
}
