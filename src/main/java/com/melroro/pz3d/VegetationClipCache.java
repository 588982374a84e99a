/*
 * Returns vegetation-clipped copies of batches of two kinds, cached by batch identity, and clips
 * each source once against only the tile volumes its vertex bounds touch. A call to update
 * replaces the clip map. It also evicts every cached result whose bounds touch a tile whose volume
 * list changed, records those sources for changes() and bumps the revision. get rebuilds missing
 * entries lazily from the current clip map, and retain drops entries for sources that are no
 * longer in use.
 */
package com.melroro.pz3d;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Caches vegetation-clipped copies of overpaint batches and tracks which
 * cached batches are invalidated when the clip volumes change.
 */
final class VegetationClipCache {
    /**
     * Bounds are the min and max of the vertices' first two coordinates. touches treats tile (x,
     * y) as the closed unit square from x to x+1 and from y to y+1. So bounds from 2.5 to 3.2 on x
     * touch tiles 2 and 3, but not tiles 1 or 4.
     */
    private record Entry(Ground.Batch result, float x0, float y0, float x1, float y1) {
        boolean touches(VegetationClip.XY tile) {
            return x0 <= tile.x() + 1 && x1 >= tile.x()
                && y0 <= tile.y() + 1 && y1 >= tile.y();
        }
    }

    private final Map<Ground.Batch, Entry> entries = new IdentityHashMap<>();
    private Map<VegetationClip.XY, List<VegetationClip.Volume>> clips = Map.of();
    private long revision;
    /**
     * Replaced by a fresh set on each update that changes the clips, so it names only the sources
     * evicted by the latest change.
     */
    private Set<Ground.Batch> dirty = Set.of();

    Set<Ground.Batch> changes() {
        return dirty;
    }

    long revision() {
        return revision;
    }

    void retain(Set<Ground.Batch> active) {
        entries.keySet().retainAll(active);
    }

    void update(Map<VegetationClip.XY, List<VegetationClip.Volume>> active) {
        if (clips.equals(active)) return;

        // Collects every key present on either side whose lists differ, including tiles that were
        // added or removed entirely.
        HashSet<VegetationClip.XY> differences = new HashSet<>();
        differences.addAll(clips.keySet());
        differences.addAll(active.keySet());
        differences.removeIf(key -> Objects.equals(clips.get(key), active.get(key)));

        dirty = Collections.newSetFromMap(new IdentityHashMap<>());
        entries.entrySet().removeIf(entry -> {
            for (VegetationClip.XY tile : differences) {
                if (entry.getValue().touches(tile)) {
                    dirty.add(entry.getKey());
                    return true;
                }
            }
            return false;
        });
        clips = active;
        ++revision;
    }

    Ground.Batch get(Ground.Batch source) {
        // Batches of any other kind pass through unclipped and are never cached.
        if (source.kind() != 6
            && source.kind() != 7) {
            return source;
        }
        Entry entry = entries.get(source);
        if (entry != null) return entry.result;

        float x0 = Float.POSITIVE_INFINITY;
        float y0 = x0;
        float x1 = Float.NEGATIVE_INFINITY;
        float y1 = x1;
        float[] vertices = source.vertices();
        // Each vertex spans ten floats, and only the first two are read here.
        for (int i = 0; i < vertices.length; i += 10) {
            x0 = Math.min(x0, vertices[i]);
            y0 = Math.min(y0, vertices[i + 1]);
            x1 = Math.max(x1, vertices[i]);
            y1 = Math.max(y1, vertices[i + 1]);
        }
        Entry bounds = new Entry(source, x0, y0, x1, y1);

        HashMap<VegetationClip.XY, List<VegetationClip.Volume>> local = new HashMap<>();
        // The range starts one tile lower because a bound on an integer, such as x0 = 3.0, also
        // touches tile 2.
        int minX = (int)Math.floor(x0) - 1;
        int maxX = (int)Math.floor(x1);
        int minY = (int)Math.floor(y0) - 1;
        int maxY = (int)Math.floor(y1);
        // Picks the cheaper lookup: probing each tile in range, or scanning every clip. Bounds of
        // 2.5 to 3.2 by 0.5 to 0.7 give tiles 1..3 by -1..0, which is six probes, used when more
        // than six clips exist. The long cast keeps a huge range from overflowing.
        if ((long)(maxX - minX + 1) * (maxY - minY + 1) < clips.size()) {
            for (int y = minY; y <= maxY; ++y) {
                for (int x = minX; x <= maxX; ++x) {
                    VegetationClip.XY tile = new VegetationClip.XY(x, y);
                    List<VegetationClip.Volume> volumes = clips.get(tile);
                    if (volumes != null) local.put(tile, volumes);
                }
            }
        } else {
            for (var clip : clips.entrySet()) {
                if (bounds.touches(clip.getKey())) local.put(clip.getKey(), clip.getValue());
            }
        }
        Ground.Batch clipped = VegetationClip.clip(source, local);
        entries.put(source, new Entry(clipped, x0, y0, x1, y1));
        return clipped;
    }
}
