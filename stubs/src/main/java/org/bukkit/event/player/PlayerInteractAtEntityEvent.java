/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Vector;

/**
 * A player right-clicks a point on an entity. It has handlers of its own, as in Bukkit: a handler
 * of PlayerInteractEntityEvent does not get it.
 */
public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final Vector position;

    public PlayerInteractAtEntityEvent(Player who, Entity clicked, Vector position, EquipmentSlot hand) {
        super(who, clicked, hand);
        this.position = position;
    }

    /** Where on the entity, relative to its location. */
    public Vector getClickedPosition() {
        return position.clone();
    }
}
