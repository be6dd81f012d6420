/*
 * Immutable rotation, translation and scale for one display slot, with SLOTS giving the eight slot
 * names in a fixed order. All three arrays are cloned in and out.
 */
package dev.zenlenix.bench.model;

import java.util.List;

/**
 * One display descriptor: rotation, translation, scale.
 */
public record DisplayTransform(double[] rotation, double[] translation, double[] scale) {

    /** The display slot names. */
    public static final List<String> SLOTS = List.of(
            "thirdperson_righthand", "thirdperson_lefthand",
            "firstperson_righthand", "firstperson_lefthand",
            "gui", "head", "ground", "fixed");

    public DisplayTransform {
        rotation = rotation.clone();
        translation = translation.clone();
        scale = scale.clone();
    }

    /** Uniform display scale. */
    public static DisplayTransform of(double[] rotation, double[] translation, double scale) {
        // Expands one uniform scale into three equal axes, e.g. 0.5 becomes {0.5, 0.5, 0.5}.
        return new DisplayTransform(rotation, translation, new double[]{scale, scale, scale});
    }

    /**
     * Clone on read so callers cannot change the stored arrays.
     */
    @Override public double[] rotation() { return rotation.clone(); }
    @Override public double[] translation() { return translation.clone(); }
    @Override public double[] scale() { return scale.clone(); }
}
