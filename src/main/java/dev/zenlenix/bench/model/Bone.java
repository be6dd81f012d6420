/*
 * Immutable node of the bone tree: a pivot, a rotation, cubes, meshes, child bones and a part
 * flag. The compact constructor clones the arrays and snapshots the lists, and the accessors
 * return clones, so a bone cannot change after it is built.
 */
package dev.zenlenix.bench.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Children are Bones too, so the tree is walked recursively, as ModelLibrary does in flatten and
 * countBones.
 */
public record Bone(
        String uuid,
        String name,
        double[] pivot,
        double[] rotation,
        List<Cube> cubes,
        List<Bone> children,
        List<Mesh> meshes,
        boolean part) {         // a part is not counted as a bone

    public Bone {
        pivot = pivot.clone();
        rotation = rotation.clone();
        cubes = Collections.unmodifiableList(new ArrayList<>(cubes));
        children = Collections.unmodifiableList(new ArrayList<>(children));
        meshes = Collections.unmodifiableList(new ArrayList<>(meshes));
    }

    /** An ordinary (non-part) bone without meshes. */
    public Bone(String uuid, String name, double[] pivot, double[] rotation,
                List<Cube> cubes, List<Bone> children) {
        this(uuid, name, pivot, rotation, cubes, children, List.of(), false);
    }

    /**
     * Clone on read as well as on write; returning the field itself would let callers alter the
     * stored array.
     */
    @Override public double[] pivot() { return pivot.clone(); }
    @Override public double[] rotation() { return rotation.clone(); }
}
