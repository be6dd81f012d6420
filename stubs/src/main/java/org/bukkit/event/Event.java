/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.event;

/** Something that happened, handed to the listeners through PluginManager.callEvent. */
public abstract class Event {
    public Event() {
    }

    public abstract HandlerList getHandlers();
}
