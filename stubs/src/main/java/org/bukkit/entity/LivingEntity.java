/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.projectiles.ProjectileSource;

/** A living entity. */
public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    EntityEquipment getEquipment();

    void setInvisible(boolean invisible);

    boolean isInvisible();

    void setCollidable(boolean collidable);

    boolean isCollidable();

    Location getEyeLocation();

    double getEyeHeight();

    /** The player who last hurt it, if any. */
    Player getKiller();

    void setRemoveWhenFarAway(boolean remove);

    boolean getRemoveWhenFarAway();

    void setCanPickupItems(boolean pickup);

    boolean getCanPickupItems();

    float getBodyYaw();

    void setBodyYaw(float yaw);
}
