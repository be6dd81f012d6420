/*
 * Combines per-bone component maps in two ways: mix interpolates linearly between two maps for
 * crossfades, and add stacks one map on another, summing rotation and position and multiplying
 * scale. Both walk the union of bones in a stable order. They read each slot through slot(), which
 * treats a missing, short or null triple as silent. They always build new arrays, so the output
 * never shares a triple with an input.
 */
package dev.zenlenix.bench.anim;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Layering of component maps: how animations combine and how crossfades interpolate. Stateless;
 * each map goes from bone to component slots {@code [rotation, position, scale]}, each a triple
 * or {@code null} where the layer is silent.
 */

public final class Blend {

    private Blend() {}

    /**
     * Component slot of the rotation (Euler degrees).
     */
    static final int ROTATION = 0;

    /**
     * Component slot of the position.
     */
    static final int POSITION = 1;

    /**
     * Component slot of the scale.
     */
    static final int SCALE = 2;

    /**
     * Linear crossfade from one map to another at weight {@code w}, clamped to {@code [0, 1]}
     * ({@code NaN} counts as 1). A slot present on one side only blends from or to rest: zero,
     * or one for the scale.
     */
    public static Map<String, double[][]> mix(
            Map<String, double[][]> from, Map<String, double[][]> to, double w) {
        // A weight outside the range is clamped, so a crossfade clock that overshoots settles
        // exactly on the target map.
        double t = Double.isNaN(w) ? 1.0 : Math.max(0, Math.min(1, w));
        Map<String, double[][]> out = new LinkedHashMap<>();
        for (String bone : union(from, to)) {
            double[][] a = from.get(bone);
            double[][] b = to.get(bone);
            double[][] slots = new double[3][];
            for (int s = 0; s < 3; s++) {
                double[] x = slot(a, s);
                double[] y = slot(b, s);
                // A slot silent on both sides stays null rather than becoming rest, so a bone that
                // no layer animates keeps its bind value.
                if (x == null && y == null) continue; // silent in both - stays silent
                // Example: at weight 0.5, a scale absent in from and [2, 2, 2] in to blends from 1
                // toward 2, giving 1.5; a rotation absent in from and 90 in to gives 45.
                double rest = s == SCALE ? 1 : 0;
                double[] v = new double[3];
                for (int i = 0; i < 3; i++) {
                    double p = x == null ? rest : x[i];
                    double q = y == null ? rest : y[i];
                    v[i] = p + (q - p) * t;
                }
                slots[s] = v;
            }
            out.put(bone, slots);
        }
        return out;
    }

    /**
     * Stacks a layer onto a base: rotation and position add, scale multiplies. A slot present on
     * one side only is copied.
     */
    public static Map<String, double[][]> add(
            Map<String, double[][]> base, Map<String, double[][]> layer) {
        Map<String, double[][]> out = new LinkedHashMap<>();
        for (String bone : union(base, layer)) {
            double[][] a = base.get(bone);
            double[][] b = layer.get(bone);
            double[][] slots = new double[3][];
            for (int s = 0; s < 3; s++) {
                double[] x = slot(a, s);
                double[] y = slot(b, s);
                if (x != null && y != null) {
                    double[] v = new double[3];
                    // Scale multiplies so that a layer at rest (1, 1, 1) leaves the base
                    // unchanged, just as zero does for the additive slots.
                    for (int i = 0; i < 3; i++) v[i] = s == SCALE ? x[i] * y[i] : x[i] + y[i];
                    slots[s] = v;
                } else {
                    // One-sided slots are cloned, so later changes to the output can't reach the
                    // input maps.
                    slots[s] = x != null ? x.clone() : (y == null ? null : y.clone());
                }
            }
            out.put(bone, slots);
        }
        return out;
    }

    /** The slot's triple, or null (not zero) when the layer has none for that bone. */
    private static double[] slot(double[][] bone, int s) {
        // A triple shorter than three counts as silent, so callers can index 0 to 2 without
        // further checks.
        return bone == null || bone.length <= s || bone[s] == null || bone[s].length < 3
                ? null
                : bone[s];
    }

    /**
     * The union of both layers' bones, in a stable order (first map's first).
     */
    private static Iterable<String> union(Map<String, double[][]> a, Map<String, double[][]> b) {
        Map<String, Boolean> keys = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order and ignores a repeated key, so each bone appears
        // once, with the first map's bones first.
        for (String k : a.keySet()) keys.put(k, true);
        for (String k : b.keySet()) keys.put(k, true);
        return keys.keySet();
    }
}
