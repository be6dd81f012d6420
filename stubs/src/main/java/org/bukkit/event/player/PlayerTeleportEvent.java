/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.event.player;

/** Only the teleport causes are needed. */
public final class PlayerTeleportEvent {
    private PlayerTeleportEvent() {
    }

    /** Why something is teleported. */
    public enum TeleportCause {
        COMMAND, PLUGIN, UNKNOWN
    }
}
