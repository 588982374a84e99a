/*
 * Holds one cell's collected geometry (model groups, opaque float arrays, ground batches,
 * materials keyed by texture, furniture meshes, roof and ceiling counts) and compares two such
 * holders by content.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zombie.core.textures.Texture;

/** Static geometry collected for one world cell. */
final class WorldSceneParts {
    final List<ModelInstances.Group> models = new ArrayList<>();
    final List<float[]> opaque;
    final List<Ground.Batch> batches = new ArrayList<>();
    /**
     * Keys are compared by reference, not equals.
     */
    final Map<Texture, Ground.Material> materials = new IdentityHashMap<>();
    final Map<FurnitureSubsystem.Key, FurnitureShapes.Mesh> furniture = new HashMap<>();
    int roofs, ceilings;
    /**
     * The list is kept exactly as passed.
     */
    WorldSceneParts(List<float[]> opaque) { this.opaque = opaque; }

    /** Compares contents; materials are matched by texture identity. */
    boolean same(WorldSceneParts other) {
        if (this == other) return true;
        // Float arrays are compared element-wise in sameArrays, since list equality on arrays
        // compares references.
        if (other == null || !models.equals(other.models) || !furniture.equals(other.furniture)
                || roofs != other.roofs || ceilings != other.ceilings || !sameArrays(opaque, other.opaque)
                || !batches.equals(other.batches) || materials.size() != other.materials.size()) return false;
        // With sizes equal, each key looked up by identity in the other map must give an equal
        // material.
        for (var entry : materials.entrySet())
            if (!Objects.equals(entry.getValue(), other.materials.get(entry.getKey()))) return false;
        return true;
    }

    /**
     * Arrays.equals on floats treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    private static boolean sameArrays(List<float[]> a, List<float[]> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++)
            if (!Arrays.equals(a.get(i), b.get(i))) return false;
        return true;
    }
}
