/*
 * Immutable root of a loaded model: format, declared texture resolution, textures, the bone tree,
 * animations by name, conversion notes, locators and display transforms. The compact constructor
 * snapshots every collection into an unmodifiable copy. The two shorter constructors chain into
 * the full one, so all three share one copying path. locator(name) scans the list in order and
 * returns the first case-insensitive match.
 */
package dev.zenlenix.bench.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded model.
 *
 * @param name           model name
 * @param format         which format the file was
 * @param resolutionWidth   the source's declared texture width
 * @param resolutionHeight  the source's declared texture height
 * @param textures       the textures
 * @param rootBones      root-level bones of the hierarchy, each carrying its own descendants
 * @param animations     name to animation: insertion-ordered
 * @param notes          conversion notes
 * @param locators       named points; empty if none
 * @param display        display transforms; empty if none
 */
public record Model(
        String name,
        ModelFormat format,
        int resolutionWidth,
        int resolutionHeight,
        List<Texture> textures,
        List<Bone> rootBones,
        Map<String, Animation> animations,
        List<String> notes,
        List<Locator> locators,
        Map<String, DisplayTransform> display) {

    public Model {
        textures = Collections.unmodifiableList(new ArrayList<>(textures));
        rootBones = Collections.unmodifiableList(new ArrayList<>(rootBones));
        // LinkedHashMap keeps animations in insertion order, as documented.
        animations = Collections.unmodifiableMap(new LinkedHashMap<>(animations));
        notes = Collections.unmodifiableList(new ArrayList<>(notes));
        // Only locators and display accept null and become empty; a null textures, rootBones,
        // animations or notes makes its copy throw NullPointerException.
        locators = Collections.unmodifiableList(new ArrayList<>(locators == null ? List.of() : locators));
        display = Collections.unmodifiableMap(new LinkedHashMap<>(display == null ? Map.of() : display));
    }

    /** No locators and no display transforms. */
    public Model(String name, ModelFormat format, int resolutionWidth, int resolutionHeight, List<Texture> textures,
                 List<Bone> rootBones, Map<String, Animation> animations, List<String> notes) {
        // Chains through the nine-argument form, which then supplies the empty display map.
        this(name, format, resolutionWidth, resolutionHeight, textures, rootBones, animations, notes, List.of());
    }

    /** No display transforms. */
    public Model(String name, ModelFormat format, int resolutionWidth, int resolutionHeight, List<Texture> textures,
                 List<Bone> rootBones, Map<String, Animation> animations, List<String> notes,
                 List<Locator> locators) {
        this(name, format, resolutionWidth, resolutionHeight, textures, rootBones, animations, notes, locators,
                Map.of());
    }

    /** The locator of the given name, case-insensitive, or {@code null}. */
    public Locator locator(String name) {
        for (Locator l : locators) {
            // With names differing only in case, e.g. "Head" then "head", the first in list order
            // wins; a null argument matches nothing, since equalsIgnoreCase(null) is false.
            if (l.name().equalsIgnoreCase(name)) return l;
        }
        return null;
    }
}
