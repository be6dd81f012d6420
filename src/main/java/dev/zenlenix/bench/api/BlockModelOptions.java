/*
 * Holds the settings for baking a block model as an immutable value: a required namespace, an
 * optional path and two rendering flags. Callers start from of(namespace) and chain the with
 * copies, each of which rebuilds the whole record through the canonical constructor.
 */
package dev.zenlenix.bench.api;

import java.util.Objects;

/**
 * Options for {@link HyperBenchApi#blockModel}. Use {@link #of(String)} and the {@code with...}
 * setters to pass only what you change.
 *
 * @param namespace         the block model namespace in the ids
 * @param path              the block model path; {@code null} for the default
 * @param cullFaces         whether hidden faces are culled
 * @param ambientOcclusion  whether ambient occlusion is on
 * @see #of(String)
 * @see #withPath
 * @see #withCullFaces
 * @see #withAmbientOcclusion
 */
public record BlockModelOptions(
        String namespace,
        String path,
        boolean cullFaces,
        boolean ambientOcclusion) {

    /** {@code cullFaces} on, {@code ambientOcclusion} on, default path. */
    public static BlockModelOptions of(String namespace) {
        // The null path means the default path.
        return new BlockModelOptions(namespace, null, true, true);
    }

    /** @return a copy with the path changed */
    public BlockModelOptions withPath(String path) {
        // Each copy keeps every other component unchanged.
        return new BlockModelOptions(namespace, path, cullFaces, ambientOcclusion);
    }

    /** @return a copy with hidden-face culling changed */
    public BlockModelOptions withCullFaces(boolean cullFaces) {
        return new BlockModelOptions(namespace, path, cullFaces, ambientOcclusion);
    }

    /** @return a copy with ambient occlusion changed */
    public BlockModelOptions withAmbientOcclusion(boolean ambientOcclusion) {
        return new BlockModelOptions(namespace, path, cullFaces, ambientOcclusion);
    }

    /**
     * Every factory and copy passes through here, so a null namespace always fails at once with a
     * NullPointerException naming the field; path alone may stay null.
     */
    public BlockModelOptions {
        Objects.requireNonNull(namespace, "namespace");
    }
}
