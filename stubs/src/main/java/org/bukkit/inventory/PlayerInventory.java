/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.inventory;

import java.util.HashMap;

/** A player's inventory: 36 slots, the first nine the hotbar. */
public interface PlayerInventory {
    /** Adds the items where they fit; returns what did not fit, by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** The item in a slot; null when empty. */
    ItemStack getItem(int slot);

    /** The held item; an air stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    int getHeldItemSlot();
}
