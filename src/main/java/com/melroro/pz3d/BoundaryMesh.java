/*
 * Attaches four per-vertex boundary attributes to vertex arrays and interleaves them into a wider
 * copy. remember builds one attribute block per vertex from a Geometry.Boundary and stores it
 * under the source array. interleave later looks the block up by that same array and appends its
 * four floats, or zeros, after each vertex.
 */
package com.melroro.pz3d;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

final class BoundaryMesh {
    // Weakly keyed, so attributes go away with their vertex arrays.
    private static final Map<float[], float[]> attributeCache = Collections.synchronizedMap(new WeakHashMap<>());

    static void remember(float[] sourceAlias, float[] attributes) { if (attributes != null) attributeCache.put(sourceAlias, attributes); }

    static float[] attributes(float[] source) { return attributeCache.get(source); }

    static void put(float[] out, int vertex, Geometry.Boundary boundary, float originX, float originY, float originZ) {
        if (boundary == null) return;
        int dst = vertex * 4;
        out[dst] = boundary.x() - originX;
        out[dst + 1] = boundary.y() - originY;
        out[dst + 2] = boundary.z() - originZ;
        // The fourth value is 1 for a north boundary and 2 otherwise, plus 2 for an opening, so it
        // ranges from 1 to 4.
        out[dst + 3] = (boundary.north() ? 1 : 2) + (boundary.opening() ? 2 : 0);
    }

    static void remember(float[] source, int sourceStride, Geometry.Boundary boundary) {
        remember(source, sourceStride, boundary, 0, 0, 0);
    }

    static void remember(float[] source, int sourceStride, Geometry.Boundary boundary,
                         float originX, float originY, float originZ) {
        if (boundary == null || source.length == 0) return;
        // For example, a 30-float source with stride 5 has six vertices and gets 24 attribute
        // floats.
        var out = new float[source.length / sourceStride * 4];
        for (int vertex = 0; vertex < source.length / sourceStride; vertex++)
            put(out, vertex, boundary, originX, originY, originZ);
        remember(source, out);
    }

    /** Append four float attributes to each interleaved vertex on a copy. */
    static float[] interleave(float[] source, int sourceStride, int sourceOffset, int sourceLength) {
        var out = new float[sourceLength / sourceStride * (sourceStride + 4)];
        interleave(source, sourceStride, sourceOffset, sourceLength, out);
        return out;
    }

    static int interleave(float[] source, int sourceStride, int sourceOffset, int sourceLength,
                          float[] out) {
        // With stride 5 and length 15, three vertices are written as 27 floats.
        int writtenLength = sourceLength / sourceStride * (sourceStride + 4);
        var attributes = attributes(source);
        for (int src = 0, dst = 0; src < sourceLength; src += sourceStride, dst += sourceStride + 4) {
            System.arraycopy(source, sourceOffset + src, out, dst, sourceStride);
            // The attribute index treats sourceOffset as a whole number of vertices.
            if (attributes != null) System.arraycopy(attributes, (sourceOffset + src) / sourceStride * 4,
                    out, dst + sourceStride, 4);
            else Arrays.fill(out, dst + sourceStride, dst + sourceStride + 4, 0);
        }
        return writtenLength;
    }
    private BoundaryMesh() {
    }
}
