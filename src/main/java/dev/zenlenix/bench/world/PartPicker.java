/*
 * Finds which named part of a model a ray hits, treating each bone that has cubes as one box in
 * that bone's local space. boxes walks the bone tree once and builds those boxes from the cube
 * corners, with rotation applied and measured from the bone pivot. pick then takes a map of posed
 * bone matrices keyed by bone uuid, together with yaw and scale. For each box it moves the ray
 * into that bone's space and runs a slab test there. point, worldBox and offset use the same world
 * transform to map local points, boxes and offsets back into world space.
 */
package dev.zenlenix.bench.world;

import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.Cube;
import dev.zenlenix.bench.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Picks the model part under a ray. Pure math over the model's bone boxes and a posed skeleton,
 * not a live entity. One box per bone that has cubes, spanning those cubes about the bone pivot. */
public final class PartPicker {

    private PartPicker() {}

    /** A bone's selectable region: the bounds of its cubes relative to its pivot, in blocks. */
    public record BoneBox(String uuid, String name, float[] min, float[] max) {}

    /** Bone boxes flattened from the model tree. A part-flagged bone below another bone takes the
     * name passed down from its parent, so picking it selects that name. */
    public static List<BoneBox> boxes(Model model) {
        List<BoneBox> out = new ArrayList<>();
        // Roots get a null parent name, so a part-flagged root bone keeps its own name.
        for (Bone b : model.rootBones()) walk(b, null, out);
        return out;
    }

    private static void walk(Bone b, String parentName, List<BoneBox> out) {
        // For example, a part bone "Blade" under a bone "Sword" is recorded as "Sword".
        String name = b.part() && parentName != null ? parentName : b.name();
        if (!b.cubes().isEmpty()) {
            // These seeds are overwritten by the first corner; a box is only added when there are
            // cubes, so they never reach the output.
            float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
            float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
            double[] pivot = b.pivot();
            // Rotated cube corners, made relative to the bone pivot.
            for (Cube c : b.cubes()) for (Vector3f p : corners(c)) {
                // Pivot and cube coordinates are in sixteenths of a block, so a pivot of 8 becomes
                // 0.5.
                p.sub((float)(pivot[0] / 16.0), (float)(pivot[1] / 16.0), (float)(pivot[2] / 16.0));
                min[0] = Math.min(min[0], p.x); min[1] = Math.min(min[1], p.y); min[2] = Math.min(min[2], p.z);
                max[0] = Math.max(max[0], p.x); max[1] = Math.max(max[1], p.y); max[2] = Math.max(max[2], p.z);
            }
            out.add(new BoneBox(b.uuid(), name, min, max));
        }
        // Children receive the resolved name, so a chain of part bones all select the name of the
        // nearest non-part ancestor.
        for (Bone c : b.children()) walk(c, name, out);
    }

    static List<Vector3f> corners(Cube c) {
        double inf = c.inflate();
        double[] from = c.from();
        double[] to = c.to();
        double[] o = c.origin();
        double[] r = c.rotation();
        // Points are moved to the cube origin, rotated about X, then Y, then Z, and moved back, so
        // the rotation pivots on the origin.
        Matrix4f cube = new Matrix4f()
                .translate((float) (o[0] / 16.0), (float) (o[1] / 16.0), (float) (o[2] / 16.0))
                .rotateZ((float) Math.toRadians(r[2]))
                .rotateY((float) Math.toRadians(r[1]))
                .rotateX((float) Math.toRadians(r[0]))
                .translate((float) (-o[0] / 16.0), (float) (-o[1] / 16.0), (float) (-o[2] / 16.0));
        List<Vector3f> out = new ArrayList<>(8);
        for (int corner = 0; corner < 8; corner++) {
            // Each bit of corner chooses from or to on one axis; corner 5 (binary 101) is (to.x,
            // from.y, to.z). Inflate pushes every face outward.
            double x = (corner & 1) == 0 ? from[0] - inf : to[0] + inf;
            double y = (corner & 2) == 0 ? from[1] - inf : to[1] + inf;
            double z = (corner & 4) == 0 ? from[2] - inf : to[2] + inf;
            out.add(cube.transformPosition(new Vector3f((float) (x / 16.0), (float) (y / 16.0), (float) (z / 16.0))));
        }
        return out;
    }

    /** World-from-model: the pose, scaled, then rotated about Y by the negated yaw. */
    public static Matrix4f world(float yaw, float scale, Matrix4f pose) {
        // Points take the pose first, then the scale, then the yaw rotation.
        return new Matrix4f().rotateY((float) Math.toRadians(-yaw)).scale(scale).mul(pose);
    }

    /** Name of the nearest box whose posed bounds the ray hits, or null. Boxes without a pose, or
     * whose uuid is in {@code skip}, are ignored. */
    public static String pick(List<BoneBox> boxes, Map<String, Matrix4f> pose,
                              float yaw, float scale, double[] origin, double[] dir,
                              Set<String> skip) {
        String best = null;
        double bestT = Double.POSITIVE_INFINITY;
        for (BoneBox b : boxes) {
            Matrix4f m = pose.get(b.uuid());
            if (m == null || skip.contains(b.uuid())) continue;
            // Mapping the ray by the inverse keeps its parameter t, because o+t·d maps to o'+t·d'.
            // So t values stay comparable across boxes with different poses.
            Matrix4f inv = world(yaw, scale, m).invert();
            // Inverting a singular matrix, for example with zero scale, gives non-finite entries;
            // such boxes are skipped.
            if (!Float.isFinite(inv.m00())) continue;
            Vector3f o = inv.transformPosition(new Vector3f((float) origin[0], (float) origin[1], (float) origin[2]));
            Vector3f d = inv.transformDirection(new Vector3f((float) dir[0], (float) dir[1], (float) dir[2]));
            double t = enter(o, d, b.min(), b.max());
            // The strict less-than keeps the earlier box on a tie.
            if (t >= 0 && t < bestT) { bestT = t; best = b.name(); }
        }
        return best;
    }

    /** Slab test in model space; the entry distance, or -1 on a miss. */
    static double enter(Vector3f o, Vector3f d, float[] min, float[] max) {
        double near = Double.NEGATIVE_INFINITY, far = Double.POSITIVE_INFINITY;
        float[] os = {o.x, o.y, o.z}, ds = {d.x, d.y, d.z};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this slab never crosses it, so it hits only if the origin already
            // lies between the slab's faces.
            if (Math.abs(ds[i]) < 1e-9) {
                if (os[i] < min[i] || os[i] > max[i]) return -1;
            } else {
                // With o=0, d=2, min=1 and max=3 on one axis, t1=0.5 and t2=1.5.
                double t1 = (min[i] - os[i]) / ds[i], t2 = (max[i] - os[i]) / ds[i];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
        }
        // far<0 means the box is behind the ray; near>far means the slab intervals do not overlap.
        if (far < 0 || near > far) return -1;
        // An origin inside the box gives a negative near, which is clamped so the hit counts at
        // distance 0.
        return Math.max(0, near);
    }

    /** World position of a point in a posed bone's local space. */
    public static double[] point(float yaw, float scale, Matrix4f pose, double lx, double ly, double lz) {
        Vector3f p = world(yaw, scale, pose).transformPosition(new Vector3f((float) lx, (float) ly, (float) lz));
        return new double[] {p.x, p.y, p.z};
    }

    /** World AABB of a posed bone box, as {minX, minY, minZ, maxX, maxY, maxZ}. */
    public static double[] worldBox(BoneBox b, float yaw, float scale, Matrix4f pose) {
        Matrix4f w = world(yaw, scale, pose);
        // The result encloses all eight transformed corners, so a rotated box gives a larger
        // axis-aligned box.
        double[] out = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int corner = 0; corner < 8; corner++) {
            Vector3f p = w.transformPosition(new Vector3f(
                    (corner & 1) == 0 ? b.min()[0] : b.max()[0],
                    (corner & 2) == 0 ? b.min()[1] : b.max()[1],
                    (corner & 4) == 0 ? b.min()[2] : b.max()[2]));
            out[0] = Math.min(out[0], p.x); out[1] = Math.min(out[1], p.y); out[2] = Math.min(out[2], p.z);
            out[3] = Math.max(out[3], p.x); out[4] = Math.max(out[4], p.y); out[5] = Math.max(out[5], p.z);
        }
        return out;
    }

    /** A (right, up, forward) offset mapped to world space by {@link LookMath#toWorld}, with right negated. */
    public static double[] offset(float yaw, float scale, double right, double up, double forward) {
        // right is negated before it is handed on.
        return LookMath.toWorld(yaw, scale, -right, up, forward);
    }
}
