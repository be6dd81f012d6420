/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A projectile. */
public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
