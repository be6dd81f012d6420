/*
 * Derives other shapes from a Model by reusing the pack's own writers, so each result matches what
 * those writers produce. itemShape and bounds convert pixel measures, 16 to a block, into blocks.
 * blockModel bakes each textured placed cube through ItemModelWriter, drops or adjusts cubes a
 * block model can't hold and records each case as a problem, then builds JSON with
 * BoneModelWriter. It then adds cullfaces if asked, works out the full and opaque flags, and moves
 * texture references into a per-block directory, returning the JSON, texture map, files and
 * problems together.
 */
package dev.zenlenix.bench.pack;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.zenlenix.bench.api.BlockModel;
import dev.zenlenix.bench.api.BlockModelOptions;
import dev.zenlenix.bench.api.ModelBounds;
import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.BoneRoles;
import dev.zenlenix.bench.model.Cube;
import dev.zenlenix.bench.model.Mesh;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.TextureAlpha;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Derives other shapes from a model: its item transform, its bounds, and a
/// plain block model.
public final class ModelShapes {
    /**
     * A default Gson instance, so the model JSON is written without pretty-printing.
     */
    private static final Gson GSON = new Gson();

    /// How far a block model's elements may reach, in pixels: one block past
    /// the block on each side.
    private static final double MIN = -16, MAX = 32;
    /// Tolerance when checking whether a cube fills the whole block.
    private static final double EPS = 1e-6;

    private ModelShapes() {
    }

    /// The item model's downscale and the offset of its centre, in blocks.
    public record ItemShape(double downscale, double x, double y, double z) {
    }

    /// The transform the item model writer produces for the model.
    public static ItemShape itemShape(Model m) {
        ItemModelWriter.ItemModel item = ItemModelWriter.write(m);
        double[] c = item.centre();
        // Subtracting 8 measures x and z from the block's centre, while y is measured from the
        // bottom. Example: a centre of (8, 4, 24) gives x 0, y 0.25 and z 1.0.
        return new ItemShape(item.downscale(), (c[0] - 8) / 16, c[1] / 16, (c[2] - 8) / 16);
    }

    /// The axis-aligned box, in blocks, around the model's textured cubes
    /// after their rotation; x and z are measured from the block's centre, y
    /// from its bottom. A model without such cubes gets an empty box.
    public static ModelBounds bounds(Model m) {
        // The box starts inverted; if no textured cube updates it, min stays above max.
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (Cube c : ItemModelWriter.placed(m)) {
            if (!BoneModelWriter.textured(m, c)) {
                continue;
            }
            double[][] r = CubeBaker.rotation(c.rotation());
            double[] o = c.origin(), from = c.from(), to = c.to();
            double inf = c.inflate();
            // Bits 0, 1 and 2 of corner pick from or to on x, y and z, so 0 to 7 covers all eight
            // corners; inflate pushes each face outward.
            for (int corner = 0; corner < 8; corner++) {
                double[] p = {((corner & 1) == 0 ? from[0] - inf : to[0] + inf) - o[0],
                    ((corner & 2) == 0 ? from[1] - inf : to[1] + inf) - o[1],
                    ((corner & 4) == 0 ? from[2] - inf : to[2] + inf) - o[2]};
                for (int i = 0; i < 3; i++) {
                    // This is origin + R·(corner − origin): each corner is rotated about the
                    // cube's own origin.
                    double v = o[i] + r[i][0] * p[0] + r[i][1] * p[1] + r[i][2] * p[2];
                    min[i] = Math.min(min[i], v);
                    max[i] = Math.max(max[i], v);
                }
            }
        }
        // All three axes are updated together, so an inverted x alone shows that no corner was
        // seen.
        if (min[0] > max[0]) {
            return new ModelBounds(0, 0, 0, 0, 0, 0);
        }
        return new ModelBounds(block(min[0] - 8), block(min[1]), block(min[2] - 8),
            block(max[0] - 8), block(max[1]), block(max[2] - 8));
    }

    private static double block(double pixels) {
        // Rounding to six decimal places hides floating-point noise. The r == 0 test also turns
        // -0.0 into 0, because -0.0 == 0 is true and the literal is returned.
        double r = Math.round(pixels / 16 * 1e6) / 1e6;
        return r == 0 ? 0 : r;
    }

    /// Turns the model into a block model under the given namespace and path.
    /// Cubes reaching more than one block past the block and meshes are left
    /// out, rotations a block model can't hold are shown at the nearest angle
    /// it can; each of these is listed as a problem. Textures are written
    /// under the block's own texture directory.
    public static BlockModel blockModel(Model m, BlockModelOptions options) {
        String ns = options.namespace();
        String path = options.path() == null ? BoneModelWriter.pathName(m.name()) : options.path();
        // Besides the name check, the namespaces hyperbench and minecraft are refused outright.
        if (!PackPaths.validName(ns, false) || ns.equals("hyperbench") || ns.equals("minecraft")) {
            throw new IllegalArgumentException("'" + ns + "' can't be the namespace: use your plugin's name in a-z, 0-9, _, - and .");
        }
        if (!PackPaths.validName(path, true)) {
            throw new IllegalArgumentException("'" + path + "' can't be the path: use a-z, 0-9, _, -, . and /");
        }
        TextureAlpha alpha = TextureAlpha.of(m);
        List<BlockModel.Problem> problems = new ArrayList<>();
        List<CubeBaker.Baked> cubes = new ArrayList<>();
        for (Cube c : ItemModelWriter.placed(m)) {
            if (!BoneModelWriter.textured(m, c)) {
                continue;
            }
            // A one-element array serves as an out parameter; bake sets it above zero when it had
            // to snap the rotation to the nearest angle.
            int[] nearest = {0};
            CubeBaker.Baked baked = ItemModelWriter.bake(c, nearest);
            String name = c.name() == null ? "" : c.name();
            String called = name.isEmpty() ? "a cube" : "cube " + name;
            // A cube out of range is skipped completely, so it never reaches cubes, the JSON, or
            // the full and opaque checks.
            if (outside(baked)) {
                problems.add(new BlockModel.Problem(name, BlockModel.Reason.OUTSIDE, false,
                    called + " reaches further than a block model may (one block past its block on each side); it is left out"));
                continue;
            }
            if (nearest[0] > 0) {
                problems.add(new BlockModel.Problem(name, BlockModel.Reason.ROTATION, true,
                    called + " is turned in a way a block model can't hold; it is shown at the nearest angle it can"));
            }
            cubes.add(baked);
        }
        // Meshes are never baked; they are only reported, by walking every bone from the roots
        // down.
        for (Bone b : m.rootBones()) {
            meshes(b, problems);
        }
        // The model is built at scale 1.0 around (8, 8, 8), the centre of the block in pixels.
        JsonObject made = BoneModelWriter.model(m, new double[]{8, 8, 8}, 1.0, cubes, false, alpha);
        JsonArray elements = new JsonArray();
        for (JsonElement e : made.getAsJsonArray("elements")) {
            // Elements left without faces are dropped
            if (!e.getAsJsonObject().getAsJsonObject("faces").entrySet().isEmpty()) {
                elements.add(e);
            }
        }
        if (options.cullFaces()) {
            elements.forEach(e -> cull(e.getAsJsonObject()));
        }
        // opaque needs every seen cube to be solid, while full needs just one solid cube that
        // fills the block.
        boolean opaque = true;
        boolean full = false;
        for (CubeBaker.Baked c : BoneModelWriter.seen(m, cubes, alpha)) {
            boolean solid = true;
            for (CubeBaker.BakedFace f : c.faces().values()) {
                // A face counts as solid only if its texture index is in range and alpha reports
                // its uv region opaque; an index of -1, for example, makes it not solid.
                solid &= f.texture() >= 0 && f.texture() < m.textures().size()
                    && alpha.opaque(f.texture(), f.uv());
            }
            opaque &= solid;
            // A full cube has six solid faces, no rotation axis, and spans 0 to 16 on every axis.
            full |= solid && c.faces().size() == 6 && c.axis() == null && fills(c);
        }

        // Each texture the model uses is moved under this block's own
        // directory
        Map<String, String> textures = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        JsonObject refs = new JsonObject();
        if (made.has("textures")) {
            for (Map.Entry<String, JsonElement> t : made.getAsJsonObject("textures").entrySet()) {
                String old = t.getValue().getAsString();
                // The texture index is read from the last path segment of the reference; a value
                // ending in /3, for example, becomes ns:block/path/3.
                int index = Integer.parseInt(old.substring(old.lastIndexOf('/') + 1));
                String id = ns + ":block/" + path + "/" + index;
                refs.addProperty(t.getKey(), id);
                textures.put(t.getKey(), id);
                // putIfAbsent writes each texture file once, even when several keys point at the
                // same index.
                files.putIfAbsent("assets/" + ns + "/textures/block/" + path + "/" + index + ".png",
                    m.textures().get(index).png());
            }
        }

        JsonObject root = new JsonObject();
        root.addProperty("parent", "minecraft:block/block");
        // The property is written only to turn ambient occlusion off; otherwise it is left out and
        // the parent's setting applies.
        if (!options.ambientOcclusion()) {
            root.addProperty("ambientocclusion", false);
        }
        root.add("textures", refs);
        root.add("elements", elements);

        String json = GSON.toJson(root);
        Map<String, byte[]> all = new LinkedHashMap<>();
        // LinkedHashMap keeps the model JSON first, followed by the texture files.
        all.put("assets/" + ns + "/models/block/" + path + ".json", json.getBytes(StandardCharsets.UTF_8));
        all.putAll(files);
        // A model with no elements left is never reported as opaque, even though opaque started
        // out true.
        return new BlockModel(ns + ":block/" + path, json, textures, all, problems,
            elements.size(), full, opaque && elements.size() > 0);
    }

    private static void meshes(Bone b, List<BlockModel.Problem> problems) {
        // Hitbox bones report none of their own meshes, but their children are still walked below.
        if (!BoneRoles.isHitbox(b)) {
            for (Mesh mesh : b.meshes()) {
                String name = mesh.name() == null ? "" : mesh.name();
                problems.add(new BlockModel.Problem(name, BlockModel.Reason.MESH, false,
                    (name.isEmpty() ? "a mesh" : "mesh " + name) + " was not turned into cubes; it is left out"));
            }
        }
        b.children().forEach(c -> meshes(c, problems));
    }

    private static boolean outside(CubeBaker.Baked c) {
        for (int i = 0; i < 3; i++) {
            // from may exceed to on an axis, so the true low and high ends are taken.
            double lo = Math.min(c.from()[i], c.to()[i]);
            double hi = Math.max(c.from()[i], c.to()[i]);
            // Compared after the model writer's rounding
            if (BoneModelWriter.round(lo) < MIN || BoneModelWriter.round(hi) > MAX) {
                return true;
            }
        }
        return false;
    }

    private static boolean fills(CubeBaker.Baked c) {
        for (int i = 0; i < 3; i++) {
            // Each axis must run from 0 to 16 within EPS; from may exceed to on an axis, so the
            // true low and high ends are taken.
            double lo = Math.min(c.from()[i], c.to()[i]);
            double hi = Math.max(c.from()[i], c.to()[i]);
            if (Math.abs(lo) > EPS || Math.abs(hi - 16) > EPS) {
                return false;
            }
        }
        return true;
    }

    private static void cull(JsonObject element) {
        // Rotated elements never get a cullface.
        if (element.has("rotation")) {
            return;
        }
        JsonArray from = element.getAsJsonArray("from");
        JsonArray to = element.getAsJsonArray("to");
        for (Map.Entry<String, JsonElement> face : element.getAsJsonObject("faces").entrySet()) {
            // The face key's position in FACE_KEYS gives its direction index, and axisOf maps that
            // index to its axis.
            int d = List.of(BoneModelWriter.FACE_KEYS).indexOf(face.getKey());
            int axis = CubeBaker.axisOf(d);
            // Faces that sit at the high end of their axis
            boolean high = d == 1 || d == 2 || d == 4;
            double a = from.get(axis).getAsDouble();
            double b = to.get(axis).getAsDouble();
            // A face is culled only if the element stays inside the block on
            // the other two axes
            boolean within = true;
            for (int i = 0; i < 3; i++) {
                double lo = Math.min(from.get(i).getAsDouble(), to.get(i).getAsDouble());
                double hi = Math.max(from.get(i).getAsDouble(), to.get(i).getAsDouble());
                // The face's own axis is skipped here; its position is tested on the next line.
                within &= i == axis || (lo >= 0 && hi <= 16);
            }
            // Example: an element running from 0 to 8 on the face's axis gets a cullface on its
            // low face at 0, but none on its high face at 8.
            if (within && (high ? Math.max(a, b) == 16 : Math.min(a, b) == 0)) {
                face.getValue().getAsJsonObject().addProperty("cullface", face.getKey());
            }
        }
    }
}
