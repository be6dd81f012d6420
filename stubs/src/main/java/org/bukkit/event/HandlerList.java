/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

import standin.server.Plugins;

/**
 * Each event type's handler list, by Bukkit's convention. The stand-in keeps every registered
 * handler in its plugin manager, so the static removals go there.
 */
public class HandlerList {
    public HandlerList() {
    }

    /** Removes every handler of this listener. */
    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof Plugins p) {
            p.unregister(h -> h.listener() == listener);
        }
    }

    /** Removes every handler registered by this plugin. */
    public static void unregisterAll(Plugin plugin) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof Plugins p) {
            p.unregister(h -> h.plugin() == plugin);
        }
    }
}
