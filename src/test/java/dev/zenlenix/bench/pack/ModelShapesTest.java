/*
 * Builds models from one helper that makes cubes with all six faces and another that gives a model
 * its single texture, then checks three uses of the geometry. Block export keeps what a block
 * model can hold and reports the rest. Model bounds agree with PartPicker and PoseSolver whether a
 * turn sits on the cube or on its bone. The item model is centred, and its display translations
 * are adjusted to match.
 */
package dev.zenlenix.bench.pack;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.zenlenix.bench.anim.PoseSolver;
import dev.zenlenix.bench.api.BlockModel;
import dev.zenlenix.bench.api.BlockModelOptions;
import dev.zenlenix.bench.api.ModelBounds;
import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.Cube;
import dev.zenlenix.bench.model.DisplayTransform;
import dev.zenlenix.bench.model.Face;
import dev.zenlenix.bench.model.Mesh;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.ModelFormat;
import dev.zenlenix.bench.model.Texture;
import dev.zenlenix.bench.world.PartPicker;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class ModelShapesTest {

    /** A 2x2 opaque PNG. */
    static final byte[] RED = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAYAAABytg0kAAAAEUlEQVR42mM4"
            + "YWT0H4QZYAwATNQIrdCA91QAAAAASUVORK5CYII=");

    /**
     * Every face in BoneModelWriter.FACE_KEYS gets the full 0..16 uv on texture 0, with inflate 0;
     * rotation holds the x, y and z angles.
     */
    static Cube cube(String name, double[] from, double[] to, double[] origin, double... rotation) {
        Map<String, Face> faces = new LinkedHashMap<>();
        for (String k : BoneModelWriter.FACE_KEYS) faces.put(k, new Face(new double[] {0, 0, 16, 16}, 0, 0));
        return new Cube(name, name, from, to, origin, rotation, 0, faces);
    }

    static Model model(Bone... roots) {
        return new Model("m", ModelFormat.GENERIC, 16, 16, List.of(new Texture("red", RED)), List.of(roots),
                Map.of(), List.of());
    }

    @Test
    void blockModelKeepsWhatABlockCanHoldAndListsTheRest() {
        var mesh = new Mesh("mesh", "blob", new double[3], new double[3], Map.of(), List.of());
        Model m = model(new Bone("b", "base", new double[3], new double[3], List.of(
                cube("full", new double[] {-8, 0, -8}, new double[] {8, 16, 8}, new double[3], 0, 0, 0),
                cube("tilt", new double[] {-2, 16, -2}, new double[] {2, 20, 2}, new double[] {0, 16, 0}, 30, 0, 0),
                cube("far", new double[] {-8, 0, 24}, new double[] {-6, 2, 26}, new double[3], 0, 0, 0)),
                List.of(), List.of(mesh), false));

        // The id is the namespace and path given, under block/.
        BlockModel bm = ModelShapes.blockModel(m, BlockModelOptions.of("demo").withPath("crate"));
        assertEquals("demo:block/crate", bm.id());
        // The 30 degree tilt is still shown, at an angle a block allows, while the cube far
        // outside the block and the mesh are dropped.
        assertEquals(List.of("tilt ROTATION true", "far OUTSIDE false", "blob MESH false"),
                bm.problems().stream().map(p -> p.cube() + " " + p.reason() + " " + p.shown()).toList());
        // One JSON file plus one texture per index, both under the given namespace and path.
        assertEquals(List.of("assets/demo/models/block/crate.json", "assets/demo/textures/block/crate/0.png"),
                List.copyOf(bm.files().keySet()));
        // The cube filling the whole block makes it a full, opaque block.
        assertTrue(bm.fullCube() && bm.opaque());
        var elements = JsonParser.parseString(bm.json()).getAsJsonObject().getAsJsonArray("elements");
        assertEquals(2, elements.size());
        JsonObject full = elements.get(0).getAsJsonObject(), tilt = elements.get(1).getAsJsonObject();
        // The model's origin stands on the block's bottom centre.
        assertEquals("[0.0,0.0,0.0][16.0,16.0,16.0]", full.get("from") + "" + full.get("to"));
        // Lying on the bottom of the block, the down face gets a cullface.
        assertEquals("down", full.getAsJsonObject("faces").getAsJsonObject("down").get("cullface").getAsString());
        // The 30 degree tilt is written as 22.5, and its origin 0,16,0 moves to 8,16,8.
        assertEquals("{\"angle\":22.5,\"axis\":\"x\",\"origin\":[8.0,16.0,8.0]}", tilt.get("rotation").toString());

        // The tilted cube's top edge turns 30 degrees about x: 16 + 4 cos 30 + 2 sin 30 pixels.
        assertEquals(new ModelBounds(-0.5, 0, -0.5, 0.5, 1.279006, 1.625), ModelShapes.bounds(m));
    }

    @Test
    void cubeAndBoneRotationsAgreeWithPartPickerAndPoseSolver() {
        // The same three-axis turn about the same origin, set once on the cube and once on its
        // bone.
        double[] from = {1, 2, 3}, to = {5, 7, 4}, origin = {2, 3, 1}, turn = {25, -40, 70};
        // A cube turned on all three axes, and the same turn on its bone instead.
        Model turnedCube = model(new Bone("b", "b", new double[3], new double[3],
                List.of(cube("c", from, to, origin, turn)), List.of()));
        Model turnedBone = model(new Bone("b", "b", origin, turn,
                List.of(cube("c", from, to, origin, 0, 0, 0)), List.of()));

        var box = PartPicker.boxes(turnedCube).get(0);
        var pose = PoseSolver.solve(turnedBone, null).get("b");
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE}, max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Bits 0, 1 and 2 of corner choose from or to on x, y and z; each corner is taken relative
        // to the origin and divided by 16 into blocks before the pose moves it.
        for (int corner = 0; corner < 8; corner++) {
            var p = pose.transformPosition(new Vector3f(
                    (float) (((corner & 1) == 0 ? from[0] : to[0]) - origin[0]) / 16,
                    (float) (((corner & 2) == 0 ? from[1] : to[1]) - origin[1]) / 16,
                    (float) (((corner & 4) == 0 ? from[2] : to[2]) - origin[2]) / 16));
            min[0] = Math.min(min[0], p.x); min[1] = Math.min(min[1], p.y); min[2] = Math.min(min[2], p.z);
            max[0] = Math.max(max[0], p.x); max[1] = Math.max(max[1], p.y); max[2] = Math.max(max[2], p.z);
        }
        // Both models' bounds must match the picker's box and the posed corners to within 1e-5.
        for (Model m : List.of(turnedCube, turnedBone)) {
            ModelBounds b = ModelShapes.bounds(m);
            double[] got = {b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()};
            for (int i = 0; i < 3; i++) {
                assertEquals(box.min()[i], got[i], 1e-5);
                assertEquals(box.max()[i], got[i + 3], 1e-5);
                assertEquals(min[i], got[i], 1e-5);
                assertEquals(max[i], got[i + 3], 1e-5);
            }
        }
    }

    @Test
    void itemModelIsCentredAndItsDisplayFollows() {
        // In the model's own pixels x 0..8, y 0..8, z 0..16: moved by (-4, -4, 0) to the item centre.
        Model m = new Model("m", ModelFormat.JAVA_BLOCK, 16, 16, List.of(new Texture("red", RED)),
                List.of(new Bone("b", "b", new double[3], new double[3], List.of(cube("c", new double[3],
                        new double[] {8, 8, 16}, new double[3], 0, 0, 0)), List.of())), Map.of(), List.of(), List.of(),
                Map.of("gui", DisplayTransform.of(new double[] {0, 90, 0}, new double[] {1, 2, 3}, 0.5),
                        "thirdperson_lefthand", DisplayTransform.of(new double[3], new double[3], 1)));
        var item = JsonParser.parseString(ItemModelWriter.write(m).json()).getAsJsonObject();
        var e = item.getAsJsonArray("elements").get(0).getAsJsonObject();
        // The 0..8 extent on x and y is moved by -4... by 4 so it sits centred on the 16-pixel
        // item, giving 4..12; z already spans 0..16.
        assertEquals("[4.0,4.0,0.0][12.0,12.0,16.0]", e.get("from") + "" + e.get("to"));
        var display = item.getAsJsonObject("display");
        // gui: (1, 2, 3) + Ry(90)·0.5·(-4, -4, 0); the left hand is mirrored on x by the game.
        assertEquals("[1.0,0.0,5.0]", display.getAsJsonObject("gui").get("translation").toString());
        // At scale 1 with no turn, the shift (-4, -4, 0) is mirrored on x to (4, -4, 0).
        assertEquals("[4.0,-4.0,0.0]", display.getAsJsonObject("thirdperson_lefthand").get("translation").toString());
        assertEquals(new ModelShapes.ItemShape(1, 0.25, 0.25, 0.5), ModelShapes.itemShape(m));
    }
}
