/*
 * Measures how much heap the vertex and index arrays of recently completed scenes occupy,
 * separating arrays shared between the current scene and older retained ones, and publishes the
 * outcome as a gauge string. offer is rate-limited per instance and queues a request in one static
 * slot. pump is called repeatedly: it turns the newest request into a Cursor and advances it in
 * small slices bounded by item count and time, until the walk finishes, expires or is aborted by
 * low heap. Weak references keep the census from holding geometry alive, and any collection during
 * the walk downgrades the result. add and count give a separate one-shot tally over an identity
 * map.
 */
package com.melroro.pz3d;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Circuit-broken census of unique and shared completed-scene mesh buffers. */
final class SceneMemory {
    /**
     * Each pump runs at most this many cursor iterations, and SLICE_NS (0.5 ms) caps its wall
     * time; each iteration handles at most one array or one phase change.
     */
    static final int SLICE_ITEMS = 2_048;
    static final long SLICE_NS = 500_000;
    /**
     * A request whose walk has not finished 3 s after offer is abandoned as expired.
     */
    static final long MAX_AGE_NS = 3_000_000_000L;
    /**
     * Once this many distinct arrays are recorded, the census stops and reports itself as limited.
     */
    static final int MAX_ARRAYS = 65_536;
    /**
     * Single slot shared by every instance: a newer offer from any instance replaces an unstarted
     * request.
     */
    private static final AtomicReference<Request> pendingRequest = new AtomicReference<>();
    /**
     * The walk in progress, kept across pump calls until it completes, expires or is cleared.
     */
    private static Cursor activeCursor;
    private volatile String gauges = " meshHeapScope=published meshCensusState=waiting";
    /**
     * Earliest time the next offer may queue a request; offers are spaced at least 10 s apart.
     */
    private long nextOfferNanos;
    private volatile boolean closed;

    /**
     * hasLamps records whether lamp geometry existed when the reference was made, so a later null
     * from lamps means it was collected, not absent.
     */
    private record Ref(WeakReference<WorldGeometry> geometry, WeakReference<LampGeometry> lamps, boolean hasLamps) {
        Ref(WorldMirror.Scene scene) {
            this(scene.geometry(), LampGeometry.preparedFor(scene));
        }

        Ref(WorldGeometry geometry, LampGeometry lamps) {
            this(new WeakReference<WorldGeometry>(geometry), new WeakReference<LampGeometry>(lamps),
                    lamps != null);
        }
    }

    /**
     * Byte totals produced by count; unique counts each array once, while prepared, scenes, shared
     * and oldOnly are subsets chosen by owner bits.
     */
    record Census(long unique, long prepared, long scenes, long shared, long oldOnly,
            int arrays, int geometries) {
    }

    private record Request(SceneMemory owner, List<Ref> scenes, long at) {
    }

    String gauges() {
        return gauges;
    }

    void offer(WorldMirror.Scene current, Supplier<List<WorldMirror.Scene>> scenes) {
        if (!Telemetry.enabled || closed) return;
        long now = System.nanoTime();
        if (now < nextOfferNanos) return;
        // The interval starts at the offer even though the census itself may later expire or be
        // dropped.
        nextOfferNanos = now + 10_000_000_000L;
        List<Ref> refs = new ArrayList<>(5);
        refs.add(new Ref(current));
        for (WorldMirror.Scene scene : scenes.get()) {
            // The current scene is always first, which makes it scene index 0 and gives it owner
            // bit 2; other scenes are skipped by identity and capped so that at most 5 are walked.
            if (scene != current && refs.size() < 5) refs.add(new Ref(scene));
        }
        pendingRequest.set(new Request(this, List.copyOf(refs), now));
    }

    void close() {
        closed = true;
        Request queued = pendingRequest.get();
        // compareAndSet leaves the slot alone if another instance's request replaced this one in
        // the meantime.
        if (queued != null && queued.owner == this) pendingRequest.compareAndSet(queued, null);
    }

    static void clear() {
        pendingRequest.set(null);
        activeCursor = null;
    }

    static void pump() {
        if (!Telemetry.enabled) {
            clear();
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        // Heap still obtainable: unreserved headroom up to the maximum plus free space in the
        // current heap.
        long available = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
        if (available < 256L << 20) {
            // Under pressure, the walk in progress (or else the queued request) is told why its
            // census was dropped.
            Request owner = activeCursor == null ? pendingRequest.getAndSet(null) : activeCursor.request;
            if (owner != null) {
                owner.owner.gauges = " meshHeapScope=published meshCensusState=pressure";
            }
            clear();
            return;
        }
        if (activeCursor == null) {
            Request request = pendingRequest.getAndSet(null);
            // A request whose owner closed before it was picked up is discarded without touching
            // any gauge.
            if (request == null || request.owner.closed) return;
            activeCursor = new Cursor(request);
        }
        long start = System.nanoTime();
        // Checked on every slice, so a walk that straddles close or runs past MAX_AGE_NS is
        // abandoned mid-way.
        if (activeCursor.request.owner.closed
                || start - activeCursor.request.at > MAX_AGE_NS) {
            activeCursor.request.owner.gauges = " meshHeapScope=published meshCensusState=expired";
            activeCursor = null;
            return;
        }
        long cpu = Telemetry.cpuNanos();
        long bytes = Telemetry.allocatedBytes();
        // The slice ends at whichever comes first: SLICE_ITEMS iterations, the time deadline or
        // completion; the elapsed time, CPU time and allocation of each slice are charged to the
        // WORLD_CENSUS stage.
        boolean done = activeCursor.step(SLICE_ITEMS, start + SLICE_NS);
        long elapsed = System.nanoTime() - start;
        activeCursor.work += elapsed;
        activeCursor.slices++;
        Telemetry.sample(Telemetry.Stage.WORLD_CENSUS, elapsed);
        Telemetry.cpuTime(Telemetry.Stage.WORLD_CENSUS, cpu);
        Telemetry.allocation(Telemetry.Stage.WORLD_CENSUS, bytes);
        if (done) {
            activeCursor.request.owner.gauges = activeCursor.result();
            activeCursor = null;
        }
    }

    /** Bounded traversal that retains no iterator across calls. */
    static final class Cursor {
        final Request request;
        /**
         * Arrays use identity equality, so every distinct array object is its own key; the value
         * holds the OR of owner bits, and entries vanish if their array is collected.
         */
        final WeakHashMap<Object, Integer> arrays = new WeakHashMap<>();
        /**
         * Geometries already walked, compared by identity, so two scenes sharing one geometry are
         * counted once.
         */
        final List<WeakReference<WorldGeometry>> seen = new ArrayList<>();
        int scene;
        /**
         * -1 starts a scene, 0 walks opaque arrays, 1 ground layers, 2 model groups and 3 lamp
         * index blocks.
         */
        int phase = -1;
        int group;
        int part;
        /**
         * Owner bit of the scene being walked: 2 for scene 0, 4 for every later one.
         */
        int owner;
        int visited;
        int slices;
        int distinct;
        long vertexBytes;
        long indexBytes;
        long oldOnly;
        long shared;
        long work;
        boolean limited;
        boolean collected;

        /**
         * Builds a request for all given scenes with a private owner, bypassing the 5-scene cap
         * and the current-scene ordering that offer applies.
         */
        Cursor(List<WorldMirror.Scene> scenes) {
            this(new Request(new SceneMemory(), scenes.stream().map(Ref::new).toList(), System.nanoTime()));
        }

        Cursor(Request request) {
            this.request = request;
        }

        /**
         * Resumes from the saved scene, phase, group and part counters, so no iterator is kept
         * between calls; returns true when every scene is walked or the array cap is hit, false
         * when the budget or deadline runs out first.
         */
        boolean step(int budget, long deadline) {
            for (int i = 0; i < budget; i++) {
                // The clock is read only on every 32nd iteration, starting with the first, to keep
                // the check cheap.
                if ((i & 31) == 0 && System.nanoTime() >= deadline) return false;
                if (scene == request.scenes.size()) return true;
                Ref ref = request.scenes.get(scene);
                WorldGeometry geometry = ref.geometry.get();
                // A scene whose geometry was collected is skipped, and the final result is marked
                // collected.
                if (geometry == null) {
                    collected = true;
                    advanceScene();
                    continue;
                }
                if (phase < 0) {
                    boolean repeated = false;
                    for (var known : seen) {
                        if (known.get() == geometry) {
                            repeated = true;
                            break;
                        }
                    }
                    if (repeated) {
                        advanceScene();
                        continue;
                    }
                    seen.add(new WeakReference<>(geometry));
                    // Owner bit 2 marks the current scene, 4 an older retained one.
                    owner = scene == 0 ? 2 : 4;
                    phase = 0;
                } else if (phase == 0) {
                    if (part < geometry.opaque().size()) {
                        float[] vertices = geometry.opaque().get(part++);
                        recordArray(vertices, 4L * vertices.length, false);
                    } else {
                        phase = 1;
                        part = 0;
                    }
                } else if (phase == 1) {
                    if (group == geometry.ground().size()) {
                        phase = 2;
                        group = 0;
                        part = 0;
                    } else {
                        List<float[]> layer = geometry.ground().get(group);
                        if (part < layer.size()) {
                            float[] vertices = layer.get(part++);
                            recordArray(vertices, 4L * vertices.length, false);
                        } else {
                            group++;
                            part = 0;
                        }
                    }
                } else if (phase == 2) {
                    if (group == geometry.models().groups().size()) {
                        phase = 3;
                        part = 0;
                    } else {
                        ModelInstances.Group models = geometry.models().groups().get(group);
                        float[] values;
                        // Part 0 is the instance records, part 1 the template's opaque mesh, and
                        // parts 2 onward the surfaces; with 3 surfaces a group takes parts 0 to 4
                        // and then moves on.
                        if (part == 0) values = models.records();
                        else if (part == 1) values = models.template().mesh().opaque();
                        else values = models.surfaces().get(part - 2).vertices();
                        recordArray(values, 4L * values.length, false);
                        if (++part == models.surfaces().size() + 2) {
                            group++;
                            part = 0;
                        }
                    }
                } else {
                    LampGeometry lamps = ref.lamps.get();
                    // Lamps that existed but were collected taint the result, while a scene that
                    // never had lamps just moves on.
                    if (lamps == null && ref.hasLamps) collected = true;
                    if (lamps == null || part == lamps.blocks.size()) {
                        advanceScene();
                    } else {
                        int[] blockIndices = lamps.blocks.get(part++).packed().indices;
                        recordArray(blockIndices, 4L * blockIndices.length, true);
                    }
                }
                visited++;
                // Hitting MAX_ARRAYS ends the walk at once so that result can report it as
                // limited.
                if (limited) return true;
            }
            return false;
        }

        private void advanceScene() {
            scene++;
            phase = -1;
            group = 0;
            part = 0;
        }

        /**
         * Empty arrays are ignored; a first sighting adds its bytes to the vertex or index total,
         * and a later sighting under a new owner bit counts vertex bytes as shared once for that
         * bit.
         */
        private void recordArray(Object values, long bytes, boolean index) {
            if (bytes == 0) return;
            Integer previous = arrays.get(values);
            if (previous == null) {
                if (distinct >= MAX_ARRAYS) {
                    limited = true;
                    return;
                }
                arrays.put(values, owner);
                distinct++;
                if (index) indexBytes += bytes;
                else {
                    vertexBytes += bytes;
                    if (owner == 4) oldOnly += bytes;
                }
                return;
            }
            // An array seen again in the same scene or in another older scene is not counted
            // twice.
            if ((previous & owner) != 0) return;
            arrays.put(values, previous | owner);
            if (!index) {
                shared += bytes;
                // Bytes recorded as owned only by older scenes leave oldOnly once another owner
                // bit appears.
                if (previous == 4) oldOnly -= bytes;
            }
        }

        String result() {
            // The weak map shrinking below the number of inserted arrays means some array was
            // collected during the walk.
            if (arrays.size() != distinct) collected = true;
            for (var known : seen) {
                if (known.get() == null) collected = true;
            }
            if (limited || collected) {
                return " meshHeapScope=published meshCensusState=" + (limited ? "limited" : "collected")
                        + " meshCensusSlices=" + slices + " meshCensusWorkMs=" + work / 1_000_000.0;
            }
            // Sizes are whole MiB by right shift, so 3.5 MiB of vertices shows as 3; the unique
            // and scene figures both report vertex bytes, and index bytes appear only in
            // meshIndexMB.
            return " meshHeapScope=published meshCensusState=complete"
                    + " meshHeapUniqueMB=" + (vertexBytes >> 20)
                    + " meshHeapScenesMB=" + (vertexBytes >> 20)
                    + " meshHeapSharedMB=" + (shared >> 20)
                    + " meshHeapOldOnlyMB=" + (oldOnly >> 20)
                    + " meshIndexMB=" + (indexBytes >> 20)
                    + " meshHeapArrays=" + arrays.size()
                    + " meshSceneVersions=" + seen.size()
                    + " meshCensusSlices=" + slices
                    + " meshCensusWorkMs=" + work / 1_000_000.0
                    + " meshCensusAgeMs=" + (System.nanoTime() - request.at) / 1_000_000.0;
        }
    }

    /**
     * Owner bits are ORed, so one array added with bits 1 and 4 ends up with value 5; empty arrays
     * are never entered.
     */
    static void add(IdentityHashMap<float[], Integer> arrays, float[] values, int owner) {
        if (values.length == 0) return;
        arrays.put(values, arrays.getOrDefault(values, 0) | owner);
    }

    /**
     * Uses bit 1 for prepared and bits 2 or 4 for scenes; with owners 5 an array counts as
     * prepared, scene and shared, but oldOnly only when the value is exactly 4.
     */
    static Census count(IdentityHashMap<float[], Integer> arrays, int geometries) {
        long unique = 0;
        long prepared = 0;
        long scenes = 0;
        long shared = 0;
        long oldOnly = 0;
        for (var entry : arrays.entrySet()) {
            long bytes = entry.getKey().length * 4L;
            int owners = entry.getValue();
            unique += bytes;
            if ((owners & 1) != 0) prepared += bytes;
            if ((owners & 6) != 0) scenes += bytes;
            if (Integer.bitCount(owners) > 1) shared += bytes;
            if (owners == 4) oldOnly += bytes;
        }
        return new Census(unique, prepared, scenes, shared, oldOnly, arrays.size(), geometries);
    }
}
