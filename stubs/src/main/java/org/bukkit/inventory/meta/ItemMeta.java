/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** The data of an item beyond its material and amount. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    /** Whether the custom model data component has a first float. */
    boolean hasCustomModelData();

    /** The first float of the custom model data component, as an int. */
    int getCustomModelData();

    /** Replaces the custom model data component with one holding just this float (null removes it). */
    void setCustomModelData(Integer data);

    boolean hasCustomModelDataComponent();

    /** A copy of the custom model data component (an empty one when there is none). */
    CustomModelDataComponent getCustomModelDataComponent();

    void setCustomModelDataComponent(CustomModelDataComponent component);

    boolean hasItemModel();

    NamespacedKey getItemModel();

    void setItemModel(NamespacedKey model);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
