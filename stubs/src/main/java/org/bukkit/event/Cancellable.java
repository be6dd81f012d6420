/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.event;

/** An event a handler may cancel; ignoreCancelled handlers then skip it. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
