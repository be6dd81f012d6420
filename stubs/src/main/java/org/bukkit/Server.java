/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    boolean isPrimaryThread();

    String getBukkitVersion();

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    Entity getEntity(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    World getWorld(String name);

    int getPort();

    String getIp();
}
