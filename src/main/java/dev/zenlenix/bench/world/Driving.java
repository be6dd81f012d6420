/*
 * Pure functions for the driving rig. Keys.parse turns typed key text into a Keys value, turn
 * rotates the look yaw by one tick's worth, and velocity converts a held forward or back key into
 * a per-tick horizontal vector along that yaw. Speeds are divided by 20 to get the per-tick step.
 */
package dev.zenlenix.bench.world;

import java.util.Locale;

/**
 * The driving rig's movement decision as pure functions: held keys become a turn of the look yaw and a
 * velocity relative to it.
 */
public final class Driving {

    /** Which of the five driving keys are held. */
    public record Keys(boolean forward, boolean back, boolean left, boolean right, boolean jump) {

        public static final Keys NONE = new Keys(false, false, false, false, false);

        /** Parses "w+a", "forward", "space" and the like. */
        public static Keys parse(String text) {
            boolean f = false, b = false, l = false, r = false, j = false;
            // Text is lowercased and split on runs of plus, comma or space, so "W+A" gives w and
            // a; an empty or separator-led input yields an empty token, which the none case
            // ignores.
            for (String k : text.toLowerCase(Locale.ROOT).trim().split("[+, ]+")) {
                switch (k) {
                    case "forward", "w" -> f = true;
                    case "back", "backward", "s" -> b = true;
                    case "left", "a" -> l = true;
                    case "right", "d" -> r = true;
                    case "jump", "space" -> j = true;
                    case "none", "" -> {
                    }
                    default -> throw new IllegalArgumentException(
                        "Unknown key '" + k + "'; use forward, back, left, right, jump or none");
                }
            }
            return new Keys(f, b, l, r, j);
        }
    }

    /**
     * The yaw after one tick, given which horizontal key is held. A and D turn the view rather than
     * slide it.
     */
    public static float turn(float yaw, Keys keys, double turnSpeed) {
        // Example: a turnSpeed of 90 gives a step of 4.5 degrees per tick.
        double step = turnSpeed / 20.0;
        // Holding both left and right, or neither, leaves the yaw unchanged.
        if (keys.right() && !keys.left()) {
            return (float) (yaw + step);
        }
        if (keys.left() && !keys.right()) {
            return (float) (yaw - step);
        }
        return yaw;
    }

    /**
     * The horizontal velocity per tick the held keys ask for, {@code {dx, dz}}: forward or back along the
     * look yaw.
     */
    public static double[] velocity(float yaw, Keys keys, double speed) {
        // Forward and back held together cancel to 0, the same as holding neither.
        int way = keys.forward() == keys.back() ? 0 : (keys.forward() ? 1 : -1);
        if (way == 0) {
            return new double[]{0, 0};
        }
        double r = Math.toRadians(yaw);
        double v = way * speed / 20.0;
        // At yaw 0 the vector points along +z, and at yaw 90 it is {-v, 0}. Example: speed 4
        // forward at yaw 0 gives v = 0.2 and a vector of about {0, 0.2}.
        return new double[]{-Math.sin(r) * v, Math.cos(r) * v};
    }

    /** The lift of one jump. */
    public static final double JUMP = 0.5;

    private Driving() {
    }
}
