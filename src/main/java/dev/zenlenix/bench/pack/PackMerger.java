/*
 * Builds one pack map from HyperBench's own files and each plugin's contribution. add checks every
 * file through PackPaths, and put records the first owner of each path. When two plugins write the
 * same JSON path of a known kind, list, keys, blockstate or overrides join the two, and the result
 * goes into merged. files always keeps the first bytes of a path, and files() lays the merged JSON
 * over them. Notes go through a Notes object for each contribution, which caps what is printed.
 * The order of add calls sets which plugin wins a path.
 */
package dev.zenlenix.bench.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/**
 * One pack out of everything the plugins brought: HyperBench's own files first, then each
 * contribution in the order it is added. A file nobody else writes goes in as it is; a file two
 * plugins write is merged when its format can hold both, and otherwise stays with the first plugin
 * that sent it, with a note saying so.
 * <ul>
 *   <li>Font, atlas, blockstate, item model, language and sound files are merged (see each method).</li>
 *   <li>Any other file stays with its first plugin.</li>
 * </ul>
 * Identical bytes at one path are not a collision.
 */
public final class PackMerger {
    /**
     * Owner name recorded for HyperBench's own files. overrides compares against it to tell
     * whether a base file still belongs to HyperBench.
     */
    static final String SELF = "HyperBench";
    /** Most notes per plugin; the rest are only counted. */
    static final int MAX_NOTES = 10;

    /** Who first wrote each path. */
    private final TreeMap<String, String> owners = new TreeMap<>();
    /** Merged JSON per path; written out by {@link #files()}. */
    private final TreeMap<String, JsonObject> merged = new TreeMap<>();
    /** Files taken per plugin. */
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    /**
     * Sum of the paths accepted from every contribution; counts holds the same figure per owner.
     */
    private int fileCount;

    /**
     * @param own       HyperBench's own files, taken as they are
     * @param baseFiles paths of HyperBench's base files
     * @param notes     receives one message per note, already saying who
     */
    PackMerger(Map<String, byte[]> own, Set<String> baseFiles, Consumer<String> notes) {
        // A sorted copy of own, so later changes to the caller's map do not reach the pack.
        files = new TreeMap<>(own);
        this.baseFiles = baseFiles;
        this.notes = notes;
        // Own files go in without PackPaths checks, and their owner is SELF, so a plugin writing
        // one of these paths collides with it.
        own.keySet().forEach(f -> owners.put(f, SELF));
    }

    /**
     * Bytes per path as first written. A merged path keeps its first bytes here and gets its
     * content from merged.
     */
    private final TreeMap<String, byte[]> files;
    /**
     * Paths of HyperBench's base files. In an item model at such a path still owned by HyperBench,
     * an override with the same custom model data also counts as a clash.
     */
    private final Set<String> baseFiles;
    private final Consumer<String> notes;

    /** The merged pack, merged JSON files written out at their path. */
    TreeMap<String, byte[]> files() {
        // Merged JSON replaces the first bytes at its path and is written without pretty printing.
        TreeMap<String, byte[]> out = new TreeMap<>(files);
        merged.forEach((path, json) -> out.put(path,
                GSON.toJson(json).getBytes(StandardCharsets.UTF_8)));
        return out;
    }

    /** Files taken per plugin. */
    Map<String, Integer> counts() {
        return counts;
    }

    /** Files taken from all contributions together. */
    int fileCount() {
        return fileCount;
    }

    /**
     * Adds one contribution, checking each file first.
     *
     * @param c the plugin's name and files
     */
    void add(Contribution c) {
        // Notes are counted per call, so an owner added twice starts a fresh cap of MAX_NOTES.
        Notes out = new Notes(c.owner());
        Set<String> mine = new TreeSet<>();
        // Distinct valid paths seen, for the file count cap.
        Set<String> seen = new TreeSet<>();
        long total = 0;
        for (var file : c.files()) {
            String path = file.getKey();
            byte[] bytes = file.getValue();
            String why = PackPaths.problem(path);
            // Content is checked only after the path passes, so problem(path, bytes) never sees a
            // null path.
            if (why == null) why = PackPaths.problem(path, bytes);
            // Only valid paths are counted, and a path repeated within the contribution counts
            // once. The path that would be number MAX_FILES + 1 stops the loop, so it and every
            // file after it are skipped with this one note.
            if (why == null && seen.add(path) && seen.size() > PackPaths.MAX_FILES) {
                out.add("more than " + PackPaths.MAX_FILES + " files; the rest is left out");
                break;
            }
            // total includes valid files that put later refuses. The cap is tested before adding,
            // so a file that brings the total to exactly MAX_TOTAL is still taken. MAX_TOTAL >> 20
            // is 64 in the message.
            if (why == null && total + bytes.length > PackPaths.MAX_TOTAL)
                why = "would make its files more than " + (PackPaths.MAX_TOTAL >> 20) + " MB together";
            if (why != null) {
                out.add(show(path) + " was left out: it " + why);
                continue;
            }
            total += bytes.length;
            // Only paths that put accepts count for this plugin, including identical copies and
            // merged files.
            if (put(c.owner(), path, bytes, out)) mine.add(path);
        }
        // merge adds the sizes together, so an owner added twice accumulates its count.
        counts.merge(c.owner(), mine.size(), Integer::sum);
        fileCount += mine.size();
        // Prints how many notes went past the cap, if any.
        out.end();
    }

    /** False when the plugin is refused this file. */
    private boolean put(String owner, String path, byte[] bytes, Notes out) {
        // putIfAbsent returns the earlier owner, so null means this plugin is the first to write
        // the path. The bytes are cloned so that later changes to the caller's array do not reach
        // the pack.
        String first = owners.putIfAbsent(path, owner);
        if (first == null) {
            files.put(path, bytes.clone());
            return true;
        }
        byte[] there = files.get(path);
        // Identical bytes are accepted without a note, but only while the path is unmerged. Once
        // it is merged, files still holds the first bytes, which no longer stand for the path's
        // content.
        if (!merged.containsKey(path) && Arrays.equals(there, bytes)) return true;
        Kind kind = kind(path);
        // A path that matches none of the merge patterns stays with its first owner.
        if (kind == Kind.OTHER) {
            out.add(path + " was left out: " + first + " already writes it");
            return false;
        }
        // Merging continues from the joined JSON when there is one, so a third plugin merges with
        // the first two together. Every mergeable path ends in .json, so problem(path, bytes) has
        // already parsed b. HyperBench's own bytes were never checked, though; when they are not
        // an object, a is null and the file is refused without a note.
        JsonObject a = merged.containsKey(path) ? merged.get(path) : PackPaths.json(there);
        JsonObject b = PackPaths.json(bytes);
        JsonObject json = a == null ? null : switch (kind) {
            case KEYS -> keys(a, b, path, first, out);
            case FONT -> list(a, b, "providers", path, first, out);
            case ATLAS -> list(a, b, "sources", path, first, out);
            case BLOCKSTATE -> blockstate(a, b, path, first, out);
            case ITEM_MODEL -> overrides(a, b, path, first, out);
            case OTHER -> null;
        };
        if (json == null) return false;
        // The merge methods return a fresh copy, so a result equal to a means nothing was added. A
        // null result means the file was refused, and the merge method has already written the
        // note.
        if (!json.equals(a)) merged.put(path, json);
        return true;
    }

    /** What kind of file this is, by its path. */
    private static Kind kind(String path) {
        // Patterns are tried in this order and must match the whole path. Because of .+, font,
        // lang, atlas, blockstate and item model files may sit in subfolders, while sounds.json
        // must sit directly under the namespace.
        if (FONT.matcher(path).matches()) return Kind.FONT;
        if (LANG.matcher(path).matches() || SOUNDS.matcher(path).matches()) return Kind.KEYS;
        if (ATLAS.matcher(path).matches()) return Kind.ATLAS;
        if (BLOCKSTATE.matcher(path).matches()) return Kind.BLOCKSTATE;
        if (ITEM_MODEL.matcher(path).matches()) return Kind.ITEM_MODEL;
        return Kind.OTHER;
    }

    /** The kinds of file, by how two of them merge. */
    private enum Kind {
        /** Language and sound files: each key kept from the first that has it, clashes are notes. */
        KEYS,
        /** Font files: their "providers" lists joined. */
        FONT,
        /** Atlas files: their "sources" lists joined. */
        ATLAS,
        /** Blockstate files: their "variants" or their "multipart" lists joined. */
        BLOCKSTATE,
        /** Item model files: their "overrides" joined when the rest is the same. */
        ITEM_MODEL,
        /** Not merged: the first plugin keeps the path, the rest get a note. */
        OTHER
    }

    private static final Pattern FONT = Pattern.compile("assets/[^/]+/font/.+\\.json");
    private static final Pattern LANG = Pattern.compile("assets/[^/]+/lang/.+\\.json");
    private static final Pattern SOUNDS = Pattern.compile("assets/[^/]+/sounds\\.json");
    private static final Pattern ATLAS = Pattern.compile("assets/[^/]+/atlases/.+\\.json");
    private static final Pattern BLOCKSTATE = Pattern.compile("assets/[^/]+/blockstates/.+\\.json");
    private static final Pattern ITEM_MODEL = Pattern.compile("assets/[^/]+/models/item/.+\\.json");

    /** disableHtmlEscaping, so characters such as = and ' are written as they are. */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** Two lists joined, each element written once. Needs both sides to have one. */
    private static JsonObject list(JsonObject a, JsonObject b, String key, String path, String first, Notes out) {
        // Both sides need a JSON array under key. All other members come from a, since only key is
        // replaced in the copy.
        if (!(a.get(key) instanceof JsonArray mine) || !(b.get(key) instanceof JsonArray there)) {
            out.add(path + " was left out: it can't be merged with " + first + "'s (both need a \""
                    + key + "\" list)");
            return null;
        }
        JsonObject both = a.deepCopy();
        both.add(key, joined(mine, there));
        return both;
    }

    /** Elements in the order of the first list, then any from the second the first does not have. */
    private static JsonArray joined(JsonArray mine, JsonArray there) {
        // Example: mine [A, B] and there [B, C, C] give [A, B, C]. Repeats inside mine stay,
        // because only elements from there are checked against have.
        JsonArray all = mine.deepCopy();
        // HashSet, not TreeSet: JsonElement is not Comparable.
        Set<JsonElement> have = new HashSet<>();
        mine.forEach(have::add);
        // have.add also records each new element of there, so repeats within there are dropped as
        // well.
        for (var e : there) if (have.add(e)) all.add(e.deepCopy());
        return all;
    }

    /** All of b's keys the first does not already have; a different value for a taken key is a note. */
    private static JsonObject keys(JsonObject a, JsonObject b, String path, String first, Notes out) {
        // Copying leaves a unchanged, which put relies on when it compares the result with a.
        JsonObject both = a.deepCopy();
        for (var e : b.entrySet()) {
            var have = both.get(e.getKey());
            // A key missing from a is added. An equal value is accepted silently, and a different
            // value keeps a's value and writes a note.
            if (have == null)
                both.add(e.getKey(), e.getValue().deepCopy());
            else if (!have.equals(e.getValue()))
                out.add("\"" + e.getKey() + "\" in " + path + " was left out: " + first
                        + " or a plugin before it already has one");
        }
        return both;
    }

    /** Joins "multipart" lists, or "variants" keys, when both files use the same one. */
    private static JsonObject blockstate(JsonObject a, JsonObject b, String path, String first, Notes out) {
        // Multipart lists are joined only when neither file also has variants.
        if (a.get("multipart") instanceof JsonArray mine && b.get("multipart") instanceof JsonArray there
                && !a.has("variants") && !b.has("variants")) {
            JsonObject both = a.deepCopy();
            both.add("multipart", joined(mine, there));
            return both;
        }
        // Any mix is refused, such as variants in one file and multipart in the other, or both
        // keys in one file.
        if (!(a.get("variants") instanceof JsonObject mine) || !(b.get("variants") instanceof JsonObject there)
                || a.has("multipart") || b.has("multipart")) {
            out.add(path + " was left out: it can't be merged with " + first
                    + "'s (both need \"variants\", or both \"multipart\")");
            return null;
        }
        // The same variant written with its properties in another order ("facing=east,powered=true"
        // and "powered=true,facing=east") is renamed to the first file's key, so it clashes.
        Map<String, String> names = new TreeMap<>();
        // Example: a has "facing=east,powered=true" and b has "powered=true,facing=east". Both
        // sort to "facing=east,powered=true", so b's entry takes a's spelling, and keys then
        // accepts it as equal or notes the clash. Of a's keys that sort alike, putIfAbsent keeps
        // the first.
        mine.keySet().forEach(k -> names.putIfAbsent(variant(k), k));
        JsonObject named = new JsonObject();
        // A key of b with no match in a keeps its own spelling. Two keys of b that sort alike land
        // on one name, and the later one replaces the earlier.
        there.entrySet().forEach(e -> named.add(names.getOrDefault(variant(e.getKey()), e.getKey()), e.getValue()));
        JsonObject both = a.deepCopy();
        // The clash notes come from keys, using the same path and first as the other kinds.
        both.add("variants", keys(mine, named, path, first, out));
        return both;
    }

    /** A variant key with its properties sorted, so the same variant means the same key. */
    private static String variant(String key) {
        // Example: "b=1,a=2" becomes "a=2,b=1". Values are not parsed, so a space after a comma
        // makes a different key.
        String[] parts = key.split(",");
        Arrays.sort(parts);
        return String.join(",", parts);
    }

    /**
     * Joins the "overrides" of two item models that are otherwise the same. An override equal to one
     * already there is dropped silently; one with the same predicate (or, in a base file of ours, the
     * same custom model data) is dropped with a note. The result is sorted by custom model data.
     */
    private JsonObject overrides(JsonObject a, JsonObject b, String path, String first, Notes out) {
        // Everything except overrides must match after plain, and b must have an overrides array.
        // a may have none, in which case the result is b's overrides, sorted.
        if (!rest(a).equals(rest(b)) || !(b.get("overrides") instanceof JsonArray there)) {
            out.add(path + " was left out: " + first + " already writes it, and they differ in more"
                    + " than their \"overrides\"");
            return null;
        }
        // The stricter custom model data test applies only while the path is a base file and
        // HyperBench is still its first owner. A base path first written by a plugin is compared
        // by predicate alone.
        boolean base = baseFiles.contains(path) && SELF.equals(owners.get(path));
        List<JsonElement> all = new ArrayList<>();
        if (a.get("overrides") instanceof JsonArray mine) mine.forEach(all::add);
        // Checked only against the overrides already there, not against those added from b.
        List<JsonElement> own = List.copyOf(all);
        // Two overrides from b with the same predicate therefore both go in.
        for (var override : there) {
            JsonElement clash = null;
            boolean same = false;
            // Predicates compare as whole JSON objects, so two overrides without a predicate have
            // equal empty predicates. In a base file, overrides without custom model data both
            // read as 0 and clash. An override equal to one already there is skipped silently,
            // even if another clashes with it.
            for (var have : own) {
                if (have.equals(override)) same = true;
                else if (predicate(have).equals(predicate(override))
                        || base && customModelData(have) == customModelData(override)) clash = have;
            }
            if (same) continue;
            if (clash != null) {
                out.add("an override for custom model data " + number(customModelData(override)) + " in "
                        + path + " was left out: " + first + " or a plugin before it already has one");
                continue;
            }
            all.add(override.deepCopy());
        }
        // List.sort is stable, so overrides with equal custom model data, including those with
        // none (read as 0), keep their order, with a's before b's.
        all.sort(Comparator.comparingDouble(PackMerger::customModelData));
        JsonArray sorted = new JsonArray();
        all.forEach(sorted::add);
        // All other members come from a, which matches b except for overrides and minecraft:
        // prefixes.
        JsonObject both = a.deepCopy();
        both.add("overrides", sorted);
        return both;
    }

    /** The model without its "overrides", "minecraft:" names written bare, so both writings compare alike. */
    private static JsonElement rest(JsonObject model) {
        // Example: "parent": "minecraft:item/generated" and "parent": "item/generated" compare
        // equal after this.
        JsonObject copy = model.deepCopy();
        copy.remove("overrides");
        return plain(copy);
    }

    /** The same structure, "minecraft:" names written bare. */
    private static JsonElement plain(JsonElement e) {
        // Objects and arrays are rebuilt recursively. Every other value is returned as it is,
        // except a string with the prefix.
        if (e instanceof JsonObject o) {
            JsonObject out = new JsonObject();
            o.entrySet().forEach(x -> out.add(x.getKey(), plain(x.getValue())));
            return out;
        }
        if (e instanceof JsonArray a) {
            JsonArray out = new JsonArray();
            a.forEach(x -> out.add(plain(x)));
            return out;
        }
        if (e instanceof JsonPrimitive p && p.isString() && p.getAsString().startsWith("minecraft:"))
            return new JsonPrimitive(p.getAsString().substring("minecraft:".length()));
        return e;
    }

    /** An override's "predicate" object, empty when it has none. */
    private static JsonElement predicate(JsonElement override) {
        // Returns the override's own object, not a copy; callers only compare it.
        if (override instanceof JsonObject o && o.get("predicate") instanceof JsonObject p) return p;
        return new JsonObject();
    }

    /** The override's custom model data, 0 when it sets none. */
    private static double customModelData(JsonElement override) {
        // A value that is not a number also counts as 0. Decimals are kept, so 1.5 and 1 differ.
        if (predicate(override) instanceof JsonObject p && p.get("custom_model_data") instanceof JsonPrimitive n
                && n.isNumber()) return n.getAsDouble();
        return 0;
    }

    private static String number(double d) {
        // Example: 5.0 prints as 5 and 2.5 as 2.5. The long cast is used only for whole values.
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    /** A path a plugin chose, kept short and printable before it reaches the console. */
    private static String show(String path) {
        if (path == null || path.isEmpty()) return "A file";
        // Control characters are replaced so a path cannot write escape codes to the console.
        String line = path.replaceAll("\\p{Cntrl}", "?");
        // Example: a path of 150 characters prints its first 120 characters followed by "...".
        return line.length() > 120 ? line.substring(0, 120) + "..." : line;
    }

    /** Caps one plugin's notes and counts the rest. */
    private final class Notes {
        private final String owner;
        /**
         * Notes this contribution has written so far, counting those past the cap.
         */
        private int count;

        Notes(String owner) {
            this.owner = owner;
        }

        void add(String note) {
            // The count rises for every note, so with 13 notes the first 10 are printed and end
            // reports 3 more.
            if (++count <= MAX_NOTES) notes.accept("Pack files of " + owner + ": " + note + ".");
        }

        void end() {
            if (count > MAX_NOTES)
                notes.accept("Pack files of " + owner + ": " + (count - MAX_NOTES) + " more like this.");
        }
    }

    /** One plugin's files, by path, under the plugin's name. */
    public record Contribution(String owner, List<Map.Entry<String, byte[]>> files) {
        public Contribution {
            // The list is copied and made unmodifiable, so later changes to the caller's list do
            // not change the contribution. The byte arrays inside are shared until put clones
            // them.
            files = Collections.unmodifiableList(new ArrayList<>(files));
        }
    }
}
