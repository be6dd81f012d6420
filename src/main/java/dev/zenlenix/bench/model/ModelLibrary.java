/*
 * Discovers .bbmodel files under a folder, parses each with BbModelReader, runs MeshVoxelizer over
 * it and keeps models and mesh reports in two tables keyed by the lower-cased file name. load
 * walks the tree with Collector, sorts the paths, groups them by name so clashing names are
 * dropped together, then loads each remaining file, logging successes and every failure instead of
 * throwing. A model whose mesh conversion throws is still kept, with a report built by failed().
 * Once load returns the tables are never written again; get, meshReport and all only read them.
 */
package dev.zenlenix.bench.model;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Loads {@code .bbmodel} files from a folder.
 */
public final class ModelLibrary {

    /**
     * Used both to match files, ignoring case, and to strip the ending by length when deriving a
     * model name.
     */
    private static final String EXTENSION = ".bbmodel";

    /**
     * Keys are lower-cased file names without the extension; every lookup lower-cases its argument
     * to match.
     */
    private final Map<String, Model> models;
    // Keyed like models; one report for every loaded model.
    private final Map<String, MeshVoxelizer.Report> meshReports;

    /**
     * Only load builds instances, so both maps are always filled together.
     */
    private ModelLibrary(Map<String, Model> models, Map<String, MeshVoxelizer.Report> meshReports) {
        this.models = models;
        this.meshReports = meshReports;
    }

    /**
     * Loads with the default mesh options.
     *
     * @see #load(Path, Consumer, MeshVoxelizer.Options)
     */
    public static ModelLibrary load(Path folder, Consumer<String> log) {
        return load(folder, log, MeshVoxelizer.Options.DEFAULT);
    }

    /**
     * Loads every {@code .bbmodel} file under {@code folder}, searched recursively.
     * Problems are reported through {@code log} one line at a time rather than thrown: one broken model
     * file must not cost the working ones.
     * A missing folder is created and the library is then empty.
     */
    public static ModelLibrary load(Path folder, Consumer<String> log, MeshVoxelizer.Options meshOptions) {
        // Both tables keep insertion order, which follows the sorted paths, so all() lists models
        // in that order.
        Map<String, Model> loaded = new LinkedHashMap<>();
        Map<String, MeshVoxelizer.Report> reports = new LinkedHashMap<>();

        // A fresh or uncreatable folder holds no models, so the library returns empty either way;
        // a creation failure is only logged.
        if (!Files.isDirectory(folder)) {
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                log.accept("Could not create the models folder "
                        + folder + ": " + oneLine(e.getMessage()));
            }
            return new ModelLibrary(loaded, reports);
        }

        List<Path> files = new ArrayList<>();
        try {
            // Single unreadable entries are handled by Collector and the walk continues; if the
            // walk itself fails, the files gathered so far are still loaded.
            Files.walkFileTree(folder, new Collector(folder, files, log));
        } catch (IOException e) {
            log.accept("Could not read the models folder "
                    + folder + ": " + oneLine(e.getMessage()));
        }
        // Sorting makes load order and duplicate messages repeatable whatever order the file
        // system lists entries in.
        Collections.sort(files);

        // Group by the name they would take, so duplicates can be refused before
        // either one touches the model table: neither is allowed to win.
        Map<String, List<Path>> byName = new LinkedHashMap<>();
        for (Path file : files) {
            String fileName = file.getFileName().toString();
            // Collector only accepts names ending in the extension in any case, so dropping its
            // length is exact: "Dragon.BBMODEL" becomes "dragon".
            String name = fileName.substring(0, fileName.length() - EXTENSION.length())
                    .toLowerCase(Locale.ROOT);
            // Because of the lower-casing, "Dragon.bbmodel" and "sub/dragon.bbmodel" land in the
            // same group.
            byName.computeIfAbsent(name, k -> new ArrayList<>()).add(file);
        }

        for (Map.Entry<String, List<Path>> entry : byName.entrySet()) {
            String name = entry.getKey();
            List<Path> paths = entry.getValue();
            // Every clashing file is skipped, not just the later one, and one log line names all
            // their relative paths.
            if (paths.size() > 1) {
                List<String> shown = new ArrayList<>();
                for (Path p : paths) shown.add(relative(folder, p));
                log.accept("Two models are both called \"" + name + "\" ("
                        + String.join(" and ", shown) + "); neither was loaded. Rename one of them.");
                continue;
            }
            Path file = paths.get(0);
            String rel = relative(folder, file);
            try {
                String json = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                Model model = BbModelReader.read(name, json, file.getParent(), folder);
                // A failed mesh conversion still keeps the model.
                MeshVoxelizer.Report report;
                // Only the voxelizer is guarded here; when it throws, the unconverted model is
                // kept with the report from failed().
                try {
                    MeshVoxelizer.Result r = MeshVoxelizer.apply(model, meshOptions);
                    model = r.model();
                    report = r.report();
                } catch (RuntimeException e) {
                    report = failed(model, oneLine(e.toString()));
                }
                // Both tables are written together, keeping the rule that every loaded model has a
                // report.
                loaded.put(name, model);
                reports.put(name, report);
                log.accept(describe(model));
                // A null line means the report has nothing to print for this model.
                String meshLine = report.consoleLine(name);
                if (meshLine != null) log.accept(meshLine);

            } catch (ModelException e) {
                // Each catch skips only this file and the loop moves on to the next name.
                log.accept("Skipped " + rel + ": " + oneLine(e.getMessage()));
            } catch (IOException e) {
                log.accept("Skipped " + rel + ": could not read the file ("
                        + oneLine(e.getMessage()) + ")");
            } catch (RuntimeException e) {
                // toString adds the exception class, so e.g. a NullPointerException with no
                // message still logs something readable.
                log.accept("Skipped " + rel + ": " + oneLine(e.toString()));
            }
        }

        return new ModelLibrary(loaded, reports);
    }

    // The report for a model whose mesh conversion threw.
    private static MeshVoxelizer.Report failed(Model m, String why) {
        // Counts meshes across every bone: bones holding 3 and 1 meshes give n = 4 and one error
        // line, while n = 0 gives no error line at all.
        int n = 0;
        boolean cubes = false;
        List<Bone> all = new ArrayList<>();
        flatten(m.rootBones(), all);
        for (Bone b : all) {
            n += b.meshes().size();
            cubes |= !b.cubes().isEmpty();
        }
        return new MeshVoxelizer.Report(n, 0, n == 0 ? List.of() : List.of("error: " + why),
                false, cubes, 1.0, 1.0, 0, 0, 0, 0);
    }

    private static void flatten(List<Bone> bones, List<Bone> out) {
        // Depth-first preorder, each bone before its children.
        for (Bone b : bones) { out.add(b); flatten(b.children(), out); }
    }

    /** The mesh report for {@code name}, or {@link MeshVoxelizer.Report#NONE}. */
    public MeshVoxelizer.Report meshReport(String name) {
        // A null name throws NullPointerException from toLowerCase; an unknown one yields NONE
        // rather than null.
        MeshVoxelizer.Report r = meshReports.get(name.toLowerCase(Locale.ROOT));
        return r == null ? MeshVoxelizer.Report.NONE : r;
    }

    /** The model called {@code name}, case-insensitive, if it loaded. */
    public Optional<Model> get(String name) {
        // Lower-cased the same way load builds the keys, so "Dragon" finds "dragon".
        return Optional.ofNullable(models.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Every loaded model. */
    public Collection<Model> all() {
        // A read-only view; callers can iterate the models but cannot add or remove any.
        return Collections.unmodifiableCollection(models.values());
    }

    /** Collapses interior line breaks so one problem never spills across console lines. */
    static String oneLine(String s) {
        // "bad\r\n  token" becomes "bad token", outer whitespace is trimmed, and null becomes an
        // empty string so callers can concatenate without a check.
        return s == null ? "" : s.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
    }

    /** Gathers the recursive walk's {@code .bbmodel} files, logging a file that failed to read. */
    static final class Collector extends SimpleFileVisitor<Path> {
        private final Path root;
        private final List<Path> files;
        private final Consumer<String> log;

        Collector(Path root, List<Path> files, Consumer<String> log) {
            this.root = root;
            this.files = files;
            this.log = log;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            // Only regular files count, and the extension test ignores case, so "A.BBMODEL" is
            // picked up.
            if (attrs.isRegularFile()
                    && file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(EXTENSION)) {
                files.add(file);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException e) {
            // Logging and continuing means one unreadable entry never stops the walk for the rest
            // of the folder.
            log.accept("Skipped " + relative(root, file) + ": could not be read ("
                    + oneLine(e.getMessage()) + ")");
            return FileVisitResult.CONTINUE;
        }
    }

    /** The folder-relative, slash-separated path of a model file. */
    private static String relative(Path folder, Path file) {
        // Replacing the platform separator gives the same log text on every system: sub\a.bbmodel
        // on Windows becomes sub/a.bbmodel.
        return folder.relativize(file).toString().replace(File.separatorChar, '/');
    }

    private static String describe(Model m) {
        // Builds a line such as "Loaded dragon (Generic, 1 bone, 3 animations)", followed by ": "
        // and the notes joined with "; " when there are any.
        int bones = countBones(m.rootBones());
        int anims = m.animations().size();
        StringBuilder sb = new StringBuilder("Loaded ")
                .append(m.name())
                .append(" (").append(formatName(m.format())).append(", ")
                .append(bones).append(bones == 1 ? " bone, " : " bones, ")
                .append(anims).append(anims == 1 ? " animation)" : " animations)");
        if (!m.notes().isEmpty()) {
            sb.append(": ").append(String.join("; ", m.notes()));
        }
        return sb.toString();
    }

    // Parts are not counted as bones; their children are.
    public static int countBones(List<Bone> bones) {
        int n = 0;
        // A part adds 0 but its children still count: a part holding two bones counts 2.
        for (Bone b : bones) n += (b.part() ? 0 : 1) + countBones(b.children());
        return n;
    }

    private static String formatName(ModelFormat f) {
        // The switch has no default, so adding a ModelFormat constant stops this from compiling
        // until it gets a name.
        return switch (f) {
            case GENERIC -> "Generic";
            case MODDED_ENTITY -> "Modded Entity";
            case BEDROCK_ENTITY -> "Bedrock Entity";
            case BEDROCK_BLOCK -> "Bedrock Block";
            case JAVA_BLOCK -> "Java Block/Item";
        };
    }
}
