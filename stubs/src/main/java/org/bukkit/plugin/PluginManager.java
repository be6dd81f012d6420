/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener for the plugin, which must be enabled. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Hands the event to every handler of its type or a parent type, in priority order. */
    void callEvent(Event event);

    /** The loaded plugin of that name, or null. */
    Plugin getPlugin(String name);
}
