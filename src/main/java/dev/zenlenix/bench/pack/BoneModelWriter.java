/*
 * Turns a bone's cubes into item model JSON. write sends each cube through CubeBaker.bake: baked
 * cubes are collected and written together around the bone pivot, while cubes it rejects become
 * FreeCubes written around their own origin, with a matrix that places them back under the bone.
 * elements picks a whole-number downscale from maxExtent, then model builds the JSON from the
 * cubes that seen keeps, placing coordinates with place and converting UVs to the 0-16 range. One
 * TextureAlpha is shared through a write call, so each texture is decoded at most once.
 */
package dev.zenlenix.bench.pack;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.Cube;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.TextureAlpha;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Writes a bone's cubes as an item model JSON. Geometry, rotations and UVs come from
 * {@link CubeBaker}. Textured cubes that CubeBaker cannot bake into the bone's model are
 * written one by one as {@link FreeCube}s, each with its own matrix.
 */
public final class BoneModelWriter {

    /** A written bone model. {@code downscale} is the factor the geometry was divided by
     * to fit the 24-unit reach around the model centre; 1 when the geometry already fits.
     * {@code free} holds the bone's cubes that are written on their own.
     * {@code elementCount} is the number of baked cubes, or 0 when none of them is left
     * to draw and one of them has no usable texture. */
    public record BoneModel(String json, float downscale, List<String> notes,
                            List<FreeCube> free, int elementCount) {
        public BoneModel {
            notes = Collections.unmodifiableList(new ArrayList<>(notes));
            free = Collections.unmodifiableList(new ArrayList<>(free));
        }
    }

    /** A cube the bone model cannot hold: its own model JSON written around the cube's
     * origin, its downscale factor, and its {@code local} column-major matrix relative to
     * the bone pivot, in blocks. */
    public record FreeCube(String key, String name, String json, float downscale, float[] local) {
        public FreeCube {
            local = local.clone();
        }
        // defensive copy
        public float[] local() {
            return local.clone();
        }
    }

    /**
     * seen passes these indices to CubeBaker.axisOf, opposite and back, and its plane choice
     * treats 1, 2 and 4 (east, south, up) as the max side.
     */
    static final String[] FACE_KEYS = {"north", "east", "south", "west", "up", "down"};
    /** Item model space centre, and the farthest an element may reach from the pivot
     * before the geometry is scaled down. */
    private static final double CENTRE = 8;
    private static final double REACH = 24;
    private static final Gson GSON = new Gson();

    private BoneModelWriter() {}

    /** Writes the bone with a fresh {@link TextureAlpha} for the model. */
    public static BoneModel write(Model model, Bone bone) {
        return write(model, bone, TextureAlpha.of(model));
    }

    /** Writes the bone, judging face transparency through {@code alpha}. */
    public static BoneModel write(Model m, Bone b, TextureAlpha alpha) {
        var bakedCubes = new ArrayList<CubeBaker.Baked>();
        var free = new ArrayList<FreeCube>();
        int index = 0;
        for (var c : b.cubes()) {
            // Counted before the bake, so the fallback key numbers every cube from 1, baked or
            // not: a third cube without a uuid becomes cube3.
            index++;
            var baked = CubeBaker.bake(c);
            if (baked != null) {
                bakedCubes.add(baked);
                continue;
            }
            // A cube the bone model cannot hold is written on its own, around its own origin.
            if (!textured(m, c)) continue;
            // The cube's rotation is carried by the local matrix built from CubeBaker.rotation,
            // and its element is written around its own origin.
            var w = elements(m, c.origin(), List.of(CubeBaker.unrotated(c)), alpha);
            String key = c.uuid().isEmpty() ? "cube" + index : c.uuid();
            free.add(new FreeCube(key, c.name(), w.json, w.downscale, local(b.pivot(), c)));
        }
        var w = elements(m, b.pivot(), bakedCubes, alpha);
        // No element left while some baked cube has no usable texture: report no elements.
        boolean nothing = w.elements == 0 && bakedCubes.stream().anyMatch(c -> !textured(m, c));
        // elementCount is bakedCubes.size(), the baked cube count, not the JSON element count,
        // which seen can shrink by dropping faces or grow with back-face elements; notes is always
        // empty here.
        return new BoneModel(w.json, w.downscale, List.of(), free, nothing ? 0 : bakedCubes.size());
    }

    /** The cube's column-major 4x4 matrix: its rotation, translated by the offset of its
     * origin from the bone pivot, in blocks. */
    private static float[] local(double[] pivot, Cube c) {
        double[] o = c.origin();
        var r = CubeBaker.rotation(c.rotation());
        var out = new float[16];
        // The 3x3 rotation is transposed into column-major slots: r[row][col] lands at col*4+row,
        // so r[1][0] goes to index 1.
        for (int col = 0; col < 3; col++)
            for (int row = 0; row < 3; row++) out[col * 4 + row] = (float) r[row][col];
        // Translation fills slots 12-14 and is converted from pixels to blocks: an origin 8 pixels
        // east of the pivot gives 0.5.
        for (int row = 0; row < 3; row++) out[12 + row] = (float) ((o[row] - pivot[row]) / 16.0);
        out[15] = 1f;
        return out;
    }

    private record Written(String json, float downscale, int elements) {}

    private static Written elements(Model m, double[] pivot, List<CubeBaker.Baked> cubes, TextureAlpha alpha) {
        double maxExtent = maxExtent(pivot, cubes);
        // The factor is the smallest whole number that brings the reach within 24: a max extent of
        // 30 gives ceil(1.25) = 2, 48 gives exactly 2, and 24 stays 1. The 1e-9 terms keep
        // rounding noise from bumping the factor up by one.
        double downscale = maxExtent > REACH + 1e-9 ? Math.ceil(maxExtent / REACH - 1e-9) : 1;
        // tint is always true here, so every written face carries tintindex 0.
        var made = model(m, pivot, downscale, cubes, true, alpha);
        return new Written(GSON.toJson(made), (float) downscale, made.getAsJsonArray("elements").size());
    }

    /**
     * The largest single-axis distance from the pivot to any cube corner, measured per axis and
     * not as a diagonal, which matches how place maps each axis separately.
     */
    static double maxExtent(double[] pivot, List<CubeBaker.Baked> cubes) {
        double maxExtent = 0;
        for (var c : cubes) {
            double[] from = c.from(), to = c.to(), origin = c.origin();
            for (int i = 0; i < 3; i++) {
                maxExtent = Math.max(maxExtent, Math.abs(from[i] - pivot[i]));
                maxExtent = Math.max(maxExtent, Math.abs(to[i] - pivot[i]));
                // a rotated cube's rotation origin must fit too
                if (c.axis() != null)
                    maxExtent = Math.max(maxExtent, Math.abs(origin[i] - pivot[i]));
            }
        }
        return maxExtent;
    }

    /** {@code tint} gives every face {@code tintindex} 0. */
    static JsonObject model(Model m, double[] pivot, double downscale, List<CubeBaker.Baked> cubes, boolean tint) {
        // Builds a fresh TextureAlpha, so textures are decoded again on every call through this
        // overload.
        return model(m, pivot, downscale, cubes, tint, TextureAlpha.of(m));
    }

    /** The whole item model - textures map and elements - built from the cubes that can
     *  draw (see {@link #seen}). */
    static JsonObject model(Model m, double[] pivot, double downscale, List<CubeBaker.Baked> cubes, boolean tint, TextureAlpha alpha) {
        // A TreeSet keeps the used texture indices ascending. This orders the textures map and
        // makes the particle the lowest used index.
        var used = new TreeSet<Integer>();
        var elements = new JsonArray();
        for (var c : seen(m, cubes, alpha)) {
            double[] from = c.from(), to = c.to(), origin = c.origin();
            var f = new double[3];
            var t = new double[3];
            var o = new double[3];
            for (int i = 0; i < 3; i++) {
                f[i] = place(from[i], pivot[i], downscale);
                t[i] = place(to[i], pivot[i], downscale);
                o[i] = place(origin[i], pivot[i], downscale);
            }
            var e = new JsonObject();
            e.add("from", vec(f));
            e.add("to", vec(t));
            if (c.axis() != null) {
                var rot = new JsonObject();
                rot.addProperty("angle", c.angle());
                rot.addProperty("axis", c.axis());
                rot.add("origin", vec(o));
                e.add("rotation", rot);
            }
            var faces = new JsonObject();
            for (var entry : c.faces().entrySet()) {
                var face = entry.getValue();
                var uv = face.uv();
                var uvs = new JsonArray();
                var tex = m.textures().get(face.texture());
                int uvW = tex.uvWidth() > 0 ? tex.uvWidth() : m.resolutionWidth();
                int uvH = tex.uvHeight() > 0 ? tex.uvHeight() : m.resolutionHeight();
                // UVs are rescaled from the texture's UV units to the 0-16 item model range: uv 8
                // on a 32-wide texture becomes 4.
                uvs.add(round(uv[0] * 16.0 / uvW));
                uvs.add(round(uv[1] * 16.0 / uvH));
                uvs.add(round(uv[2] * 16.0 / uvW));
                uvs.add(round(uv[3] * 16.0 / uvH));
                var fo = new JsonObject();
                fo.add("uv", uvs);
                fo.addProperty("texture", "#" + face.texture());
                if (tint) fo.addProperty("tintindex", 0);
                if (face.rotation() != 0) fo.addProperty("rotation", face.rotation());
                faces.add(entry.getKey(), fo);
                used.add(face.texture());
            }
            e.add("faces", faces);
            elements.add(e);
        }
        var root = new JsonObject();
        // When no face is drawn at all, the model gets no textures object, only an empty elements
        // array.
        if (!used.isEmpty()) {
            String modelPath = pathName(m.name());
            var textures = new JsonObject();
            for (int i : used)
                textures.addProperty(String.valueOf(i), "hyperbench:item/" + modelPath + "/" + i);
            // The particle texture is the first used one.
            textures.addProperty("particle",
                    "hyperbench:item/" + modelPath + "/" + used.first());
            root.add("textures", textures);
        }
        root.add("elements", elements);
        return root;
    }

    /** The cubes that can actually draw: fully transparent and off-texture faces are dropped,
     * and faces of double-sided textures gain back faces. */
    static List<CubeBaker.Baked> seen(Model m, List<CubeBaker.Baked> cubes, TextureAlpha alpha) {
        var out = new ArrayList<CubeBaker.Baked>();
        int textures = m.textures().size();
        for (var c : cubes) {
            var kept = new CubeBaker.BakedFace[6];
            boolean any = false;
            for (int d = 0; d < 6; d++) {
                var face = c.faces().get(FACE_KEYS[d]);
                // Faces whose texture index is outside the model's list are skipped, so later
                // lookups by index stay in range.
                if (face == null || face.texture() < 0 || face.texture() >= textures) continue;
                // A fully transparent face never draws.
                if (alpha.clear(face.texture(), face.uv())) continue;
                kept[d] = face;
                any = true;
            }
            // A cube with no face left is dropped.
            if (!any) continue;
            // open: some face is missing or not fully opaque, so the inside can be seen.
            boolean open = false;
            for (int d = 0; d < 6 && !open; d++)
                open = kept[d] == null || !alpha.opaque(kept[d].texture(), kept[d].uv());
            var backs = new ArrayList<CubeBaker.Baked>();
            // all starts as a copy of kept, so back faces added to flat cubes never affect the
            // open test or the direction loop that reads kept.
            var all = kept.clone();
            for (int dir = 0; dir < 6; dir++) {
                var face = kept[dir];
                if (face == null || !m.textures().get(face.texture()).doubleSided()) continue;
                int axis = CubeBaker.axisOf(dir);
                int back = CubeBaker.opposite(dir);
                boolean flat = Math.abs(c.to()[axis] - c.from()[axis]) < 1e-9;
                // A flat cube has zero thickness on the face's axis, so its back face fits on the
                // same element, unless that slot already holds a real face. A thick cube that is
                // closed and fully opaque gets no back faces at all.
                if (flat) {
                    if (all[back] == null) all[back] = CubeBaker.back(dir, face);
                } else if (open) {
                    // The back copy gets its own zero-depth element on the front face's plane:
                    // east, south and up sit at the max, the others at the min.
                    double plane = dir == 1 || dir == 2 || dir == 4
                            ? Math.max(c.from()[axis], c.to()[axis])
                            : Math.min(c.from()[axis], c.to()[axis]);
                    // Cloned so the zero-depth element never shares coordinate arrays with the
                    // cube it copies.
                    var from = c.from().clone();
                    var to = c.to().clone();
                    from[axis] = plane;
                    to[axis] = plane;
                    var one = new LinkedHashMap<String, CubeBaker.BakedFace>();
                    one.put(FACE_KEYS[back], CubeBaker.back(dir, face));
                    backs.add(new CubeBaker.Baked(from, to, c.origin(), one, c.axis(), c.angle()));
                }
            }
            var faces = new LinkedHashMap<String, CubeBaker.BakedFace>();
            for (int dir = 0; dir < 6; dir++)
                if (all[dir] != null) faces.put(FACE_KEYS[dir], all[dir]);
            // Each kept cube is emitted before its back-face elements, in input order.
            out.add(new CubeBaker.Baked(c.from(), c.to(), c.origin(), faces, c.axis(), c.angle()));
            out.addAll(backs);
        }
        return out;
    }

    static boolean textured(Model m, Cube c) {
        return c.faces().values().stream().anyMatch(f -> f.texture() >= 0 && f.texture() < m.textures().size());
    }

    static boolean textured(Model m, CubeBaker.Baked c) {
        return c.faces().values().stream().anyMatch(f -> f.texture() >= 0 && f.texture() < m.textures().size());
    }

    private static double place(double p, double pivot, double downscale) {
        // Shifts coordinates so the pivot sits at the centre 8 and shrinks them by downscale: p
        // 20, pivot 4 and downscale 2 give 8 + 16 / 2 = 16.
        return round(CENTRE + (p - pivot) / downscale);
    }

    static JsonArray vec(double[] v) {
        var a = new JsonArray();
        for (double d : v) a.add(d);
        return a;
    }

    static double round(double v) {
        // Rounds to four decimals: 0.123456 becomes 0.1235.
        double r = Math.round(v * 10_000.0) / 10_000.0;
        // Fold -0.0 into 0.0.
        return r == 0.0 ? 0.0 : r;
    }

    /** Model names double as resource path segments, so anything outside
     *  {@code [a-z0-9._-]} after lower-casing becomes {@code _}. */
    static String pathName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        var out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            out.append(ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9'
                    || ch == '_' || ch == '.' || ch == '-' ? ch : '_');
        }
        // "My Model!" becomes "my_model_". An empty name yields "_", so the path segment is never
        // empty.
        return out.isEmpty() ? "_" : out.toString();
    }
}
