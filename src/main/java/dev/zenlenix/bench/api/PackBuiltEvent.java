/*
 * Bukkit event carrying the SHA-1 of a freshly built pack and whether it differs from the previous
 * build. It follows Bukkit's handler convention: one static HandlerList returned by both getters.
 */
package dev.zenlenix.bench.api;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fires when the pack has been built.
 */
public final class PackBuiltEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final String sha1;
    private final boolean changed;

    public PackBuiltEvent(String sha1, boolean changed) {
        this.sha1 = sha1;
        this.changed = changed;
    }

    /** @return the pack's SHA-1 */
    public String getSha1() {
        return sha1;
    }

    /** @return whether this build differs from the previous one */
    public boolean isChanged() {
        return changed;
    }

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
