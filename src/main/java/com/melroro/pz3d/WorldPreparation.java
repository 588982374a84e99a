/*
 * Turns each submitted world frame into per-subsystem chunk meshes and scene parts, reusing prior
 * results wherever chunk signatures and filtered batches are unchanged. Subsystems are grouped
 * into units. submit may send a frame through a single environment pass first, then dispatch hands
 * the latest input to every unit. runUnit advances one member by one bounded slice per lane task
 * and reschedules itself until the unit completes and its Completion callback fires. Part carries
 * one member's work across slices using that member's State, which keeps the chunk cache, batch
 * ownership and reference counts between frames. Scheduling fields change under this object's lock
 * while chunk work runs outside it; prepareInitial instead runs every unit synchronously, and
 * build wraps submit in a blocking wait.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/// Retained world preparation. Update work runs on worker lanes and is shared by grouped world modules.
final class WorldPreparation implements AutoCloseable {
    /**
     * A bounded slice stops before its ninth visited chunk, so at most eight chunks are built per
     * runUnit task.
     */
    private static final int CHUNK_VISITS = 8;
    /**
     * Budget of 2 ms per slice. It is checked only between chunks, so one slow chunk can overrun
     * it, and a slice always visits at least one chunk before yielding.
     */
    private static final long CHUNK_FRAME_BUDGET = 2_000_000;

    /** Prepared chunk meshes and scene parts of one component. */
    record Prepared(List<WorldChunkMesh> chunks, WorldSceneParts scene) {}

    /** One submitted frame with its module snapshots and completion callback. */
    private record Input(
            long ticket,
            WorldBuildFrame frame,
            Object[] snapshots,
            Consumer<Completion> ready,
            long submittedAt) {}

    /** Chunk meshes and scene parts prepared by one subsystem. */
    record Component(int index, Map<WorldStream.Key, WorldChunkMesh> chunks, WorldSceneParts scene) {}

    /** Completion of one unit of subsystems. */
    record Completion(long ticket, int unit, List<Component> components, boolean failed) {}

    /**
     * Cache entry for one chunk key: the raw mesh built for a source signature plus the last
     * filtered view handed out, which starts as the raw mesh itself.
     */
    private static final class Cached {
        final long signature;
        final WorldChunkMesh mesh;
        WorldChunkMesh filtered;

        Cached(long signature, WorldChunkMesh mesh) {
            this.signature = signature;
            this.filtered = mesh;
            this.mesh = mesh;
        }

        /**
         * Re-applies the subsystem filter to every batch and detail of the raw mesh, copying on
         * write. When every filtered batch is the same reference as in the current view, that same
         * view object is returned, so callers can detect no change by identity.
         */
        WorldChunkMesh filter(WorldSubsystem system) {
            WorldChunkMesh filtered = this.filtered;
            for (int layer = 0; layer < 2; layer++) {
                var source = layer == 0 ? mesh.batches : mesh.details;
                for (int index = 0; index < source.size(); index++) {
                    var batch = system.filter(source.get(index));
                    // Index positions line up because the current view is either the raw mesh or a
                    // copy built from lists of the same length.
                    if ((layer == 0 ? filtered.batches : filtered.details).get(index) != batch) {
                        // First difference in this call: build a fresh mesh seeded from the
                        // previous view's lists, sharing opaque data and models with the raw mesh,
                        // so neither the raw mesh nor the stored view is mutated in place.
                        if (filtered == this.filtered) {
                            filtered = new WorldChunkMesh();
                            filtered.opaque.addAll(mesh.opaque);
                            filtered.batches.addAll(this.filtered.batches);
                            filtered.details.addAll(this.filtered.details);
                            filtered.models.addAll(mesh.models);
                        }
                        (layer == 0 ? filtered.batches : filtered.details).set(index, batch);
                    }
                }
            }
            this.filtered = filtered;
            return filtered;
        }
    }

    /** Persistent per-subsystem retained preparation state. */
    private static final class State {
        /**
         * Raw and filtered meshes by chunk key; an entry is removed when its key leaves the
         * frame's regions and replaced when the chunk is rebuilt.
         */
        final Map<WorldStream.Key, Cached> cache = new HashMap<>();
        /**
         * Reference count per retained batch, by identity, across cached chunk meshes and the
         * current scene; its key set is what system.retain receives as the live batches.
         */
        final IdentityHashMap<Ground.Batch, Integer> live = new IdentityHashMap<>();
        /**
         * Inverse index from retained batch to the chunk keys whose raw mesh uses it, letting a
         * filter change rebuild only those chunks.
         */
        final IdentityHashMap<Ground.Batch, Set<WorldStream.Key>> owners = new IdentityHashMap<>();
        /// Last published component; volatile because units run on worker lanes.
        volatile Component previous;
        /**
         * Filter revision seen by the last finished Part; a mismatch makes the next Part refilter.
         */
        long filterRevision;
        volatile long visits;
        volatile long builds;
        volatile long filterSweeps;
        volatile long referenceBytes;
        volatile long lastNanos;
        volatile long maxNanos;
        volatile long cpuNanos;
        volatile long allocatedBytes;

        /**
         * Adds or removes key as an owner of each retained batch in the raw mesh; a batch whose
         * owner set empties is dropped, so owners never holds empty sets.
         */
        void owners(WorldStream.Key key, WorldChunkMesh mesh, WorldSubsystem system, boolean add) {
            if (mesh == null) return;
            for (var source : List.of(mesh.batches, mesh.details)) {
                for (var batch : source) {
                    if (!system.retainsBatch(batch)) continue;
                    if (add) owners.computeIfAbsent(batch, ignored -> new HashSet<>()).add(key);
                    else {
                        var set = owners.get(batch);
                        if (set != null) {
                            set.remove(key);
                            if (set.isEmpty()) owners.remove(batch);
                        }
                    }
                }
            }
        }

        void references(WorldChunkMesh mesh, WorldSubsystem system, int delta) {
            if (mesh == null) return;
            for (var batch : mesh.batches) reference(batch, system, delta);
            for (var batch : mesh.details) reference(batch, system, delta);
        }

        /**
         * Only batches the subsystem retains are counted. Example: a batch shared by two chunks
         * reaches 2, and evicting both chunks brings it to 0, which deletes the entry rather than
         * storing zero.
         */
        void reference(Ground.Batch batch, WorldSubsystem system, int delta) {
            if (!system.retainsBatch(batch)) return;
            var count = live.getOrDefault(batch, 0) + delta;
            if (count == 0) live.remove(batch);
            else live.put(batch, count);
        }
    }

    /**
     * Estimates bytes as 4 per record element plus each distinct template's own size once;
     * templates are deduplicated by identity, so groups sharing one template count it a single
     * time.
     */
    private static long modelBytes(List<ModelInstances.Group> groups) {
        long bytes = 0;
        var templates = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        for (var group : groups) {
            bytes += 4L * group.records().length;
            if (templates.add(group.template())) bytes += group.template().bytes();
        }
        return bytes;
    }

    /**
     * Estimates a chunk mesh at 4 bytes per array element across models, opaque data, batch
     * vertices and detail vertices; null counts as zero so callers can subtract a missing previous
     * mesh.
     */
    private static long meshBytes(WorldChunkMesh mesh) {
        if (mesh == null) return 0;
        long bytes = modelBytes(mesh.models);
        for (var data : mesh.opaque) bytes += 4L * data.length;
        for (var batch : mesh.batches) bytes += 4L * batch.vertices().length;
        for (var batch : mesh.details) bytes += 4L * batch.vertices().length;
        return bytes;
    }

    /**
     * Same estimate for scene parts, which have no detail layer.
     */
    private static long sceneBytes(WorldSceneParts scene) {
        if (scene == null) return 0;
        long bytes = modelBytes(scene.models);
        for (var data : scene.opaque) bytes += 4L * data.length;
        for (var batch : scene.batches) bytes += 4L * batch.vertices().length;
        return bytes;
    }

    private static void recordStage(Telemetry.Stage stage, long start, long cpu, long allocated) {
        Telemetry.time(stage, start);
        Telemetry.cpuTime(stage, cpu);
        Telemetry.allocation(stage, allocated);
    }

    /**
     * Current module array; unit indices refer to positions in it, and reconfigure replaces it
     * wholesale.
     */
    private WorldSubsystem[] systems;
    private final List<Unit> units = new ArrayList<>();
    private final WorkPool.Lane worldPrepareLane;
    private boolean closed;
    /**
     * True while a drainEnvironment task is queued or running, so submit schedules at most one at
     * a time.
     */
    private boolean environmentScheduled;
    /**
     * Newest frame waiting for the environment pass; a later submit overwrites it, so intermediate
     * frames are skipped.
     */
    private Input queuedInput;
    /**
     * Bumped by reconfigure so a drain that started before it does not dispatch its now stale
     * input.
     */
    private long generation;

    /**
     * Group of subsystems prepared one after another on a single chain of lane tasks; its members
     * share one in-flight Build and are reported together in one Completion.
     */
    private final class Unit {
        final int id;
        final boolean coherent;
        final List<Integer> indices;
        final Map<Integer, WorldSubsystem> members = new HashMap<>();
        final Map<Integer, State> states = new HashMap<>();
        /**
         * Region input of the last completed build, the baseline the next Build diffs against.
         */
        WorldInput input;
        /**
         * Latest dispatched input not yet started; a newer dispatch replaces it.
         */
        Input pending;
        Build build;
        /**
         * True from scheduling until runUnit finds no work, which keeps dispatch from starting a
         * second task chain for the unit.
         */
        boolean running;
        /**
         * Set by reconfigure when the unit is dropped; a running task then releases the unit at
         * its next check.
         */
        boolean retired;

        Unit(List<Integer> indices) {
            // Identified by its first module index, which is what Completion.unit and the set
            // returned by reconfigure carry.
            this.id = indices.getFirst();
            this.indices = List.copyOf(indices);
            // A unit is coherent when any member requests coherent world output; coherentReady
            // waits only on these units.
            this.coherent = indices.stream().anyMatch(index -> systems[index].coherentWorld());
            for (var index : indices) {
                members.put(index, systems[index]);
                states.put(index, new State());
            }
        }
    }

    /**
     * Dedicated lane for the environment pass, apart from the preparation lane.
     */
    private final WorkPool.Lane environmentLane = WorkPool.lane("world-environment", 1, 1, 24L << 20, 2);

    WorldPreparation(WorldSubsystem[] systems) {
        this.systems = systems;
        // Lane whose parallelism follows WorkPool.worldParallelism(); each unit keeps at most one
        // task on it at a time.
        worldPrepareLane = WorkPool.lane(
                "world-prepare",
                1,
                WorkPool.worldParallelism(),
                24L << 20,
                256);
        for (var indices : groups(systems)) units.add(new Unit(indices));
    }


    /**
     * Gives each preparing subsystem its own group, except the four construction ids, which share
     * one group in array order appended last. Example: trees, structure, sky, roofs, all
     * preparing, yields [[0], [2], [1, 3]]. Non-preparing subsystems are left out.
     */
    static List<List<Integer>> groups(WorldSubsystem[] systems) {
        var modules = new ArrayList<List<Integer>>();
        var constructed = new ArrayList<Integer>();
        for (int index = 0; index < systems.length; index++) {
            if (!systems[index].prepares()) continue;
            // Unguarded subsystems get an empty id and so never join the shared group.
            var id = systems[index] instanceof GuardedSubsystem guarded ? guarded.id : "";
            if (Set.of("pz3d:structure", "pz3d:surfaces", "pz3d:roofs", "pz3d:buildings").contains(id)) {
                constructed.add(index);
            } else {
                modules.add(List.of(index));
            }
        }
        if (!constructed.isEmpty()) modules.add(constructed);
        return modules;
    }


    /** Replaces module order and chunk-owned state while retaining subsystems whose identity survives. */
    synchronized Set<Integer> reconfigure(WorldSubsystem[] next) {
        generation++;
        // Dropping the queued frame keeps a frame built for the old module array from reaching the
        // new units.
        queuedInput = null;
        systems = next;
        var old = new ArrayList<>(units);
        units.clear();
        var changed = new HashSet<Integer>();
        for (var indices : groups(next)) {
            Unit unit = null;
            for (var candidate : old) {
                // A unit survives only when its index list matches and every member is the very
                // same instance, so its cache and previous components still belong to those
                // modules.
                if (candidate.indices.equals(indices)
                        && indices.stream().allMatch(index -> candidate.members.get(index) == next[index])) {
                    unit = candidate;
                    break;
                }
            }
            if (unit != null) {
                units.add(unit);
                old.remove(unit);
            } else {
                unit = new Unit(indices);
                units.add(unit);
                // New units report their id as changed, and so do retired units below; the two can
                // share an id.
                changed.add(unit.id);
            }
        }
        for (var stale : old) {
            stale.retired = true;
            stale.pending = null;
            changed.add(stale.id);
            // A running unit is left to runUnit, which releases it once it sees retired; releasing
            // here would clear states its task is still using.
            if (!stale.running) releaseUnit(stale);
        }
        return changed;
    }

    int units() {
        return units.size();
    }

    synchronized List<Completion> prepareInitial(long ticket, WorldBuildFrame frame, Object[] snapshots) {
        // Requires no prior submission, running task or pending work, since this writes unit state
        // directly without the lane and without setting running.
        if (closed || environmentScheduled || units.stream().anyMatch(unit -> unit.running || unit.input != null || unit.pending != null)) {
            throw new IllegalStateException("Initial preparation requires an unused pipeline");
        }
        if (snapshots.length != systems.length) throw new IllegalArgumentException("Invalid initial extension snapshot");
        // Snapshots are cloned so later caller edits cannot change the input; the callback does
        // nothing because completions are returned directly.
        var input = new Input(ticket, frame, snapshots.clone(), completion -> {}, System.nanoTime());
        var completions = new ArrayList<Completion>();
        var diagnostic = new StringBuilder();
        long environmentStart = System.nanoTime();
        // Environment volumes are computed and timed once before any unit, as drainEnvironment
        // does for submitted frames.
        frame.environment().volumes();
        diagnostic.append(" environment_ms=").append((System.nanoTime() - environmentStart) / 1_000_000.0);
        for (var unit : units) {
            var build = new Build(input, null);
            var components = new ArrayList<Component>();
            for (int index : unit.indices) {
                long start = System.nanoTime();
                var system = unit.members.get(index);
                var part = new Part(index, system, unit.states.get(index), build);
                // Unbounded stepping finishes all chunks in one call, so a false result can only
                // mean a broken invariant.
                if (!part.step(true)) throw new AssertionError("Unbounded initial preparation yielded");
                components.add(part.finish());
                // A recorded member error aborts the whole initial preparation instead of being
                // carried as a failed completion.
                if (system instanceof GuardedSubsystem guarded && !guarded.health.error.isEmpty()) {
                    throw new IllegalStateException(
                            "Initial extension preparation failed: " + guarded.id + ": " + guarded.health.error);
                }
                diagnostic.append(' ')
                        .append(system instanceof GuardedSubsystem guarded ? guarded.id : system.getClass().getSimpleName())
                        .append("_ms=")
                        .append((System.nanoTime() - start) / 1_000_000.0);
            }
            // Records the baseline so the first submitted frame builds only its delta.
            unit.input = frame.input();
            completions.add(new Completion(ticket, unit.id, List.copyOf(components), false));
        }
        System.out.println("[pz3d] Prepared initial modules" + diagnostic);
        return List.copyOf(completions);
    }

    /**
     * True when every coherent unit has a completion for this ticket in ready, looked up by unit
     * id; with no coherent units it is true.
     */
    boolean coherentReady(long ticket, Map<Integer, Completion> ready) {
        for (var unit : units) {
            if (!unit.coherent) continue;
            var completion = ready.get(unit.id);
            if (completion == null || completion.ticket != ticket) return false;
        }
        return true;
    }

    /**
     * Ignored after close. The submit time stored in Input is what queue and readiness latency are
     * later measured from.
     */
    synchronized void submit(long ticket, WorldBuildFrame frame, Object[] snapshots, Consumer<Completion> ready) {
        if (closed) return;
        var input = new Input(ticket, frame, snapshots, ready, System.nanoTime());
        // Frames pass through the environment lane only when the module array holds a
        // GuardedSubsystem with the trees, surfaces or roofs id; otherwise they go straight to the
        // units.
        boolean requiresEnvironment = Arrays.stream(systems)
                .anyMatch(system -> system instanceof GuardedSubsystem guarded
                        && Set.of("pz3d:trees", "pz3d:surfaces", "pz3d:roofs").contains(guarded.id));
        if (!requiresEnvironment) {
            dispatch(input);
            return;
        }
        queuedInput = input;
        if (!environmentScheduled) {
            environmentScheduled = true;
            environmentLane.execute(this::drainEnvironment);
        }
    }

    /**
     * Hands the input to every unit and starts a runUnit chain only for units without one; a
     * running unit picks the input up after its current build.
     */
    private synchronized void dispatch(Input input) {
        if (closed) return;
        for (var unit : units) {
            // Overwrites any older pending input, so a busy unit jumps to the newest frame.
            unit.pending = input;
            if (!unit.running) {
                unit.running = true;
                worldPrepareLane.execute(() -> runUnit(unit));
            }
        }
    }

    /**
     * Runs on the environment lane: takes the newest queued frame, computes its environment
     * volumes outside the lock, then dispatches it unless the configuration changed or a newer
     * frame arrived meanwhile.
     */
    private void drainEnvironment() {
        Input input;
        long epoch;
        synchronized (this) {
            if (closed) {
                environmentScheduled = false;
                return;
            }
            input = this.queuedInput;
            this.queuedInput = null;
            // Snapshot of generation so a reconfigure during the pass can be detected afterwards.
            epoch = generation;
        }
        if (input != null) {
            long started = System.nanoTime();
            long cpu = Telemetry.cpuNanos();
            long allocated = Telemetry.allocatedBytes();
            try {
                input.frame.environment().volumes();
            } catch (RuntimeException | LinkageError | AssertionError error) {
                System.err.println("[pz3d] Environment: " + error);
            } finally {
                recordStage(Telemetry.Stage.PREPARE_ENVIRONMENT, started, cpu, allocated);
            }
        }
        synchronized (this) {
            // Dispatch requires an unchanged generation and no newer queued frame; after a
            // reconfigure the input is dropped and units wait for the next submit.
            if (!closed && epoch == generation && input != null && queuedInput == null) dispatch(input);
            // A newer frame arrived meanwhile: schedule another pass instead of dispatching the stale one.
            if (!closed && queuedInput != null) environmentLane.execute(this::drainEnvironment);
            else environmentScheduled = false;
        }
    }

    /**
     * One unit's in-flight pass over its members for a single input, kept on the unit between
     * runUnit tasks.
     */
    private static final class Build {
        final Input input;
        final List<WorldStream.Key> delta;
        final List<Component> components = new ArrayList<>();
        /**
         * Position in the unit's indices of the member being prepared; it also advances past
         * members that fail.
         */
        int member;
        boolean failure;
        /**
         * Current member's Part while its chunk work spans several slices.
         */
        Part part;

        Build(Input input, WorldInput previous) {
            this.input = input;
            // Region keys that differ from the unit's last completed input; Part treats those
            // absent from the current regions as removed chunks.
            this.delta = input.frame.input().changesFrom(previous);
        }
    }

    /**
     * Incremental preparation of one member for one input. The constructor plans which chunk keys
     * to visit, step builds and filters them in bounded slices, and finish adds the scene and
     * publishes the Component.
     */
    private static final class Part {
        final int index;
        final WorldSubsystem system;
        final State state;
        final Component old;
        final Input input;
        final RegionMap<WorldChunkMesh>.Builder next;
        final Set<WorldStream.Key> keep;
        final Iterator<WorldStream.Key> work;
        final boolean incremental;
        boolean retain;

        Part(int index, WorldSubsystem system, State state, Build build) {
            this.index = index;
            this.system = system;
            this.state = state;
            this.input = build.input;
            this.old = state.previous;
            long started = System.nanoTime();
            long cpu = Telemetry.cpuNanos();
            long allocated = Telemetry.allocatedBytes();
            // begin receives the frame and this module's own snapshot before any chunk or filter
            // query.
            system.begin(input.frame, input.snapshots[index]);
            recordStage(Telemetry.Stage.PREPARE_BEGIN, started, cpu, allocated);
            incremental = system.incrementalChunks();
            // Refiltering is needed for non-incremental modules, on the first build, or when the
            // filter revision moved since the last finish.
            boolean all = !incremental
                    || old == null
                    || state.filterRevision != system.filterRevision();
            // Edits start from the previous chunk map so untouched chunks carry over; the first
            // build starts empty.
            next = (old == null ? new RegionMap<WorldChunkMesh>() : (RegionMap<WorldChunkMesh>) old.chunks).edit();
            keep = input.frame.input().regions.keySet();
            // retain records whether retained batches or the scene changed, deciding whether
            // finish calls system.retain; the first build always does.
            retain = old == null;
            // Delta keys missing from the current regions are evicted: the cache entry, ownership,
            // references and byte estimate all go, and the key leaves the map.
            for (var key : build.delta) {
                if (keep.contains(key)) continue;
                var cached = state.cache.remove(key);
                if (cached != null) {
                    state.owners(key, cached.mesh, system, false);
                    state.references(cached.mesh, system, -1);
                    state.referenceBytes -= WorldPreparation.meshBytes(cached.filtered);
                    retain = true;
                }
                next.remove(key);
            }
            // Normally only the delta is visited.
            Iterable<WorldStream.Key> work = build.delta;
            if (all) {
                var changes = system.filterChanges();
                // Without incremental support, a prior map, or a list of changed batches, every
                // current region is revisited; such a sweep after the first build is counted.
                if (!incremental || old == null || changes == null) {
                    work = keep;
                    if (old != null) state.filterSweeps++;
                } else {
                    // Otherwise the delta plus every chunk owning a batch the filter changed.
                    // Example: delta {A} and a changed batch owned by {B, C} visits A, B and C.
                    var dependent = new HashSet<>(build.delta);
                    for (var batch : changes) {
                        var owners = state.owners.get(batch);
                        if (owners != null) dependent.addAll(owners);
                    }
                    work = dependent;
                }
            }
            this.work = work.iterator();
        }

        boolean step() {
            return step(false);
        }

        /**
         * Visits planned keys, building a chunk only when its signature is new and refiltering
         * every visited chunk into the map. Returns false when a bounded slice yields with keys
         * left; the iterator keeps its place, so the next call resumes there.
         */
        boolean step(boolean unbounded) {
            long frame = System.nanoTime();
            long cpu = Telemetry.cpuNanos();
            long allocated = Telemetry.allocatedBytes();
            int visits = 0;
            try {
                while (work.hasNext()) {
                    // Example: with cheap chunks the slice yields before the ninth visit; with 3
                    // ms chunks it yields after the first. Keys skipped below do not count.
                    if (!unbounded && visits > 0
                            && (visits >= CHUNK_VISITS || System.nanoTime() - frame >= CHUNK_FRAME_BUDGET)) {
                        return false;
                    }
                    var key = work.next();
                    var source = input.frame.input().regions.get(key);
                    // Removed keys from the delta have no region and were already evicted.
                    if (source == null) continue;
                    visits++;
                    state.visits++;
                    var cached = state.cache.get(key);
                    var previousFiltered = cached == null ? null : cached.filtered;
                    // Signature equality means the source is unchanged, so the cached raw mesh is
                    // reused without calling system.chunk.
                    if (cached == null || cached.signature != source.signature()) {
                        var raw = new WorldChunkMesh();
                        long traceStart = ChunkBenchmark.active() ? System.nanoTime() : 0;
                        try {
                            system.chunk(source, raw);
                        } finally {
                            ChunkBenchmark.module(source, system, traceStart);
                        }
                        state.builds++;
                        // An equal rebuild keeps the old raw mesh and filtered view under the new
                        // signature, so ownership, reference counts and identities stay untouched.
                        if (cached != null && raw.same(cached.mesh)) {
                            cached = new Cached(source.signature(), cached.mesh);
                            cached.filtered = previousFiltered;
                        } else {
                            // A different mesh moves ownership and counts from the old batches to
                            // the new ones and marks retain.
                            if (cached != null) {
                                state.owners(key, cached.mesh, system, false);
                                state.references(cached.mesh, system, -1);
                            }
                            state.owners(key, raw, system, true);
                            state.references(raw, system, 1);
                            cached = new Cached(source.signature(), raw);
                            retain = true;
                        }
                        state.cache.put(key, cached);
                    }
                    // Refiltering runs even for cached chunks because the filter may have changed;
                    // the same object comes back when nothing did.
                    var filtered = cached.filter(system);
                    next.put(key, filtered);
                    // Bytes are adjusted only on identity change; when previousFiltered is null
                    // the whole new mesh is added.
                    if (filtered != previousFiltered) {
                        state.referenceBytes += WorldPreparation.meshBytes(filtered)
                                - WorldPreparation.meshBytes(previousFiltered);
                    }
                }
                return true;
            } finally {
                recordStage(Telemetry.Stage.PREPARE_REGIONS, frame, cpu, allocated);
            }
        }

        /**
         * Completes the member: fetches its scene, updates scene batch references, lets the module
         * retain what is live, and publishes a Component that is the previous one itself when
         * neither map nor scene changed.
         */
        Component finish() {
            long started = System.nanoTime();
            long cpu = Telemetry.cpuNanos();
            long allocated = Telemetry.allocatedBytes();
            var scene = system.scene(input.frame);
            // A scene equal to the previous one is replaced by the old object so the identity
            // check below can reuse the old component.
            if (old == null || !scene.same(old.scene)) {
                if (old != null) {
                    for (var batch : old.scene.batches) state.reference(batch, system, -1);
                }
                for (var batch : scene.batches) state.reference(batch, system, 1);
                state.referenceBytes += WorldPreparation.sceneBytes(scene)
                        - WorldPreparation.sceneBytes(old == null ? null : old.scene);
                retain = true;
            } else scene = old.scene;
            WorldPreparation.recordStage(Telemetry.Stage.PREPARE_FINISH, started, cpu, allocated);
            started = System.nanoTime();
            cpu = Telemetry.cpuNanos();
            allocated = Telemetry.allocatedBytes();
            // retain gets the current region keys and a read-only view of the live batch set;
            // incremental modules skip it when nothing retained changed.
            if (retain || !incremental) system.retain(keep, Collections.unmodifiableSet(state.live.keySet()));
            WorldPreparation.recordStage(Telemetry.Stage.PREPARE_RETAIN, started, cpu, allocated);
            var map = next.finish();
            var component = old != null && old.chunks == map && old.scene == scene
                    ? old
                    : new WorldPreparation.Component(index, map, scene);
            state.previous = component;
            // Stored only here, so a Part abandoned by an error leaves the old revision and the
            // next Part refilters.
            state.filterRevision = system.filterRevision();
            if (system instanceof GuardedSubsystem guarded) {
                // Latency spans from submit to this member's finish, including queue and
                // environment time.
                guarded.health.latency = (System.nanoTime() - input.submittedAt) / 1_000_000.0;
                if (guarded.health.error.isEmpty()) guarded.health.state = "ready";
                guarded.health.bytes = state.referenceBytes;
            }
            Telemetry.time(Telemetry.Stage.EXTENSION_READY_LATENCY, input.submittedAt);
            return component;
        }
    }

    /**
     * Performs one slice of a unit's build per lane task: starts a Build from pending when idle,
     * advances the current member, emits the Completion after the last member, and reschedules
     * while work remains. Scheduling fields are read and written under the lock; module work runs
     * outside it.
     */
    private void runUnit(Unit unit) {
        Build build;
        synchronized (this) {
            // Closed or retired units are released by their own task, since close and reconfigure
            // leave running units alone.
            if (closed || unit.retired) {
                unit.running = false;
                unit.build = null;
                releaseUnit(unit);
                return;
            }
            if (unit.build == null) {
                if (unit.pending == null) {
                    unit.running = false;
                    return;
                }
                // Taking pending clears it, so inputs dispatched during this build wait as the
                // next one, and only the newest of them survives.
                unit.build = new Build(unit.pending, unit.input);
                unit.pending = null;
                Telemetry.time(Telemetry.Stage.PREPARE_QUEUE, unit.build.input.submittedAt);
            }
            build = unit.build;
        }

        // Chunk work runs unlocked; build and part are touched only by this unit's single task
        // chain.
        var index = unit.indices.get(build.member);
        var system = unit.members.get(index);
        var state = unit.states.get(index);
        long started = System.nanoTime();
        long cpu = Telemetry.cpuNanos();
        long allocated = Telemetry.allocatedBytes();
        FrameTrace.begin(4, started, cpu,
                system instanceof GuardedSubsystem guarded ? guarded.id : "World preparation");
        try {
            // A member already in error is skipped and the completion marked failed, with no
            // component for it.
            if (system instanceof GuardedSubsystem guarded && !guarded.health.error.isEmpty()) {
                build.failure = true;
                build.part = null;
                build.member++;
            } else {
                // Created once per member; later tasks continue the same Part through step.
                if (build.part == null) build.part = new Part(index, system, state, build);
                if (build.part.step()) {
                    build.components.add(build.part.finish());
                    build.part = null;
                    build.member++;
                }
            }
        } catch (RuntimeException | LinkageError | AssertionError error) {
            // An exception abandons this member's Part and moves on, so the remaining members
            // still run.
            build.failure = true;
            build.part = null;
            build.member++;
            if (system instanceof GuardedSubsystem guarded) guarded.health.fail("preparation", error);
            else System.err.println("[pz3d] Preparation: " + error);
        } finally {
            recordStage(Telemetry.Stage.EXTENSION_BUILD, started, cpu, allocated);
            FrameTrace.end(System.nanoTime(), Telemetry.cpuNanos());
            state.lastNanos = System.nanoTime() - started;
            state.maxNanos = Math.max(state.maxNanos, state.lastNanos);
            // -1 marks CPU time as unavailable when the start reading was negative.
            state.cpuNanos = cpu < 0 ? -1 : Telemetry.cpuNanos() - cpu;
            if (allocated >= 0) state.allocatedBytes += Telemetry.allocatedBytes() - allocated;
            if (system instanceof GuardedSubsystem guarded) guarded.health.millis = state.lastNanos / 1_000_000.0;
        }

        Completion completion = null;
        synchronized (this) {
            if (closed || unit.retired) {
                unit.running = false;
                unit.build = null;
                releaseUnit(unit);
                return;
            }
            // All members processed: the completion lists the components gathered, which can be
            // fewer than the members when some failed.
            if (build.member == unit.indices.size()) {
                // The baseline advances even for a failed build, so the next delta is taken from
                // this frame.
                unit.input = build.input.frame.input();
                unit.build = null;
                completion = new Completion(
                        build.input.ticket,
                        unit.id,
                        List.copyOf(build.components),
                        build.failure);
            }
        }
        // The callback runs without the lock, so it may call back into this object.
        if (completion != null) build.input.ready.accept(completion);
        synchronized (this) {
            if (closed || unit.retired) {
                unit.running = false;
                unit.build = null;
                releaseUnit(unit);
            } else if (unit.build != null || unit.pending != null) {
                // Each slice goes back on the lane as a new task, letting other units' slices
                // interleave; running stays true throughout.
                worldPrepareLane.execute(() -> runUnit(unit));
            } else {
                unit.running = false;
            }
        }
    }

    /**
     * Detaches a retired unit, or any unit after close: clears its input baseline, closes members
     * no longer in the current array by identity, or all of them after close, and drops their
     * states.
     */
    private void releaseUnit(Unit unit) {
        unit.input = null;
        for (var index : unit.indices) {
            var member = unit.members.get(index);
            // Members still used by the current configuration stay open unless the pipeline closes.
            if (closed || Arrays.stream(systems).noneMatch(system -> system == member)) member.close();
        }
        // Dropping states discards the chunk caches and previous components.
        unit.states.clear();
    }

    /**
     * Sums counters across all units into one line; per-module timing fields are appended only
     * when telemetry is enabled.
     */
    synchronized String diagnostics() {
        long visits = 0;
        long builds = 0;
        long sweeps = 0;
        long bytes = 0;
        var diagnostic = new StringBuilder();
        for (var unit : units) {
            for (var entry : unit.states.entrySet()) {
                var state = entry.getValue();
                visits += state.visits;
                builds += state.builds;
                sweeps += state.filterSweeps;
                bytes += state.referenceBytes;
                if (!Telemetry.enabled) continue;
                var id = unit.members.get(entry.getKey()) instanceof GuardedSubsystem guarded
                        ? guarded.id
                        : "module" + entry.getKey();
                // Module ids have ':' replaced by '_', so pz3d:trees becomes prepare_pz3d_trees.
                var key = " prepare_" + id.replace(':', '_');
                diagnostic.append(key).append("_lastMs=").append(state.lastNanos / 1_000_000.0)
                        .append(key).append("_peakMs=").append(state.maxNanos / 1_000_000.0)
                        .append(key).append("_cpuMs=").append(state.cpuNanos < 0 ? -1.0 : state.cpuNanos / 1_000_000.0)
                        .append(key).append("_allocTotalMB=").append(state.allocatedBytes / 1_048_576L);
            }
        }
        return " prepareRegionVisits=" + visits
                + " prepareRegionBuilds=" + builds
                + " prepareFilterSweeps=" + sweeps
                + " prepareReferenceMB=" + (bytes / 1_048_576L)
                + diagnostic;
    }

    /**
     * Blocking variant: submits with ticket 1, waits for one completion per unit, throws when any
     * failed, and returns components in module index order, each with its meshes in the order of
     * the given chunks and null where a chunk has no mesh.
     */
    List<Prepared> build(
            WorldBuildFrame frame,
            Object[] snapshots,
            List<WorldStream.Chunk> chunks) {
        var ready = new CountDownLatch(units.size());
        var components = new ConcurrentHashMap<Integer, Component>();
        var failure = new AtomicBoolean();
        submit(1, frame, snapshots, completion -> {
            for (var component : completion.components) components.put(component.index, component);
            // compareAndSet from false makes failure sticky: a later successful completion cannot
            // reset it.
            failure.compareAndSet(false, completion.failed);
            ready.countDown();
        });
        try {
            // Interruption restores the flag and surfaces as an unchecked exception.
            ready.await();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(exception);
        }
        if (failure.get()) throw new IllegalStateException("Extension preparation failed");
        return components.values().stream()
                .sorted(Comparator.comparingInt(component -> component.index))
                .map(component -> new Prepared(
                        chunks.stream().map(chunk -> component.chunks.get(chunk.key())).toList(),
                        component.scene))
                .toList();
    }

    /**
     * Stops accepting work, drops queued and pending inputs and releases idle units now; running
     * units release themselves when runUnit sees closed.
     */
    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        queuedInput = null;
        environmentLane.shutdownRetiring();
        for (var unit : units) {
            unit.pending = null;
            if (!unit.running) releaseUnit(unit);
        }
        worldPrepareLane.shutdownRetiring();
    }
}
