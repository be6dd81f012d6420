/*
 * The matrices that put a model's pieces on item displays, and the sizes taken from its rest pose.
 * A bone part is written into the pack around its bone's pivot, shrunk by its downscale, and an
 * item display draws the model's centre at its own origin; so a part's display matrix is the
 * bone's place in the world (PartPicker.world: pose, scale, then the turn by -yaw), then the
 * part's local matrix, then the downscale undone. Clients from 1.20 on turn what an item display
 * shows half way round about Y; the item turn undoes that so the drawn model agrees with the math
 * of the hit boxes. decompose splits a matrix into the translation, left rotation, scale and
 * right rotation of a display transformation through a singular value decomposition of its 3x3
 * part, found by Jacobi rotations.
 */
package dev.zenlenix.bench.world;

import dev.zenlenix.bench.anim.PoseSolver;
import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.Cube;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.pack.BuiltPack;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.util.Transformation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Display matrices, rest bounds and the split of a matrix into a display transformation. */
public final class DisplayMath {

    private DisplayMath() {}

    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)");

    /** Whether item displays on a server of this version need the half turn: from 1.20 on, and
     *  when the version cannot be read. */
    public static boolean itemTurnFor(String bukkitVersion) {
        Matcher v = bukkitVersion == null ? null : VERSION.matcher(bukkitVersion);
        if (v == null || !v.lookingAt()) {
            return true;
        }
        int major = Integer.parseInt(v.group(1)), minor = Integer.parseInt(v.group(2));
        return major > 1 || minor >= 20;
    }

    /** Rest-pose bounds in blocks: lowest and highest point, and the farthest any point reaches
     *  from the model's centre along X or Z. */
    public record Box(float minY, float maxY, float radius) {}

    /** The bounds of every cube in the rest pose; all zero for a model without cubes. */
    public static Box restBounds(Model m) {
        Map<String, Matrix4f> pose = PoseSolver.solve(m, null);
        // {minY, maxY, radius}
        float[] b = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, 0f};
        for (Bone root : m.rootBones()) {
            bounds(root, pose, b);
        }
        return b[0] > b[1] ? new Box(0f, 0f, 0f) : new Box(b[0], b[1], b[2]);
    }

    private static void bounds(Bone bone, Map<String, Matrix4f> pose, float[] b) {
        Matrix4f at = pose.get(bone.uuid());
        double[] p = bone.pivot();
        for (Cube c : bone.cubes()) {
            for (Vector3f v : PartPicker.corners(c)) {
                // The pose places points given from the bone's pivot.
                at.transformPosition(v.sub((float) (p[0] / 16), (float) (p[1] / 16), (float) (p[2] / 16)));
                b[0] = Math.min(b[0], v.y);
                b[1] = Math.max(b[1], v.y);
                b[2] = Math.max(b[2], Math.max(Math.abs(v.x), Math.abs(v.z)));
            }
        }
        for (Bone c : bone.children()) {
            bounds(c, pose, b);
        }
    }

    /** The size of a model's one interaction: a square over the whole box, from its feet to its
     *  top. Zero when there is nothing to hit. */
    public record Hitbox(float width, float height) {}

    public static Hitbox hitbox(Box box, float scale) {
        return new Hitbox(2 * box.radius() * scale, Math.max(0f, box.maxY()) * scale);
    }

    /** A bone part's display matrix, relative to where the model stands. */
    public static Matrix4f partMatrix(float yaw, float scale, Matrix4f pose, BuiltPack.BonePart part,
                                      boolean itemTurn) {
        Matrix4f m = PartPicker.world(yaw, scale, pose);
        float[] local = part.local();
        if (local != null) {
            // Column-major, as the pack writer stores it.
            m.mul(new Matrix4f().set(local));
        }
        return turned(m.scale(part.downscale()), itemTurn);
    }

    /** A whole-model item's display matrix: {@code offset} places the item model's centre. */
    public static Matrix4f displayMatrix(float yaw, float size, Matrix4f offset, float downscale,
                                         boolean itemTurn) {
        return turned(PartPicker.world(yaw, size, offset).scale(downscale), itemTurn);
    }

    private static Matrix4f turned(Matrix4f m, boolean itemTurn) {
        return itemTurn ? m.rotateY((float) Math.PI) : m;
    }

    /** {@code m} as translation, left rotation, scale and right rotation: its 3x3 part is
     *  U·S·Vᵀ with U and V rotations, so left is U, scale S and right Vᵀ. */
    public static Transformation decompose(Matrix4f m) {
        double[][] a = new double[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                a[r][c] = m.get(c, r);
            }
        }
        // AᵀA = V·S²·Vᵀ: its eigenvectors are V's columns.
        double[][] s = new double[3][3];
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                for (int k = 0; k < 3; k++) {
                    s[r][c] += a[k][r] * a[k][c];
                }
            }
        }
        double[][] v = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        jacobi(s, v);
        // Largest first, so only the last singular values can vanish.
        for (int i = 0; i < 2; i++) {
            for (int j = i + 1; j < 3; j++) {
                if (s[j][j] > s[i][i]) {
                    double t = s[i][i];
                    s[i][i] = s[j][j];
                    s[j][j] = t;
                    for (int k = 0; k < 3; k++) {
                        t = v[k][i];
                        v[k][i] = v[k][j];
                        v[k][j] = t;
                    }
                }
            }
        }
        if (det(v) < 0) {
            for (int k = 0; k < 3; k++) {
                v[k][2] = -v[k][2];
            }
        }
        // U's columns are A·v/σ; a vanishing σ takes any fitting direction, and the third column
        // is the cross product so U is a rotation, its σ taking the sign of the mirror if any.
        double[][] u = new double[3][];
        double[] sigma = new double[3];
        for (int i = 0; i < 3; i++) {
            double[] av = new double[3];
            for (int k = 0; k < 3; k++) {
                av[k] = a[k][0] * v[0][i] + a[k][1] * v[1][i] + a[k][2] * v[2][i];
            }
            double len = Math.sqrt(dot(av, av));
            if (i == 2) {
                u[2] = cross(u[0], u[1]);
                sigma[2] = dot(u[2], av);
            } else if (len > 1e-9) {
                u[i] = new double[] {av[0] / len, av[1] / len, av[2] / len};
                sigma[i] = len;
            } else {
                // Any unit vector square to the column before.
                double[] w = i == 1 && Math.abs(u[0][0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
                double d = i == 1 ? dot(w, u[0]) : 0;
                for (int k = 0; k < 3 && i == 1; k++) {
                    w[k] -= d * u[0][k];
                }
                double wl = Math.sqrt(dot(w, w));
                u[i] = new double[] {w[0] / wl, w[1] / wl, w[2] / wl};
                sigma[i] = dot(u[i], av);
            }
        }
        Matrix3f left = new Matrix3f(), right = new Matrix3f();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // u holds U's columns and v V's rows, so both entries at row r, column c are [c][r].
                left.set(c, r, (float) u[c][r]);
                right.set(c, r, (float) v[c][r]);
            }
        }
        return new Transformation(m.getTranslation(new Vector3f()),
                new Quaternionf().setFromNormalized(left),
                new Vector3f((float) sigma[0], (float) sigma[1], (float) sigma[2]),
                new Quaternionf().setFromNormalized(right));
    }

    /** Diagonalises the symmetric {@code s} in place, gathering the rotations into {@code v}. */
    private static void jacobi(double[][] s, double[][] v) {
        for (int sweep = 0; sweep < 50; sweep++) {
            double off = Math.abs(s[0][1]) + Math.abs(s[0][2]) + Math.abs(s[1][2]);
            if (off < 1e-15) {
                return;
            }
            for (int p = 0; p < 2; p++) {
                for (int q = p + 1; q < 3; q++) {
                    // The angle that zeroes s[p][q] in Jᵀ·s·J.
                    double phi = 0.5 * Math.atan2(2 * s[p][q], s[q][q] - s[p][p]);
                    double c = Math.cos(phi), sn = Math.sin(phi);
                    for (int k = 0; k < 3; k++) {
                        double kp = s[k][p], kq = s[k][q];
                        s[k][p] = c * kp - sn * kq;
                        s[k][q] = sn * kp + c * kq;
                    }
                    for (int k = 0; k < 3; k++) {
                        double pk = s[p][k], qk = s[q][k];
                        s[p][k] = c * pk - sn * qk;
                        s[q][k] = sn * pk + c * qk;
                        double vp = v[k][p], vq = v[k][q];
                        v[k][p] = c * vp - sn * vq;
                        v[k][q] = sn * vp + c * vq;
                    }
                }
            }
        }
    }

    private static double det(double[][] m) {
        return m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
    }

    private static double dot(double[] x, double[] y) {
        return x[0] * y[0] + x[1] * y[1] + x[2] * y[2];
    }

    private static double[] cross(double[] x, double[] y) {
        return new double[] {x[1] * y[2] - x[2] * y[1], x[2] * y[0] - x[0] * y[2], x[0] * y[1] - x[1] * y[0]};
    }
}
