/*
 * Checks how MeshVoxelizer.Options brings the voxel size into range, that turning conversion off
 * passes the model through unchanged with a note, and that a mesh needing too many cubes doubles
 * the voxel size until the count fits, which the report then explains.
 */
package dev.zenlenix.bench.model;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MeshVoxelizerTest {

    @Test
    void optionsBringVoxelSizeIntoRange() {
        assertEquals(new MeshVoxelizer.Options(true, 1.0), MeshVoxelizer.Options.DEFAULT);
        assertEquals(0.25, new MeshVoxelizer.Options(true, 0.25).voxelSize());
        assertEquals(4.0, new MeshVoxelizer.Options(true, 4.0).voxelSize());
        // Sizes below 0.25 or above 4 are held at those bounds, and NaN falls back to the default
        // of 1.0.
        assertEquals(0.25, new MeshVoxelizer.Options(true, 0.1).voxelSize());
        assertEquals(4.0, new MeshVoxelizer.Options(true, 10).voxelSize());
        assertEquals(1.0, new MeshVoxelizer.Options(true, Double.NaN).voxelSize());
    }

    @Test
    void convertOffLeavesMeshes() throws Exception {
        Path file = Path.of(getClass().getResource("/models/mesh.bbmodel").toURI());
        Model m = BbModelReader.read("mesh", Files.readString(file, StandardCharsets.UTF_8), null);
        MeshVoxelizer.Result r = MeshVoxelizer.apply(m, new MeshVoxelizer.Options(false, 1.0));
        // With conversion off, the same Model instance comes back and its mesh stays on the root
        // bone.
        assertSame(m, r.model());
        assertEquals(1, r.model().rootBones().get(0).meshes().size());
        assertEquals("1 mesh not converted, nothing to show", r.report().listNote());
    }

    @Test
    void tooManyCubesDoublesTheVoxelSize() {
        // A 30x30 triangle: 7260 voxels at 0.25 is over the limit, 1830 at 0.5 is not.
        double[] uv = {0, 0};
        // The same triangle twice: the front face uses texture 0 and the reverse uses -1, so the
        // report counts the reverse as a face without texture.
        Mesh sheet = new Mesh("m", "sheet", new double[3], new double[3],
                Map.of("a", new double[]{0, 0, 0}, "b", new double[]{30, 0, 0}, "c", new double[]{30, 30, 0}),
                List.of(new Mesh.MeshFace(List.of("a", "b", "c"), Map.of("a", uv, "b", uv, "c", uv), 0),
                        new Mesh.MeshFace(List.of("a", "c", "b"), Map.of("a", uv, "b", uv, "c", uv), -1)));
        Model m = new Model("big", ModelFormat.GENERIC, 16, 16, List.of(), List.of(new Bone("b", "b",
                new double[3], new double[3], List.of(), List.of(), List.of(sheet), false)), Map.of(), List.of());
        MeshVoxelizer.Report r = MeshVoxelizer.apply(m, new MeshVoxelizer.Options(true, 0.25)).report();
        assertEquals(0.5, r.voxelSize());
        // At 0.5 each 30-unit leg spans 60 voxels, and the rows of the triangle hold 1 to 60
        // cubes: 60 times 61 over 2 is 1830.
        assertEquals(60 * 61 / 2, r.cubes());
        assertEquals("big: 1 mesh (1 face) turned into 1830 cubes at voxel size 0.5 (0.25 gave over 4096 cubes);"
                + " 1 face without texture left out", r.consoleLine("big"));
    }
}
