/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

/** A creature with a mind. */
public interface Mob extends LivingEntity {
    void setAware(boolean aware);

    boolean isAware();
}
