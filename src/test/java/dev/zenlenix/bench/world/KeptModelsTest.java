/*
 * Checks that placed.yml keeps a placed model exactly: a store is loaded, given one entry through
 * put, saved and loaded again, and every record component is compared. A second test feeds a file
 * that cannot be read, and shows that load marks the store broken, warns once and leaves the file
 * as it was on save.
 */
package dev.zenlenix.bench.world;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** placed.yml through load, put and save. */
class KeptModelsTest {

    @TempDir
    Path dir;

    /** Every field set; ids, names and texts YAML would read as booleans, numbers or null. */
    static KeptModels.Kept kept() {
        return new KeptModels.Kept("no", "Dragon", "on", 1.5, 64, -3.25, 12.3f, 0.7f, List.of("yes", "walk"),
                "zombie", true, true, 0xFF0000, 12, "0x1F", 48f, 0.5f, 0x00FF00, Map.of("null", 0x123456),
                new double[] {0.1, 0.2, 0.3}, 7.5);
    }

    /**
     * Lists a record's component values in declaration order. A double[] is turned into text, so
     * list equality compares its contents and not the array identity.
     */
    static List<Object> fields(Record r) throws Exception {
        List<Object> out = new ArrayList<>();
        for (var c : r.getClass().getRecordComponents()) {
            Object v = c.getAccessor().invoke(r);
            out.add(v instanceof double[] d ? Arrays.toString(d) : v);
        }
        return out;
    }

    @Test
    void everyFieldComesBackAndAnEqualCopyIsNoChange() throws Exception {
        Path file = dir.resolve("placed.yml");
        // With fail as the warning sink, any load warning ends the test.
        KeptModels store = KeptModels.load(file, w -> fail(w));
        assertTrue(store.put(kept()));
        store.save();
        KeptModels back = KeptModels.load(file, w -> fail(w));
        assertEquals(List.of("no"), List.copyOf(back.ids()));
        assertEquals(fields(kept()), fields(back.all().iterator().next()));
        // put returns false for an entry equal to the one already stored.
        assertFalse(back.put(kept()));
    }

    @Test
    void anUnreadableFileLeavesTheStoreBrokenAndTheFileAsItWas() throws Exception {
        Path file = dir.resolve("placed.yml");
        Files.writeString(file, "no: [\n");
        List<String> warnings = new ArrayList<>();
        KeptModels store = KeptModels.load(file, warnings::add);
        assertTrue(store.broken());
        assertEquals(1, warnings.size());
        // put and save still run on the broken store, and the file text must come out unchanged.
        store.put(kept());
        store.save();
        assertEquals("no: [\n", Files.readString(file));
    }
}
