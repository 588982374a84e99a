package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Splits a streaming request into waves of 4x4-chunk regions: the regions that changed against the
 * built chunks are taken nearest the origin first, up to the region allowance, and the other
 * changed chunks keep their built version until a later wave.
 */
final class RegionWork {
    /**
     * One wave: its chunks, whether it covers every change, the number of changed regions and the
     * changed chunks of the largest one.
     */
    record Selection(List<WorldStream.Chunk> chunks, boolean complete, int changed, int largest) {
    }

    /** Reused between waves; cleared with the stream. */
    private final Map<WorldStream.Key, WorldStream.Chunk> built = new HashMap<>();

    /**
     * A limit of 0 or less, or extension data that differs from the built wave's, takes the whole
     * request at once.
     */
    Selection select(List<WorldStream.Chunk> current, List<WorldStream.Chunk> requested,
                     Object[] currentData, Object[] requestedData, float ox, float oy, int limit) {
        built.clear();
        for (WorldStream.Chunk chunk : current) built.put(chunk.key(), chunk);
        var regions = new HashMap<WorldStream.Key, Integer>();
        for (WorldStream.Chunk chunk : requested) {
            WorldStream.Chunk old = built.get(chunk.key());
            if (old != null && old.signature() == chunk.signature()) continue;
            regions.merge(region(chunk.key()), 1, Integer::sum);
        }
        int changed = regions.size();
        int largest = regions.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        if (limit <= 0 || changed <= limit || !Arrays.equals(currentData, requestedData)) {
            built.clear();
            return new Selection(requested, true, changed, largest);
        }
        // Region centres are 32 tiles apart; distance is measured from the scene origin.
        var order = new ArrayList<>(regions.keySet());
        order.sort(Comparator.comparingDouble(region -> Math.hypot(
                region.x() * 32 + 16 - ox, region.y() * 32 + 16 - oy)));
        var taken = new HashSet<>(order.subList(0, limit));
        var chunks = new ArrayList<WorldStream.Chunk>(requested.size());
        for (WorldStream.Chunk chunk : requested) {
            WorldStream.Chunk old = built.get(chunk.key());
            if (old != null && old.signature() == chunk.signature() || taken.contains(region(chunk.key()))) {
                chunks.add(chunk);
            } else if (old != null) {
                chunks.add(old);
            }
        }
        built.clear();
        return new Selection(List.copyOf(chunks), taken.size() == regions.size(), changed, largest);
    }

    void clear() {
        built.clear();
    }

    private static WorldStream.Key region(WorldStream.Key key) {
        return new WorldStream.Key(Math.floorDiv(key.x(), 4), Math.floorDiv(key.y(), 4));
    }
}
