/*
 * Builds two-sided fence overlays and caches, for each texture and wall surface pair, the outline
 * between opaque and transparent pixels as segments in surface UV space. `add` pushes a front and
 * a back `Ground.Face` and calls `prepare`, which fills the cache. `edges` later reads that cache
 * with a plain lookup, so `add` or `prepare` must already have run for the face's texture and
 * surface. `clear` drops every cached outline.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zombie.core.textures.Texture;

final class FenceGeometry {
    /**
     * Endpoints are in surface UV, already clipped to the unit square; the sample point lies half
     * a pixel inside the opaque side and later selects the texel whose colour the edge strip uses.
     */
    private record Edge(float u0, float v0, float u1, float v1, float sampleU, float sampleV) {}
    /**
     * Outer and inner maps are concurrent and the stored lists are immutable copies, so concurrent
     * readers see either no entry or a finished list.
     */
    private static final Map<Texture, Map<WallSurface, List<Edge>>> contours = new ConcurrentHashMap<>();

    static void clear() {
        contours.clear();
    }

    static void add(List<Ground.Face> overlays, Texture texture, WallSurface face, float x, float y, float z, boolean north, boolean flatBarrier) {
        // Flat barriers get a much thinner slab (0.006 half-depth) than other fences (0.035).
        float halfDepth = flatBarrier ? 0.006f : 0.035f;
        prepare(texture, face);
        // The front face sits at +halfDepth with direction 1, and the back face mirrors it at
        // -halfDepth with direction -1; only the front one is given the full thickness 2 ×
        // halfDepth.
        overlays.add(new Ground.Face(x, y, z, north, halfDepth, texture, 3, 0, face, 1, 0f, 1f, 0f, 2.44949f, 2f * halfDepth));
        overlays.add(new Ground.Face(x, y, z, north, -halfDepth, texture, 3, 0, face, -1, 0f, 1f, 0f, 2.44949f));
    }

    // Traces runs of opaque/transparent pixel boundaries, first along rows, then along columns.
    private static List<Edge> compute(Texture texture, WallSurface face) {
        return contours.computeIfAbsent(texture, key -> new ConcurrentHashMap<>())
            .computeIfAbsent(face, key -> {
                int width = texture.getWidth();
                int height = texture.getHeight();
                // Opacity is sampled once per pixel into a [row][column] grid, so the scans below
                // never query the texture again.
                boolean[][] opaque = new boolean[height][width];
                for (int row = 0; row < height; row++) {
                    for (int column = 0; column < width; column++) {
                        opaque[row][column] = SurfacePixels.opaque(texture, column, row);
                    }
                }
                List<Edge> edges = new ArrayList<>();
                // Boundary k is the horizontal line between rows k-1 and k; at k = 0 and k =
                // height, the missing row counts as transparent, so opaque pixels on the texture
                // border still get an edge.
                for (int boundary = 0; boundary <= height; boundary++) {
                    for (int start = 0; start < width;) {
                        // `side` is +1 when the pixel below the line is opaque and the one above
                        // is not, -1 for the reverse, and 0 when there is no edge; e.g. row 2
                        // opaque over transparent row 1 gives +1 at boundary 2.
                        int side = (boundary < height && opaque[boundary][start] ? 1 : 0)
                            - (boundary > 0 && opaque[boundary - 1][start] ? 1 : 0);
                        if (side == 0) {
                            start++;
                            continue;
                        }
                        // The run grows while the sign stays the same, so a straight stretch
                        // becomes one segment, and a flip of sign starts a new segment at that
                        // column.
                        int end = start + 1;
                        while (end < width
                            && side == (boundary < height && opaque[boundary][end] ? 1 : 0)
                            - (boundary > 0 && opaque[boundary - 1][end] ? 1 : 0)) {
                            end++;
                        }
                        // The sample point is the first pixel's centre shifted half a pixel toward
                        // the opaque side: side +1 at boundary 2 gives y = 2.5 (inside row 2),
                        // side -1 gives 1.5 (inside row 1).
                        clipEdge(edges, texture, face, start, boundary, end, boundary, start + 0.5f, boundary + side * 0.5f);
                        start = end;
                    }
                }
                // Same scan over vertical boundaries between columns, with the roles of x and y
                // swapped.
                for (int boundary = 0; boundary <= width; boundary++) {
                    for (int start = 0; start < height;) {
                        int side = (boundary < width && opaque[start][boundary] ? 1 : 0)
                            - (boundary > 0 && opaque[start][boundary - 1] ? 1 : 0);
                        if (side == 0) {
                            start++;
                            continue;
                        }
                        int end = start + 1;
                        while (end < height
                            && side == (boundary < width && opaque[end][boundary] ? 1 : 0)
                            - (boundary > 0 && opaque[end][boundary - 1] ? 1 : 0)) {
                            end++;
                        }
                        clipEdge(edges, texture, face, boundary, start, boundary, end, boundary + side * 0.5f, start + 0.5f);
                        start = end;
                    }
                }
                // An empty list is cached too, so a texture with no boundaries is not rescanned.
                return List.copyOf(edges);
            });
    }

    // Maps a pixel segment into surface UV space and clips it to the unit square.
    private static void clipEdge(List<Edge> out, Texture texture, WallSurface face, float pixelX0, float pixelY0, float pixelX1, float pixelY1, float maskPixelX, float maskPixelY) {
        // Pixel x plus the texture offset is normalised across the face span; e.g. x0 = 10, x1 =
        // 42, offset 0 and pixel 26 give u = 0.5.
        float u0 = (pixelX0 + texture.getOffsetX() - face.x0()) / (face.x1() - face.x0());
        float u1 = (pixelX1 + texture.getOffsetX() - face.x0()) / (face.x1() - face.x0());
        // v is measured from the face's base line at that u, so it grows as pixel y falls, and it
        // is divided by the face height.
        float v0 = (face.py(u0, 0f) - pixelY0 - texture.getOffsetY()) / face.height();
        float v1 = (face.py(u1, 0f) - pixelY1 - texture.getOffsetY()) / face.height();
        // The segment is parametrised as start + t·delta, and clipping narrows the t range from
        // [0, 1] down to the part inside the unit square.
        float entry = 0f;
        float exit = 1f;
        float[] start = {u0, v0};
        float[] delta = {u1 - u0, v1 - v0};
        for (int axis = 0; axis < 2; axis++) {
            // An axis with almost no change cannot be clipped by t; the segment is dropped if its
            // fixed coordinate lies outside [0, 1], and otherwise that axis adds no limit.
            if (Math.abs(delta[axis]) < 1.0e-7f) {
                if (start[axis] < 0f || start[axis] > 1f) {
                    return;
                }
            } else {
                // `a` and `b` are the t values where the coordinate reaches 0 and 1; e.g. start u
                // = -0.5 with delta 1 gives a = 0.5 and b = 1.5, so entry becomes 0.5 and exit
                // stays 1.
                float a = -start[axis] / delta[axis];
                float b = (1f - start[axis]) / delta[axis];
                entry = Math.max(entry, Math.min(a, b));
                exit = Math.min(exit, Math.max(a, b));
            }
        }
        // A segment fully outside the square, or clipped to a single point, is dropped.
        if (entry >= exit) {
            return;
        }
        // The sample point goes through the same mapping but is not clipped.
        float maskU = (maskPixelX + texture.getOffsetX() - face.x0()) / (face.x1() - face.x0());
        float maskV = (face.py(maskU, 0f) - maskPixelY - texture.getOffsetY()) / face.height();
        out.add(new Edge(
            u0 + delta[0] * entry,
            v0 + delta[1] * entry,
            u0 + delta[0] * exit,
            v0 + delta[1] * exit,
            maskU,
            maskV
        ));
    }

    // Each edge becomes two triangles (6 vertices) of 10 floats each.
    static float[] edges(Ground.Face over, Ground.Material material, float originX, float originY, float originZ) {
        // A plain `get`, not `computeIfAbsent`: the lookup fails unless this texture and surface
        // were prepared beforehand.
        List<Edge> edges = contours.get(over.texture()).get(over.surface());
        // 60 floats per edge: six vertices of ten floats each.
        float[] vertices = new float[edges.size() * 60];
        int cursor = 0;
        for (Edge edge : edges) {
            // The sample point is turned back into material pixel coordinates and snapped to a
            // texel centre via floor + 0.5; all six vertices share this one UV, so each strip
            // takes a single texel's colour.
            float maskPx = (float) Math.floor(over.surface().px(edge.sampleU) - material.getOffsetX()) + 0.5f;
            float maskPy = (float) Math.floor(over.surface().py(edge.sampleU, edge.sampleV) - material.getOffsetY()) + 0.5f;
            float u = material.getXStart() + maskPx / material.getWidth() * (material.getXEnd() - material.getXStart());
            float v = material.getYStart() + maskPy / material.getHeight() * (material.getYEnd() - material.getYStart());
            // Corners 0 and 1 lie on the face plane and corners 2 and 3 are pushed back by the
            // face depth; corners 1 and 2 are at the segment end. The triangles are 0-1-2 and
            // 0-2-3.
            for (int corner : new int[]{0, 1, 2, 0, 2, 3}) {
                boolean terminal = corner == 1 || corner == 2;
                float t = terminal ? edge.u1 : edge.u0;
                float h = terminal ? edge.v1 : edge.v0;
                float along = over.u0() + (over.u1() - over.u0()) * t;
                float height = over.lo() + (over.hi() - over.lo()) * h;
                float depth = over.offset() - (corner >= 2 ? over.depth() : 0f);
                // For north-facing faces, the along-edge offset runs along x and the depth runs
                // along y; otherwise the two swap.
                vertices[cursor++] = over.x() + (over.north() ? along : depth) - originX;
                vertices[cursor++] = over.y() + (over.north() ? depth : along) - originY;
                vertices[cursor++] = over.z() + height - originZ;
                vertices[cursor++] = u;
                vertices[cursor++] = v;
                // Every vertex also carries the material's atlas rectangle and a trailing constant
                // 3.
                vertices[cursor++] = material.getXStart();
                vertices[cursor++] = material.getYStart();
                vertices[cursor++] = material.getXEnd();
                vertices[cursor++] = material.getYEnd();
                vertices[cursor++] = 3f;
            }
        }
        return vertices;
    }

    static void prepare(Texture texture, WallSurface face) {
        compute(texture, face);
    }

    private FenceGeometry() {}
}
