/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.attribute;

import org.bukkit.NamespacedKey;

/** An entity attribute, known by its key (1.21.4 names, without the old {@code generic.} prefix). */
public interface Attribute {
    Attribute MAX_HEALTH = of("max_health");
    Attribute SCALE = of("scale");
    Attribute STEP_HEIGHT = of("step_height");

    NamespacedKey getKey();

    private static Attribute of(String key) {
        NamespacedKey k = NamespacedKey.minecraft(key);
        return new Attribute() {
            @Override
            public NamespacedKey getKey() {
                return k;
            }

            @Override
            public String toString() {
                return k.toString();
            }
        };
    }
}
