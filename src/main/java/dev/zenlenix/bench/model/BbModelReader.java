/*
 * Parses the JSON text of a .bbmodel file into a Model. It first reads the format and resolution
 * from the root. Next come the textures, which are either embedded base64 data or image files read
 * from disk within a confined folder. Then the flat element list is indexed by uuid, and the
 * outliner tree places those elements into bones. Last come the animations and display transforms.
 * The element maps must be complete before the outliner is walked, because outliner entries refer
 * to elements only by uuid. Fatal problems raise ModelException with the model name, while
 * tolerable gaps become plain-text notes stored in the model.
 */
package dev.zenlenix.bench.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Reads the .bbmodel json of the supported formats into a {@link Model}. */
public final class BbModelReader {
    /**
     * The order of this array fixes the order in which a cube's faces are read and inserted into
     * its face map.
     */
    private static final String[] FACE_KEYS = {"north", "east", "south", "west", "up", "down"};
    /** Largest texture image the reader will decode. */
    public static final int MAX_TEXTURE_BYTES = 8 * 1024 * 1024;
    /**
     * requirePng compares only this prefix with the start of each texture, so the rest of the
     * image is never checked here.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

    /**
     * All members are static, so the class is never instantiated.
     */
    private BbModelReader() {
    }

    /**
     * Texture paths are resolved against the model's own folder: absolute paths and anything
     * pointing outside that folder are refused.
     */
    public static Model read(String name, String json, Path folder) throws ModelException {
        // Because the folder is also the models root, a texture file must lie in the model's own
        // folder or below it.
        return read(name, json, folder, folder);
    }

    /**
     * Texture paths are resolved against {@code folder} and must stay inside the tree under
     * {@code modelsRoot}.
     */
    public static Model read(String name, String json, Path folder, Path modelsRoot) throws ModelException {
        // A ModelException passes through as is. Any other runtime failure, such as malformed JSON
        // from the parser or an unexpected element type, is wrapped with the model name so callers
        // only ever see ModelException.
        try {
            var parsed = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as an array or a bare string, parses without
            // error but is refused here.
            if (!parsed.isJsonObject()) {
                throw new ModelException("Model '" + name + "' is not a Blockbench file (expected a JSON object)");
            }
            return readRoot(name, parsed.getAsJsonObject(), folder, modelsRoot);
        } catch (ModelException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ModelException("Model '" + name + "' could not be read: " + e.getMessage(), e);
        }
    }

    private static Model readRoot(String name, JsonObject root, Path folder, Path modelsRoot) throws ModelException {
        // .bbmodel files without meta are treated as the free format.
        JsonObject meta = obj(root, "meta");
        // A missing meta object and a meta object without model_format both end up as free, which
        // maps to GENERIC.
        String formatName = meta == null ? "free" : str(meta, "model_format", "free");
        ModelFormat modelFormat = switch (formatName) {
            case "free" -> ModelFormat.GENERIC;
            case "modded_entity" -> ModelFormat.MODDED_ENTITY;
            // bedrock_old shares the BEDROCK_ENTITY format, but perTextureUvSize only checks the
            // literal name "bedrock".
            case "bedrock", "bedrock_old" -> ModelFormat.BEDROCK_ENTITY;
            case "bedrock_block" -> ModelFormat.BEDROCK_BLOCK;
            case "java_block" -> ModelFormat.JAVA_BLOCK;
            default -> throw new ModelException("Model '" + name + "': format '" + formatName + "' is not supported");
        };

        // Without a resolution object the size stays 16 by 16. A present but fractional width is
        // truncated by the cast, so 32.9 becomes 32, and a missing key inside the object also
        // falls back to 16.
        int width = 16;
        int height = 16;
        JsonObject res = obj(root, "resolution");
        if (res != null) {
            width = (int) num(res, "width", 16);
            height = (int) num(res, "height", 16);
        }

        var notes = new ArrayList<String>();

        // Textures are read before any element, so one bad texture aborts the whole read even if
        // the geometry is fine.
        List<Texture> textures = readTextures(name, root, folder, modelsRoot,
                perTextureUvSize(formatName, root));

        // elements are a flat list; the outliner refers to them by uuid
        Map<String, Cube> cubes = new LinkedHashMap<>();
        Map<String, Mesh> meshes = new LinkedHashMap<>();
        Map<String, Locator> locatorElements = new LinkedHashMap<>();
        var locators = new ArrayList<Locator>();
        // Holds the uuids of cubes and meshes with export off, so outliner references to them are
        // not counted as skipped nodes.
        Set<String> notExported = new HashSet<>();
        JsonArray elements = arr(root, "elements");
        if (elements != null) {
            int index = 0;
            // index counts from 1 and is used only to name the offending entry in error messages.
            for (var e : elements) {
                index++;
                if (!e.isJsonObject()) {
                    throw new ModelException("Model '" + name + "': element " + index + " is not an object");
                }
                JsonObject o = e.getAsJsonObject();
                // An element without a type is treated as a cube.
                String type = str(o, "type", "cube");
                // cubes and meshes with Export turned off are left out
                if (!(type.equals("cube") || type.equals("mesh")) || exported(o)) {
                    if (type.equals("mesh")) {
                        Mesh mesh = readMesh(o);
                        meshes.put(mesh.uuid(), mesh);
                    } else if (type.equals("locator")) {
                        // The parent "root" is provisional. When the outliner places the locator
                        // inside a group, readBone builds a new Locator with that group's uuid.
                        // Locators without a uuid share the key "", so a later one replaces an
                        // earlier one.
                        locatorElements.put(str(o, "uuid", ""),
                                new Locator(str(o, "name", "locator"), "root", numbers(arr(o, "position"), 3)));
                    } else if (type.equals("cube")) {
                        Cube c = readCube(o);
                        cubes.put(c.uuid(), c);
                    } else {
                        // Any other element type is dropped, and only a note records its name.
                        notes.add("skipped " + type + " element '" + str(o, "name", "?") + "'");
                    }
                } else {
                    // A missing uuid is stored as "", so at most one such entry counts toward the
                    // reported total.
                    notExported.add(str(o, "uuid", ""));
                }
            }
        }
        // Group data keyed by uuid, which readBone uses for outliner nodes that carry only a uuid
        // and no name.
        Map<String, JsonObject> groups = new LinkedHashMap<>();
        JsonArray groupArr = arr(root, "groups");
        if (groupArr != null) {
            for (var e : groupArr) {
                // Group entries without a uuid are ignored, because nothing could refer to them.
                if (e.isJsonObject() && e.getAsJsonObject().has("uuid")) {
                    groups.put(str(e.getAsJsonObject(), "uuid", ""), e.getAsJsonObject());
                }
            }
        }

        var roots = new ArrayList<Bone>();
        var loose = new ArrayList<Cube>();
        var looseMeshes = new ArrayList<Mesh>();
        // A one-element array acts as a counter shared with the recursive readBone calls, which
        // increment it in place.
        int[] skipped = {0};
        JsonArray outliner = arr(root, "outliner");
        if (outliner != null) {
            int index = 0;
            for (var e : outliner) {
                index++;
                // Object entries are bone subtrees, and string entries are element uuids placed
                // directly at the outliner root.
                if (e.isJsonObject()) {
                    roots.add(readBone(name, e.getAsJsonObject(), cubes, meshes, groups, skipped,
                            locatorElements, locators, notExported));
                } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                    Cube c = cubes.get(e.getAsString());
                    Mesh mesh = meshes.get(e.getAsString());
                    if (c != null) {
                        loose.add(c);
                    } else if (mesh != null) {
                        looseMeshes.add(mesh);
                    } else if (locatorElements.containsKey(e.getAsString())) {
                        locators.add(locatorElements.get(e.getAsString()));
                    } else if (!notExported.contains(e.getAsString())) {
                        skipped[0]++;
                    }
                } else {
                    // Numbers, booleans and nulls in the outliner are fatal, while unknown uuids
                    // are only counted.
                    throw new ModelException("Model '" + name + "': outliner entry " + index
                            + " is neither a group nor a cube id");
                }
            }
        }
        if (skipped[0] > 0) {
            notes.add("skipped " + skipped[0] + " outliner node(s) that are not cubes or groups");
        }
        if (!notExported.isEmpty()) {
            notes.add("left out " + notExported.size() + " element(s) with Export turned off");
        }
        // Only when there are loose elements is a synthetic bone added, and it goes after all
        // outliner groups, so it is always the last root.
        if (!loose.isEmpty() || !looseMeshes.isEmpty()) {
            // cubes that sit directly on the outliner root
            roots.add(new Bone("root", "root", new double[3], new double[3], loose, List.of(), looseMeshes, false));
        }

        // Java block models are read without animations.
        Map<String, Animation> animations = new LinkedHashMap<>();
        JsonArray anims = arr(root, "animations");
        // For JAVA_BLOCK the animations array is ignored entirely, even when present.
        if (anims != null && modelFormat != ModelFormat.JAVA_BLOCK) {
            Map<String, String> boneNames = new LinkedHashMap<>();
            // The uuid-to-name map is used only to give readable bone names in Molang notes, so it
            // must be built after the bone tree exists.
            collectNames(roots, boneNames);
            for (var e : anims) {
                if (e.isJsonObject()) {
                    Animation a = readAnimation(name, e.getAsJsonObject(), boneNames, notes);
                    // Animations are keyed by name, so a later animation with the same name
                    // replaces an earlier one while keeping the earlier insertion position.
                    animations.put(a.name(), a);
                }
            }
        }

        return new Model(name, modelFormat, width, height, textures, roots, animations, notes, locators,
                readDisplay(root));
    }

    /** Free models and multi-file bedrock models carry a uv size per texture. */
    static boolean perTextureUvSize(String formatName, JsonObject root) {
        // For example, free gives true, bedrock with multi_file_ruleset "x" gives true, and
        // bedrock with the key missing or empty gives false, as does every other format name.
        return formatName.equals("free")
                || (formatName.equals("bedrock") && !str(root, "multi_file_ruleset", "").isEmpty());
    }

    /** A missing or non-boolean export flag reads as exported. */
    private static boolean exported(JsonObject o) {
        var e = o.get("export");
        // Only an explicit boolean false leaves an element out. A string such as "false", a number
        // or null still reads as exported.
        return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean() || e.getAsBoolean();
    }

    /** Builds a texture, taking its own uv size only where the format stores one per texture. */
    private static Texture texture(String texName, byte[] png, JsonObject o, boolean perTexture) {
        // Formats without a per-texture size pass 0 for both width and height.
        int w = perTexture ? (int) num(o, "uv_width", 0) : 0;
        int h = perTexture ? (int) num(o, "uv_height", 0) : 0;
        return new Texture(texName, png, w, h, doubleSided(o));
    }

    /** Only render_sides "double" renders both sides. */
    private static boolean doubleSided(JsonObject texture) {
        // Missing, "auto" and every value other than "double" give a single-sided texture.
        return "double".equals(str(texture, "render_sides", "auto"));
    }

    private static List<Texture> readTextures(String name, JsonObject root, Path folder, Path modelsRoot,
            boolean perTexture) throws ModelException {
        var out = new ArrayList<Texture>();
        JsonArray textureArr = arr(root, "textures");
        // Without a textures array the model simply has no textures, which is not an error.
        if (textureArr == null) {
            return out;
        }
        int index = 0;
        for (var e : textureArr) {
            index++;
            if (!e.isJsonObject()) {
                throw new ModelException("Model '" + name + "': texture " + index + " is not an object");
            }
            JsonObject o = e.getAsJsonObject();
            String texName = str(o, "name", "texture");
            String source = str(o, "source", "");
            if (source.startsWith("data:")) {
                // Everything after the first comma is decoded and the header is not inspected, so
                // the declared media type plays no part; requirePng checks the content instead.
                int comma = source.indexOf(',');
                if (comma < 0) {
                    throw new ModelException("Model '" + name + "': texture '" + texName
                            + "' has a broken data URI");
                }
                byte[] png;
                try {
                    // Trimming removes only outer whitespace. The basic decoder rejects line
                    // breaks or spaces inside the data with IllegalArgumentException, which is
                    // caught here.
                    png = Base64.getDecoder().decode(source.substring(comma + 1).trim());
                } catch (IllegalArgumentException ex) {
                    throw new ModelException("Model '" + name + "': texture '" + texName
                            + "' is not valid base64", ex);
                }
                // This limit applies to the decoded byte count, not to the length of the base64
                // text.
                if (png.length > MAX_TEXTURE_BYTES) {
                    throw new ModelException("Model '" + name + "': texture '" + texName
                            + "' is larger than " + megabytes() + " MB");
                }
                requirePng(name, texName, png);
                out.add(texture(texName, png, o, perTexture));
                continue;
            }
            // relative_path is preferred, and path is used only when relative_path is missing or
            // empty.
            String rel = str(o, "relative_path", "");
            if (rel.isEmpty()) {
                rel = str(o, "path", "");
            }
            if (rel.isEmpty()) {
                throw new ModelException("Model '" + name + "': texture '" + texName
                        + "' has no image data or path");
            }
            // File-based textures go through the same PNG signature check as embedded ones.
            byte[] png = readTextureFile(name, texName, rel, folder, modelsRoot);
            requirePng(name, texName, png);
            out.add(texture(texName, png, o, perTexture));
        }
        return out;
    }

    private static int megabytes() {
        // With the current constant this is 8, which is used only in error messages.
        return MAX_TEXTURE_BYTES / (1024 * 1024);
    }

    private static byte[] readTextureFile(String name, String texName, String rel, Path folder, Path modelsRoot)
            throws ModelException {
        String prefix = "Model '" + name + "': texture '" + texName + "' ";
        // A null folder or root means the caller allows no disk access, so any texture given by
        // path is refused.
        if (folder == null || modelsRoot == null) {
            throw new ModelException(prefix + "points at a file (" + rel
                    + "); embed the texture in the model instead");
        }
        Path given;
        try {
            // Path.of throws InvalidPathException for strings the file system cannot represent.
            given = Path.of(rel);
        } catch (InvalidPathException ex) {
            throw new ModelException(prefix + "has an invalid path: " + rel, ex);
        }
        // The getRoot check also catches paths that have a root but are not absolute, such as a
        // drive-less rooted path on Windows.
        if (given.isAbsolute() || given.getRoot() != null) {
            throw new ModelException(prefix + "uses an absolute path (" + rel
                    + "). Only files inside the models folder are read: embed the texture in "
                    + "Blockbench, or put the image next to the model");
        }
        Path root = modelsRoot.toAbsolutePath().normalize();
        // Normalizing after resolve removes "..", so with folder /m/a the path ../../x.png becomes
        // /x.png. That path is not under root /m and is refused, whereas ../b/x.png becomes
        // /m/b/x.png and passes. Path.startsWith compares whole name elements, so /m2 does not
        // count as being under /m.
        Path file = folder.toAbsolutePath().normalize().resolve(given).normalize();
        // ".." must not leave the models folder
        if (!file.startsWith(root)) {
            throw new ModelException(prefix + "points outside the models folder (" + rel
                    + "); only files inside the models folder are read");
        }
        try {
            // a link inside the tree must not lead reads back out of it
            Path real = file.toRealPath();
            // toRealPath follows links and throws NoSuchFileException for a missing file, which is
            // handled below. Resolving the root too means a linked models folder is compared in
            // its real form.
            if (!real.startsWith(root.toRealPath())) {
                throw new ModelException(prefix + "links outside the models folder (" + rel + ")");
            }
            // The path is already resolved, so this rejects directories and special files rather
            // than links.
            if (!Files.isRegularFile(real, LinkOption.NOFOLLOW_LINKS)) {
                throw new ModelException(prefix + "is not a regular file: " + rel);
            }
            if (Files.size(real) > MAX_TEXTURE_BYTES) {
                throw new ModelException(prefix + "is larger than " + megabytes() + " MB: " + rel);
            }
            // the read itself is capped too, in case the file grew after the size check
            try (var in = Files.newInputStream(real)) {
                // At most one byte beyond the limit is read, so 8388609 bytes coming back proves
                // the file is too large without reading all of it.
                byte[] bytes = in.readNBytes(MAX_TEXTURE_BYTES + 1);
                if (bytes.length > MAX_TEXTURE_BYTES) {
                    throw new ModelException(prefix + "is larger than " + megabytes() + " MB: " + rel);
                }
                return bytes;
            }
        } catch (NoSuchFileException ex) {
            throw new ModelException(prefix + "file not found: " + rel, ex);
        } catch (IOException ex) {
            throw new ModelException(prefix + "could not be read (" + rel + "): " + ex.getMessage(), ex);
        }
    }

    /** Rejects data that does not start with the PNG signature. */
    private static void requirePng(String name, String texName, byte[] bytes) throws ModelException {
        // Data shorter than the signature fails at once, and the loop stops at the first byte that
        // differs.
        boolean ok = bytes.length >= PNG_SIGNATURE.length;
        for (int i = 0; ok && i < PNG_SIGNATURE.length; i++) {
            ok = bytes[i] == PNG_SIGNATURE[i];
        }
        if (!ok) {
            throw new ModelException("Model '" + name + "': texture '" + texName + "' is not a PNG image");
        }
    }

    /**
     * Walks depth-first from uuid to name, and a repeated uuid keeps the name of the bone visited
     * last.
     */
    private static void collectNames(List<Bone> bones, Map<String, String> out) {
        for (Bone b : bones) {
            out.put(b.uuid(), b.name());
            collectNames(b.children(), out);
        }
    }

    private static Cube readCube(JsonObject o) {
        // A missing or non-array vector reads as three zeros.
        double[] from = vec(o, "from");
        double[] to = vec(o, "to");
        double[] origin = vec(o, "origin");
        double[] rotation = vec(o, "rotation");
        Map<String, Face> faces = new LinkedHashMap<>();
        JsonObject f = obj(o, "faces");
        if (f != null) {
            for (String key : FACE_KEYS) {
                JsonObject fo = obj(f, key);
                if (fo == null) {
                    continue;
                }
                // a missing uv reads as all zeros
                JsonArray uvArr = arr(fo, "uv");
                // A uv array with fewer than four numbers is padded with zeros, and extra entries
                // are ignored.
                double[] uv = uvArr != null ? numbers(uvArr, 4) : new double[4];
                // only a numeric texture is an index; anything else means no texture
                int tex = -1;
                JsonElement t = fo.get("texture");
                if (t != null && t.isJsonPrimitive() && t.getAsJsonPrimitive().isNumber()) {
                    // getAsInt takes the integer part of the number, and -1 means the face has no
                    // texture.
                    tex = t.getAsInt();
                }
                // Face rotation is cast to int, so 90.0 becomes 90, and a missing rotation is 0.
                faces.put(key, new Face(uv, tex, (int) num(fo, "rotation", 0)));
            }
        }
        // A missing inflate is 0, and a missing uuid is "", which as a map key replaces earlier
        // cubes that also lack a uuid.
        return new Cube(str(o, "uuid", ""), str(o, "name", "cube"), from, to, origin, rotation,
                num(o, "inflate", 0), faces);
    }

    private static Mesh readMesh(JsonObject o) {
        Map<String, double[]> vertices = new LinkedHashMap<>();
        JsonObject vo = obj(o, "vertices");
        if (vo != null) {
            // Vertex entries whose value is not an array are skipped, and each kept vertex is
            // exactly three numbers.
            for (Map.Entry<String, JsonElement> v : vo.entrySet()) {
                if (v.getValue().isJsonArray()) {
                    vertices.put(v.getKey(), numbers(v.getValue().getAsJsonArray(), 3));
                }
            }
        }
        var faces = new ArrayList<Mesh.MeshFace>();
        JsonObject fo = obj(o, "faces");
        if (fo != null) {
            // The JSON keys of faces are not kept, and faces are listed in the object's iteration
            // order.
            for (Map.Entry<String, JsonElement> f : fo.entrySet()) {
                if (!f.getValue().isJsonObject()) {
                    continue;
                }
                JsonObject face = f.getValue().getAsJsonObject();
                JsonArray keys = arr(face, "vertices");
                if (keys == null) {
                    continue;
                }
                var vkeys = new ArrayList<String>();
                boolean ok = true;
                for (var k : keys) {
                    // A non-primitive vertex reference reads as "", which fails the lookup below
                    // unless a vertex is named "".
                    String key = k.isJsonPrimitive() ? k.getAsString() : "";
                    if (!vertices.containsKey(key)) {
                        ok = false;
                        break;
                    }
                    vkeys.add(key);
                }
                // A face with an unknown vertex or fewer than three vertices is dropped without a
                // note.
                if (!ok || vkeys.size() < 3) {
                    continue;
                }
                var uv = new LinkedHashMap<String, double[]>();
                JsonObject uvo = obj(face, "uv");
                for (String key : vkeys) {
                    // Missing per-vertex uv data reads as [0, 0].
                    var u = uvo == null ? null : arr(uvo, key);
                    uv.put(key, numbers(u, 2));
                }
                int tex = -1;
                JsonElement t = face.get("texture");
                if (t != null && t.isJsonPrimitive() && t.getAsJsonPrimitive().isNumber()) {
                    tex = t.getAsInt();
                }
                faces.add(new Mesh.MeshFace(vkeys, uv, tex));
            }
        }
        // Mesh origin and rotation default to zeros, just as a cube's do.
        return new Mesh(str(o, "uuid", ""), str(o, "name", "mesh"), vec(o, "origin"), vec(o, "rotation"),
                vertices, faces);
    }

    private static Bone readBone(String modelName, JsonObject node, Map<String, Cube> cubes,
            Map<String, Mesh> meshes, Map<String, JsonObject> groups, int[] skipped,
            Map<String, Locator> locatorElements, List<Locator> locators, Set<String> notExported)
            throws ModelException {
        JsonObject g = node;
        // an outliner node without a name takes its data from its entry in groups
        if (!node.has("name")) {
            g = groups.get(str(node, "uuid", ""));
            if (g == null) {
                throw new ModelException("Model '" + modelName + "': outliner group '"
                        + str(node, "uuid", "?") + "' has no entry in groups");
            }
        }
        var own = new ArrayList<Cube>();
        var ownMeshes = new ArrayList<Mesh>();
        var kids = new ArrayList<Bone>();
        // Children are taken from "children", and "content" is used only when no children array
        // exists.
        JsonArray children = arr(node, "children");
        if (children == null) {
            children = arr(node, "content");
        }
        if (children != null) {
            int index = 0;
            for (var e : children) {
                index++;
                if (e.isJsonObject()) {
                    // Recursion follows the nesting of the outliner, and every level shares the
                    // same maps, note list and skipped counter.
                    kids.add(readBone(modelName, e.getAsJsonObject(), cubes, meshes, groups, skipped,
                            locatorElements, locators, notExported));
                } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                    Cube c = cubes.get(e.getAsString());
                    Mesh mesh = meshes.get(e.getAsString());
                    if (c != null) {
                        own.add(c);
                    } else if (mesh != null) {
                        ownMeshes.add(mesh);
                    } else if (locatorElements.containsKey(e.getAsString())) {
                        Locator l = locatorElements.get(e.getAsString());
                        // The locator is copied with the uuid of the group's data as its parent,
                        // keeping its name and position.
                        locators.add(new Locator(l.name(), str(g, "uuid", ""), l.position()));
                    } else if (!notExported.contains(e.getAsString())) {
                        skipped[0]++;
                    }
                } else {
                    throw new ModelException("Model '" + modelName + "': child " + index
                            + " of group '" + str(g, "name", "bone") + "' is neither a group nor a cube id");
                }
            }
        }
        // The bone's uuid, name, origin and rotation come from g, which may be the groups entry,
        // while its contents always come from the outliner node.
        return new Bone(str(g, "uuid", ""), str(g, "name", "bone"), vec(g, "origin"), vec(g, "rotation"),
                own, kids, ownMeshes, false);
    }

    private static Animation readAnimation(String modelName, JsonObject a, Map<String, String> boneNames,
            List<String> notes) throws ModelException {
        // A missing or unrecognized loop value plays once.
        Animation.LoopMode loop = switch (str(a, "loop", "once")) {
            case "loop" -> Animation.LoopMode.LOOP;
            case "hold" -> Animation.LoopMode.HOLD;
            default -> Animation.LoopMode.ONCE;
        };
        // Channels are keyed by the animator's JSON key, which collectNames treats as a bone uuid.
        Map<String, Map<Channel, List<Keyframe>>> byBone = new LinkedHashMap<>();
        var effects = new ArrayList<Effect>();
        JsonObject animators = obj(a, "animators");
        if (animators != null) {
            for (Map.Entry<String, JsonElement> en : animators.entrySet()) {
                if (!en.getValue().isJsonObject()) {
                    continue;
                }
                // the effects animator holds sounds, particles and timeline scripts
                if (en.getKey().equals("effects") || str(en.getValue().getAsJsonObject(), "type", "").equals("effect")) {
                    readEffects(en.getValue().getAsJsonObject(), effects);
                    continue;
                }
                JsonArray kfs = arr(en.getValue().getAsJsonObject(), "keyframes");
                if (kfs == null) {
                    continue;
                }
                var channels = new EnumMap<Channel, List<Keyframe>>(Channel.class);
                // This flag is set by keyNum and reset for each animator, so each bone gets at
                // most one note.
                boolean[] molang = {false};
                for (var ke : kfs) {
                    if (!ke.isJsonObject()) {
                        throw new ModelException("Model '" + modelName
                                + "': a keyframe of animation '" + str(a, "name", "?") + "' is not an object");
                    }
                    JsonObject k = ke.getAsJsonObject();
                    Channel ch = switch (str(k, "channel", "")) {
                        case "rotation" -> Channel.ROTATION;
                        case "position" -> Channel.POSITION;
                        case "scale" -> Channel.SCALE;
                        default -> null;
                    };
                    JsonArray dps = arr(k, "data_points");
                    // Channels other than rotation, position and scale, and keyframes with no
                    // usable first data point, are skipped without a note.
                    if (ch == null || dps == null || dps.isEmpty() || !dps.get(0).isJsonObject()) {
                        continue; // other channels or a keyframe without a value
                    }
                    // Only the first data point is used, so any further points of the keyframe are
                    // ignored.
                    JsonObject dp = dps.get(0).getAsJsonObject();
                    double[] value = {keyNum(dp.get("x"), molang), keyNum(dp.get("y"), molang),
                            keyNum(dp.get("z"), molang)};
                    // A missing or unknown interpolation is linear, and bezier shares the
                    // catmullrom mode.
                    Keyframe.Interpolation interpolation = switch (str(k, "interpolation", "linear")) {
                        case "step" -> Keyframe.Interpolation.STEP;
                        // bezier is read as catmullrom
                        case "catmullrom", "bezier" -> Keyframe.Interpolation.CATMULLROM;
                        default -> Keyframe.Interpolation.LINEAR;
                    };
                    // A missing time reads as 0.
                    channels.computeIfAbsent(ch, c -> new ArrayList<>())
                            .add(new Keyframe(num(k, "time", 0), value, interpolation));
                }
                if (molang[0]) {
                    // The bone name falls back from the bone tree to the animator's own name and
                    // then to its key.
                    String bone = boneNames.getOrDefault(en.getKey(), str(en.getValue().getAsJsonObject(), "name", en.getKey()));
                    notes.add("animation '" + str(a, "name", "animation") + "': Molang values on bone '"
                            + bone + "' were read as 0");
                }
                for (List<Keyframe> l : channels.values()) {
                    // Keyframes are sorted by time within each channel. The sort is stable, so
                    // keyframes with equal times keep their file order.
                    l.sort((x, y) -> Double.compare(x.time(), y.time()));
                }
                // Animators with no readable keyframes add no entry for their bone.
                if (!channels.isEmpty()) {
                    byBone.put(en.getKey(), channels);
                }
            }
        }
        // A missing length is 0.
        return new Animation(str(a, "name", "animation"), num(a, "length", 0), loop, byBone, effects);
    }

    /** Collects the sound, particle and timeline keyframes of an effects animator. */
    private static void readEffects(JsonObject animator, List<Effect> out) {
        JsonArray kfs = arr(animator, "keyframes");
        if (kfs == null) {
            return;
        }
        for (var ke : kfs) {
            if (!ke.isJsonObject()) {
                continue;
            }
            JsonObject k = ke.getAsJsonObject();
            Effect.Kind kind = switch (str(k, "channel", "")) {
                case "particle" -> Effect.Kind.PARTICLE;
                case "sound" -> Effect.Kind.SOUND;
                case "timeline" -> Effect.Kind.TIMELINE;
                default -> null;
            };
            JsonArray dps = arr(k, "data_points");
            if (kind == null || dps == null) {
                continue;
            }
            double time = num(k, "time", 0);
            for (var de : dps) {
                if (!de.isJsonObject()) {
                    continue;
                }
                JsonObject dp = de.getAsJsonObject();
                // Data points that wrap their fields in a values object are unwrapped, while the
                // flat form is read directly.
                if (obj(dp, "values") != null) {
                    dp = obj(dp, "values");
                }
                // Timeline entries use only script, sounds use effect and locator, and particles
                // use all three.
                String effect = kind == Effect.Kind.TIMELINE ? "" : str(dp, "effect", "").trim();
                String locator = kind == Effect.Kind.TIMELINE ? "" : str(dp, "locator", "").trim();
                String script = kind == Effect.Kind.SOUND ? "" : str(dp, "script", "").trim();
                // A timeline entry needs a script, and a sound or particle needs an effect name;
                // otherwise it is skipped.
                if ((kind == Effect.Kind.TIMELINE ? script.isEmpty() : effect.isEmpty())) {
                    // nothing to play
                    continue;
                }
                // Every kept data point of a keyframe becomes its own effect at the same time.
                out.add(new Effect(time, kind, effect, locator, script));
            }
        }
    }

    static Map<String, DisplayTransform> readDisplay(JsonObject root) {
        var out = new LinkedHashMap<String, DisplayTransform>();
        JsonObject display = obj(root, "display");
        if (display == null) {
            return out;
        }
        // Only slots listed in DisplayTransform.SLOTS are read, and unknown slot keys in the file
        // are ignored.
        for (String slot : DisplayTransform.SLOTS) {
            JsonObject d = obj(display, slot);
            if (d == null) {
                continue;
            }
            // a missing scale reads as 1, a missing rotation or translation as 0
            double[] scale = arr(d, "scale") == null
                    ? new double[] {1, 1, 1} : numbers(arr(d, "scale"), 3);
            out.put(slot, new DisplayTransform(
                    numbers(arr(d, "rotation"), 3), numbers(arr(d, "translation"), 3), scale));
        }
        return out;
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // A missing key, a JSON null or a value of another type all give null.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
    }

    private static String str(JsonObject o, String key, String def) {
        JsonElement e = o.get(key);
        // Numbers and booleans come back as their text form, so a numeric uuid still works as a
        // map key, while objects, arrays and null give the default.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    private static double num(JsonObject o, String key, double def) {
        return looseNum(o.get(key), def);
    }

    /** Reads a number, or the default for anything that is not one. */
    private static double looseNum(JsonElement e, double def) {
        if (e != null && e.isJsonPrimitive()) {
            try {
                // A non-numeric string or a boolean makes getAsDouble throw NumberFormatException,
                // which leads to the default below.
                return e.getAsDouble();
            } catch (NumberFormatException ex) {
                // not a number: fall back to the default
            }
        }
        return def;
    }

    private static double keyNum(JsonElement e, boolean[] molang) {
        // text that is not a number (Molang) reads as 0 and is flagged; empty values read as 0
        if (e != null && e.isJsonPrimitive()) {
            // Numeric values are read through their text as well, so 12.5 and "12.5" both give
            // 12.5, while an expression string gives 0 and sets the flag.
            String text = e.getAsString().trim();
            if (!text.isEmpty()) {
                try {
                    return Double.parseDouble(text);
                } catch (NumberFormatException ex) {
                    molang[0] = true;
                    return 0.0;
                }
            }
        }
        return 0;
    }

    private static double[] vec(JsonObject o, String key) {
        // The result always holds three numbers.
        return numbers(arr(o, key), 3);
    }

    private static double[] numbers(JsonArray a, int n) {
        var out = new double[n];
        if (a != null) {
            // The result always has length n. Missing or non-numeric entries are 0 and extras are
            // ignored, so [1, "a"] with n = 3 gives [1, 0, 0], and a null array gives all zeros.
            for (int i = 0; i < n && i < a.size(); i++) {
                out[i] = looseNum(a.get(i), 0.0);
            }
        }
        return out;
    }
}
