/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A display showing an item. */
public interface ItemDisplay extends Display {
    void setItemStack(ItemStack item);

    /** A copy of the item shown. */
    ItemStack getItemStack();

    void setItemDisplayTransform(ItemDisplayTransform transform);

    ItemDisplayTransform getItemDisplayTransform();

    /** Which of the item model's display transforms is used. */
    enum ItemDisplayTransform {
        NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND, FIRSTPERSON_RIGHTHAND, HEAD, GUI,
        GROUND, FIXED
    }
}
