/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit;

import java.util.List;

import org.bukkit.attribute.Attribute;

/** Server registries by key; only the attribute registry. */
public interface Registry<T> {
    Registry<Attribute> ATTRIBUTE = key -> List.of(Attribute.MAX_HEALTH, Attribute.SCALE, Attribute.STEP_HEIGHT)
            .stream().filter(a -> a.getKey().equals(key)).findFirst().orElse(null);

    /** The entry under that key; null when there is none. */
    T get(NamespacedKey key);
}
