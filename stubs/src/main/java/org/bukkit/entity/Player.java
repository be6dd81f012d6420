/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** A player in the world. */
public interface Player extends LivingEntity, CommandSender {
    PlayerInventory getInventory();

    boolean isOnline();

    void showEntity(Plugin plugin, Entity entity);

    void hideEntity(Plugin plugin, Entity entity);

    boolean canSee(Entity entity);

    void playSound(Location location, String sound, SoundCategory category, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
                       double offsetZ, double extra);

    /** Sends one pack, replacing those sent before. */
    void setResourcePack(String url, byte[] hash, String prompt, boolean force);

    /** Adds a pack under an id, next to the others. */
    void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);

    void removeResourcePack(UUID id);

    /** The movement keys the player holds now. */
    Input getCurrentInput();
}
