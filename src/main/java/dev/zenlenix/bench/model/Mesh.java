/*
 * Immutable polygon mesh of a bone: origin and rotation, vertex positions keyed by id, and faces
 * that refer to vertices by id with per-vertex UVs. Both records deep-copy their maps into
 * unmodifiable insertion-ordered copies, so vertex and face order follow the input.
 */
package dev.zenlenix.bench.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record Mesh(
        String uuid,
        String name,
        double[] origin,
        double[] rotation,
        /** key: vertex id, value: position. */
        Map<String, double[]> vertices,
        List<MeshFace> faces) {

    /** A face: vertex ids + per-vertex UVs. */
    public record MeshFace(List<String> vertices, Map<String, double[]> uv, int texture) {
        public MeshFace {
            vertices = Collections.unmodifiableList(new ArrayList<>(vertices));
            Map<String, double[]> copy = new LinkedHashMap<>();
            // Each UV array is cloned; a plain map copy would still share the caller's arrays.
            uv.forEach((k, v) -> copy.put(k, v.clone()));
            uv = Collections.unmodifiableMap(copy);
        }
    }

    public Mesh {
        origin = origin.clone();
        rotation = rotation.clone();
        Map<String, double[]> copy = new LinkedHashMap<>();
        // The same deep copy as MeshFace uses for UVs, so positions cannot be changed through the
        // caller's arrays.
        vertices.forEach((k, v) -> copy.put(k, v.clone()));
        vertices = Collections.unmodifiableMap(copy);
        faces = Collections.unmodifiableList(new ArrayList<>(faces));
    }

    @Override
    public double[] origin() {
        return origin.clone();
    }

    @Override
    public double[] rotation() {
        return rotation.clone();
    }
}
