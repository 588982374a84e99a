/*
 * Ranks world tiles (8-unit squares keyed by WorldStream.Key, measured from their centers at
 * key*8+4) for streaming capture by nearness, visibility and position along the travel path.
 * update runs at most once every 100 ms. It combines the camera pose with the StreamWalls ray-cast
 * and the latest velocity reported through travel, keeps the result as lastView and publishes a
 * ScenePreparation built from it. forPosition returns that view, or a temporary one when it is
 * stale or far away, and View or CaptureRanks then sort key lists with a fixed chain of
 * tie-breakers.
 */
package com.melroro.pz3d;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

final class StreamView {
    /**
     * Camera snapshot used for ranking: position, unit facing (dx, dy), half the horizontal field
     * of view in radians, 64 wall distances indexed by angular slice, creation time in
     * nanoseconds, travel velocity, and how many seconds of travel the corridor should cover.
     */
    record View(
        float x,
        float y,
        float z,
        float dx,
        float dy,
        float halfFov,
        float[] walls,
        long at,
        float vx,
        float vy,
        float preparationSeconds
    ) {
        View(float x, float y, float z, float dx, float dy, float halfFov, float[] walls, long at, float vx, float vy) {
            this(x, y, z, dx, dy, halfFov, walls, at, vx, vy, 3f);
        }

        /**
         * Starts at 24 units and grows by speed times preparationSeconds, capped at 128; for
         * example, speed 10 over 3 seconds gives 24 + 30 = 54.
         */
        float corridorLength() {
            return Math.clamp(24f + (float) Math.hypot(vx, vy) * preparationSeconds, 24f, 128f);
        }

        View(float x, float y, float z, float dx, float dy, float halfFov, float[] walls, long at) {
            this(x, y, z, dx, dy, halfFov, walls, at, 0f, 0f);
        }

        /**
         * Projects the offset to the tile center onto the travel direction (ahead) and its
         * perpendicular (side). 5.657 is 4√2, the distance from a tile center to its corner. A
         * tile counts from 8 units behind to that much past the corridor end, and within 16 units
         * plus that much to the side. Below speed 0.5 there is no corridor.
         */
        boolean corridor(WorldStream.Key key) {
            double speed = Math.hypot(vx, vy);
            if (speed < .5) return false;
            double sx = key.x() * 8 + 4 - x;
            double sy = key.y() * 8 + 4 - y;
            double ahead = (sx * vx + sy * vy) / speed;
            double side = Math.abs(sx * vy - sy * vx) / speed;
            double length = corridorLength();
            return ahead >= -8 && ahead <= length + 5.657 && side <= 21.657;
        }

        /**
         * Lower sorts first: 0 within 16 units, 1 in the travel corridor, 2 inside the view cone,
         * 3 otherwise.
         */
        int importance(WorldStream.Key key) {
            return distance(key) < 16
                ? 0
                : corridor(key)
                ? 1
                : weight(key) > 0 ? 2 : 3;
        }

        /**
         * Every key gets the same lamp value, so the lamp tie-breaker has no effect.
         */
        Comparator<WorldStream.Key> captureOrder(ToIntFunction<WorldStream.Key> rankOf, ToLongFunction<WorldStream.Key> capturedAtOf) {
            return captureOrder(rankOf, capturedAtOf, key -> Integer.MAX_VALUE);
        }

        /**
         * Sorts by the caller's rank, where any rank up to 2 other than 0 (negatives included)
         * becomes 1. Then come lamp (ranks up to 2 only), importance, score (ranks below 4 only)
         * and capture time, and tile coordinates last so distinct keys never tie. CaptureRanks
         * applies the same order but computes each value once per key.
         */
        Comparator<WorldStream.Key> captureOrder(
            ToIntFunction<WorldStream.Key> rankOf,
            ToLongFunction<WorldStream.Key> capturedAtOf,
            ToIntFunction<WorldStream.Key> lampOf
        ) {
            return Comparator
                .comparingInt((WorldStream.Key key) -> {
                    int rank = rankOf.applyAsInt(key);
                    return rank <= 2 ? rank == 0 ? 0 : 1 : rank;
                })
                .thenComparingInt(key -> rankOf.applyAsInt(key) <= 2 ? lampOf.applyAsInt(key) : Integer.MAX_VALUE)
                .thenComparingInt(this::importance)
                .thenComparingDouble(key -> rankOf.applyAsInt(key) < 4 ? score(key) : 0)
                .thenComparingLong(capturedAtOf)
                .thenComparingInt(WorldStream.Key::x)
                .thenComparingInt(WorldStream.Key::y);
        }

        /**
         * keys is reordered in place, so the list must support set.
         */
        void orderCaptures(
            CaptureRanks ranks,
            List<WorldStream.Key> keys,
            ToIntFunction<WorldStream.Key> rankOf,
            ToLongFunction<WorldStream.Key> capturedAtOf,
            ToIntFunction<WorldStream.Key> lampOf
        ) {
            ranks.sort(this, keys, rankOf, capturedAtOf, lampOf);
        }

        double distance(WorldStream.Key key) {
            return Math.hypot(key.x() * 8 + 4 - x, key.y() * 8 + 4 - y);
        }

        /**
         * For a tile whose center is inside the view cone, returns 64 / (64 + d²); otherwise 0.
         * The cone is widened by the tile's angular half-size asin(5.657 / d), which reaches 90
         * degrees within 5.657 units, and a tile at the camera counts as straight ahead. At d = 8
         * the weight is 64 / 128 = 0.5.
         */
        double weight(WorldStream.Key key) {
            double sx = key.x() * 8 + 4 - x;
            double sy = key.y() * 8 + 4 - y;
            double distance = Math.hypot(sx, sy);
            double ahead = distance == 0 ? 1 : (sx * dx + sy * dy) / distance;
            double angularToCorner = Math.asin(Math.min(1, 5.657 / Math.max(5.657, distance)));
            return ahead >= Math.cos(halfFov + angularToCorner) ? 64 / (64 + distance * distance) : 0;
        }

        /**
         * Lower is better. Tiles nearer than 12 units score their plain distance. Farther tiles
         * add -24 in the corridor, 0 in the cone, 24 when the facing cosine is above -0.25 and 48
         * otherwise. They add 32 more when the wall in that direction is over 8 units nearer than
         * the tile. For example, a visible tile 40 units along +x with the slice-0 wall at 20
         * scores 40 + 32 = 72.
         */
        double score(WorldStream.Key key) {
            double distance = distance(key);
            if (distance < 12) return distance;

            double sx = key.x() * 8 + 4 - x;
            double sy = key.y() * 8 + 4 - y;
            double facing = (sx * dx + sy * dy) / distance;
            double visibility = corridor(key)
                ? -24
                : weight(key) > 0
                ? 0
                : facing > -.25 ? 24 : 48;
            double angle = Math.atan2(sy, sx);
            // Picks one of 64 slices of π/32 radians, matching the angles StreamWalls casts;
            // floorMod folds negatives, so an angle of -π/2 gives -16, which becomes slice 48.
            int slice = Math.floorMod((int) Math.round(angle * 32 / Math.PI), 64);
            double occlusion = walls[slice] + 8 < distance ? 32 : 0;
            return distance + visibility + occlusion;
        }
    }

    private record Travel(float vx, float vy, long at) {
    }

    /**
     * On unless the property equals "false" ignoring case, so an unset property leaves it on.
     */
    static final boolean PRIORITY = !"false".equalsIgnoreCase(System.getProperty("pz3d.chunkBenchmark.viewPriority"));

    /**
     * Mutable holder reused across sorts, so a large enough pool sorts without allocating.
     */
    private static final class CaptureRank {
        WorldStream.Key key;
        int priority;
        int lamp;
        int importance;
        double score;
        long capturedAt;
    }

    private static final Comparator<CaptureRank> rankOrder = Comparator
        .comparingInt((CaptureRank rank) -> rank.priority)
        .thenComparingInt(rank -> rank.lamp)
        .thenComparingInt(rank -> rank.importance)
        .thenComparingDouble(rank -> rank.score)
        .thenComparingLong(rank -> rank.capturedAt)
        .thenComparingInt(rank -> rank.key.x())
        .thenComparingInt(rank -> rank.key.y());

    static final class CaptureRanks {
        private CaptureRank[] ranks = new CaptureRank[0];
        private long growthCount;

        int capacity() {
            return ranks.length;
        }

        long growths() {
            return growthCount;
        }

        void sort(
            View view,
            List<WorldStream.Key> keys,
            ToIntFunction<WorldStream.Key> rankOf,
            ToLongFunction<WorldStream.Key> capturedAtOf,
            ToIntFunction<WorldStream.Key> lampOf
        ) {
            int count = keys.size();
            if (count < 2) return;

            // Grows to at least count, at least 16 and at least double the old size, filling only
            // the new slots; for example, 16 slots and 20 keys become 32.
            if (ranks.length < count) {
                int previous = ranks.length;
                ranks = Arrays.copyOf(ranks, Math.max(count, Math.max(16, previous * 2)));
                for (int i = previous; i < ranks.length; i++) ranks[i] = new CaptureRank();
                growthCount++;
            }

            for (int i = 0; i < count; i++) {
                WorldStream.Key key = keys.get(i);
                CaptureRank rank = ranks[i];
                int staticRank = rankOf.applyAsInt(key);
                rank.key = key;
                rank.priority = staticRank <= 2 ? staticRank == 0 ? 0 : 1 : staticRank;
                rank.lamp = staticRank <= 2 ? lampOf.applyAsInt(key) : Integer.MAX_VALUE;
                rank.importance = view.importance(key);
                rank.score = staticRank < 4 ? view.score(key) : 0;
                rank.capturedAt = capturedAtOf.applyAsLong(key);
            }

            Arrays.sort(ranks, 0, count, rankOrder);
            for (int i = 0; i < count; i++) {
                keys.set(i, ranks[i].key);
                // Clearing the key stops pooled holders from keeping keys alive between sorts.
                ranks[i].key = null;
            }
        }
    }

    /**
     * Replaced as a whole, so a reader always gets a velocity and timestamp that belong together.
     */
    private static volatile Travel latestTravel = new Travel(0, 0, 0);

    static void travel(float vx, float vy) {
        if (!Float.isFinite(vx) || !Float.isFinite(vy)) {
            vx = 0;
            vy = 0;
        }
        latestTravel = new Travel(vx, vy, System.nanoTime());
    }

    private static volatile float preparationSeconds = 3;

    static void preparation(float seconds) {
        if (Float.isFinite(seconds)) preparationSeconds = Math.clamp(seconds, 0.5f, 8f);
    }

    private static volatile StreamWalls wallCache = new StreamWalls();
    private static volatile View lastView;
    private static long nextUpdateNanos;

    static void clear() {
        lastView = null;
        nextUpdateNanos = 0;
        wallCache = new StreamWalls();
    }

    static String diagnostics() {
        return wallCache.diagnostics();
    }

    /**
     * Reuses lastView while it is under a second old and within 32 units; the negated test also
     * rebuilds when the distance is NaN. The substitute faces the current yaw with a one-radian
     * half field of view, no walls, z 0 and no velocity, and it is not stored.
     */
    static View forPosition(float x, float y) {
        View view = lastView;
        if (view == null
            || System.nanoTime() - view.at >= 1_000_000_000L
            || !(Math.hypot(view.x - x, view.y - y) < 32)) {
            float yaw = LookState.get().yaw();
            float[] walls = new float[64];
            Arrays.fill(walls, Float.POSITIVE_INFINITY);
            view = new View(x, y, 0, (float) Math.cos(yaw), (float) Math.sin(yaw), 1, walls, System.nanoTime());
        }
        return view;
    }

    static void update(float x, float y, float z, float dx, float dy, float fov, List<Geometry.Box> snapshot) {
        update(x, y, z, dx, dy, 0, fov, snapshot, List.of(), null, false, true);
    }

    static void update(
        float x,
        float y,
        float z,
        float dx,
        float dy,
        float verticalFov,
        float horizontalFov,
        List<Geometry.Box> snapshot,
        List<Lights.Light> lights,
        RenderEnvironment environment,
        boolean mirrorAllowed,
        boolean world3D
    ) {
        // Skipped entirely unless priority ordering, region preview or telemetry is enabled.
        if (!PRIORITY && !RegionPreview.ENABLED && !Telemetry.enabled) return;
        long now = System.nanoTime();
        if (now < nextUpdateNanos) return;
        // The slot is taken before the direction check, so a near-zero direction still waits 100
        // ms before the next attempt.
        nextUpdateNanos = now + 100_000_000L;
        float length = (float) Math.hypot(dx, dy);
        if (length < .01) return;
        StreamWalls.Field field = wallCache.at(x, y, z, snapshot);
        float[] walls = field.walls();
        Travel travel =
            latestTravel;
        // Velocity reported more than a second ago counts as zero, which removes the corridor once
        // reports stop.
        boolean fresh = now - travel.at < 1_000_000_000L;
        lastView = new View(
            x,
            y,
            z,
            dx / length,
            dy / length,
            horizontalFov / 2,
            walls,
            now,
            fresh ? travel.vx : 0,
            fresh ? travel.vy : 0,
            preparationSeconds
        );
        ScenePreparation.publish(ScenePreparation.create(
            lastView,
            verticalFov,
            lights,
            environment,
            field.openness(),
            field.density(),
            mirrorAllowed,
            world3D
        ));
    }

    private StreamView() {
    }
}
