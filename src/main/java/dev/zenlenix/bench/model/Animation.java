/*
 * Immutable animation value: a name, a length, a loop mode, keyframes per bone and channel, and
 * timeline effects. The compact constructor deep-copies the two-level keyframe map into
 * unmodifiable maps and lists and normalises the effects. The four-argument constructor delegates
 * with an empty effect list, so both paths share the same copying and sorting.
 */
package dev.zenlenix.bench.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An animation: how long it lasts, and keyframes per bone.
 * The constructor {@link #Animation(String, double, Animation.LoopMode, Map)} has no effects.
 *
 * @param name    animation name
 * @param length  length
 * @param loop    loop mode
 * @param byBone  bone name to per-channel keyframes; copied at construction
 * @param effects timeline effects; {@code null} means none
 */
public record Animation(
        String name,
        double length,
        LoopMode loop,
        Map<String, Map<Channel, List<Keyframe>>> byBone,
        List<Effect> effects) {

    /** How an animation loops. */
    public enum LoopMode { LOOP, ONCE, HOLD }

    public Animation {
        // LinkedHashMap keeps bones in the caller's order; the inner EnumMap orders channels as
        // the enum declares them, ROTATION, POSITION, SCALE.
        Map<String, Map<Channel, List<Keyframe>>> outer = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Channel, List<Keyframe>>> e : byBone.entrySet()) {
            Map<Channel, List<Keyframe>> inner = new EnumMap<>(Channel.class);
            for (Map.Entry<Channel, List<Keyframe>> c : e.getValue().entrySet()) {
                // Each keyframe list is copied, so the caller may keep editing its own lists
                // afterwards.
                inner.put(c.getKey(), Collections.unmodifiableList(new ArrayList<>(c.getValue())));
            }
            outer.put(e.getKey(), Collections.unmodifiableMap(inner));
        }
        byBone = Collections.unmodifiableMap(outer);
        // A null effects list is accepted as empty. The sort is stable, so effects at the same
        // time keep their input order: times 2.0 (a), 0.5, 2.0 (b) end as 0.5, a, b.
        List<Effect> sorted = new ArrayList<>(effects == null ? List.of() : effects);
        // Stay in timeline order so consumers need not re-sort.
        sorted.sort((a, b) -> Double.compare(a.time(), b.time()));
        effects = Collections.unmodifiableList(sorted);
    }

    /** An animation without effects. */
    public Animation(String name, double length, LoopMode loop,
                     Map<String, Map<Channel, List<Keyframe>>> byBone) {
        this(name, length, loop, byBone, List.of());
    }
}
