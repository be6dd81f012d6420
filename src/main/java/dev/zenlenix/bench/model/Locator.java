/*
 * Immutable named point; the position array is cloned on construction and on every read.
 */
package dev.zenlenix.bench.model;

/** A named point with the bone it belongs to. */
public record Locator(String name, String bone, double[] position) {

    public Locator {
        position = position.clone();
    }

    @Override
    public double[] position() {
        return position.clone();
    }
}
