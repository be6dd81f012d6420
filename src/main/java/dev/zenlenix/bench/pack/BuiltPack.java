/*
 * Carries a finished pack: the zip bytes, its SHA-1 and the custom model data maps the server
 * uses. The canonical constructor copies every collection into an unmodifiable one and replaces a
 * null items, itemBases or contributions with an empty one, while zip and parts must be non-null.
 * The shorter constructors fill the later fields with empties. zip() and BonePart.local() hand out
 * copies, so callers never change the stored arrays.
 */
package dev.zenlenix.bench.pack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The built pack zip with its SHA-1, and the custom model data parts the server drives.
 * {@code parts} maps {@code model -> bone -> part}; {@code items} maps a key to an item
 * part; {@code itemBases} lists item base keys; {@code contributions} counts, per key,
 * what was folded into it. All collections are copied immutable.
 */
public record BuiltPack(byte[] zip, String sha1, Map<String, Map<String, BonePart>> parts,
                        Map<String, ItemPart> items, List<String> itemBases,
                        Map<String, Integer> contributions) {

    public BuiltPack(byte[] zip, String sha1, Map<String, Map<String, BonePart>> parts) {
        this(zip, sha1, parts, Map.of(), List.of());
    }

    public BuiltPack(byte[] zip, String sha1, Map<String, Map<String, BonePart>> parts,
                     Map<String, ItemPart> items, List<String> itemBases) {
        this(zip, sha1, parts, items, itemBases, Map.of());
    }

    public BuiltPack {
        // Cloned on the way in as well as on the way out, so the caller's array and the record
        // never alias.
        zip = zip.clone();
        // Copy both levels of the parts map immutable.
        var copy = new LinkedHashMap<String, Map<String, BonePart>>();
        // Each inner bone map is copied too, so a caller's inner map cannot change the pack
        // afterwards.
        parts.forEach((k, v) -> copy.put(k, Collections.unmodifiableMap(new LinkedHashMap<>(v))));
        parts = Collections.unmodifiableMap(copy);
        items = Collections.unmodifiableMap(new LinkedHashMap<>(items == null ? Map.of() : items));
        contributions = Collections.unmodifiableMap(new LinkedHashMap<>(contributions == null ? Map.of() : contributions));
        itemBases = Collections.unmodifiableList(new ArrayList<>(itemBases == null ? List.of() : itemBases));
    }

    /** True when any model has parts or any contribution is positive. */
    public boolean hasContent() {
        // Items and item bases alone never count as content: an empty parts map with every
        // contribution at zero gives false.
        return !parts.isEmpty() || contributions.values().stream().anyMatch(n -> n > 0);
    }

    /** A defensive copy. */
    public byte[] zip() {
        return zip.clone();
    }

    /** An item's custom model data and item model. */
    public record ItemPart(int customModelData, String itemModel) {}

    /** One renderable part: its custom model data, the downscale factor its geometry was
     * written with, the bone it belongs to (null when it is the part's own key), and its
     * {@code local} matrix (null when it has none). */
    public record BonePart(int customModelData, float downscale, String bone, float[] local) {
        public BonePart(int customModelData, float downscale) {
            this(customModelData, downscale, null, null);
        }

        public BonePart {
            local = local == null ? null : local.clone();
        }

        /** A defensive copy, or null. */
        public float[] local() {
            return local == null ? null : local.clone();
        }

        /** The bone this part belongs to, else the given key. */
        public String boneOr(String meshBone) {
            return bone == null ? meshBone : bone;
        }
    }
}
