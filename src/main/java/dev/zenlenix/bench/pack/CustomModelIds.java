/*
 * Hands out stable custom model data ids keyed by model and bone, and keeps them in a small line
 * file. load reads key: id lines and an optional next counter, idFor issues the next id for an
 * unseen key, and save rewrites the file with the counter first and the keys sorted by the
 * TreeMap. Call save once a build's ids are assigned, or its new ids are gone on the next load.
 */
package dev.zenlenix.bench.pack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Custom model data ids, kept in a file so ids stay the same between pack builds. The next id
 *  issued is above both the stored {@code next} counter and every loaded id. */
public final class CustomModelIds {
    /**
     * next never starts below this, even when the file holds only smaller ids.
     */
    static final int FIRST = 10000;
    private static final String NEXT = "# next: ";

    private final Path file;
    private final Map<String, Integer> ids = new TreeMap<>();
    private int next = FIRST;

    private CustomModelIds(Path file) { this.file = file; }

    /** Load the map, or start empty when the file does not exist yet. */
    public static CustomModelIds load(Path idsYml) {
        var out = new CustomModelIds(idsYml);
        if (!Files.isRegularFile(idsYml)) return out;
        List<String> lines;
        try { lines = Files.readAllLines(idsYml, StandardCharsets.UTF_8); }
        catch (IOException e) { throw new UncheckedIOException("Could not read " + idsYml, e); }
        for (String raw : lines) {
            String line = raw.strip();
            // Checked before the comment skip, since the counter line itself starts with #.
            if (line.startsWith(NEXT.strip())) {
                Integer n = parse(line.substring(NEXT.strip().length()));
                // The counter and the loaded ids can only raise next: a stored next of 10005 with
                // a loaded id 10009 leaves next at 10010.
                if (n != null) out.next = Math.max(out.next, n);
                continue;
            }
            if (line.isEmpty() || line.startsWith("#")) continue;
            // The last colon splits the line, so a key may contain colons. A line that starts with
            // a colon or has none is skipped.
            int colon = line.lastIndexOf(':');
            if (colon <= 0) continue;
            String key = unquote(line.substring(0, colon).strip());
            Integer id = parse(line.substring(colon + 1));
            if (id == null || key.isEmpty()) continue;
            out.ids.put(key, id);
            out.next = Math.max(out.next, id + 1);
        }
        return out;
    }

    /** The id a part resolves to, assigned on first sight so every later build reuses it. */
    public synchronized int idFor(String model, String bone) {
        // The key joins model and bone with a dot, so model zombie and bone head become
        // zombie.head.
        return ids.computeIfAbsent(model + "." + bone, k -> next++);
    }

    /** Write the ids and the next counter, creating parent directories as needed. */
    public synchronized void save() {
        var sb = new StringBuilder();
        sb.append("# HyperBench custom model data ids. Keep this file: ids must not change between packs.\n");
        sb.append(NEXT).append(next).append('\n');
        ids.forEach((k, v) -> sb.append(k).append(": ").append(v).append('\n'));
        try {
            var parent = file.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write " + file, e);
        }
    }

    private static Integer parse(String s) {
        try { return Integer.parseInt(s.strip()); } catch (NumberFormatException e) { return null; }
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && ((s.startsWith("\"") && s.endsWith("\""))
                || (s.startsWith("'") && s.endsWith("'")))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
