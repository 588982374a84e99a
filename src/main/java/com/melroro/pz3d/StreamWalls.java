/*
 * Casts 64 evenly spaced horizontal rays from a point against the solid wall boxes of a geometry
 * snapshot and keeps the nearest hit within 24 units per ray. It also counts the boxes considered
 * and the share of rays that stay open. The result is cached for the last snapshot instance and
 * position, so identical calls return the same Field and wall array.
 */
package com.melroro.pz3d;

import java.util.Arrays;
import java.util.List;

final class StreamWalls {
    record Field(
        float[] walls,
        int density,
        float openness
    ) {
    }

    private static final double[] cosTable = new double[64];
    private static final double[] sinTable = new double[64];

    static {
        for (int slice = 0; slice < 64; slice++) {
            double angle = slice * Math.PI / 32;
            cosTable[slice] = Math.cos(angle);
            sinTable[slice] = Math.sin(angle);
        }
    }
    private List<Geometry.Box> source;
    private float x;
    private float y;
    private float z;
    private Field lastField;
    private volatile long builds;
    private volatile long reuses;

    Field at(float x, float y, float z, List<Geometry.Box> snapshot) {
        // The snapshot is compared by identity, so an equal but different list still rebuilds.
        if (lastField != null && source == snapshot && this.x == x && this.y == y && this.z == z) {
            reuses++;
            return lastField;
        }
        this.x = x;
        this.y = y;
        this.z = z;
        source = snapshot;
        builds++;
        float[] walls = new float[64];
        Arrays.fill(walls, Float.POSITIVE_INFINITY);
        int density = 0;
        for (Geometry.Box box : snapshot) {
            // Keeps solid boxes whose boundary exists and is not an opening, that span height z,
            // and that lie no more than 24 units away on either axis.
            if (!box.solid() || box.boundary() == null || box.boundary().opening()
                || z < box.z0()
                || z > box.z1()
                || Math.max(box.x0() - x, x - box.x1()) > 24
                || Math.max(box.y0() - y, y - box.y1()) > 24) continue;
            density++;
            for (int slice = 0; slice < 64; slice++) {
                double cos = cosTable[slice];
                double sin = sinTable[slice];
                double nearest = 0;
                double farthest = 24;
                if (Math.abs(cos) < 1e-8) {
                    if (x < box.x0() || x > box.x1()) continue;
                } else {
                    // Slab method: the ray enters at the largest per-axis entry distance and
                    // leaves at the smallest exit distance, kept within 0..24. An axis-parallel
                    // ray misses unless the point lies between that axis's two faces.
                    double first = (box.x0() - x) / cos;
                    double second = (box.x1() - x) / cos;
                    nearest = Math.max(nearest, Math.min(first, second));
                    farthest = Math.min(farthest, Math.max(first, second));
                }
                if (Math.abs(sin) < 1e-8) {
                    if (y < box.y0() || y > box.y1()) continue;
                } else {
                    double first = (box.y0() - y) / sin;
                    double second = (box.y1() - y) / sin;
                    nearest = Math.max(nearest, Math.min(first, second));
                    farthest = Math.min(farthest, Math.max(first, second));
                }
                // Requiring an entry beyond 0.1 ignores boxes the point is inside or touching.
                if (farthest >= nearest && nearest > .1) {
                    walls[slice] = Math.min(walls[slice], (float) nearest);
                }
            }
        }
        int open = 0;
        for (float wall : walls) if (wall >= 24) open++;
        // Openness is the share of slices with no wall nearer than 24; for example, 16 open slices
        // give 0.25.
        return lastField = new Field(walls, density, open / 64f);
    }

    String diagnostics() {
        return " sceneWallBuilds=" + builds + " sceneWallReuses=" + reuses;
    }
}
