/*
 * Turns the workspace models into resource pack files and then into one zip. prepare walks the
 * models in name order and writes each model's textures, a model file per shown bone and per free
 * cube, and an item model. It records every custom model data id against its model location in a
 * sorted dispatch map, then writes the pack metadata, the fallback model, and the base item's
 * legacy overrides and range-dispatch item definition from that map. finish takes the resulting
 * Draft, merges plugin contributions through PackMerger when there are any, and zips the files
 * with a fixed entry time, so the same files always give the same bytes and the same SHA-1. The
 * build overloads just chain prepare and finish with no contributions.
 */
package dev.zenlenix.bench.pack;

import dev.zenlenix.bench.model.Bone;
import dev.zenlenix.bench.model.BoneRoles;
import dev.zenlenix.bench.model.Model;
import dev.zenlenix.bench.model.Texture;
import dev.zenlenix.bench.model.TextureAlpha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the resource pack from the workspace models.
 *
 * For each model it writes its textures, one model file per visible bone, one model file per free
 * cube, and an item model. Each of them gets a custom model data id, which the base item's legacy
 * overrides and its item definition dispatch to the matching model.
 */
public final class PackBuilder {
    /**
     * mcmeta writes both of these into pack.mcmeta: PACK_FORMAT as the single pack format and as
     * the lower end of the supported range, MAX_FORMAT as its upper end.
     */
    static final int PACK_FORMAT = 13;
    static final int MAX_FORMAT = 9999;
    /**
     * Every zip entry gets this time, so zipping unchanged files again yields identical bytes and
     * therefore an identical hash.
     */
    private static final LocalDateTime FIXED_TIME = LocalDateTime.of(1980, 1, 1, 0, 0);
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

    /** The vanilla-base model is always reachable at this location inside the pack. */
    static final String VANILLA_MODEL = "hyperbench:item/vanilla_base";
    /** Key for the whole-model item cmd: one id per model instead of one per bone. */
    static final String ITEM_KEY = "@item";

    private PackBuilder() {}

    /**
     * Same as the full build with no extra base items and with notes thrown away.
     */
    public static BuiltPack build(Collection<Model> models, CustomModelIds ids, String baseItem) {
        return build(models, ids, baseItem, note -> {});
    }

    /**
     * The empty map makes the other-bases loop in prepare write nothing, so only the main base
     * item carries the models.
     */
    public static BuiltPack build(Collection<Model> models, CustomModelIds ids, String baseItem,
            java.util.function.Consumer<String> notes) {
        return build(models, ids, baseItem, Map.of(), notes);
    }

    /**
     * Builds the pack: every model's bones, its bundled textures, and an item entry for each model
     * that can be an item.
     *
     * @param baseItem the vanilla item models are rooted on by default
     * @param otherBases further vanilla items the item models are put on — key is that item, value
     *        the parent of its model. Each gets a {@code hyperbench:item/vanilla_base/<item>} model
     *        and a legacy override model under the vanilla item.
     */
    public static BuiltPack build(Collection<Model> models, CustomModelIds ids, String baseItem,
            Map<String, String> otherBases, java.util.function.Consumer<String> notes) {
        // With an empty contribution list, finish zips the draft's files unchanged and reports no
        // contribution counts.
        return finish(prepare(models, ids, baseItem, otherBases, notes), List.of(), notes);
    }

    /** The self-built part of the pack, before any plugin files got in. */
    public record Draft(
            Map<String, byte[]> files,
            java.util.Set<String> baseFiles,
            Map<String, Map<String, BuiltPack.BonePart>> parts,
            Map<String, BuiltPack.ItemPart> items,
            List<String> itemBases) {

        /**
         * A pack with this draft's parts, items and item bases, keeping the zip, hash and
         * contributions of {@code before} if there is one, or an empty zip otherwise.
         */
        public BuiltPack provisional(BuiltPack before) {
            // An empty zip with an empty hash stands for "no bytes yet"; PackBytes.replaced
            // ignores a zero-length zip, so such a pack is never kept as an old pack.
            return before == null
                    ? new BuiltPack(new byte[0], "", parts, items, itemBases)
                    : new BuiltPack(before.zip(), before.sha1(), parts, items, itemBases,
                            before.contributions());
        }
    }

    /** Finishes a draft into a pack: merges in the plugin files and zips it. */
    public static BuiltPack finish(Draft draft, List<PackMerger.Contribution> contributions,
            java.util.function.Consumer<String> notes) {
        // Works on a sorted copy, so the draft's own map is never changed and the zip entries come
        // out in path order.
        Map<String, byte[]> files = new TreeMap<>(draft.files());
        Map<String, Integer> counts = new java.util.LinkedHashMap<>();
        // With no contributions, counts stays empty and the copy is zipped as it is.
        if (!contributions.isEmpty()) {
            // without any bone parts, the base files are left to the contributions
            if (draft.parts().isEmpty()) files.keySet().removeAll(draft.baseFiles());
            // The merger starts from the draft files, minus the base files when there are no bone
            // parts, and is handed the set of base item paths.
            PackMerger merger = new PackMerger(files, draft.baseFiles(), notes);
            contributions.forEach(merger::add);
            counts.putAll(merger.counts());
            // If no contribution file was taken, the draft's original files are zipped instead,
            // base files included.
            files = merger.fileCount() > 0 ? merger.files() : draft.files();
        }
        // The hash is taken over the finished zip, so it changes whenever any zipped byte does.
        byte[] zip = zip(files);
        return new BuiltPack(zip, sha1(zip), draft.parts(), draft.items(), draft.itemBases(), counts);
    }

    /**
     * Writes the self-built pack: textures, bone and item models, and the item definitions — but no
     * plugin files (those are merged in {@link #finish}).
     */
    public static Draft prepare(Collection<Model> models, CustomModelIds ids, String baseItem,
            Map<String, String> otherBases, java.util.function.Consumer<String> notes) {
        // Normalized once and used by every vanilla path below; for example " Minecraft:Stick "
        // becomes "stick".
        String base = plain(baseItem);
        // A TreeMap keeps the paths sorted, which together with the fixed entry time makes the zip
        // reproducible.
        Map<String, byte[]> files = new TreeMap<>();
        // the vanilla item files this pack writes for its base items
        java.util.Set<String> baseFiles = new java.util.TreeSet<>();
        Map<String, Map<String, BuiltPack.BonePart>> parts =
                new java.util.LinkedHashMap<>();
        // cmd id -> model location; itemDispatch holds the item models only
        TreeMap<Integer, String> dispatch = new TreeMap<>();
        TreeMap<Integer, String> itemDispatch = new TreeMap<>();
        Map<String, BuiltPack.ItemPart> items = new java.util.LinkedHashMap<>();

        // Sorting by name fixes the order in which ids are asked for and in which parts and items
        // are listed, whatever order the collection has.
        List<Model> sorted = new ArrayList<>(models);
        sorted.sort(java.util.Comparator.comparing(Model::name));
        for (Model m : sorted) {
            String modelPath = BoneModelWriter.pathName(m.name());
            // the model's textures
            List<Texture> textures = m.textures();
            // File names are the list index, so a model's third texture is written as 2.png in the
            // model's folder.
            for (int i = 0; i < textures.size(); i++) {
                files.put("assets/hyperbench/textures/item/" + modelPath + "/" + i + ".png",
                        textures.get(i).png());
            }

            Map<String, BuiltPack.BonePart> bones = new java.util.LinkedHashMap<>();
            // decided once per model, used by its bone models and its item model
            TextureAlpha alpha = TextureAlpha.of(m);
            // flatten yields each bone before all of its descendants, so every shown bone and
            // child bone is visited exactly once.
            for (Bone b : flatten(m.rootBones())) {
                if (b.cubes().isEmpty() || BoneRoles.isHitbox(b)) continue; // nothing to show
                BoneModelWriter.BoneModel bm = BoneModelWriter.write(m, b, alpha);
                bm.notes().forEach(notes);
                // A bone without a uuid goes by its name, so two such bones keep apart.
                String boneKey = b.uuid().isEmpty() ? b.name() : b.uuid();
                String bonePath = BoneModelWriter.pathName(boneKey);
                // free cubes get a model and an id of their own
                if (bm.elementCount() > 0) {
                    // The bone model is keyed by the bare bone key, while its free cubes below
                    // use that key plus "/" plus their own, so a bone and its free cubes never ask
                    // for the same id.
                    int id = ids.idFor(m.name(), boneKey);
                    String location = "hyperbench:item/" + modelPath + "/" + bonePath;
                    files.put("assets/hyperbench/models/item/" + modelPath + "/" + bonePath + ".json",
                            utf8(bm.json()));
                    dispatch.put(id, location);
                    // The null marks a whole-bone part; free cube parts carry fc.local() in that
                    // place instead.
                    bones.put(boneKey, new BuiltPack.BonePart(id, bm.downscale(), b.uuid(), null));
                }
                // Each free cube file sits in a folder named after its bone, as
                // models/item/<modelPath>/<bonePath>/<cubeKey>.json.
                for (BoneModelWriter.FreeCube fc : bm.free()) {
                    String key = boneKey + "/" + fc.key();
                    int id = ids.idFor(m.name(), key);
                    String path = bonePath + "/" + BoneModelWriter.pathName(fc.key());
                    files.put("assets/hyperbench/models/item/" + modelPath + "/" + path + ".json",
                            utf8(fc.json()));
                    dispatch.put(id, "hyperbench:item/" + modelPath + "/" + path);
                    bones.put(key, new BuiltPack.BonePart(id, fc.downscale(), b.uuid(), fc.local()));
                }
            }
            // The model's parts are recorded even when it gets no item further down.
            parts.put(m.name(), bones);

            // a model named like the vanilla base collides with it
            if (modelPath.equals("vanilla_base")) {
                // Its item model would land on models/item/vanilla_base.json, the same path as the
                // fallback model written after the loop, so only the item step is skipped and its
                // bone parts stay.
                notes.accept("A model named " + m.name()
                        + " cannot be an item: HyperBench uses that name itself. Rename it.");
                continue;
            }
            ItemModelWriter.ItemModel item = ItemModelWriter.write(m, alpha);
            // a model without any textured cube gets no item
            if (item.nothing()) {
                notes.accept(m.name() + " as an item: none of its cubes has a texture, so its "
                        + "item looks like the base item");
                continue;
            }
            item.notes().forEach(notes);
            // The item gets its own items/<modelPath>.json definition and also a dispatch entry on
            // the base item, so it is reachable both as its own item model and through custom
            // model data.
            int id = ids.idFor(m.name(), ITEM_KEY);
            String location = "hyperbench:item/" + modelPath;
            files.put("assets/hyperbench/models/item/" + modelPath + ".json", utf8(item.json()));
            files.put("assets/hyperbench/items/" + modelPath + ".json",
                    utf8(GSON.toJson(itemDefinition(location))));
            dispatch.put(id, location);
            // itemDispatch feeds the other base items and marks which entries stay untinted in the
            // base item's definition.
            itemDispatch.put(id, location);
            items.put(m.name(), new BuiltPack.ItemPart(id, "hyperbench:" + modelPath));
        }

        // Gaps between ids are closed here; for example, ids 5, 6 and 9 get vanilla-base entries
        // added at 7 and 10. Both the legacy overrides and the range dispatch are built from this
        // map.
        TreeMap<Integer, String> exact = exactRanges(dispatch);
        files.put("pack.mcmeta", utf8(GSON.toJson(mcmeta())));
        // the base every id falls back to
        files.put("assets/hyperbench/models/item/vanilla_base.json",
                utf8(GSON.toJson(plainModel(base))));
        // The base item's legacy model keeps the plain flat look through plainModel and adds one
        // override per entry of exact.
        files.put("assets/minecraft/models/item/" + base + ".json",
                utf8(GSON.toJson(legacyModel(plainModel(base), exact))));
        files.put("assets/minecraft/items/" + base + ".json",
                utf8(GSON.toJson(baseItemDefinition(base, exact, itemDispatch.values()))));

        // other vanilla items: they carry the item models only, and fall back to their own model
        List<String> itemBases = new ArrayList<>();
        itemBases.add(base);
        // A sorted copy, so the extra bases and their files come out in item name order whatever
        // map is passed in.
        for (Map.Entry<String, String> other : new TreeMap<>(otherBases).entrySet()) {
            String item = plain(other.getKey());
            if (itemBases.contains(item)) continue; // each item only once
            if (itemDispatch.isEmpty()) continue;  // no item models to put on it
            itemBases.add(item);
            // This per-item copy keeps that item's own look and serves as its gap target in place
            // of VANILLA_MODEL.
            String copy = VANILLA_MODEL + "/" + item;
            files.put("assets/hyperbench/models/item/vanilla_base/" + item + ".json",
                    utf8(GSON.toJson(vanillaModel(other.getValue(), item))));
            // These items get only a legacy model, with overrides for the item models alone;
            // unlike the main base, no items/<item>.json definition is written for them here.
            files.put("assets/minecraft/models/item/" + item + ".json", utf8(GSON.toJson(
                    legacyModel(vanillaModel(other.getValue(), item),
                            exactRanges(itemDispatch, copy)))));
        }
        // Both vanilla paths are recorded for every item base, including the items/ path that is
        // only written for the main base, and finish and PackMerger treat all of them as base
        // files.
        for (var item : itemBases) {
            baseFiles.add("assets/minecraft/models/item/" + item + ".json");
            baseFiles.add("assets/minecraft/items/" + item + ".json");
        }

        return new Draft(files, baseFiles, parts, items, itemBases);
    }

    /** Lowercases, trims and strips the {@code minecraft:} prefix. */
    private static String plain(String item) {
        String name = item.toLowerCase(java.util.Locale.ROOT).trim();
        return name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
    }

    /** A model with the given parent whose layer0 is the item's own texture. */
    static com.google.gson.JsonObject vanillaModel(String parent, String item) {
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.addProperty("parent", parent);
        com.google.gson.JsonObject textures = new com.google.gson.JsonObject();
        textures.addProperty("layer0", "minecraft:item/" + item);
        root.add("textures", textures);
        return root;
    }

    /** An item definition that shows the model at {@code location}. */
    static com.google.gson.JsonObject itemDefinition(String location) {
        // This is the items/<name>.json shape: a root holding a single model of type
        // minecraft:model.
        com.google.gson.JsonObject model = new com.google.gson.JsonObject();
        model.addProperty("type", "minecraft:model");
        model.addProperty("model", location);
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.add("model", model);
        return root;
    }

    /**
     * A pre-order walk where each bone comes right before all of its descendants; the recursion
     * depth follows the bone nesting.
     */
    private static List<Bone> flatten(List<Bone> bones) {
        List<Bone> out = new ArrayList<>();
        for (Bone b : bones) {
            out.add(b);
            out.addAll(flatten(b.children()));
        }
        return out;
    }

    /**
     * Adds an entry back to the vanilla base right after every id whose next id is unused, so each
     * id's range covers that id only.
     */
    static TreeMap<Integer, String> exactRanges(TreeMap<Integer, String> dispatch) {
        return exactRanges(dispatch, VANILLA_MODEL);
    }

    static TreeMap<Integer, String> exactRanges(
            TreeMap<Integer, String> dispatch, String vanilla) {
        // Starts from a copy, so the caller's map is left as it is.
        TreeMap<Integer, String> out = new TreeMap<>(dispatch);
        // Iterates the original map, so the added gap entries get no follow-up of their own; ids 1
        // and 2 add only one entry, at 3.
        for (int id : dispatch.keySet()) {
            // The MAX_VALUE check keeps id + 1 from wrapping around to a negative id.
            if (id < Integer.MAX_VALUE && !dispatch.containsKey(id + 1)) {
                out.put(id + 1, vanilla);
            }
        }
        return out;
    }

    /** The vanilla item as a plain generated model with its own layer0 texture. */
    private static com.google.gson.JsonObject plainModel(String base) {
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        // The generic generated parent draws the base item flat from its own texture.
        root.addProperty("parent", "minecraft:item/generated");
        com.google.gson.JsonObject textures = new com.google.gson.JsonObject();
        textures.addProperty("layer0", "minecraft:item/" + base);
        root.add("textures", textures);
        return root;
    }

    /** The pack.mcmeta: pack format 13, supported up to 9999. */
    private static com.google.gson.JsonObject mcmeta() {
        com.google.gson.JsonObject supported = new com.google.gson.JsonObject();
        supported.addProperty("min_inclusive", PACK_FORMAT);
        supported.addProperty("max_inclusive", MAX_FORMAT);

        com.google.gson.JsonObject pack = new com.google.gson.JsonObject();
        // The range is written twice: as the supported_formats object and as the flat min_format
        // and max_format keys, beside the single pack_format.
        pack.addProperty("pack_format", PACK_FORMAT);
        pack.add("supported_formats", supported);
        pack.addProperty("min_format", PACK_FORMAT);
        pack.addProperty("max_format", MAX_FORMAT);
        pack.addProperty("description", "HyperBench models");

        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.add("pack", pack);
        return root;
    }

    /**
     * Adds to {@code root} one custom model data override per dispatch entry, swapping in that
     * entry's model.
     */
    private static com.google.gson.JsonObject legacyModel(
            com.google.gson.JsonObject root, TreeMap<Integer, String> dispatch) {
        com.google.gson.JsonArray overrides = new com.google.gson.JsonArray();
        // TreeMap order gives the overrides in ascending id, so among the overrides whose
        // threshold the item's value reaches, the last one, with the highest threshold, wins.
        dispatch.forEach((id, model) -> {
            com.google.gson.JsonObject predicate = new com.google.gson.JsonObject();
            predicate.addProperty("custom_model_data", id);
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            o.add("predicate", predicate);
            o.addProperty("model", model);
            overrides.add(o);
        });
        // The passed root is changed in place and then returned.
        root.add("overrides", overrides);
        return root;
    }

    /**
     * The {@code assets/minecraft/items/<base>.json} item definition: a range dispatch on custom
     * model data over the dispatch entries, falling back to the vanilla item model. Every entry but
     * the vanilla base and the {@code untinted} ones gets the custom model data tint.
     */
    private static com.google.gson.JsonObject baseItemDefinition(
            String base, TreeMap<Integer, String> dispatch, Collection<String> untinted) {
        // The vanilla item's own model is used when the value lies below every threshold.
        com.google.gson.JsonObject fallback = new com.google.gson.JsonObject();
        fallback.addProperty("type", "minecraft:model");
        fallback.addProperty("model", "minecraft:item/" + base);

        com.google.gson.JsonArray entries = new com.google.gson.JsonArray();
        dispatch.forEach((id, location) -> {
            com.google.gson.JsonObject target = new com.google.gson.JsonObject();
            target.addProperty("type", "minecraft:model");
            target.addProperty("model", location);
            // Gap entries and item models are drawn untinted, while bone and free cube models take
            // their colour from the custom model data.
            if (!location.equals(VANILLA_MODEL) && !untinted.contains(location)) {
                target.add("tints", tints());
            }

            com.google.gson.JsonObject entry = new com.google.gson.JsonObject();
            entry.addProperty("threshold", id);
            entry.add("model", target);
            entries.add(entry);
        });

        com.google.gson.JsonObject model = new com.google.gson.JsonObject();
        model.addProperty("type", "minecraft:range_dispatch");
        model.addProperty("property", "minecraft:custom_model_data");
        // Index 0 reads the first float of the item's custom model data.
        model.addProperty("index", 0);
        model.add("fallback", fallback);
        model.add("entries", entries);

        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.add("model", model);
        return root;
    }

    /** A tint taken from custom model data 0, white when the item has none. */
    static com.google.gson.JsonArray tints() {
        com.google.gson.JsonObject tint = new com.google.gson.JsonObject();
        tint.addProperty("type", "minecraft:custom_model_data");
        tint.addProperty("index", 0);
        tint.addProperty("default", -1); // white

        com.google.gson.JsonArray tints = new com.google.gson.JsonArray();
        tints.add(tint);
        return tints;
    }

    private static byte[] zip(Map<String, byte[]> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Level 9 is the strongest deflate compression.
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.setLevel(9);
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                ZipEntry e = new ZipEntry(f.getKey());
                e.setTimeLocal(FIXED_TIME);
                out.putNextEntry(e);
                out.write(f.getValue());
                out.closeEntry();
            }
        } catch (IOException e) {
            // ZipOutputStream declares IOException even when it writes to an in-memory stream, so
            // the exception is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            // Character.forDigit gives lowercase hex digits, so byte 0xAB becomes "ab" and the 20
            // digest bytes become a 40-character hash.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking each nibble with 0xF keeps the sign of a negative byte out of the digit.
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-1 is not available", e);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
