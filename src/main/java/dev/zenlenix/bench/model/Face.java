/*
 * Immutable face; its UV array is cloned in the constructor and accessor.
 */
package dev.zenlenix.bench.model;

/** One face: its UV, a texture index and a rotation. */
public record Face(double[] uv, int texture, int rotation) {

    public Face {
        uv = uv.clone();
    }

    @Override public double[] uv() { return uv.clone(); }
}
