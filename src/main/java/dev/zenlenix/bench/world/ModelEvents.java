/*
 * What a spawned model tells the outside world: an animation ended, a rider got off, a keyframe
 * carried a script line, a driver started or stopped, the body was hurt or died. ModelManager
 * queues these and calls them after its tick; every method does nothing unless overridden, so
 * NONE is the listener a manager starts with.
 */
package dev.zenlenix.bench.world;

import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityDamageEvent;

/** Receives the events of spawned models; every method defaults to doing nothing. */
public interface ModelEvents {

    /** Listens to nothing. */
    ModelEvents NONE = new ModelEvents() {};

    /** A non-looping animation played to its end. */
    default void animationEnd(ModelInstance model, String animation) {}

    /** {@code rider} got off the model; {@code seat} is the seat bone's name, or null. */
    default void dismount(ModelInstance model, Entity rider, String seat) {}

    /** A timeline keyframe of {@code animation} was reached, carrying {@code text}. */
    default void keyframe(ModelInstance model, String animation, String text) {}

    /** {@code driver} started ({@code started}) or stopped driving the model. */
    default void drive(ModelInstance model, Entity driver, boolean started) {}

    /** The model's body took {@code amount} damage; {@code attacker} may be null. */
    default void damage(ModelInstance model, double amount, EntityDamageEvent.DamageCause cause, Entity attacker) {}

    /** The model's body died; {@code killer} may be null. */
    default void death(ModelInstance model, Entity killer) {}
}
