/*
 * Writes a whole model as one static item model. placed folds every bone's rest rotation into its
 * cubes and moves them into block space, where x = z = 8 is the block centre and y = 0 its bottom.
 * bake makes each such cube one element, turning a rotation no element can hold to the nearest one
 * that it can. write centres the textured elements, picks a whole-number downscale that brings them
 * within the item model's reach, builds the JSON with BoneModelWriter and carries the model's
 * display settings over, corrected for the move and the downscale.
 */
package dev.zenlenix.bench.pack;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.BoneRoles;
import dev.zenlenix.bench.model.Cube;
import dev.zenlenix.bench.model.DisplayTransform;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.TextureAlpha;

import java.util.ArrayList;
import java.util.List;

/** The whole model as one item model. */
public final class ItemModelWriter {

    /** How far an element may reach from the item model centre before the model is scaled down. */
    private static final double REACH = 24;
    private static final Gson GSON = new Gson();

    private ItemModelWriter() {}

    /**
     * A written item model. The geometry was divided by {@code downscale} and moved so that
     * {@code centre} (block-space pixels, see {@link #placed}) sits at the item model centre;
     * {@code nothing} when the model has no textured cube.
     */
    public record ItemModel(String json, double downscale, double[] centre, List<String> notes,
                            boolean nothing) {
        public ItemModel {
            notes = List.copyOf(notes);
        }
    }

    /** Writes the model with a fresh {@link TextureAlpha}. */
    public static ItemModel write(Model m) {
        return write(m, TextureAlpha.of(m));
    }

    /** Writes the model, judging face transparency through {@code alpha}. */
    public static ItemModel write(Model m, TextureAlpha alpha) {
        var cubes = new ArrayList<CubeBaker.Baked>();
        int[] nearest = {0};
        for (Cube c : placed(m)) if (BoneModelWriter.textured(m, c)) cubes.add(bake(c, nearest));
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (var c : cubes) {
            for (int i = 0; i < 3; i++) {
                lo[i] = Math.min(lo[i], Math.min(c.from()[i], c.to()[i]));
                hi[i] = Math.max(hi[i], Math.max(c.from()[i], c.to()[i]));
                // a turned element's origin must fit too
                if (c.axis() != null) {
                    lo[i] = Math.min(lo[i], c.origin()[i]);
                    hi[i] = Math.max(hi[i], c.origin()[i]);
                }
            }
        }
        // Without cubes the centre is the model's own origin.
        double[] centre = cubes.isEmpty() ? new double[]{8, 0, 8}
                : new double[]{(lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, (lo[2] + hi[2]) / 2};
        double reach = BoneModelWriter.maxExtent(centre, cubes);
        // The same whole-number rule as the bone models: a reach of 30 gives 2, 24 stays 1.
        double downscale = reach > REACH + 1e-9 ? Math.ceil(reach / REACH - 1e-9) : 1;
        // Untinted: the base item's definition gives item models no tint.
        JsonObject json = BoneModelWriter.model(m, centre, downscale, cubes, false, alpha);
        if (!m.display().isEmpty()) json.add("display", display(m, centre, downscale));
        List<String> notes = new ArrayList<>();
        if (nearest[0] > 0) {
            notes.add(m.name() + " as an item: " + (nearest[0] == 1 ? "a cube is" : nearest[0] + " cubes are")
                    + " turned in a way an item model can't hold; shown at the nearest angle it can");
        }
        return new ItemModel(GSON.toJson(json), downscale, centre, notes, cubes.isEmpty());
    }

    /**
     * The model's display settings for the moved and downscaled geometry. A slot draws a point q of
     * the model as T·R·S·(q - 8); the written point p stands for q - 8 = d·(p - 8) + k, so the
     * scale takes d and the translation R·S·k. Left hand slots are mirrored on x by the game.
     */
    private static JsonObject display(Model m, double[] centre, double d) {
        var out = new JsonObject();
        m.display().forEach((slot, t) -> {
            // placed added (8, 0, 8) to the model's own coordinates, and the item centre is 8.
            double[] k = {centre[0] - 16, centre[1] - 8, centre[2] - 16};
            if (slot.contains("lefthand")) k[0] = -k[0];
            double[] rot = t.rotation(), tr = t.translation(), s = t.scale();
            // The game turns by Rx·Ry·Rz, the transpose of Rz·Ry·Rx of the negated angles.
            double[][] r = CubeBaker.rotation(new double[]{-rot[0], -rot[1], -rot[2]});
            double[] scale = new double[3];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) tr[i] += r[j][i] * s[j] * k[j];
                scale[i] = s[i] * d;
            }
            var o = new JsonObject();
            o.add("rotation", BoneModelWriter.vec(rot));
            o.add("translation", BoneModelWriter.vec(rounded(tr)));
            o.add("scale", BoneModelWriter.vec(rounded(scale)));
            out.add(slot, o);
        });
        return out;
    }

    private static double[] rounded(double[] v) {
        for (int i = 0; i < v.length; i++) v[i] = BoneModelWriter.round(v[i]);
        return v;
    }

    /**
     * The model's cubes in block space: x = z = 8 the block centre, y = 0 the bottom, which is
     * where the model's own origin lands. Each bone's rest rotation about its pivot is folded into
     * its cubes' origins and rotations. Hitbox bones show no cubes.
     */
    public static Iterable<Cube> placed(Model m) {
        List<Cube> out = new ArrayList<>();
        double[][] none = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (Bone b : m.rootBones()) place(b, none, new double[3], false, out);
        return out;
    }

    /** Adds the bone's cubes under the parent transform p -> turn·p + shift, then its children. */
    private static void place(Bone b, double[][] turn, double[] shift, boolean turned, List<Cube> out) {
        double[] pivot = b.pivot(), rot = b.rotation();
        // p -> pivot + R(p - pivot) after the parent: turn·R, and shift + turn·pivot - turn·R·pivot.
        double[][] t = mul(turn, CubeBaker.rotation(rot));
        double[] s = apply(turn, pivot), tp = apply(t, pivot);
        for (int i = 0; i < 3; i++) s[i] += shift[i] - tp[i];
        turned |= rot[0] != 0 || rot[1] != 0 || rot[2] != 0;
        if (!BoneRoles.isHitbox(b)) {
            for (Cube c : b.cubes()) {
                double[] o = c.origin(), from = c.from(), to = c.to();
                double[] o2 = apply(t, o);
                for (int i = 0; i < 3; i++) {
                    o2[i] += s[i] + (i == 1 ? 0 : 8);
                    from[i] += o2[i] - o[i];
                    to[i] += o2[i] - o[i];
                }
                // An unturned chain keeps the cube's own angles as written.
                double[] euler = turned ? euler(mul(t, CubeBaker.rotation(c.rotation()))) : c.rotation();
                out.add(new Cube(c.uuid(), c.name(), from, to, o2, euler, c.inflate(), c.faces()));
            }
        }
        for (Bone child : b.children()) place(child, t, s, turned, out);
    }

    /**
     * The cube as one element, never null: a rotation no element can hold is replaced by the
     * allowed one nearest to it (the largest trace of R^T·R'), and counted in {@code nearest[0]}.
     */
    static CubeBaker.Baked bake(Cube c, int[] nearest) {
        CubeBaker.Baked baked = CubeBaker.bake(c);
        if (baked != null) return baked;
        nearest[0]++;
        double[][] r = CubeBaker.rotation(c.rotation());
        double best = r[0][0] + r[1][1] + r[2][2];
        String axis = null;
        double angle = 0;
        for (int i = 0; i < 3; i++) {
            for (double a : CubeBaker.ANGLES) {
                double[] e = new double[3];
                e[i] = a;
                double[][] q = CubeBaker.rotation(e);
                double dot = 0;
                for (int j = 0; j < 9; j++) dot += q[j / 3][j % 3] * r[j / 3][j % 3];
                if (dot > best + 1e-9) {
                    best = dot;
                    axis = "xyz".substring(i, i + 1);
                    angle = a;
                }
            }
        }
        CubeBaker.Baked u = CubeBaker.unrotated(c);
        return new CubeBaker.Baked(u.from(), u.to(), u.origin(), u.faces(), axis, angle);
    }

    /** Euler angles in degrees with R = Rz·Ry·Rx, as {@link CubeBaker#rotation} takes them. */
    static double[] euler(double[][] r) {
        double sy = Math.max(-1, Math.min(1, -r[2][0]));
        // Turned a quarter round on y, x and z share one axis and z takes it all.
        if (Math.abs(sy) > 1 - 1e-12) {
            return clean(0, Math.copySign(90, sy), Math.toDegrees(Math.atan2(-r[0][1], r[1][1])));
        }
        return clean(Math.toDegrees(Math.atan2(r[2][1], r[2][2])), Math.toDegrees(Math.asin(sy)),
                Math.toDegrees(Math.atan2(r[1][0], r[0][0])));
    }

    /** Rounds away the float noise, so an angle of 22.499999999 reads as 22.5. */
    private static double[] clean(double... v) {
        for (int i = 0; i < 3; i++) v[i] = Math.round(v[i] * 1e6) / 1e6 + 0.0;
        return v;
    }

    private static double[][] mul(double[][] a, double[][] b) {
        double[][] out = new double[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++) out[i][j] += a[i][k] * b[k][j];
        return out;
    }

    private static double[] apply(double[][] m, double[] v) {
        return new double[]{m[0][0] * v[0] + m[0][1] * v[1] + m[0][2] * v[2],
            m[1][0] * v[0] + m[1][1] * v[1] + m[1][2] * v[2],
            m[2][0] * v[0] + m[2][1] * v[1] + m[2][2] * v[2]};
    }
}
