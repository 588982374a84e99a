/*
 * Builds immutable, versioned snapshots of the resident world chunks. Each snapshot records the
 * version it was derived from and the keys that changed from it. Capture edits the previous
 * RegionMap instead of rebuilding it. changesFrom reuses the stored change list for the direct
 * parent and diffs the region maps in every other case.
 */
package com.melroro.pz3d;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/** Immutable world geometry inputs. Resident chunk records and the region map
 * spine are retained across update deltas. */
final class WorldInput {
    /**
     * Shared by all instances, so versions increase across every capture in the process.
     */
    private static final AtomicLong versionSource = new AtomicLong();

    final long version = versionSource.incrementAndGet();
    final long parent;
    final RegionMap<WorldStream.Chunk> regions;
    final List<WorldStream.Key> changed;

    private WorldInput(long parent, RegionMap<WorldStream.Chunk> regions,
                       List<WorldStream.Key> changed) {
        this.parent = parent;
        this.regions = regions;
        this.changed = changed;
    }

    static WorldInput capture(WorldInput previous, List<WorldStream.Chunk> current) {
        long t = Telemetry.start(), cpu = Telemetry.cpuNanos(), alloc = Telemetry.allocatedBytes();
        RegionMap<WorldStream.Chunk> base = previous == null ? new RegionMap<>() : previous.regions;
        RegionMap.Builder edit = base.edit();
        Set<WorldStream.Key> authorities = new HashSet<>();
        for (WorldStream.Chunk chunk : current) {
            // Two chunks with the same key make the input ambiguous, so the capture fails.
            if (!authorities.add(chunk.key()))
                throw new IllegalArgumentException("Duplicate world region: " + chunk.key());
            edit.put(chunk.key(), chunk);
        }
        // Keys missing from the current list are dropped, so the map mirrors the current list
        // exactly.
        for (WorldStream.Key key : base.keySet()) {
            if (!authorities.contains(key)) edit.remove(key);
        }
        RegionMap<WorldStream.Chunk> regions = edit.finish();
        // If the edit changed nothing, the previous snapshot is reused with its version, so
        // identity means the world is unchanged.
        WorldInput result = previous != null && regions == base ? previous
                : new WorldInput(previous == null ? 0 : previous.version, regions,
                regions.changesFrom(base));
        Telemetry.time(Telemetry.Stage.WORLD_DIFF, t);
        Telemetry.cpuTime(Telemetry.Stage.WORLD_DIFF, cpu);
        Telemetry.allocation(Telemetry.Stage.WORLD_DIFF, alloc);
        return result;
    }

    List<WorldStream.Key> changesFrom(WorldInput previous) {
        if (this == previous) return List.of();
        // The stored list is only valid against the exact snapshot it was captured from.
        if (previous != null && parent == previous.version) return changed;
        return regions.changesFrom(previous == null ? null : previous.regions);
    }
}
