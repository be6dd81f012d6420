/*
 * Holds one bone override as a linear tween between a start and a target rotation and position.
 * set snapshots the present value as the new start, so retargeting mid-flight continues from where
 * the value is; advance moves elapsed toward total, and current derives the value from their ratio
 * on each call.
 */
package dev.zenlenix.bench.anim;

/**
 * One whole-bone override tween: linear from the value at the time it was set to the target.
 * Owned by {@link ModelAnimator} - one per overridden bone, outside the playing set.
 */
public final class PartTween {

    private final double[] fromRot = new double[3];
    private final double[] fromPos = new double[3];
    private final double[] toRot = new double[3];
    private final double[] toPos = new double[3];
    private double total;

    /**
     * Seconds elapsed so far.
     */
    private double elapsed;

    /**
     * Start moving to the given targets. A duration {@code <= 0} jumps there at once.
     *
     * @param rotation target component or {@code null} to keep the previous target
     * @param position target component or {@code null} to keep the previous target
     * @param seconds duration
     */
    public void set(double[] rotation, double[] position, double seconds) {
        // The start is taken from current() before the targets change. So a tween from 0 toward
        // 90, retargeted back to 0 halfway at 45, runs from 45 down to 0.
        double[][] now = current();
        System.arraycopy(now[0], 0, fromRot, 0, 3);
        System.arraycopy(now[1], 0, fromPos, 0, 3);
        if (rotation != null) System.arraycopy(rotation, 0, toRot, 0, 3);
        if (position != null) System.arraycopy(position, 0, toPos, 0, 3);
        // A zero total makes current() return the target at once and makes moving() false.
        total = seconds > 0 && Double.isFinite(seconds) ? seconds : 0;
        elapsed = 0;
    }

    /**
     * Carry the tween forward; steps that are not positive and finite are ignored.
     */
    public void advance(double seconds) {
        if (total <= 0 || !Double.isFinite(seconds) || seconds <= 0) return;
        // Capped at total so the weight never goes above 1.
        elapsed = Math.min(total, elapsed + seconds);
    }

    /** Whether the tween is still moving. */
    public boolean moving() {
        return total > 0 && elapsed < total;
    }

    /**
     * The interpolated value right now.
     *
     * @return {@code [rotation, position]}
     */
    public double[][] current() {
        // With no duration the weight is 1, which yields the target value.
        double w = total > 0 ? elapsed / total : 1;
        double[] r = new double[3];
        double[] p = new double[3];
        for (int i = 0; i < 3; i++) {
            r[i] = fromRot[i] + (toRot[i] - fromRot[i]) * w;
            p[i] = fromPos[i] + (toPos[i] - fromPos[i]) * w;
        }
        return new double[][] {r, p};
    }
}
