/*
 * Builds one bone holding two flat planes, an inflated cube turned on z, and a cube turned on two
 * axes, writes it with BoneModelWriter and checks the element JSON. It shows how flat faces gain a
 * mirrored back face, how inflate and the writer's offset move from and to, and which cubes go to
 * the free list instead.
 */
package dev.zenlenix.bench.pack;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.Cube;
import dev.zenlenix.bench.model.Face;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.ModelFormat;
import dev.zenlenix.bench.model.Texture;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** CubeBaker through the bone models it feeds. */
class CubeBakerTest {

    /**
     * A cube from the origin to the given corner with one face on texture 0; a zero in the corner
     * makes it flat.
     */
    static Cube plane(String name, double[] to, String face, double[] uv, int rotation) {
        return new Cube(name, name, new double[3], to, new double[3], new double[3], 0,
                Map.of(face, new Face(uv, 0, rotation)));
    }

    static JsonObject face(JsonObject element, String key) {
        return element.getAsJsonObject("faces").getAsJsonObject(key);
    }

    @Test
    void bakesRotationsInflateAndBackFaces() {
        // Built again to set an inflate of 0.5, since the cube helper always passes 0.
        Cube inflated = ModelShapesTest.cube("inflated", new double[3], new double[] {2, 2, 2}, new double[3], 0, 0, -45);
        inflated = new Cube("inflated", "inflated", inflated.from(), inflated.to(), inflated.origin(),
                inflated.rotation(), 0.5, inflated.faces());
        Bone bone = new Bone("b", "b", new double[3], new double[3], List.of(
                plane("side", new double[] {4, 2, 0}, "north", new double[] {0, 0, 4, 2}, 90),
                plane("flat", new double[] {4, 0, 4}, "up", new double[] {0, 0, 4, 4}, 0),
                inflated,
                ModelShapesTest.cube("twice", new double[3], new double[] {1, 1, 1}, new double[3], 10, 0, 10)),
                List.of());
        Model m = new Model("m", ModelFormat.GENERIC, 16, 16,
                List.of(new Texture("red", ModelShapesTest.RED, 0, 0, true)), List.of(bone), Map.of(), List.of());

        var bm = BoneModelWriter.write(m, bone);
        var elements = JsonParser.parseString(bm.json()).getAsJsonObject().getAsJsonArray("elements");
        // Three elements, because the cube turned on two axes goes to the free list.
        assertEquals(3, elements.size());
        // Flat double-sided faces get their mirror image on the other side.
        JsonObject side = elements.get(0).getAsJsonObject(), flat = elements.get(1).getAsJsonObject();
        // The north face's uv 0,0,4,2 flips on u for the south side, and its rotation 90 becomes
        // 360 - 90 = 270.
        assertEquals("[4.0,0.0,0.0,2.0]", face(side, "south").get("uv").toString());
        assertEquals(270, face(side, "south").get("rotation").getAsInt());
        // The down face flips on v instead, and a rotation of 0 is left out of the JSON.
        assertEquals("[0.0,4.0,4.0,0.0]", face(flat, "down").get("uv").toString());
        assertFalse(face(flat, "down").has("rotation"));
        JsonObject turned = elements.get(2).getAsJsonObject();
        // 0..2 grows by 0.5 on each side to -0.5..2.5, then the writer's offset of 8 gives
        // 7.5..10.5.
        assertEquals("[7.5,7.5,7.5][10.5,10.5,10.5]", turned.get("from") + "" + turned.get("to"));
        // The -45 degree turn on z is kept, with its origin moved by the same 8.
        assertEquals("{\"angle\":-45.0,\"axis\":\"z\",\"origin\":[8.0,8.0,8.0]}", turned.get("rotation").toString());
        // Two turned axes fit no element: the cube is written on its own.
        assertEquals(List.of("twice"), bm.free().stream().map(BoneModelWriter.FreeCube::key).toList());
    }
}
