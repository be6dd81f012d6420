/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.projectiles;

/** Something that can shoot projectiles. */
public interface ProjectileSource {
}
