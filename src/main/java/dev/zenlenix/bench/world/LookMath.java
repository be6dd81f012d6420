/*
 * The turn between a model's own frame and the world, worked out in doubles. toWorld maps a point
 * given in the model's frame, in blocks, to an offset from where the model stands: scaled, then
 * turned about Y by the negated yaw, exactly as PartPicker.world places a bone posed at the
 * identity. headRotation goes the other way for a direction: it turns a world direction back into
 * the model's frame, where forward is +Z, and gives the pitch and yaw that face it.
 */
package dev.zenlenix.bench.world;

/** Plain trigonometry for placing offsets and aiming a head. */
public final class LookMath {

    private LookMath() {}

    /** The world offset of the model-frame point (x, y, z), for a model turned to {@code yaw}
     *  and scaled by {@code scale}. */
    public static double[] toWorld(float yaw, double scale, double x, double y, double z) {
        // rotateY(-yaw): x' = x cos + z sin, z' = z cos - x sin, with the angle -yaw.
        double a = Math.toRadians(-yaw);
        double cos = Math.cos(a), sin = Math.sin(a);
        return new double[] {scale * (x * cos + z * sin), scale * y, scale * (z * cos - x * sin)};
    }

    /** Degrees {rx, ry, 0} that turn a head facing the model's forward (+Z) toward the world
     *  direction (dx, dy, dz), for a model turned to {@code yaw}. */
    public static double[] headRotation(float yaw, double dx, double dy, double dz) {
        // Undo the model's turn: rotateY(+yaw) brings the direction into the model's frame.
        double a = Math.toRadians(yaw);
        double cos = Math.cos(a), sin = Math.sin(a);
        double x = dx * cos + dz * sin;
        double z = dz * cos - dx * sin;
        // rotateY(ry) takes +Z to (sin ry, 0, cos ry); rotateX(rx) tips +Z up when rx is negative.
        double ry = Math.toDegrees(Math.atan2(x, z));
        double rx = -Math.toDegrees(Math.atan2(dy, Math.hypot(x, z)));
        return new double[] {rx, ry, 0};
    }
}
