/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit;

/** A 16x16 column of a world. */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    boolean isLoaded();
}
