/*
 * Loads the test models folder once, as the plugin loads its own, collecting every log line in a
 * shared list. The tests then read that single library and log: one model per Blockbench format, a
 * broken file that is skipped, a texture that is half clear, and a mesh turned into cubes. No test
 * reloads anything, so the order the tests run in does not matter.
 */
package dev.zenlenix.bench.model;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ModelLibrary.load over src/test/resources/models, as the plugin loads its models folder. */
class ModelLibraryTest {

    /**
     * Filled only during load; the tests just search it, and print it when an assertion fails.
     */
    static final List<String> log = new ArrayList<>();
    static ModelLibrary lib;

    @BeforeAll
    static void load() throws Exception {
        lib = ModelLibrary.load(Path.of(ModelLibraryTest.class.getResource("/models").toURI()), log::add);
    }

    @Test
    void everyFormatLoadsWithBonesCubesAndAnimation() {
        // Each test file is named after its format, and each holds a root bone "body" with one
        // cube and a "spin" animation.
        Map.of("free", ModelFormat.GENERIC, "modded_entity", ModelFormat.MODDED_ENTITY,
                "bedrock", ModelFormat.BEDROCK_ENTITY, "bedrock_block", ModelFormat.BEDROCK_BLOCK,
                "java_block", ModelFormat.JAVA_BLOCK).forEach((name, format) -> {
            Model m = lib.get(name).orElseThrow();
            assertEquals(format, m.format(), name);
            assertEquals("body", m.rootBones().get(0).name(), name);
            assertEquals(1, m.rootBones().get(0).cubes().size(), name);
            // Java block models carry no animations; the others keep the spin keyframes.
            Animation spin = m.animations().get("spin");
            if (format == ModelFormat.JAVA_BLOCK) assertNull(spin, name);
            else assertEquals(2, spin.byBone().get("b1").get(Channel.ROTATION).size(), name);
        });
        assertTrue(log.contains("Loaded free (Generic, 1 bone, 1 animation)"), log::toString);
    }

    @Test
    void brokenFileIsSkippedWithItsMessage() {
        // The unreadable file is left out of the library and logged, without failing the whole
        // load.
        assertTrue(lib.get("broken").isEmpty());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Skipped broken.bbmodel: Model 'broken' could not be read")),
                log::toString);
    }

    @Test
    void embeddedTextureTellsClearFromOpaque() {
        // half_clear.png: left column opaque, right column clear, on a 16x16 uv.
        TextureAlpha alpha = TextureAlpha.of(lib.get("textured").orElseThrow());
        // A rectangle counts as opaque or as clear only when every texel in it is; the full
        // texture is therefore neither.
        assertTrue(alpha.opaque(0, new double[]{0, 0, 8, 16}));
        assertTrue(alpha.clear(0, new double[]{8, 0, 16, 16}));
        assertFalse(alpha.clear(0, new double[]{0, 0, 16, 16}));
        assertFalse(alpha.opaque(0, new double[]{0, 0, 16, 16}));
    }

    @Test
    void meshBecomesCubesInAPartBone() {
        Bone body = lib.get("mesh").orElseThrow().rootBones().get(0);
        // The converted mesh leaves the root bone and becomes cubes in a child part bone that
        // takes the mesh's name, pivot and rotation.
        assertTrue(body.meshes().isEmpty());
        Bone part = body.children().get(0);
        assertTrue(part.part());
        assertEquals("sheet", part.name());
        assertArrayEquals(new double[]{8, 0, 8}, part.pivot());
        assertArrayEquals(new double[]{0, 45, 0}, part.rotation());
        // The 4x4 sheet at x 8..12, z 8 keeps only the half over the opaque texels.
        Set<List<Double>> at = new HashSet<>();
        for (Cube c : part.cubes()) {
            at.add(List.of(c.from()[0], c.from()[1], c.from()[2]));
            // At voxel size 1.0, each cube is one unit wide and keeps the mesh's texture 0 on its
            // north face.
            assertEquals(1.0, c.to()[0] - c.from()[0]);
            assertEquals(0, c.faces().get("north").texture());
            // Faces between two voxels are left out.
            assertEquals(c.from()[0] == 8, c.faces().containsKey("west"));
        }
        Set<List<Double>> expected = new HashSet<>();
        // Two columns, x 8 and 9, over rows y 0 to 3 at z 8 make the 8 cubes; the clear half, x 10
        // and 11, is gone.
        for (double y = 0; y < 4; y++) for (double x = 8; x < 10; x++) expected.add(List.of(x, y, 8.0));
        assertEquals(expected, at);
        assertTrue(log.contains("mesh: 1 mesh (1 face) turned into 8 cubes at voxel size 1.0; 8 clear voxels dropped"),
                log::toString);
        assertEquals("1 mesh as 8 cubes", lib.meshReport("mesh").listNote());
    }
}
