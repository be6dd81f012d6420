/* Stands in for the server API (Spigot 1.21.4): only what HyperBench and the stand-ins call. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity catches fire from a block. */
public class EntityCombustByBlockEvent extends EntityCombustEvent {
    public EntityCombustByBlockEvent(Entity combustee, float duration) {
        super(combustee, duration);
    }
}
