/*
 * Turns a model cube into the numbers of one item model element. bake keeps the cube as it is when
 * its rotation is none or one axis at an angle a model element allows (-45, -22.5, 22.5 or 45), and
 * returns null for any other rotation, which the writers then carry some other way. unrotated is
 * the same element with its rotation dropped. Both grow from and to by the cube's inflate and keep
 * the face UVs in the source texture's units. rotation builds the cube's 3x3 matrix in the order
 * PartPicker and PoseSolver use, and axisOf, opposite and back answer questions about the six face
 * directions in BoneModelWriter.FACE_KEYS order.
 */
package dev.zenlenix.bench.pack;

import dev.zenlenix.bench.model.Cube;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Cubes as item model elements. */
public final class CubeBaker {

    /** The one-axis angles a model element may be turned by, besides 0. */
    static final double[] ANGLES = {-45, -22.5, 22.5, 45};
    private static final String[] AXES = {"x", "y", "z"};
    /** Angles this close (degrees) count as equal; stored angles carry float noise. */
    private static final double EPS = 1e-6;

    private CubeBaker() {}

    /** One element: corners, rotation origin, faces by name, and its rotation ({@code axis} null
     *  when it has none), all in model pixels. */
    public record Baked(double[] from, double[] to, double[] origin, Map<String, BakedFace> faces,
                        String axis, double angle) {}

    /** One face: its UV in the source texture's units, the texture index (-1: none) and the
     *  texture rotation in degrees. */
    public record BakedFace(double[] uv, int texture, int rotation) {}

    /** The cube as one element, or null when no element can hold its rotation. */
    public static Baked bake(Cube c) {
        double[] r = c.rotation();
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            double a = normal(r[i]);
            if (Math.abs(a) < EPS) continue;
            // A second turned axis, or an angle no element allows, cannot be written as an element.
            if (axis >= 0 || allowed(a) == null) return null;
            axis = i;
        }
        Baked u = unrotated(c);
        return axis < 0 ? u : new Baked(u.from(), u.to(), u.origin(), u.faces(), AXES[axis], allowed(normal(r[axis])));
    }

    /** The cube as one element without its rotation. */
    public static Baked unrotated(Cube c) {
        double[] from = c.from(), to = c.to();
        double inf = c.inflate();
        for (int i = 0; i < 3; i++) {
            from[i] -= inf;
            to[i] += inf;
        }
        Map<String, BakedFace> faces = new LinkedHashMap<>();
        c.faces().forEach((k, f) -> faces.put(k, new BakedFace(f.uv(), f.texture(), f.rotation())));
        return new Baked(from, to, c.origin(), Collections.unmodifiableMap(faces), null, 0);
    }

    /** The allowed angle {@code a} stands for, or null. */
    static Double allowed(double a) {
        for (double x : ANGLES) if (Math.abs(a - x) < EPS) return x;
        return null;
    }

    /** The angle brought into -180..180. */
    private static double normal(double a) {
        return a - 360 * Math.round(a / 360);
    }

    /**
     * The rotation matrix {@code r[row][col]} of Euler angles in degrees, Rz·Ry·Rx: a point p
     * turned about an origin o lands on o + R(p - o).
     */
    public static double[][] rotation(double[] euler) {
        double a = Math.toRadians(euler[0]), b = Math.toRadians(euler[1]), c = Math.toRadians(euler[2]);
        double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b);
        double cc = Math.cos(c), sc = Math.sin(c);
        return new double[][]{
            {cc * cb, cc * sb * sa - sc * ca, cc * sb * ca + sc * sa},
            {sc * cb, sc * sb * sa + cc * ca, sc * sb * ca - cc * sa},
            {-sb, cb * sa, cb * ca}};
    }

    /** The axis a face direction looks along: 0 x (east, west), 1 y (up, down), 2 z (north, south). */
    public static int axisOf(int face) {
        return face == 0 || face == 2 ? 2 : face == 1 || face == 3 ? 0 : 1;
    }

    /** The direction facing the other way: north-south, east-west, up-down. */
    public static int opposite(int face) {
        return face < 4 ? (face + 2) % 4 : 9 - face;
    }

    /**
     * The face {@code f} of direction {@code face} as seen from behind, for the opposite direction
     * on the same plane: each texel stays where it was, so the picture shows mirrored. The side
     * faces mirror their u, up and down their v, and the texture turns the other way round.
     */
    public static BakedFace back(int face, BakedFace f) {
        double[] uv = f.uv();
        double[] flipped = axisOf(face) == 1
                ? new double[]{uv[0], uv[3], uv[2], uv[1]}
                : new double[]{uv[2], uv[1], uv[0], uv[3]};
        return new BakedFace(flipped, f.texture(), (360 - f.rotation()) % 360);
    }
}
