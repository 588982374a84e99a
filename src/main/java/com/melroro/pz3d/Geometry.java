package com.melroro.pz3d;

import java.util.List;

/**
 * Axis-aligned boxes for walls, floors and props: their triangles, and the ray and body tests
 * that collision, picking and ballistics run against them. z is up; one level is 2.44949 high.
 */
final class Geometry {
    private static final float WALL_TOP = Architecture.WALL_HEIGHT, WALL_HALF = Architecture.WALL_HALF;

    /** The wall edge a piece belongs to: the cell corner, the side, and whether it holds an opening. */
    record Boundary(float x, float y, float z, boolean north, boolean opening) {}

    /**
     * Corners (x0, y0, z0) to (x1, y1, z1) and a colour. Solid boxes block bodies, cameras and
     * picks; stopsBullet ones end projectile traces. Faces is a bit mask of the sides drawn: bit 0
     * bottom, 1 top, 2 and 3 the -y and +y sides, 4 and 5 the -x and +x sides.
     */
    record Box(float x0, float y0, float z0, float x1, float y1, float z1, float r, float g, float b,
               boolean solid, boolean stopsBullet, Boundary boundary, int faces) {
        /** A solid box stops bullets too. */
        Box(float x0, float y0, float z0, float x1, float y1, float z1, float r, float g, float b, boolean solid) {
            this(x0, y0, z0, x1, y1, z1, r, g, b, solid, solid);
        }

        Box(float x0, float y0, float z0, float x1, float y1, float z1, float r, float g, float b,
            boolean solid, boolean stopsBullet) {
            this(x0, y0, z0, x1, y1, z1, r, g, b, solid, stopsBullet, null, 63);
        }

        Box boundary(Boundary boundary) {
            return new Box(x0, y0, z0, x1, y1, z1, r, g, b, solid, stopsBullet, boundary, faces);
        }

        Box faces(int faces) {
            return new Box(x0, y0, z0, x1, y1, z1, r, g, b, solid, stopsBullet, boundary, faces);
        }

        /** Distance along the ray to the box, 0 from inside, or infinity when it is beyond max. */
        float ray(float ox, float oy, float oz, float dx, float dy, float dz, float max) {
            return ray(ox, oy, oz, dx, dy, dz, max, 0);
        }

        /** As ray, with the box widened by sides on x and y (a camera's radius). */
        float ray(float ox, float oy, float oz, float dx, float dy, float dz, float max, float sides) {
            float near = 0, far = max;
            float[] origin = {ox, oy, oz}, direction = {dx, dy, dz};
            float[] low = {x0 - sides, y0 - sides, z0}, high = {x1 + sides, y1 + sides, z1};
            for (int axis = 0; axis < 3; axis++) {
                if (direction[axis] == 0) {
                    if (origin[axis] < low[axis] || origin[axis] > high[axis]) return Float.POSITIVE_INFINITY;
                    continue;
                }
                float a = (low[axis] - origin[axis]) / direction[axis];
                float b = (high[axis] - origin[axis]) / direction[axis];
                near = Math.max(near, Math.min(a, b));
                far = Math.min(far, Math.max(a, b));
                if (near > far) return Float.POSITIVE_INFINITY;
            }
            return near;
        }

        /** A vertical cylinder of radius at (x, y) from z up to z + height overlaps the box. */
        boolean blocks(float x, float y, float z, float radius, float height) {
            if (z + height <= z0 || z >= z1) return false;
            float nearX = Math.max(x0 - x, Math.max(0, x - x1));
            float nearY = Math.max(y0 - y, Math.max(0, y - y1));
            return nearX * nearX + nearY * nearY < radius * radius;
        }
    }

    /** Any solid box overlaps the body's cylinder. */
    static boolean blocked(List<Box> boxes, float x, float y, float z, float radius, float height) {
        for (var box : boxes) if (box.solid() && box.blocks(x, y, z, radius, height)) return true;
        return false;
    }

    /** Only entering counts, so a body already overlapping a box can still move out of it. */
    static boolean blockedMove(List<Box> boxes, float fromX, float fromY, float toX, float toY, float z,
                               float radius, float height) {
        for (var box : boxes)
            if (box.solid() && box.blocks(toX, toY, z, radius, height) && !box.blocks(fromX, fromY, z, radius, height))
                return true;
        return false;
    }

    /** Distance to the first box that stops bullets, or range when none lies within it. */
    static float trace(List<Box> boxes, float ox, float oy, float oz, float dx, float dy, float dz, float range) {
        float nearest = range;
        for (var box : boxes) if (box.stopsBullet()) nearest = Math.min(nearest, box.ray(ox, oy, oz, dx, dy, dz, nearest));
        return nearest;
    }

    /**
     * A wall on the north (runs along x) or west edge of cell (x, y), 0.12 thick, from z to the
     * wall top. Opening 0 is a plain wall, 1 a door (jambs and a header from 2.05) and 2 a window
     * (a sill up to 0.85 as well). Filled closes the opening with a thin leaf or pane.
     */
    static void wall(List<Box> boxes, float x, float y, float z, boolean north, int opening, boolean filled) {
        if (opening == 0) {
            boxes.add(WorldMirror.plane(x, y, z, north, 0, 1, 0, WALL_TOP, WALL_HALF, true));
            return;
        }
        boxes.add(WorldMirror.plane(x, y, z, north, 0, .1f, 0, WALL_TOP, WALL_HALF, true));
        boxes.add(WorldMirror.plane(x, y, z, north, .9f, 1, 0, WALL_TOP, WALL_HALF, true));
        boxes.add(WorldMirror.plane(x, y, z, north, .1f, .9f, 2.05f, WALL_TOP, WALL_HALF, true));
        float bottom = opening == 1 ? 0 : .85f;
        if (opening != 1) boxes.add(WorldMirror.plane(x, y, z, north, .1f, .9f, 0, bottom, WALL_HALF, true));
        if (filled) boxes.add(WorldMirror.plane(x, y, z, north, .1f, .9f, bottom, 2.05f, .02f, true));
    }

    /** A low hoppable fence, 1.15 high, along length cells of the north or west edge. */
    static void fence(List<Box> boxes, float x, float y, float z, boolean north, int length) {
        boxes.add(WorldMirror.plane(x, y, z, north, 0, length, 0, 1.15f, WALL_HALF, true));
    }

    static float[] vertices(List<Box> boxes) {
        return vertices(boxes, 0, 0, 0, false);
    }

    static float[] vertices(List<Box> boxes, float originX, float originY, float originZ) {
        return vertices(boxes, originX, originY, originZ, false);
    }

    /**
     * Triangles, 9 floats per vertex (position less the origin, normal, colour), 6 vertices per
     * drawn face, counter-clockwise seen from outside. Joined leaves out faces pressed flat against
     * another box of the list, as between neighbouring floor slabs. Boxes with a boundary give the
     * array boundary attributes (BoundaryMesh).
     */
    static float[] vertices(List<Box> boxes, float originX, float originY, float originZ, boolean joined) {
        int count = 0;
        for (var box : boxes) for (int face = 0; face < 6; face++) if (drawn(boxes, box, face, joined)) count++;
        var out = new float[count * 54];
        float[] topology = boxes.stream().anyMatch(box -> box.boundary() != null) ? new float[count * 24] : null;
        int p = 0;
        for (var box : boxes) {
            for (int face = 0; face < 6; face++) {
                if (!drawn(boxes, box, face, joined)) continue;
                int axis = 2 - face / 2;
                boolean high = face % 2 == 1;
                float[][] corners = corners(box, axis, high);
                for (int corner : new int[] {0, 1, 2, 0, 2, 3}) {
                    if (topology != null) BoundaryMesh.put(topology, p / 9, box.boundary(), originX, originY, originZ);
                    out[p++] = corners[corner][0] - originX;
                    out[p++] = corners[corner][1] - originY;
                    out[p++] = corners[corner][2] - originZ;
                    out[p++] = axis == 0 ? (high ? 1 : -1) : 0;
                    out[p++] = axis == 1 ? (high ? 1 : -1) : 0;
                    out[p++] = axis == 2 ? (high ? 1 : -1) : 0;
                    out[p++] = box.r();
                    out[p++] = box.g();
                    out[p++] = box.b();
                }
            }
        }
        BoundaryMesh.remember(out, topology);
        return out;
    }

    /** The four corners of one face, in counter-clockwise order seen from outside. */
    private static float[][] corners(Box box, int axis, boolean high) {
        float[] low = {box.x0(), box.y0(), box.z0()}, top = {box.x1(), box.y1(), box.z1()};
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        float plane = high ? top[axis] : low[axis];
        float[][] uv = high ? new float[][] {{low[u], low[v]}, {top[u], low[v]}, {top[u], top[v]}, {low[u], top[v]}}
                : new float[][] {{low[u], low[v]}, {low[u], top[v]}, {top[u], top[v]}, {top[u], low[v]}};
        var corners = new float[4][3];
        for (int i = 0; i < 4; i++) {
            corners[i][axis] = plane;
            corners[i][u] = uv[i][0];
            corners[i][v] = uv[i][1];
        }
        return corners;
    }

    private static boolean drawn(List<Box> boxes, Box box, int face, boolean joined) {
        if ((box.faces() & 1 << face) == 0) return false;
        if (!joined) return true;
        int axis = 2 - face / 2;
        boolean high = face % 2 == 1;
        float[] low = {box.x0(), box.y0(), box.z0()}, top = {box.x1(), box.y1(), box.z1()};
        float plane = high ? top[axis] : low[axis];
        int u = (axis + 1) % 3, v = (axis + 2) % 3;
        for (var other : boxes) {
            if (other == box) continue;
            float[] otherLow = {other.x0(), other.y0(), other.z0()}, otherTop = {other.x1(), other.y1(), other.z1()};
            if ((high ? otherLow[axis] : otherTop[axis]) == plane && otherLow[u] <= low[u] && otherTop[u] >= top[u]
                    && otherLow[v] <= low[v] && otherTop[v] >= top[v]) return false;
        }
        return true;
    }

    private Geometry() {}
}
