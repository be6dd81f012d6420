/*
 * Immutable box element of a bone: two corner points, a rotation pivot and angles, an inflate
 * amount and faces keyed by string. The arrays are cloned in the constructor and again by each
 * accessor, and the face map is copied into an unmodifiable insertion-ordered map, so a cube never
 * changes once built.
 */
package dev.zenlenix.bench.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A box.
 * <ul>
 *   <li>{@code from}/{@code to} are its corners.</li>
 *   <li>{@code origin} is the pivot of the cube's rotation.</li>
 *   <li>{@code inflate} grows the box.</li>
 * </ul>
 */
public record Cube(
        String uuid,
        String name,
        double[] from,
        double[] to,
        double[] origin,
        double[] rotation,
        double inflate,
        Map<String, Face> faces) {

    public Cube {
        from = from.clone();
        to = to.clone();
        origin = origin.clone();
        rotation = rotation.clone();
        // Face order stays as given, since the copy is a LinkedHashMap.
        faces = Collections.unmodifiableMap(new LinkedHashMap<>(faces));
    }

    @Override public double[] from() { return from.clone(); }
    @Override public double[] to() { return to.clone(); }
    @Override public double[] origin() { return origin.clone(); }
    @Override public double[] rotation() { return rotation.clone(); }
}
