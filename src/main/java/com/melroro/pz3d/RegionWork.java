package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Splits a streaming request into waves of regions, a region being one chunk: the chunks that
 * changed against the built ones are taken nearest the origin first, up to the region allowance,
 * and the other changed chunks keep their built version until a later wave.
 */
final class RegionWork {
    /**
     * One wave: its chunks, whether it covers every change, the number of changed chunks and how
     * many of them the wave takes.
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
        var regions = new HashSet<WorldStream.Key>();
        for (WorldStream.Chunk chunk : requested) {
            WorldStream.Chunk old = built.get(chunk.key());
            if (old != null && old.signature() == chunk.signature()) continue;
            regions.add(chunk.key());
        }
        int changed = regions.size();
        if (limit <= 0 || changed <= limit || !Arrays.equals(currentData, requestedData)) {
            built.clear();
            return new Selection(requested, true, changed, changed);
        }
        // Chunk centres are 8 tiles apart; distance is measured from the scene origin.
        var order = new ArrayList<>(regions);
        order.sort(Comparator.comparingDouble(region -> Math.hypot(
                region.x() * 8 + 4 - ox, region.y() * 8 + 4 - oy)));
        var taken = new HashSet<>(order.subList(0, limit));
        var chunks = new ArrayList<WorldStream.Chunk>(requested.size());
        for (WorldStream.Chunk chunk : requested) {
            WorldStream.Chunk old = built.get(chunk.key());
            if (old != null && old.signature() == chunk.signature() || taken.contains(chunk.key())) {
                chunks.add(chunk);
            } else if (old != null) {
                chunks.add(old);
            }
        }
        built.clear();
        return new Selection(List.copyOf(chunks), taken.size() == regions.size(), changed, taken.size());
    }

    void clear() {
        built.clear();
    }
}
