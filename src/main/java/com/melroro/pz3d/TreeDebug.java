/*
 * Lets a developer override the growth stage of single trees, pick trees by ray or by radius, and
 * keep chunk culling bounds in step. Overrides are keyed by trunk position and kept in immutable
 * maps swapped through volatile fields, so readers such as stage and bounds never lock while
 * writers synchronize on the class. publish installs each new tree set and drops overrides for
 * trees it no longer holds, and a change of world seed resets everything. Each change to the
 * overrides recomputes the expanded chunk bounds from TreeAssets and bumps revision.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.Core;
import zombie.network.GameClient;

final class TreeDebug {
    /**
     * Maps a trunk position to a stage from 1 to STAGES; a tree missing from the map keeps its own
     * stage.
     */
    private static volatile Map<Key, Integer> stageOverrides = Map.of();
    /**
     * Keyed by chunk identity, with an enlarged copy only for chunks that hold overridden trees.
     */
    private static volatile Map<TreeInstances.Chunk, TreeInstances.Chunk> expandedBounds = Map.of();
    /**
     * Increases on every reset and on every change that moved at least one tree.
     */
    static volatile long revision;
    static volatile float snow = -1f;
    static volatile String statistics = "";
    static volatile TreeInstances trees = TreeInstances.EMPTY;
    /**
     * Long.MIN_VALUE marks that no seed has been seen yet, so the first publish records the seed
     * without resetting.
     */
    private static long lastSeed = Long.MIN_VALUE;

    private static Key keyOf(Vegetation.Trunk tree) {
        return new Key(tree.x(), tree.y(), tree.z());
    }

    static int stage(Vegetation.Trunk tree) {
        Map<Key, Integer> changes = stageOverrides;
        // Reads the volatile map once, so both checks see the same snapshot.
        return changes.isEmpty() ? tree.stage()
                : changes.getOrDefault(keyOf(tree), tree.stage());
    }

    static boolean expanded() {
        return !stageOverrides.isEmpty();
    }

    static void publish(TreeInstances tilePatch) {
        long seed = TreeEnvironment.state.seed();
        if (lastSeed != seed) {
            if (lastSeed != Long.MIN_VALUE) reset();
            lastSeed = seed;
        }
        // An identity comparison, so publishing the same instance again does nothing.
        if (trees != tilePatch) {
            synchronized (TreeDebug.class) {
                if (!stageOverrides.isEmpty()) {
                    HashSet<Key> curated = new HashSet<>();
                    for (TreeInstances.Chunk patch : tilePatch.chunks) {
                        for (Vegetation.Trunk planted : patch.trees()) curated.add(keyOf(planted));
                    }
                    HashMap<Key, Integer> pruned = new HashMap<>(stageOverrides);
                    // Drops overrides whose position is not among the new trees, so stale keys
                    // neither grow the map nor expand bounds.
                    pruned.keySet().retainAll(curated);
                    stageOverrides = Map.copyOf(pruned);
                }
                trees = tilePatch;
                rebuildBounds();
            }
        }
    }

    /**
     * Also forgets the seed, so the next publish starts afresh without a second reset.
     */
    static synchronized void clear() {
        reset();
        trees = TreeInstances.EMPTY;
        statistics = "";
        lastSeed = Long.MIN_VALUE;
    }

    static synchronized void reset() {
        stageOverrides = Map.of();
        expandedBounds = Map.of();
        snow = -1f;
        revision++;
    }

    /**
     * Moves each tree one stage in the sign of direction, clamped to 1..STAGES, and returns how
     * many trees moved. A tree that returns to its own stage loses its override instead of storing
     * it. A stage-8 tree with direction +5 stays at 8 and is not counted.
     */
    static synchronized int change(List<Vegetation.Trunk> selected, int direction) {
        HashMap<Key, Integer> next = new HashMap<>(stageOverrides);
        int changed = 0;
        for (Vegetation.Trunk tree : selected) {
            int current = stage(tree);
            int target = Math.clamp(current + Integer.signum(direction), 1, TreeAssets.STAGES);
            if (current == target) continue;
            if (target == tree.stage()) next.remove(keyOf(tree));
            else next.put(keyOf(tree), target);
            changed++;
        }
        if (changed > 0) {
            stageOverrides = Map.copyOf(next);
            rebuildBounds();
            revision++;
        }
        return changed;
    }

    static TreeInstances.Chunk bounds(TreeInstances.Chunk patch) {
        return expandedBounds.getOrDefault(patch, patch);
    }

    /**
     * Callers hold the class lock. Stages are 1-based, so stage - 1 indexes the TreeAssets bounds,
     * and a box grows around the trunk base by radius horizontally and by the stage's low and high
     * vertically.
     */
    private static void rebuildBounds() {
        if (stageOverrides.isEmpty()) {
            expandedBounds = Map.of();
            return;
        }
        IdentityHashMap<TreeInstances.Chunk, TreeInstances.Chunk> changes = new IdentityHashMap<>();
        for (TreeInstances.Chunk patch : trees.chunks) {
            float minX = patch.x0();
            float minY = patch.y0();
            float minZ = patch.z0();
            float maxX = patch.x1();
            float maxY = patch.y1();
            float maxZ = patch.z1();
            boolean expanded = false;
            for (Vegetation.Trunk tree : patch.trees()) {
                if (!stageOverrides.containsKey(keyOf(tree))) continue;
                int stage = stage(tree) - 1;
                float radius = TreeAssets.radius[stage];
                expanded = true;
                minX = Math.min(minX, tree.x() - radius);
                minY = Math.min(minY, tree.y() - radius);
                minZ = Math.min(minZ, tree.z() + TreeAssets.low[stage]);
                maxX = Math.max(maxX, tree.x() + radius);
                maxY = Math.max(maxY, tree.y() + radius);
                maxZ = Math.max(maxZ, tree.z() + TreeAssets.high[stage]);
            }
            if (expanded) {
                changes.put(patch, new TreeInstances.Chunk(patch.trees(), minX, minY, minZ,
                        maxX, maxY, maxZ, patch.hash()));
            }
        }
        expandedBounds = Collections.unmodifiableMap(changes);
    }

    static List<Vegetation.Trunk> nearby(float x, float y, float z, float requestedRadius) {
        ArrayList<Vegetation.Trunk> selected = new ArrayList<>();
        // The radius is clamped to 1..30, and a tree is selected when it lies within that radius
        // horizontally and less than 1.5 away vertically.
        float radius = Math.clamp(requestedRadius, 1f, 30f);
        for (TreeInstances.Chunk patch : trees.chunks) {
            for (Vegetation.Trunk tree : patch.trees()) {
                if (Math.abs(tree.z() - z) >= 1.5f
                        || Math.hypot(tree.x() - x, tree.y() - y) > radius) continue;
                selected.add(tree);
            }
        }
        return selected;
    }

    /**
     * Returns the tree with the nearest hit strictly before tempMax, or null. Each tree is tested
     * as a trunk box plus a crown ellipsoid, both sized from its current stage.
     */
    static Vegetation.Trunk pointed(Vector3f origin, Vector3f direction, float tempMax) {
        Vegetation.Trunk nearest = null;
        float tempHit = tempMax;
        for (TreeInstances.Chunk patch : trees.chunks) {
            for (Vegetation.Trunk tree : patch.trees()) {
                int stage = stage(tree) - 1;
                float radius = TreeAssets.radius[stage];
                float treeHeight = TreeAssets.high[stage];
                // The trunk half width is 2.5% of the height, held within 0.04..0.4, so a 10-unit
                // tree gets 0.25. The trunk spans from z + low up to 65% of the height, and the
                // crown is centred at 67% with a vertical radius of 33%.
                float halfWidth = Math.clamp(treeHeight * 0.025f, 0.04f, 0.4f);
                float trunkHit = ray(origin, direction,
                        tree.x() - halfWidth, tree.y() - halfWidth, tree.z() + TreeAssets.low[stage],
                        tree.x() + halfWidth, tree.y() + halfWidth, tree.z() + treeHeight * 0.65f);
                float crownHit = ellipsoid(origin, direction, tree.x(), tree.y(),
                        tree.z() + treeHeight * 0.67f, radius, radius, treeHeight * 0.33f);
                float treeHit = Math.min(trunkHit, crownHit);
                if (treeHit >= tempHit) continue;
                tempHit = treeHit;
                nearest = tree;
            }
        }
        return nearest;
    }

    /**
     * Scales space so the ellipsoid becomes a unit sphere, then solves a t² + 2 b t + c = 0 for
     * the near root, with t in units of direction's length. An origin inside or on the surface
     * returns 0, and a miss or a hit behind the origin returns infinity.
     */
    static float ellipsoid(Vector3f origin, Vector3f direction,
                           float cx, float cy, float cz, float rx, float ry, float rz) {
        float ox = (origin.x - cx) / rx;
        float oy = (origin.y - cy) / ry;
        float oz = (origin.z - cz) / rz;
        float dx = direction.x / rx;
        float dy = direction.y / ry;
        float dz = direction.z / rz;
        float a = dx * dx + dy * dy + dz * dz;
        float b = ox * dx + oy * dy + oz * dz;
        float c = ox * ox + oy * oy + oz * oz - 1f;
        if (c <= 0f) return 0f;
        float discriminant = b * b - a * c;
        if (discriminant < 0f) return Float.POSITIVE_INFINITY;
        float result = (-b - (float) Math.sqrt(discriminant)) / a;
        return result >= 0f ? result : Float.POSITIVE_INFINITY;
    }

    /**
     * Slab test that intersects the parameter ranges of the three axis slabs. enter starts at 0,
     * so hits behind the origin are ignored and an origin inside the box returns 0. A near-zero
     * direction component counts as parallel and misses unless the origin lies within that slab.
     */
    static float ray(Vector3f origin, Vector3f direction,
                     float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        float enter = 0f;
        float exit = Float.POSITIVE_INFINITY;
        for (int axis = 0; axis < 3; axis++) {
            float start = origin.get(axis);
            float delta = direction.get(axis);
            float lower = axis == 0 ? minX : axis == 1 ? minY : minZ;
            float upper = axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
            if (Math.abs(delta) < 1e-7f) {
                if (start < lower || start > upper) return Float.POSITIVE_INFINITY;
                continue;
            }
            float first = (lower - start) / delta;
            float second = (upper - start) / delta;
            enter = Math.max(enter, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
            if (enter > exit) return Float.POSITIVE_INFINITY;
        }
        return enter;
    }

    /**
     * True only in debug mode, not as a network client, and with a local player present.
     */
    static boolean allowed() {
        return Core.debug && !GameClient.client && IsoPlayer.getInstance() != null;
    }

    private TreeDebug() {
    }

    /**
     * Trees are matched by exact float position, so an override follows a trunk only while its
     * coordinates stay identical.
     */
    private record Key(float x, float y, float z) {
    }
}
