/*
 * Turns the bind skeleton plus per-bone component offsets into object-space matrices, using a
 * depth-first walk from the root bones. Each bone's frame is its parent's frame times the bone's
 * own position offset, followed by its rotation and scale about its pivot. Children inherit this
 * frame, and the exported matrix is additionally moved to the pivot.
 */
package dev.zenlenix.bench.anim;

import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.Model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;

/**
 * Static: bind model plus per-bone component deltas to object-space matrices.
 */
public final class PoseSolver {

    private PoseSolver() {}

    /**
     * Model units per block. Bone matrices are in block units.
     */
    private static final float BLOCK = 16f;

    /**
     * The final object-space transform per bone, parents before children. A null {@code extra}
     * means the bind pose.
     */
    public static Map<String, Matrix4f> solve(Model model, Map<String, double[][]> extra) {
        // A null map is treated as empty, so every bone takes its bind rotation, zero offset and
        // unit scale.
        Map<String, double[][]> add = extra == null ? Collections.emptyMap() : extra;
        Map<String, Matrix4f> out = new LinkedHashMap<>();
        // The identity matrix serves as the parent of every root bone.
        Matrix4f root = new Matrix4f();
        for (Bone b : model.rootBones()) walk(b, root, add, out);
        return out;
    }

    /**
     * Parents before children, in model order, so one pass is enough.
     */
    private static void walk(
            Bone bone, Matrix4f parentWorld, Map<String, double[][]> extra, Map<String, Matrix4f> out) {
        double[] pivot = bone.pivot();
        double[] rot = bone.rotation();
        double[] pos = {0, 0, 0};
        double[] scale = {1, 1, 1};
        double[][] e = extra.get(bone.uuid());
        if (e != null) {
            if (e.length > Blend.ROTATION && e[Blend.ROTATION] != null) {
                // Rotation offsets add to the bind rotation, while position and scale replace the
                // defaults, since the bind pose has neither.
                for (int i = 0; i < 3; i++) rot[i] += e[Blend.ROTATION][i];
            }
            if (e.length > Blend.POSITION && e[Blend.POSITION] != null) pos = e[Blend.POSITION];
            if (e.length > Blend.SCALE && e[Blend.SCALE] != null) scale = e[Blend.SCALE];
        }
        // Pivots and positions are in model units, and dividing by 16 gives blocks, so a pivot of
        // 8 sits half a block from the origin.
        float px = (float) (pivot[0] / BLOCK);
        float py = (float) (pivot[1] / BLOCK);
        float pz = (float) (pivot[2] / BLOCK);
        // parent * T(pos) * T(pivot) * Rz * Ry * Rx * S * T(-pivot): rotation and scale about
        // the pivot.
        Matrix4f world = new Matrix4f(parentWorld)
                .translate((float) (pos[0] / BLOCK), (float) (pos[1] / BLOCK), (float) (pos[2] / BLOCK))
                .translate(px, py, pz)
                .rotateZ((float) Math.toRadians(rot[2]))
                .rotateY((float) Math.toRadians(rot[1]))
                .rotateX((float) Math.toRadians(rot[0]))
                .scale((float) scale[0], (float) scale[1], (float) scale[2])
                .translate(-px, -py, -pz);
        // The exported matrix is the bone's frame placed at its pivot.
        out.put(bone.uuid(), new Matrix4f(world).translate(px, py, pz));
        // Children receive the frame without the pivot translation, because their own pivots are
        // in the same model space.
        for (Bone c : bone.children()) walk(c, world, extra, out);
    }
}
