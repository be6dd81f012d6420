/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit;

import java.util.Locale;

import org.bukkit.inventory.ItemStack;

/** Particle types: a few that take no data, and one that takes an item. */
public enum Particle {
    FLAME(Void.class),
    SMOKE(Void.class),
    HEART(Void.class),
    CLOUD(Void.class),
    CRIT(Void.class),
    END_ROD(Void.class),
    HAPPY_VILLAGER(Void.class),
    EXPLOSION(Void.class),
    ITEM(ItemStack.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
