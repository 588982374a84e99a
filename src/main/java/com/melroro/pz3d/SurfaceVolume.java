/*
 * Turns the opaque area of a wall texture into axis-aligned boxes. spans() samples the surface on
 * a 64 by 192 grid, merges each row's runs of opaque samples into rectangles in unit u/v space,
 * and grows a rectangle downward while the next row has a run with the same start and end. Results
 * are cached per texture object and surface until clear(). add() stretches each rectangle across
 * the wall range and height and emits a thin box along x or y.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import zombie.core.textures.Texture;

final class SurfaceVolume {
    record Rect(float u0, float u1, float v0, float v1) {}
    private record Key(WallSurface surface) {}
    /**
     * The outer map uses texture object identity; the inner map uses Key equality, which follows
     * WallSurface's equals.
     */
    private static final Map<Texture, Map<Key, List<Rect>>> spanCache = new IdentityHashMap<>();

    static void clear() { spanCache.clear(); }

    static List<Rect> spans(Texture texture, WallSurface surface) {
        return spanCache.computeIfAbsent(texture, t -> new HashMap<>())
            .computeIfAbsent(new Key(surface), key -> {
            int nu = 64, nv = 192;
            ArrayList<Rect> rects = new ArrayList<>();
            HashMap<Long, Integer> active = new HashMap<>();
            for (int v = 0; v < nv; v++) {
                HashMap<Long, Integer> next = new HashMap<>();
                for (int u = 0; u < nu;) {
                    // Samples are taken at cell centres; u=0 maps to 0.5/64, about 0.0078.
                    if (!WallSurface.opaque(texture, surface.px((u+.5f)/nu), surface.py((u+.5f)/nu, (v+.5f)/nv))) {
                        u++; continue;
                    }
                    int low = u++;
                    while (u < nu && WallSurface.opaque(texture, surface.px((u+.5f)/nu), surface.py((u+.5f)/nu, (v+.5f)/nv))) u++;
                    // The run start goes in the high 32 bits and its exclusive end in the low
                    // bits; a run over samples 3 to 6 has end 7 and key (3<<32)|7.
                    long spanKey = ((long)low << 32) | u;
                    // Only runs from the previous row are in active. With the same run in rows 0
                    // and 1, row 0 adds a rect with v0=0 and v1=1/192, and row 1 raises v1 to
                    // 2/192.
                    Integer found = active.get(spanKey);
                    if (found == null) {
                        found = rects.size();
                        rects.add(new Rect((float)low/nu, (float)u/nu, (float)v/nv, (v+1f)/nv));
                    } else {
                        Rect old = rects.get(found);
                        rects.set(found, new Rect(old.u0, old.u1, old.v0, (v+1f)/nv));
                    }
                    next.put(spanKey, found);
                }
                // Replacing active with next means a run must appear in consecutive rows to extend
                // a rect; a row without it starts a new rect.
                active = next;
            }
            return List.copyOf(rects);
        });
    }

    static void add(List<Geometry.Box> out, Texture texture, WallSurface surface,
                             float x, float y, float z, boolean north, float from, float to, float height,
                             float thickness) {
        for (Rect rect : spans(texture, surface)) {
            // u fractions are mapped into the from..to range; with from=0, to=2 and u0=0.25, lo is
            // 0.5.
            float lo = from + (to-from)*rect.u0, hi = from + (to-from)*rect.u1;
            // Each box is widened by 0.001 on every side, so rects that share an edge overlap by
            // 0.002 instead of just touching.
            float z0 = z + rect.v0*height - .001f, z1 = z + rect.v1*height + .001f;
            // North walls run along x and take their thickness in y; other walls run along y and
            // take it in x.
            out.add(north
                ? new Geometry.Box(x+lo-.001f, y-thickness, z0, x+hi+.001f, y+thickness, z1, .48f,.47f,.44f,false,false)
                : new Geometry.Box(x-thickness, y+lo-.001f, z0, x+thickness, y+hi+.001f, z1, .48f,.47f,.44f,false,false));
        }
    }

    private SurfaceVolume() {}
}
