/*
 * Carries the baked result of one block model: its id and JSON, texture entries, the pack files
 * that ship it, every diagnosed cube and a few summary numbers. The compact constructor copies the
 * three collections into unmodifiable snapshots, so a caller that keeps editing its own maps or
 * list never changes a built value.
 */
package dev.zenlenix.bench.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of {@link HyperBenchApi#blockModel}: the block model for a model plus the files to
 * contribute through {@link HyperBenchApi#registerPack}.
 *
 * @param id       the block model id
 * @param json     the block model JSON
 * @param textures the model's texture entries
 * @param files    pack path to bytes; contribute via {@code pf.addAll(files())}
 * @param problems every diagnosed cube, shown or not
 * @param elements cube count
 * @param fullCube whether the model fills the block
 * @param opaque   whether the model is opaque
 */
public record BlockModel(
        String id,
        String json,
        Map<String, String> textures,
        Map<String, byte[]> files,
        List<Problem> problems,
        int elements,
        boolean fullCube,
        boolean opaque) {

    /** Why a cube is in trouble. */
    public enum Reason {
        /** The cube is rotated. */
        ROTATION,
        /** The cube extends outside the block's bounds. */
        OUTSIDE,
        /** The cube comes from a mesh. */
        MESH
    }

    /** One diagnosed cube: why it is in trouble, and whether it was shown anyway. */
    public record Problem(String cube, Reason reason, boolean shown, String detail) {}

    public BlockModel {
        // LinkedHashMap keeps the caller's iteration order, so textures and files come back in the
        // order they were put in.
        textures = Collections.unmodifiableMap(new LinkedHashMap<>(textures));
        files = Collections.unmodifiableMap(new LinkedHashMap<>(files));
        // List.copyOf rejects a null list or a null element with NullPointerException, so
        // problems() never holds null.
        problems = List.copyOf(problems);
    }
}
