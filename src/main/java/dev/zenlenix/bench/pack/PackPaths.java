/*
 * Checks whether a contributed file is fit for the pack. problem(path) tests the path.
 * problem(path, bytes) tests the size and, for .json and .mcmeta files, the nesting depth and
 * whether the content parses. Both return the reason to show, or null. problem(path) must pass
 * first, because the content check reads the path. json turns bytes into an object, and PackMerger
 * also uses it to read the files it merges.
 */
package dev.zenlenix.bench.pack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * What a resource pack path may be and how big its files may be.
 */
public final class PackPaths {

    /** Largest file a plugin may bring: 8 MB. */
    public static final int MAX_FILE = 8 << 20;
    /** Largest total of one plugin's files: 64 MB. */
    public static final long MAX_TOTAL = 64L << 20;
    /** Most files one plugin may bring. */
    public static final int MAX_FILES = 20_000;

    /** JSON nested deeper than this is refused before it is parsed. */
    static final int MAX_DEPTH = 200;
    /** Longest path allowed. */
    private static final int MAX_PATH = 200;
    /**
     * One path segment: lowercase letters, digits, _, . and -. "." and ".." also match, so callers
     * exclude them separately.
     */
    private static final Pattern SEGMENT = Pattern.compile("[a-z0-9_.-]+");

    /**
     * Holds static checks only; it is never instantiated.
     */
    private PackPaths() {}

    /**
     * Whether a name is made of lowercase a-z, 0-9, _, - and . segments, none of them . or ..;
     * with folders, split at /.
     */
    static boolean validName(String s, boolean folders) {
        if (s == null || s.isEmpty()) return false;
        // With limit -1, split keeps empty parts, so "a/" or "a//b" gives an empty part that fails
        // the pattern.
        for (String part : folders ? s.split("/", -1) : new String[]{s})
            if (!SEGMENT.matcher(part).matches() || part.equals(".") || part.equals("..")) return false;
        return true;
    }

    /** @return why a path is not one to ship, or null when it is */
    public static String problem(String path) {
        // Checks run in this order, and the first one that fails gives the reason.
        if (path == null || path.isEmpty()) return "has no path";
        if (path.length() > MAX_PATH) return "has a path longer than " + MAX_PATH + " characters";
        if (path.indexOf('\\') >= 0) return "has a backslash in its path; use /";
        // A colon is refused anywhere in the path, which also keeps out namespace:path ids.
        if (path.startsWith("/") || path.indexOf(':') >= 0)
            return "must have a path relative to the pack, such as assets/myplugin/textures/block/x.png";
        // Limit -1 keeps the empty parts from a trailing or doubled slash, so the loop reports
        // them.
        String[] parts = path.split("/", -1);
        for (String part : parts)
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                return "has an empty, . or .. part in its path";
            else if (!SEGMENT.matcher(part).matches())
                return "may have only a-z, 0-9, _, - and . in its path (small letters)";
        // A resource pack file lives under assets/<namespace>/.
        if (!parts[0].equals("assets") || parts.length < 3) return "must be under assets/<namespace>/";
        // Example: assets/myplugin/x.png passes, assets/myplugin alone fails the length test, and
        // anything under assets/hyperbench/ is refused.
        if (parts[1].equals("hyperbench")) return "is under assets/hyperbench/, which is HyperBench's own;"
                + " use a namespace of your plugin's";
        return null;
    }

    /** @return why a file's content is not one to ship, or null when it is */
    public static String problem(String path, byte[] bytes) {
        if (bytes == null) return "has no content";
        // MAX_FILE / (1 << 20) is 8 in the message. A file of exactly MAX_FILE bytes passes.
        if (bytes.length > MAX_FILE) return "is bigger than " + MAX_FILE / (1 << 20) + " MB";
        // Only JSON files are checked for their content.
        if (!path.endsWith(".json") && !path.endsWith(".mcmeta")) return null;
        // Depth is scanned first, so a deeply nested file never reaches the parser. A JSON array
        // or a single value also counts as not a JSON object.
        return tooDeep(bytes) ? "has more than " + MAX_DEPTH + " brackets inside each other"
                : json(bytes) == null ? "is not a JSON object" : null;
    }

    /**
     * Whether the JSON nests deeper than MAX_DEPTH, scanned by hand so such a file is never parsed.
     * Brackets inside strings do not count.
     */
    private static boolean tooDeep(byte[] bytes) {
        int depth = 0;
        boolean text = false;
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];
            if (text) {
                // A backslash skips the next byte, so an escaped quote does not end the string.
                if (b == '\\') i++;
                else if (b == '"') text = false;
            } else if (b == '"') text = true;
            else if (b == '{' || b == '[') {
                // Example: 201 nested [ return true at the 201st. Extra closing brackets push
                // depth below zero, and json then fails to parse the unbalanced text.
                if (++depth > MAX_DEPTH) return true;
            } else if (b == '}' || b == ']') depth--;
        }
        return false;
    }

    /** The bytes as a JSON object, or null when they are not one. */
    static JsonObject json(byte[] bytes) {
        try {
            // Bytes that are not valid UTF-8 are decoded with replacement characters instead of
            // throwing.
            String json = new String(bytes, StandardCharsets.UTF_8);
            // Tolerate a UTF-8 BOM.
            if (json.startsWith("\uFEFF")) json = json.substring(1);
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (JsonParseException | IllegalStateException | StackOverflowError e) {
            return null;
        }
    }
}
