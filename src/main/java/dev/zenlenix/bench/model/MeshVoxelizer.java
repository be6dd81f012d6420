/*
 * Turns the polygon meshes of a model into cubes, since a resource pack can only draw boxes.
 * apply walks the bone tree and voxelizes each mesh: every face is cut into triangles and sampled
 * on a grid finer than the voxel size, each sample marks the voxel cell it falls in, and the face
 * with the most samples in a cell gives that voxel its texture and the mean uv of those samples.
 * Voxels whose texel is fully transparent are dropped, faces between two voxels are left out and
 * a voxel with no face left is not made. The cubes of one mesh go into a new part bone under the
 * mesh's bone, pivoting on the mesh origin with the mesh rotation, so they move as the mesh did.
 * A model that would need more than MAX_CUBES cubes is voxelized again at twice the size, up to
 * 4 pixels. The Report says what happened, for the console and for /hyperbench list.
 */
package dev.zenlenix.bench.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Mesh to cube conversion. */
public final class MeshVoxelizer {

    /** Above this many cubes in one model the voxel size is doubled. */
    static final int MAX_CUBES = 4096;
    private static final String[] FACES = {"north", "east", "south", "west", "up", "down"};
    // The neighbour cell each face looks at, in FACES order.
    private static final int[][] STEPS = {{0, 0, -1}, {1, 0, 0}, {0, 0, 1}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

    private MeshVoxelizer() {
    }

    /**
     * @param convert   whether meshes are turned into cubes at all
     * @param voxelSize edge of one voxel in Blockbench pixels; brought into 0.25..4.0 (NaN gives 1)
     */
    public record Options(boolean convert, double voxelSize) {
        public static final Options DEFAULT = new Options(true, 1.0);

        public Options {
            voxelSize = Double.isNaN(voxelSize) ? 1.0 : Math.max(0.25, Math.min(4.0, voxelSize));
        }
    }

    /** The model with its meshes converted, and what the conversion did. */
    public record Result(Model model, Report report) {
    }

    /**
     * What became of a model's meshes.
     *
     * @param meshes     meshes found
     * @param converted  meshes turned into cubes; the others are still meshes
     * @param lines      problems worth a console line, such as "error: …"
     * @param off        conversion was switched off (meshes.convert false)
     * @param hasCubes   the model has ordinary cubes besides its meshes
     * @param askedSize  the configured voxel size
     * @param voxelSize  the voxel size used, larger when the asked one gave too many cubes
     * @param faces      mesh faces voxelized
     * @param cubes      cubes made
     * @param untextured mesh faces without a texture, left out
     * @param clear      voxels dropped because their texel is fully transparent
     */
    public record Report(int meshes, int converted, List<String> lines, boolean off, boolean hasCubes,
                         double askedSize, double voxelSize, int faces, int cubes, int untextured, int clear) {
        /** A model without meshes: nothing to say. */
        public static final Report NONE = new Report(0, 0, List.of(), false, false, 1.0, 1.0, 0, 0, 0, 0);

        public Report {
            lines = List.copyOf(lines);
        }

        /** The console line logged after the model's "Loaded" line, or null without meshes. */
        public String consoleLine(String model) {
            if (meshes == 0) return null;
            StringBuilder sb = new StringBuilder(model).append(": ");
            if (off) {
                sb.append(plural(meshes, "mesh")).append(" not converted (meshes.convert is false); meshes are not shown");
            } else {
                sb.append(converted == meshes ? "" : converted + " of ").append(plural(meshes, "mesh")).append(" (")
                        .append(plural(faces, "face")).append(") turned into ").append(plural(cubes, "cube"))
                        .append(" at voxel size ").append(voxelSize);
                if (voxelSize != askedSize) {
                    sb.append(" (").append(askedSize).append(" gave over ").append(MAX_CUBES).append(" cubes)");
                }
                if (untextured > 0) sb.append("; ").append(plural(untextured, "face")).append(" without texture left out");
                if (clear > 0) sb.append("; ").append(plural(clear, "clear voxel")).append(" dropped");
            }
            for (String line : lines) sb.append("; ").append(line);
            if (!hasCubes && converted == 0) sb.append("; the model has nothing to show");
            return sb.toString();
        }

        /** The short note for the model's /hyperbench list line, or null without meshes. */
        public String listNote() {
            if (meshes == 0) return null;
            String note = off ? plural(meshes, "mesh") + " not converted"
                    : (converted == meshes ? "" : converted + " of ") + plural(meshes, "mesh") + " as "
                    + plural(cubes, "cube") + (lines.isEmpty() ? "" : ", see console");
            return !hasCubes && converted == 0 ? note + ", nothing to show" : note;
        }

        private static String plural(int n, String word) {
            return n + " " + word + (n == 1 ? "" : word.endsWith("sh") ? "es" : "s");
        }
    }

    /** Running totals of one pass over a model. */
    private static final class Tally {
        final TextureAlpha alpha;
        final double size;
        final List<String> lines = new ArrayList<>();
        int meshes;
        int converted;
        int faces;
        int cubes;
        int untextured;
        int clear;

        Tally(TextureAlpha alpha, double size) {
            this.alpha = alpha;
            this.size = size;
        }
    }

    private record Cell(int x, int y, int z) {
        Cell step(int[] d) { return new Cell(x + d[0], y + d[1], z + d[2]); }
    }

    /** Converts the meshes of {@code model} as {@code options} say. */
    public static Result apply(Model model, Options options) {
        Tally count = new Tally(null, options.voxelSize());
        boolean hasCubes = walk(model.rootBones(), count);
        if (count.meshes == 0) return new Result(model, Report.NONE);
        if (!options.convert()) {
            return new Result(model, new Report(count.meshes, 0, List.of(), true, hasCubes,
                    options.voxelSize(), options.voxelSize(), 0, 0, 0, 0));
        }
        double size = options.voxelSize();
        while (true) {
            Tally t = new Tally(TextureAlpha.of(model), size);
            List<Bone> roots = new ArrayList<>();
            for (Bone b : model.rootBones()) roots.add(convert(b, t));
            if (t.cubes > MAX_CUBES && size < 4.0) {
                size = Math.min(4.0, size * 2);
                continue;
            }
            Model out = new Model(model.name(), model.format(), model.resolutionWidth(), model.resolutionHeight(),
                    model.textures(), roots, model.animations(), model.notes(), model.locators(), model.display());
            return new Result(out, new Report(count.meshes, t.converted, t.lines, false, hasCubes,
                    options.voxelSize(), size, t.faces, t.cubes, t.untextured, t.clear));
        }
    }

    // Counts meshes into t; true when some bone has cubes.
    private static boolean walk(List<Bone> bones, Tally t) {
        boolean cubes = false;
        for (Bone b : bones) {
            t.meshes += b.meshes().size();
            cubes |= !b.cubes().isEmpty() | walk(b.children(), t);
        }
        return cubes;
    }

    // The bone with each mesh that gave cubes replaced by a part bone holding them.
    private static Bone convert(Bone b, Tally t) {
        List<Bone> kids = new ArrayList<>();
        for (Bone c : b.children()) kids.add(convert(c, t));
        List<Mesh> left = new ArrayList<>();
        for (Mesh m : b.meshes()) {
            List<Cube> cubes = voxelize(m, t);
            if (cubes.isEmpty()) {
                left.add(m);
                t.lines.add("mesh '" + m.name() + "' gave no cubes and is left out");
            } else {
                t.converted++;
                kids.add(new Bone(m.uuid(), m.name(), m.origin(), m.rotation(), cubes, List.of(), List.of(), true));
            }
        }
        return new Bone(b.uuid(), b.name(), b.pivot(), b.rotation(), b.cubes(), kids, left, b.part());
    }

    private static List<Cube> voxelize(Mesh m, Tally t) {
        double s = t.size;
        double[] o = m.origin();
        // Vertices in bone space before the mesh rotation, which the part bone applies.
        Map<String, double[]> positions = new HashMap<>();
        double[] centre = new double[3];
        m.vertices().forEach((k, v) -> {
            double[] p = {o[0] + v[0], o[1] + v[1], o[2] + v[2]};
            positions.put(k, p);
            for (int i = 0; i < 3; i++) centre[i] += p[i] / m.vertices().size();
        });
        // cell -> face index -> {samples, u sum, v sum}
        Map<Cell, Map<Integer, double[]>> hits = new LinkedHashMap<>();
        List<Mesh.MeshFace> faces = m.faces();
        for (int fi = 0; fi < faces.size(); fi++) {
            Mesh.MeshFace f = faces.get(fi);
            if (f.texture() < 0) {
                t.untextured++;
                continue;
            }
            t.faces++;
            List<String> vs = f.vertices();
            // Every triangle of the face's corners: a quad's area is covered whatever order its
            // corners are listed in.
            for (int a = 0; a < vs.size(); a++) for (int b = a + 1; b < vs.size(); b++) for (int c = b + 1; c < vs.size(); c++) {
                sample(positions.get(vs.get(a)), positions.get(vs.get(b)), positions.get(vs.get(c)), f.uv().get(vs.get(a)),
                        f.uv().get(vs.get(b)), f.uv().get(vs.get(c)), s, centre, hits, fi);
            }
        }
        // The texture and uv point of each voxel, from the face that hit it most.
        Map<Cell, double[]> kept = new LinkedHashMap<>();
        hits.forEach((cell, byFace) -> {
            int best = -1;
            for (var e : byFace.entrySet()) if (best < 0 || e.getValue()[0] > byFace.get(best)[0]) best = e.getKey();
            double[] h = byFace.get(best);
            int tex = faces.get(best).texture();
            double[] uv = {h[1] / h[0], h[2] / h[0], h[1] / h[0], h[2] / h[0]};
            if (t.alpha.clear(tex, uv)) t.clear++;
            else kept.put(cell, new double[]{tex, uv[0], uv[1]});
        });
        List<Cube> out = new ArrayList<>();
        kept.forEach((cell, look) -> {
            Map<String, Face> shown = new LinkedHashMap<>();
            for (int i = 0; i < FACES.length; i++) {
                if (!kept.containsKey(cell.step(STEPS[i]))) {
                    shown.put(FACES[i], new Face(new double[]{look[1], look[2], look[1], look[2]}, (int) look[0], 0));
                }
            }
            if (shown.isEmpty()) return;
            double[] from = {cell.x() * s, cell.y() * s, cell.z() * s};
            out.add(new Cube(m.uuid() + "-" + out.size(), m.name(), from,
                    new double[]{from[0] + s, from[1] + s, from[2] + s}, o, new double[3], 0, shown));
        });
        t.cubes += out.size();
        return out;
    }

    // Marks the cells a triangle passes through, on a sample grid at most half a voxel apart.
    private static void sample(double[] a, double[] b, double[] c, double[] ua, double[] ub, double[] uc,
                               double s, double[] centre, Map<Cell, Map<Integer, double[]>> hits, int face) {
        double longest = Math.max(dist(a, b), Math.max(dist(a, c), dist(b, c)));
        int n = Math.max(1, (int) Math.ceil(longest / (s / 2)));
        for (int i = 0; i <= n; i++) {
            for (int j = 0; i + j <= n; j++) {
                double wb = (double) i / n;
                double wc = (double) j / n;
                int[] cell = new int[3];
                for (int k = 0; k < 3; k++) {
                    double p = a[k] + (b[k] - a[k]) * wb + (c[k] - a[k]) * wc;
                    // A point on a cell border goes to the side of the mesh centre, so a mesh box
                    // from 0 to 4 fills cells 0..3, not 0..4.
                    p += Math.signum(centre[k] - p) * 1e-4;
                    cell[k] = (int) Math.floor(p / s);
                }
                double[] h = hits.computeIfAbsent(new Cell(cell[0], cell[1], cell[2]), x -> new HashMap<>())
                        .computeIfAbsent(face, x -> new double[3]);
                h[0]++;
                h[1] += ua[0] + (ub[0] - ua[0]) * wb + (uc[0] - ua[0]) * wc;
                h[2] += ua[1] + (ub[1] - ua[1]) * wb + (uc[1] - ua[1]) * wc;
            }
        }
    }

    private static double dist(double[] p, double[] q) {
        return Math.sqrt((p[0] - q[0]) * (p[0] - q[0]) + (p[1] - q[1]) * (p[1] - q[1]) + (p[2] - q[2]) * (p[2] - q[2]));
    }
}
