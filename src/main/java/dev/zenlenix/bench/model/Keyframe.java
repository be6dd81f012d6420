/*
 * Immutable keyframe: a time, a value array and an interpolation mode.
 */
package dev.zenlenix.bench.model;

public record Keyframe(double time, double[] value, Interpolation interpolation) {

    public enum Interpolation { LINEAR, CATMULLROM, STEP }

    public Keyframe {
        value = value.clone(); // [x,y,z] for rotation/position, [sx,sy,sz] for scale
    }

    @Override
    public double[] value() {
        return value.clone();
    }
}
