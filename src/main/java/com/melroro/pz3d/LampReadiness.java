/*
 * Tracks whether lamp lighting can proceed by publishing snapshots through volatile fields that
 * readers take without locks. A producer calls publish with the pending chunk keys and optional
 * per-chunk reason bits. publishState pairs the State with its formatted counts in one
 * Publication, so ready, blockers and diagnostics get a matching pair from a single read. A light
 * is ready when no pending 8-unit chunk lies within radius + 3 of it. Separately, demand records
 * which chunks the first 100 street lights reach, and trace holds one diagnostic light until
 * takeTrace consumes it; clear resets all three slots.
 */
package com.melroro.pz3d;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Publishes an immutable snapshot of pending lamp dependency chunks and
 * the chunk demand of street lights.
 */
final class LampReadiness {
    /**
     * Cap on chunk counts: demand rectangles and maps, pending sets and reason maps above it are
     * published as unavailable rather than scanned.
     */
    static final int LIMIT = 4096;
    /**
     * Enabled unless the property is "false" in any letter case; an unset property gives null,
     * which equalsIgnoreCase rejects, so readiness is on by default.
     */
    static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("pz3d.lampLocalReadiness"));
    /**
     * Reason bits stored per chunk in State.reasons; a chunk may carry several, e.g. READ | UPLOAD
     * = 5, and count(0) picks chunks with none.
     */
    static final int READ = 1;
    static final int PREPARE = 1 << 1;
    static final int UPLOAD = 1 << 2;
    static final int MATERIAL = 1 << 3;

    /** Immutable readiness snapshot. */
    record State(
            Set<WorldStream.Key> pending,
            long at,
            boolean available,
            Map<WorldStream.Key, Integer> reasons) {
        /** Copies the pending set and reasons into immutable collections. */
        State {
            // copyOf throws on a null collection or null element, and later changes by the
            // producer do not show through the published state.
            pending = Set.copyOf(pending);
            // Null reasons stay null, which count reports as unavailable (-1).
            reasons = reasons == null ? null : Map.copyOf(reasons);
        }

        /** State without reasons. */
        State(Set<WorldStream.Key> pending, long at, boolean available) {
            this(pending, at, available, null);
        }

        /**
         * Counts pending chunks having any reason bit of the mask, or those
         * without reasons when the mask is zero; -1 when unavailable.
         */
        int count(int mask) {
            if (!available || reasons == null) return -1;
            int n = 0;
            for (WorldStream.Key key : pending) {
                // Chunks missing from reasons count as reason 0. Example: pending {A, B, C},
                // reasons {A=5, B=0}: count(READ)=1, count(PREPARE)=0, count(0)=2 (B and C).
                int r = reasons.getOrDefault(key, 0);
                if (mask == 0 ? r == 0 : (r & mask) != 0) n++;
            }
            return n;
        }

        /** Returns true when no pending dependency chunk can affect the light. */
        boolean ready(Lights.Light light) {
            // An unavailable snapshot, which is what oversized input produces, never blocks a
            // light.
            if (!available) return true;
            // Chunk (x, y) spans [8x, 8x+8) on each axis, so these floors give the chunk range
            // touched by the bounding box of the influence circle.
            float influence = light.radius() + 3f;
            int minX = (int) Math.floor((light.x() - influence) / 8f);
            int maxX = (int) Math.floor((light.x() + influence) / 8f);
            int minY = (int) Math.floor((light.y() - influence) / 8f);
            int maxY = (int) Math.floor((light.y() + influence) / 8f);
            for (WorldStream.Key key : pending) {
                if (key.x() < minX || key.x() > maxX || key.y() < minY
                        || key.y() > maxY) continue;
                // Distance from the light to the nearest point of the chunk on this axis, zero
                // inside its span. Example: light x=20, radius 5 (influence 8), chunk x=3 spans
                // 24–32, so dx = max(4, 0) = 4; with the light's y inside the chunk row dy = 0,
                // and 16 <= 64 makes the chunk block.
                float dx = Math.max(key.x() * 8 - light.x(),
                        Math.max(0f, light.x() - key.x() * 8 - 8f));
                float dy = Math.max(key.y() * 8 - light.y(),
                        Math.max(0f, light.y() - key.y() * 8 - 8f));
                if (dx * dx + dy * dy <= influence * influence) return false;
            }
            return true;
        }
    }

    /**
     * Keeps the state and its preformatted counts together so one volatile read yields a
     * consistent pair.
     */
    private record Publication(State state, String counts) { }
    /** Chunks reached by street lights, ranked by the lowest light index. */
    record Demand(Map<WorldStream.Key, Integer> chunks,
                  long at, boolean available) {
        Demand {
            chunks = Map.copyOf(chunks);
        }
        /** Returns the lowest street-light index reaching the chunk, or Integer.MAX_VALUE. */
        int rank(WorldStream.Key key) {
            // A lower rank means an earlier street light in the list; unavailable demand ranks
            // every chunk last.
            return available ? chunks.getOrDefault(key, Integer.MAX_VALUE)
                    : Integer.MAX_VALUE;
        }
    }

    /**
     * Written by demand(List, long), read by demand(long), reset by clearDemand and clear.
     */
    private static volatile Demand lampDemand;
    private static final AtomicReference<Trace> traceSlot =
            new AtomicReference<>();
    private static volatile Publication publication;

    /** Returns true when the scene has revisions for every chunk the light reaches. */
    static boolean represented(WorldMirror.Scene scene, Lights.Light light) {
        // NaN or infinite coordinates and negative radii would make the chunk range meaningless,
        // so they count as not represented.
        if (scene == null || !scene.shadowBaseComplete()
                || !Float.isFinite(light.radius()) || light.radius() < 0f
                || !Float.isFinite(light.x()) || !Float.isFinite(light.y())) return false;
        // Double arithmetic keeps a huge radius from overflowing int before the range checks.
        // Example: light at x=0.5, radius 29 gives influence 32 and chunks floor(-31.5/8)=-4 to
        // floor(32.5/8)=4, which is 9 per axis and 81 in all, under LIMIT.
        double influence = (double) light.radius() + 3.0;
        double minX = Math.floor((light.x() - influence) / 8.0);
        double maxX = Math.floor((light.x() + influence) / 8.0);
        double minY = Math.floor((light.y() - influence) / 8.0);
        double maxY = Math.floor((light.y() + influence) / 8.0);
        // A rectangle outside int range or above LIMIT chunks is reported as not represented
        // instead of being walked.
        if (minX < Integer.MIN_VALUE || minY < Integer.MIN_VALUE
                || maxX >= Integer.MAX_VALUE || maxY >= Integer.MAX_VALUE
                || (maxX - minX + 1) * (maxY - minY + 1) > LIMIT) return false;
        int x0 = (int) minX, x1 = (int) maxX, y0 = (int) minY, y1 = (int) maxY;
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                double dx = Math.max(x * 8.0 - light.x(),
                        Math.max(0.0, light.x() - x * 8.0 - 8.0));
                double dy = Math.max(y * 8.0 - light.y(),
                        Math.max(0.0, light.y() - y * 8.0 - 8.0));
                // Only chunks the circle actually touches need a revision; box corners outside the
                // circle are ignored.
                if (dx * dx + dy * dy <= influence * influence
                        && !scene.revisions().containsKey(new WorldStream.Key(x, y)))
                    return false;
            }
        }
        return true;
    }

    /** Returns true when the light's influence reaches the chunk. */
    static boolean affects(Lights.Light light, WorldStream.Key key) {
        // Same test as State.ready applies for a single key, in float and without validating the
        // light.
        float influence = light.radius() + 3f;
        int minX = (int) Math.floor((light.x() - influence) / 8f);
        int maxX = (int) Math.floor((light.x() + influence) / 8f);
        int minY = (int) Math.floor((light.y() - influence) / 8f);
        int maxY = (int) Math.floor((light.y() + influence) / 8f);
        if (key.x() < minX || key.x() > maxX || key.y() < minY || key.y() > maxY) return false;
        float dx = Math.max(key.x() * 8 - light.x(),
                Math.max(0f, light.x() - key.x() * 8 - 8f));
        float dy = Math.max(key.y() * 8 - light.y(),
                Math.max(0f, light.y() - key.y() * 8 - 8f));
        return dx * dx + dy * dy <= influence * influence;
    }

    /** Returns the demand if it was published less than one second before now. */
    static Demand demand(long now) {
        Demand d = LampReadiness.lampDemand;
        // Null when nothing was published, when now precedes the publish time, or when the demand
        // is 1_000_000_000 or more older than now.
        return d != null && now >= d.at && now - d.at < 1_000_000_000L ? d : null;
    }

    static void clearDemand() {
        lampDemand = null;
    }

    /** Publishes the chunks reached by the first street lights; invalid or oversized input is unavailable. */
    static void demand(List<Lights.Light> lampLights, long at) {
        HashMap<WorldStream.Key, Integer> chunks = new HashMap<>();
        // Only indexes 0 to 99 are examined; non-street lights are skipped but still use up an
        // index, so ranks are positions in the full list.
        for (int lightIndex = 0; lightIndex < Math.min(lampLights.size(),
                100); lightIndex++) {
            Lights.Light light = lampLights.get(lightIndex);
            if (!light.street()) continue;
            // One invalid street light makes the whole demand unavailable rather than dropping
            // just that light.
            if (!Float.isFinite(light.x()) || !Float.isFinite(light.y())
                    || !Float.isFinite(light.radius()) || light.radius() < 0f) {
                LampReadiness.lampDemand = new Demand(Map.of(), at, false);
                return;
            }
            double influence = (double) light.radius() + 3.0;
            double minX = Math.floor((light.x() - influence) / 8.0);
            double maxX = Math.floor((light.x() + influence) / 8.0);
            double minY = Math.floor((light.y() - influence) / 8.0);
            double maxY = Math.floor((light.y() + influence) / 8.0);
            if (minX < Integer.MIN_VALUE || minY < Integer.MIN_VALUE
                    || maxX >= Integer.MAX_VALUE || maxY >= Integer.MAX_VALUE
                    || (maxX - minX + 1) * (maxY - minY + 1) > LIMIT) {
                LampReadiness.lampDemand = new Demand(Map.of(), at, false);
                return;
            }
            for (int y = (int) minY; y <= (int) maxY; y++)
                for (int x = (int) minX; x <= (int) maxX; x++) {
                    double dx = Math.max(x * 8.0 - light.x(),
                            Math.max(0.0, light.x() - x * 8.0 - 8.0));
                    double dy = Math.max(y * 8.0 - light.y(),
                            Math.max(0.0, light.y() - y * 8.0 - 8.0));
                    // Merging with min keeps the lowest index per chunk: if lights 3 and 7 both
                    // reach (2, 1), its rank is 3.
                    if (dx * dx + dy * dy <= influence * influence)
                        chunks.merge(new WorldStream.Key(x, y), lightIndex,
                                Math::min);
                    // Checked after every cell, so the map stops growing as soon as the union of
                    // chunks passes LIMIT.
                    if (chunks.size() > LIMIT) {
                        LampReadiness.lampDemand = new Demand(Map.of(), at, false);
                        return;
                    }
                }
        }
        LampReadiness.lampDemand = new Demand(chunks, at, true);
    }

    /** A traced light and its timestamp. */
    record Trace(Lights.Light light, long at) { }

    /** Records a light trace while scenario diagnostics are active. */
    static void trace(Lights.Light light, long at) {
        // Outside diagnostics nothing is stored.
        if (ScenarioDiagnostics.active()) traceSlot.set(new Trace(light, at));
    }

    /** Takes and clears the recorded trace. */
    static Trace takeTrace() {
        // getAndSet hands each recorded trace to exactly one caller.
        return traceSlot.getAndSet(null);
    }

    /**
     * Used by diagnostics before any publication exists.
     */
    private static final String unavailableCounts =
            " lampDependencyRead=N/A lampDependencyPrepare=N/A"
            + " lampDependencyUpload=N/A lampDependencyMaterial=N/A"
            + " lampDependencyUnknown=N/A";

    /** Publishes the state together with its formatted reason counts. */
    private static void publishState(State state) {
        // Counts are formatted once at publish time; a state without reasons renders each as N/A
        // because count returns -1.
        String counts = " lampDependencyRead=" + formatCount(state.count(READ))
                + " lampDependencyPrepare=" + formatCount(state.count(PREPARE))
                + " lampDependencyUpload=" + formatCount(state.count(UPLOAD))
                + " lampDependencyMaterial=" + formatCount(state.count(MATERIAL))
                + " lampDependencyUnknown=" + formatCount(state.count(0));
        publication = new Publication(state, counts);
    }

    /** Formats a count, or N/A when it is unavailable. */
    private static String formatCount(int count) {
        return count < 0 ? "N/A" : Integer.toString(count);
    }

    /** Publishes pending chunks; oversized sets are published as unavailable. */
    static void publish(Set<WorldStream.Key> pending, long at) {
        // An oversized set becomes an empty unavailable state, and State.ready then lets every
        // light through.
        publishState(pending.size() > LIMIT ? new State(Set.of(), at, false)
                : new State(pending, at, true));
    }

    /** Publishes tracked pending work plus diagnostic reasons as one unit. */
    static void publish(Set<WorldStream.Key> pending,
            Map<WorldStream.Key, Integer> reasons, long at) {
        // Null reasons are allowed; only an oversized pending set or reasons map marks the state
        // unavailable.
        publishState(pending.size() > LIMIT
                || reasons != null && reasons.size() > LIMIT
                ? new State(Set.of(), at, false)
                : new State(pending, at, true, reasons));
    }

    /** Formats pending chunks overlapping the light for diagnostics. */
    static String blockers(Lights.Light light, long now) {
        Publication current = publication;
        State state = current == null ? null : current.state;
        if (state == null || !state.available) return "tracked=N/A";
        float influence = light.radius() + 3f;
        // Sorting by x then y keeps the listing stable between calls.
        TreeMap<WorldStream.Key, Integer> tracked = new TreeMap<>(
                Comparator.comparingInt(WorldStream.Key::x)
                        .thenComparingInt(WorldStream.Key::y));
        // Unlike ready, this has no bounding-box prefilter; the nearest-point test in double
        // decides.
        for (WorldStream.Key key : state.pending) {
            double dx = Math.max(key.x() * 8.0 - light.x(),
                    Math.max(0.0, light.x() - key.x() * 8.0 - 8.0));
            double dy = Math.max(key.y() * 8.0 - light.y(),
                    Math.max(0.0, light.y() - key.y() * 8.0 - 8.0));
            if (dx * dx + dy * dy > influence * influence) continue;
            tracked.put(key, state.reasons == null ? 0
                    : state.reasons.getOrDefault(key, 0));
        }
        StringBuilder out = new StringBuilder();
        // Age is clamped at 0 when now is earlier than the snapshot time.
        out.append("snapshotAgeNs=").append(Math.max(0L, now - state.at))
                .append(" tracked=").append(tracked.size()).append(" chunks=");
        int shown = 0;
        for (var e : tracked.entrySet()) {
            // At most 16 chunks are written as x,y:reasons separated by ';'; the rest only show in
            // omitted. Example: 20 tracked chunks print 16 entries and omitted=4.
            if (shown++ == 16) break;
            if (shown > 1) out.append(';');
            out.append(e.getKey().x()).append(',').append(e.getKey().y())
                    .append(':').append(e.getValue());
        }
        return out.append(" omitted=").append(Math.max(0, tracked.size() - 16)).toString();
    }

    static boolean ready(Lights.Light light) {
        Publication current = publication;
        State state = current == null ? null : current.state;
        // Readiness that is disabled, or not yet published, lets every light through.
        return !ENABLED || state == null || state.ready(light);
    }

    static void clear() {
        publication = null;
        traceSlot.set(null);
        lampDemand = null;
    }

    /** Formats readiness diagnostics. */
    static String diagnostics() {
        Publication current = publication;
        State state = current == null ? null : current.state;
        // Age is System.nanoTime minus the state's at, in milliseconds, so it means something only
        // when at came from nanoTime; it prints even for an unavailable state.
        return " lampLocalReadiness=" + ENABLED
                + " lampDependencyChunks="
                + (state == null || !state.available ? "N/A" : state.pending.size())
                + (current == null ? unavailableCounts : current.counts)
                + " lampDependencySnapshotAgeMs=" + (state == null ? "N/A"
                        : (System.nanoTime() - state.at) / 1_000_000L);
    }

    private LampReadiness() { }
}
