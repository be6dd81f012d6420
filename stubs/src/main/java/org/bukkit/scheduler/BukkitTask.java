/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.scheduler;

public interface BukkitTask {
    /** Stops the task; a repeating one runs no more. */
    void cancel();

    boolean isCancelled();
}
