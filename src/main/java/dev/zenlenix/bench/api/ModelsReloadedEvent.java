/*
 * Bukkit event fired when /hyperbench reload has read the model files again, before the new pack
 * is built. It carries nothing: listeners ask the API for what they need. It follows Bukkit's
 * handler convention: one static HandlerList returned by both getters.
 */
package dev.zenlenix.bench.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when the models have been reloaded.
 */
public final class ModelsReloadedEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Bukkit looks this static method up by reflection when listeners register, so it must stay
     * public and static.
     */
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
