package com.melroro.pz3d;

import java.util.Arrays;
import java.util.List;

import org.joml.Vector3f;

/** Roof mesh records and triangle emission. */
final class Roofs {

    record Mesh(float[] vertices, int roofs, int ceilings) {}

    static final class Floats {
        /**
         * The buffer starts at 4096 floats and doubles when full. array() returns a copy trimmed
         * to the written count.
         */
        private float[] data = new float[4096];
        private int count;

        void add(float value) {
            if (count == data.length) data = Arrays.copyOf(data, data.length * 2);
            data[count++] = value;
        }

        float[] array() { return Arrays.copyOf(data, count); }
    }

    /**
     * A roof plane: {@code height = base + dx*x + dy*y}.
     * @param dx x slope.
     * @param dy y slope.
     * @param base height at the origin.
     */
    record Plane(float dx, float dy, float base) {
        float height(float x, float y) { return base + dx * x + dy * y; }
    }

    /**
     * A planed roof tile: its logical cell, building, profile {@link Plane},
     * the tile's {@code axis}, whether it is a deck and whether it is replaced.
     */
    record Tile(int x, int y, int z, long building, Plane shape, int axis, boolean deck, boolean replaced) {
        Tile(int x, int y, int z, long building, Plane plane, int axis, boolean deck) {
            this(x, y, z, building, plane, axis, deck, false);
        }

        Tile(int x, int y, int z, long building, Plane plane, int axis) {
            this(x, y, z, building, plane, axis, false);
        }
    }

    /** @param x cell x. @param y cell y. @param z cell z. @param building owning building. */
    record Ceiling(int x, int y, int z, long building) {
        /**
         * Long.MIN_VALUE marks a ceiling given without a building.
         */
        Ceiling(int x, int y, int z) { this(x, y, z, Long.MIN_VALUE); }
    }

    /**
     * Build the merged roof mesh for the given roof tiles and ceilings.
     *
     * @param roofs all roof tiles with their height plane and axis.
     * @param ceilings all ceiling cells.
     * @param originX render origin x.
     * @param originY render origin y.
     * @param worldScale vertical origin offset.
     * @return the mesh with panel/ceiling counts.
     */
    static Mesh build(
            List<Tile> roofs,
            List<Ceiling> ceilings,
            float originX,
            float originY,
            float worldScale) {
        return RoofReconstruction.build(roofs, ceilings, originX, originY, worldScale);
    }

    static void face(
            Floats out,
            float[][] polygon,
            float originX,
            float originY,
            float worldScale,
            float r,
            float g,
            float b) {
        // Fans the first four points into triangles (0,1,2) and (0,2,3); any further points are
        // ignored.
        for (int apex = 1; apex < 3; apex++) {
            // The flat normal follows the right-hand rule, so reversing the point order flips it.
            var normal = new Vector3f(
                            polygon[apex][0] - polygon[0][0],
                            polygon[apex][1] - polygon[0][1],
                            polygon[apex][2] - polygon[0][2])
                    .cross(
                            polygon[apex + 1][0] - polygon[0][0],
                            polygon[apex + 1][1] - polygon[0][1],
                            polygon[apex + 1][2] - polygon[0][2]);
            // Triangles with near-zero area are skipped, because their normal cannot be
            // normalized.
            if (normal.lengthSquared() < 1e-12F) {
                continue;
            }
            normal.normalize();
            // Each vertex is nine floats: position relative to the origin, unit normal and colour.
            // A full quad adds 54 floats.
            for (var vertex : new int[]{0, apex, apex + 1}) {
                out.add(polygon[vertex][0] - originX);
                out.add(polygon[vertex][1] - originY);
                out.add(polygon[vertex][2] - worldScale);
                out.add(normal.x);
                out.add(normal.y);
                out.add(normal.z);
                out.add(r);
                out.add(g);
                out.add(b);
            }
        }
    }

    private Roofs() {}
}
