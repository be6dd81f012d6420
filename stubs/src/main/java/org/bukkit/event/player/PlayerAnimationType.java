/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.event.player;

/** A player animation. */
public enum PlayerAnimationType {
    ARM_SWING, OFF_ARM_SWING
}
