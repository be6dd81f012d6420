/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

/** An entity in a world. */
public interface Entity {
    UUID getUniqueId();

    EntityType getType();

    /** A new copy of where the entity is; changing it moves nothing. */
    Location getLocation();

    World getWorld();

    /** Moves the entity; false (and nothing moves) while something rides it. A rider is taken off first. */
    boolean teleport(Location location);

    void setRotation(float yaw, float pitch);

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);

    boolean eject();

    Entity getVehicle();

    boolean leaveVehicle();

    boolean isInsideVehicle();

    void remove();

    boolean isValid();

    boolean isDead();

    void setPersistent(boolean persistent);

    boolean isPersistent();

    void setVisibleByDefault(boolean visible);

    boolean isVisibleByDefault();

    PersistentDataContainer getPersistentDataContainer();

    void setGravity(boolean gravity);

    boolean hasGravity();

    void setVelocity(Vector velocity);

    Vector getVelocity();

    void setFallDistance(float distance);

    float getFallDistance();

    boolean isOnGround();

    double getHeight();

    double getWidth();

    void setGlowing(boolean glowing);

    boolean isGlowing();

    void setSilent(boolean silent);

    boolean isSilent();

    void setInvulnerable(boolean invulnerable);

    boolean isInvulnerable();

    String getCustomName();

    void setCustomName(String name);
}
