/*
 * Animates changes of a tree's growth stage over 200 ms in eight steps and publishes snapshots for
 * other readers. update syncs per-tree state with the trees present, starts a transition when a
 * settled tree's wanted stage differs, advances the active transitions, and bumps revision on any
 * visible step. publish then rebuilds two volatile maps from the active set: per-tree transition
 * codes used by stamp and enlarged chunk bounds used by bounds. Trees are identified by the bit
 * patterns of their x and y positions.
 */
package com.melroro.pz3d;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** Eight-step growth transitions keyed by trunk position. */
final class TreeGrowth {
    static final long DURATION = 200_000_000L;

    /**
     * Per-tree animation: from and to are the stages being blended, wanted is the latest requested
     * stage, blend runs from 0 to 1, and phase is its eighth step; a new state starts settled at
     * phase 8.
     */
    static final class State {
        final long key;
        int from;
        int to;
        int wanted;
        int phase;
        long start;
        float blend = 1;

        State(long key, int stage) {
            this.key = key;
            from = wanted = to = stage;
            phase = 8;
        }
    }

    /**
     * All tracked trees by key; activeStates holds only the states being animated, so the per-call
     * loop in update touches just those.
     */
    private static final Map<Long, State> statesByKey = new HashMap<>();
    private static final Set<State> activeStates = new HashSet<>();
    private static TreeInstances lastInstances;
    private static long lastRevision = -1;
    private static volatile Map<Long, Long> stateCodes = Map.of();
    private static volatile Map<TreeInstances.Chunk, TreeInstances.Chunk> boundsCache = Map.of();
    static volatile long revision;

    /**
     * Puts x's float bits in the high half and y's in the low half; the mask stops a negative y
     * from sign-extending over x.
     */
    static long key(Vegetation.Trunk tree) {
        return (long) Float.floatToIntBits(tree.x()) << 32 | Float.floatToIntBits(tree.y()) & 0xffff_ffffL;
    }

    /**
     * Drops all tracking and bumps revision so anything comparing it sees a change.
     */
    static void clear() {
        statesByKey.clear();
        activeStates.clear();
        lastInstances = null;
        stateCodes = Map.of();
        boundsCache = Map.of();
        revision++;
    }

    static void update(TreeInstances instances, long now) {
        boolean changed = false;
        // Membership is rescanned only when a different instances object arrives or the debug
        // revision moved; otherwise only the active transitions advance.
        boolean membershipChanged = lastInstances != instances || lastRevision != TreeDebug.revision;
        if (membershipChanged) {
            Set<Long> present = new HashSet<>();
            for (var chunk : instances.chunks) {
                for (Vegetation.Trunk tree : chunk.trees()) {
                    long key = key(tree);
                    present.add(key);
                    // The wanted stage is one less than the stage TreeDebug reports.
                    int wanted = TreeDebug.stage(tree) - 1;
                    var state = statesByKey.get(key);
                    if (state == null) {
                        // A tree seen for the first time appears at its stage without animating.
                        statesByKey.put(key, new State(key, wanted));
                    } else {
                        state.wanted = wanted;
                        // A tree already in transition only records the new wanted stage; the
                        // running transition chains to it when it completes.
                        if (state.from == state.to && state.to != wanted) {
                            beginTransition(state, wanted, now);
                            changed = true;
                        }
                    }
                }
            }
            // Trees no longer present lose both their tracked and their active state.
            statesByKey.keySet().retainAll(present);
            activeStates.removeIf(state -> !present.contains(state.key));
            lastInstances = instances;
            lastRevision = TreeDebug.revision;
        }
        Iterator<State> active = activeStates.iterator();
        while (active.hasNext()) {
            var state = active.next();
            // At 100 ms into a 200 ms transition, blend is 0.5 and phase is 4; only a phase step,
            // not every blend change, counts as a change.
            state.blend = Math.clamp((now - state.start) / (float) DURATION, 0.0f, 1.0f);
            int phase = (int) (state.blend * 8);
            if (phase != state.phase) {
                state.phase = phase;
                changed = true;
            }
            // On completion the tree settles at its to stage, or immediately starts the next leg
            // toward a wanted stage that changed in the meantime.
            if (state.blend >= 1) {
                state.from = state.to;
                if (state.wanted == state.to) {
                    active.remove();
                } else {
                    state.to = state.wanted;
                    state.start = now;
                    state.blend = 0;
                    state.phase = 0;
                }
                changed = true;
            }
        }
        if (changed) {
            revision++;
        }
        if (changed || membershipChanged) {
            publish();
        }
    }

    private static void beginTransition(State state, int wanted, long now) {
        state.to = wanted;
        state.start = now;
        state.phase = 0;
        state.blend = 0;
        activeStates.add(state);
    }

    private static void publish() {
        if (activeStates.isEmpty()) {
            stateCodes = Map.of();
            boundsCache = Map.of();
            return;
        }
        Map<Long, Long> codes = new HashMap<>();
        for (var state : activeStates) {
            // The code is offset by 1 so it is never 0: from 1, to 2, phase 3 gives 1 + 256 + 32 +
            // 3 = 292.
            codes.put(state.key, 1L + state.from * 256 + state.to * 16 + state.phase);
        }
        stateCodes = Map.copyOf(codes);
        // Keyed by chunk identity, so bounds only finds the exact chunk objects of the last
        // instances.
        Map<TreeInstances.Chunk, TreeInstances.Chunk> bounds = new IdentityHashMap<>();
        if (lastInstances != null) {
            for (TreeInstances.Chunk chunk : lastInstances.chunks) {
                var baseBounds = TreeDebug.bounds(chunk);
                float minX = baseBounds.x0();
                float minY = baseBounds.y0();
                float minZ = baseBounds.z0();
                float maxX = baseBounds.x1();
                float maxY = baseBounds.y1();
                float maxZ = baseBounds.z1();
                boolean transitioning = false;
                for (Vegetation.Trunk tree : chunk.trees()) {
                    var state = statesByKey.get(key(tree));
                    if (state == null || state.from == state.to) {
                        continue;
                    }
                    transitioning = true;
                    // Cover the extents of both stages of the transition.
                    for (int endpoint = 0; endpoint < 2; endpoint++) {
                        // Both endpoint stages are folded in so the chunk bounds cover the tree at
                        // any blend between them.
                        int stage = endpoint == 0 ? state.from : state.to;
                        float radius = TreeAssets.radius[stage];
                        minX = Math.min(minX, tree.x() - radius);
                        minY = Math.min(minY, tree.y() - radius);
                        minZ = Math.min(minZ, tree.z() + TreeAssets.low[stage]);
                        maxX = Math.max(maxX, tree.x() + radius);
                        maxY = Math.max(maxY, tree.y() + radius);
                        maxZ = Math.max(maxZ, tree.z() + TreeAssets.high[stage]);
                    }
                }
                if (transitioning) {
                    bounds.put(chunk, new TreeInstances.Chunk(chunk.trees(), minX, minY, minZ, maxX, maxY, maxZ,
                            chunk.hash()));
                }
            }
        }
        boundsCache = Collections.unmodifiableMap(bounds);
    }

    /** Returns immutable beginning/end bounds when this chunk has a transition, otherwise debug bounds. */
    static TreeInstances.Chunk bounds(TreeInstances.Chunk chunk) {
        // Chunks without a tree in transition fall back to the TreeDebug bounds.
        return boundsCache.getOrDefault(chunk, TreeDebug.bounds(chunk));
    }

    /** Order-independent stamp of the active transitions within a chunk. */
    static long stamp(TreeInstances.Chunk chunk) {
        // The volatile map is read once, so one call works on a single published snapshot.
        var codes = stateCodes;
        if (codes.isEmpty()) {
            return 0;
        }
        long result = 0;
        for (Vegetation.Trunk tree : chunk.trees()) {
            var code = codes.get(key(tree));
            if (code != null) {
                // Summing the hashes makes the result independent of tree order; a chunk with no
                // active tree gives 0.
                result += TreeEnvironment.hash(key(tree) ^ code);
            }
        }
        return result;
    }

    static State state(Vegetation.Trunk tree) {
        return statesByKey.get(key(tree));
    }

    static int count() {
        return activeStates.size();
    }

    private TreeGrowth() {
    }
}
