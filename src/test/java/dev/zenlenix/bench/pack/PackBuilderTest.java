/*
 * Tests the pack build the way the plugin runs it. build loads the model library, lets
 * PackBuilder.prepare assign ids, saves the ids file, then finishes the draft with the files
 * gathered from contributors. unzip reads the built zip into a sorted map of path to bytes, and
 * json parses one entry of that map. Each test then checks the pack's file list, its model JSON,
 * its dispatch entries and the notes gathered in the shared list.
 */
package dev.zenlenix.bench.pack;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.zenlenix.bench.api.PackContributor;
import dev.zenlenix.bench.model.ModelLibrary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PackBuilder as HyperBenchPlugin drives it: prepare from a loaded library, save the ids, finish. */
class PackBuilderTest {

    /**
     * Holds ids.yml and, in one test, a written model folder. JUnit gives each test a new
     * directory, so no ids file exists when a test starts.
     */
    @TempDir Path dir;
    /**
     * Collects every note passed to prepare, collect and finish; a new list per test, searched by
     * exact text or by prefix.
     */
    final List<String> notes = new ArrayList<>();

    /**
     * Builds from the test resource folder /pack/models.
     */
    BuiltPack build(Map<String, PackContributor> plugins) throws Exception {
        return build(Path.of(getClass().getResource("/pack/models").toURI()), plugins);
    }

    /**
     * The order is needed: ids are saved after prepare has assigned them and before finish, so a
     * second build in the same test loads the ids the first one wrote. Library load warnings are
     * dropped, and minecraft:paper is the base item the dispatch files are written for.
     */
    BuiltPack build(Path models, Map<String, PackContributor> plugins) throws Exception {
        CustomModelIds ids = CustomModelIds.load(dir.resolve("ids.yml"));
        PackBuilder.Draft draft = PackBuilder.prepare(ModelLibrary.load(models, l -> {}).all(), ids,
                "minecraft:paper", Map.of(), notes::add);
        ids.save();
        return PackBuilder.finish(draft, PackCollector.collect(plugins, notes::add), notes::add);
    }

    /**
     * A TreeMap keeps the paths sorted, so a test can compare the file list with an ordered List.
     */
    static Map<String, byte[]> unzip(BuiltPack pack) throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        try (var in = new ZipInputStream(new ByteArrayInputStream(pack.zip()))) {
            // After getNextEntry, readAllBytes stops at the end of that entry, so each value holds
            // exactly one file's bytes.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) out.put(e.getName(), in.readAllBytes());
        }
        return out;
    }

    /**
     * A path missing from the zip gives null bytes, and the String constructor then throws, which
     * fails the test.
     */
    static JsonObject json(Map<String, byte[]> files, String path) {
        return JsonParser.parseString(new String(files.get(path), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void writesTexturesBonesFreeCubesItemAndBaseItem() throws Exception {
        // No contributors, so every file in the zip comes from HyperBench itself.
        BuiltPack pack = build(Map.of());
        var files = unzip(pack);
        String item = "assets/hyperbench/models/item/crate";
        // The arm bone holds only a cube no element can turn like, so it is a free cube alone;
        // the hitbox bone shows nothing.
        assertEquals(List.of("assets/hyperbench/items/crate.json", item + ".json", item + "/b_arm/c_arm.json",
                item + "/b_body.json", "assets/hyperbench/models/item/vanilla_base.json",
                "assets/hyperbench/textures/item/crate/0.png", "assets/minecraft/items/paper.json",
                "assets/minecraft/models/item/paper.json", "pack.mcmeta"), List.copyOf(files.keySet()));
        // b_body's element list: its two cubes, the second turned about the y axis.
        var body = json(files, item + "/b_body.json").getAsJsonArray("elements");
        assertEquals(2, body.size());
        assertEquals("y", body.get(1).getAsJsonObject().getAsJsonObject("rotation").get("axis").getAsString());
        // The whole item holds all three cubes, the arm snapped to an angle an element allows.
        assertEquals(3, json(files, item + ".json").getAsJsonArray("elements").size());
        // The snapped arm angle is reported as a note with exactly this text.
        assertTrue(notes.contains("crate as an item: a cube is turned in a way an item model can't hold;"
                + " shown at the nearest angle it can"), notes.toString());

        // Parts are keyed by bone path, and a free cube adds its own name below its bone's name;
        // only the arm part carries a non-null local().
        var parts = pack.parts().get("crate");
        assertEquals(List.of("b_body", "b_arm/c_arm"), List.copyOf(parts.keySet()));
        assertNull(parts.get("b_body").local());
        assertNotNull(parts.get("b_arm/c_arm").local());
        // One range dispatch entry per id, and one back to the plain item after the last.
        Map<Integer, String> entries = new TreeMap<>();
        // Maps each dispatch entry's threshold to its model id; the thresholds are the parts' and
        // the item's custom model data numbers.
        json(files, "assets/minecraft/items/paper.json").getAsJsonObject("model").getAsJsonArray("entries")
                .forEach(e -> entries.put(e.getAsJsonObject().get("threshold").getAsInt(),
                        e.getAsJsonObject().getAsJsonObject("model").get("model").getAsString()));
        // The entry at itemId + 1 points to VANILLA_MODEL, so a value above the whole item's id
        // shows plain paper again; for ids 1, 2 and 3, entries sit at 1, 2, 3 and 4.
        int itemId = pack.items().get("crate").customModelData();
        assertEquals(Map.of(parts.get("b_body").customModelData(), "hyperbench:item/crate/b_body",
                parts.get("b_arm/c_arm").customModelData(), "hyperbench:item/crate/b_arm/c_arm",
                itemId, "hyperbench:item/crate", itemId + 1, PackBuilder.VANILLA_MODEL), entries);
        // The overrides list in models/item/paper.json has the same count: one per id plus the way
        // back.
        assertEquals(4, json(files, "assets/minecraft/models/item/paper.json").getAsJsonArray("overrides").size());
    }

    @Test
    void bonesWithoutUuidsKeepAPartAndAnIdEach() throws Exception {
        // Writes its own model: the crate file up to its "elements" key keeps the texture, then
        // two one-cube bones, left and right, are spliced in.
        Path models = Files.createDirectories(dir.resolve("models"));
        String crate = Files.readString(Path.of(getClass().getResource("/pack/models/crate.bbmodel").toURI()));
        String cube = "{\"uuid\":\"c_%s\",\"from\":[0,0,0],\"to\":[4,4,4],\"origin\":[0,0,0],"
                + "\"faces\":{\"north\":{\"uv\":[0,0,4,4],\"texture\":0}}}";
        // the crate's texture, and two bones with no uuid
        Files.writeString(models.resolve("twin.bbmodel"), crate.substring(0, crate.indexOf("\"elements\""))
                + "\"elements\":[" + cube.formatted("a") + "," + cube.formatted("b") + "],\"outliner\":["
                + "{\"name\":\"left\",\"children\":[\"c_a\"]},{\"name\":\"right\",\"children\":[\"c_b\"]}]}");
        // The parts are keyed by the bone names, and each still gets its own custom model data.
        var parts = build(models, Map.of()).parts().get("twin");
        assertEquals(List.of("left", "right"), List.copyOf(parts.keySet()));
        assertNotEquals(parts.get("left").customModelData(), parts.get("right").customModelData());
    }

    @Test
    void idsAndHashStayTheSameAcrossBuilds() throws Exception {
        // Both builds share the temp directory, so the second one loads the ids.yml the first one
        // saved.
        BuiltPack first = build(Map.of());
        BuiltPack second = build(Map.of());
        // Part ids are stored under keys of the form model.bonePath.
        assertTrue(Files.readString(dir.resolve("ids.yml")).contains("crate.b_arm/c_arm: "));
        for (String key : List.of("b_body", "b_arm/c_arm")) {
            assertEquals(first.parts().get("crate").get(key).customModelData(),
                    second.parts().get("crate").get(key).customModelData());
        }
        assertEquals(first.items(), second.items());
        assertEquals(first.sha1(), second.sha1());
        // 40 characters is the length of a SHA-1 digest written in hex.
        assertEquals(40, first.sha1().length());
    }

    @Test
    void takesContributedFilesAndRefusesClashingOrMisplacedOnes() throws Exception {
        // Four files: one in the contributor's own namespace, one that HyperBench writes itself,
        // one inside HyperBench's namespace, and pack.mcmeta.
        BuiltPack pack = build(Map.of("Other", files -> {
            files.add("assets/other/textures/block/x.png", new byte[] {1, 2});
            files.add("assets/minecraft/items/paper.json", "{\"model\":{}}");
            files.add("assets/hyperbench/textures/item/y.png", new byte[] {3});
            files.add("pack.mcmeta", "{}");
        }));
        var files = unzip(pack);
        // Only the file in the contributor's own namespace arrives as it was given.
        assertArrayEquals(new byte[] {1, 2}, files.get("assets/other/textures/block/x.png"));
        // HyperBench's own paper.json is kept: it still has dispatch entries rather than the
        // contributed empty model.
        assertTrue(json(files, "assets/minecraft/items/paper.json").getAsJsonObject("model").has("entries"));
        assertFalse(files.containsKey("assets/hyperbench/textures/item/y.png"));
        // contributions counts the kept files per plugin: 1 of the 4.
        assertEquals(Map.of("Other", 1), pack.contributions());
        // Each of the three refused files leaves one note with this prefix.
        assertEquals(3, notes.stream().filter(n -> n.startsWith("Pack files of Other: ")).count(), notes.toString());
        assertTrue(notes.contains("Pack files of Other: assets/minecraft/items/paper.json was left out:"
                + " HyperBench already writes it."), notes.toString());
    }
}
