/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

/** An entity with health. */
public interface Damageable extends Entity {
    /** Damage without a source (cause CUSTOM), through EntityDamageEvent. */
    void damage(double amount);

    /** Damage from an entity (cause ENTITY_ATTACK), through EntityDamageByEntityEvent. */
    void damage(double amount, Entity source);

    double getHealth();

    /** Sets the health; 0 kills. */
    void setHealth(double health);
}
