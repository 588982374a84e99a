/*
 * Holds one chunk's mesh output as four lists. same() compares two meshes by content: the float
 * arrays element by element, and the batch, detail and model lists through their elements' equals.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Mesh data built for one world chunk. */
final class WorldChunkMesh {
    final List<ModelInstances.Group> models = new ArrayList<>();
    final List<float[]> opaque = new ArrayList<>();
    final List<Ground.Batch> batches = new ArrayList<>();
    final List<Ground.Batch> details = new ArrayList<>();

    boolean same(WorldChunkMesh other) {
        return other != null && sameArrays(opaque, other.opaque)
                && batches.equals(other.batches) && details.equals(other.details)
                && models.equals(other.models);
    }

    /**
     * Lists of different length differ; otherwise the arrays are compared pairwise by contents,
     * not by reference.
     */
    private static boolean sameArrays(List<float[]> a, List<float[]> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!Arrays.equals(a.get(i), b.get(i))) return false;
        }
        return true;
    }
}
