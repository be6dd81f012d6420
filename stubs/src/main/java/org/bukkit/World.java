/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world: its entities, chunks, sounds and particles. */
public interface World {
    String getName();

    UUID getUID();

    boolean isChunkLoaded(int chunkX, int chunkZ);

    Location getSpawnLocation();

    /** The entities in the world now. */
    List<Entity> getEntities();

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    /** Spawns with {@code function} run on the entity before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Item dropItemNaturally(Location location, ItemStack item);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);
}
