/*
 * Finds the buildings whose footprint meets a square around the player and reads all of their
 * chunk tiles on a single daemon file thread. It then spreads sprite-style capture and visual-pack
 * lookup over frames under a small per-frame time budget. Geometry for buildings whose bindings
 * are all resolved is built chunk by chunk on a dedicated building lane. Each update() call
 * collects a finished mesh, then a finished read, then advances the resolve queues and may submit
 * a mesh, and finally may start a new read. At most one read and one mesh job are in flight at a
 * time, tracked by readFuture and meshFuture.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import zombie.ChunkMapFilenames;
import zombie.iso.BuildingDef;
import zombie.iso.IsoWorld;
import zombie.iso.RoomDef;

/**
 * Reads whole buildings around the player on a file thread and builds their
 * geometry on the building lane.
 */
final class BuildingSubsystem implements WorldSubsystem {
    /**
     * Created in start(); readBuildings passes it to the source cache on the file thread, so
     * start() must run before any update() submits a read.
     */
    private BuildingMap buildingMap;
    private SavedBuildingChunk savedChunks;

    /**
     * Published result: built chunks, the number of buildings included, the number left waiting,
     * and one chunk-key set per included building.
     */
    record Snapshot(List<WorldStream.Chunk> chunks, int buildings, int waiting,
                    List<Set<WorldStream.Key>> groups) {
        /**
         * Convenience form with no per-building chunk groups, used only for EMPTY.
         */
        Snapshot(List<WorldStream.Chunk> chunks, int buildings, int waiting) {
            this(chunks, buildings, waiting, List.of());
        }

        static final Snapshot EMPTY = new Snapshot(List.of(), 0, 0);
    }

    /**
     * Output of one file read. layouts are the buildings whose chunks all read, chunks holds the
     * sources per chunk, bindings is keyed by "sprite@state", waiting counts buildings left out,
     * and dependencies maps each building id to the binding keys it needs.
     */
    private record Raw(List<BuildingMap.Layout> layouts,
                       Map<WorldStream.Key, List<WorldSource>> chunks,
                       Map<String, Binding> bindings, int waiting,
                       Map<Long, Set<String>> dependencies) {}

    /**
     * One distinct sprite and state pair that must be captured and resolved before any building
     * using it can be meshed.
     */
    private record Binding(String key, String sprite, String state) {
        Binding(WorldSource source) {
            this(bindingKey(source), source.sprite(), source.state());
        }
    }

    private final BuildingSourceCache sourceCache = new BuildingSourceCache();
    private final BuildingGeometryCache geometryCache = new BuildingGeometryCache();
    private ExecutorService fileExecutor;
    /**
     * Single-worker lane named "buildings"; submitMesh re-queues its own slices here so one mesh
     * job runs at a time.
     */
    private final ExecutorService buildingLane = WorkPool.lane(
            "buildings", 1, 1, 24L * 1024L * 1024L, 2);
    /**
     * Non-null while a readBuildings job is queued or running; it blocks new scans until update()
     * collects it.
     */
    private Future<Raw> readFuture;
    /**
     * Non-null while a mesh is being built; it blocks both new scans and new publishes.
     */
    private Future<Snapshot> meshFuture;
    /**
     * Read result still being resolved; it is cleared only once a complete publish has been
     * submitted.
     */
    private Raw pendingRaw;
    /**
     * Last Raw built on the file thread; readBuildings returns this same instance when nothing
     * changed, which update() detects by identity.
     */
    private Raw lastRaw;
    /**
     * Most recently adopted Raw; refreshBindings re-resolves against it after a visual-content
     * change.
     */
    private Raw latestRaw;
    /**
     * Content and world revisions seen at the last adopt; a mismatch forces re-adoption even of an
     * identical Raw.
     */
    private long readContentRevision = -1L;
    private long readWorldRevision = -1L;
    private final Map<String, BuildingStyle> styles = new HashMap<>();
    private final Map<WorldStream.Key, List<WorldSource>> chunkSources = new HashMap<>();
    private final Set<String> failedSprites = new HashSet<>();
    private ArrayDeque<String> pendingSprites;
    /**
     * FIFO of bindings still to resolve; queuedKeys mirrors its keys so no binding is queued
     * twice.
     */
    private ArrayDeque<Binding> pendingBindings = new ArrayDeque<>();
    private final Set<String> queuedKeys = new HashSet<>();
    /**
     * Building ids included in the last submitted mesh; a new partial publish is sent only when
     * this set changes.
     */
    private Set<Long> readyIds = Set.of();
    private long nextPublishNanos;
    private boolean background;
    private VisualPacks.Plan visualPlan;

    /**
     * Switching mode bumps dataRevision and zeroes nextScanNanos, so the next update() rescans
     * with the new radius and warm-area filter.
     */
    void background(boolean value) {
        if (background != value) {
            background = value;
            dataRevision++;
            nextScanNanos = 0L;
        }
    }
    /**
     * Resolved visual per binding key. A key can be in resolvedKeys without an entry here, when
     * the lookup found nothing or the sprite failed to capture.
     */
    private final Map<String, VisualPacks.Resolved> resolvedVisuals = new HashMap<>();
    private final Set<String> resolvedKeys = new HashSet<>();
    /**
     * Model dependencies recorded while each binding was resolved; refreshBindings asks them
     * whether they changed, and retainModels gathers their requests.
     */
    private final Map<String, ModelDependencies> modelDependencies = new HashMap<>();
    private List<ModelAsset> modelAssets = List.of();
    private Snapshot snapshot = Snapshot.EMPTY;
    private List<BuildingMap.Layout> lastLayouts = List.of();
    /**
     * Bumped whenever observed chunk sources, background mode or the world-extension revision
     * change; a read is resubmitted when it differs from submitted.
     */
    private long dataRevision;
    private long submitted = -1L;
    private long nextScanNanos;
    private long contentRevision = -1L;
    private long worldRevision = -1L;
    /**
     * Deadline after which an unchanged scan still re-reads if buildings are waiting, so failed
     * chunks are retried about every two seconds.
     */
    private long nextForceNanos;
    /**
     * Written by the file thread or the building lane and read on the update thread for the gauge
     * strings, hence volatile.
     */
    private volatile double readMs, meshMs;
    private volatile int readHits, readMisses, meshHits, meshMisses;
    private volatile String lastError = "";
    private float x, y;
    /**
     * Human-readable status text and a one-line gauge string, rebuilt each time a mesh job is
     * collected.
     */
    static volatile String detail = "";
    static volatile String gauges = "";

    @Override public boolean incrementalChunks() { return true; }
    @Override public boolean prepares() { return true; }
    @Override public void start() { start(null); }

    /**
     * With null catalogs, the map and object dictionaries are captured from the running game
     * instead.
     */
    @Override
    public void start(WorldSession.Catalogs catalogs) {
        buildingMap = new BuildingMap(
                catalogs == null ? UtilityMap.Catalog.capture() : catalogs.map());
        savedChunks = new SavedBuildingChunk(catalogs == null
                ? SavedBuildingChunk.Dictionary.capture() : catalogs.objects());
        // A daemon thread, so a read still running does not keep the process alive.
        fileExecutor = Executors.newSingleThreadExecutor(task -> {
            Thread worker = new Thread(task, "PZ3D-building-files");
            worker.setDaemon(true);
            return worker;
        });
    }

    @Override
    public void observe(WorldStream.Chunk chunk) {
        // Map.put returns the previous list; any difference, including a first insertion, bumps
        // dataRevision so the next scan re-reads even with the same buildings.
        if (!Objects.equals(chunkSources.put(chunk.key(), chunk.sources()),
                chunk.sources())) {
            dataRevision++;
        }
    }

    @Override public Object snapshot() { return snapshot; }

    /**
     * Runs the whole pipeline once per frame and returns true only when a new snapshot was
     * published. Returns false before start() and after close().
     */
    @Override
    public boolean update(float px, float py, float dt) {
        if (fileExecutor == null) return false;
        x = px;
        y = py;
        boolean changed = false;
        // A world-extension change only marks the data stale; resolved bindings are cleared later
        // in adopt, when it sees readWorldRevision lag behind.
        if (worldRevision != WorldExtensions.revision()) {
            worldRevision = WorldExtensions.revision();
            dataRevision++;
        }
        if (contentRevision != VisualPacks.contentRevision()) {
            contentRevision = VisualPacks.contentRevision();
            refreshBindings();
        }
        // Collects a finished mesh. An equal snapshot is ignored, so unchanged rebuilds do not
        // report a change or touch model retention.
        if (meshFuture != null && meshFuture.isDone()) {
            try {
                Snapshot next = meshFuture.get();
                meshFuture = null;
                if (!snapshot.equals(next)) {
                    snapshot = next;
                    // Model assets placed in the new chunks, retained together with resolved
                    // visuals so the cache keeps both.
                    modelAssets = snapshot.chunks.stream()
                            .flatMap(chunk -> chunk.assets().stream())
                            .map(ModelAsset.Placement::asset).toList();
                    retainModels();
                    changed = true;
                }
                gauges = String.format(Locale.ROOT,
                        " wholeBuildings=%d buildingWaiting=%d buildingChunks=%d buildingReadMs=%.2f buildingMeshMs=%.2f buildingReadReuse=%d/%d buildingMeshReuse=%d/%d",
                        snapshot.buildings, snapshot.waiting, snapshot.chunks.size(),
                        readMs, meshMs, readHits, readMisses, meshHits, meshMisses);
                detail = String.format(Locale.ROOT,
                        "Whole buildings: %d / waiting: %d / chunks: %d\nRead: %.2f ms / geometry: %.2f ms%s",
                        snapshot.buildings, snapshot.waiting, snapshot.chunks.size(),
                        readMs, meshMs, lastError.isEmpty() ? "" : "\n" + lastError);
            } catch (Exception failure) {
                meshFuture = null;
                throw new IllegalStateException("Preparing whole buildings", failure);
            }
        }
        if (readFuture != null && readFuture.isDone()) {
            try {
                Raw next = readFuture.get();
                readFuture = null;
                // A Raw with the same identity as the one already adopted is skipped unless
                // revisions moved since that adopt.
                if (next != latestRaw || readContentRevision != contentRevision
                        || readWorldRevision != worldRevision) {
                    adopt(next);
                }
            } catch (Exception failure) {
                readFuture = null;
                throw new IllegalStateException("Reading whole buildings", failure);
            }
        }
        if (pendingRaw != null) {
            // Per-frame resolve budget: 0.35 ms in background mode and 1 ms otherwise, shared by
            // the sprite and binding loops below.
            long deadline = System.nanoTime() + (background ? 350_000L : 1_000_000L);
            // Set only around style capture and reset in finally, so it cannot stay set if capture
            // throws something other than Pending.
            SurfacePixels.deferred = true;
            try {
                // Bounding the loop by the starting queue size means a sprite re-queued on Pending
                // is not retried in the same frame.
                int count = pendingSprites.size();
                while (count-- > 0 && !pendingSprites.isEmpty()
                        && System.nanoTime() < deadline) {
                    String sprite = pendingSprites.removeFirst();
                    try {
                        BuildingStyle style = BuildingStyle.capture(sprite);
                        if (style == null) {
                            failedSprites.add(sprite);
                        } else {
                            styles.put(sprite, style);
                        }
                    } catch (SurfacePixels.Pending rebuild) {
                        // Not ready yet; it goes to the back of the queue so other sprites can
                        // proceed.
                        pendingSprites.addLast(sprite);
                    }
                }
            } finally {
                SurfacePixels.deferred = false;
            }
            // Bindings are drained with the same count bound and the same deadline, so a full
            // budget spent on sprites leaves none for bindings this frame.
            int count = pendingBindings.size();
            boolean modelChanged = false;
            while (count-- > 0 && !pendingBindings.isEmpty()
                    && System.nanoTime() < deadline) {
                Binding binding = pendingBindings.removeFirst();
                String key = binding.key();
                queuedKeys.remove(key);
                // The sprite is neither captured nor known to have failed, so the binding waits at
                // the back of the queue.
                if (!styles.containsKey(binding.sprite())
                        && !failedSprites.contains(binding.sprite())) {
                    queueBinding(binding);
                    continue;
                }
                // add() runs first, so a binding whose sprite failed still becomes resolved, with
                // no visual, and cannot block its buildings forever.
                if (resolvedKeys.add(key) && styles.containsKey(binding.sprite())) {
                    ModelDependencies dependencies = new ModelDependencies();
                    try (ModelDependencies.Scope scope = dependencies.capture()) {
                        VisualPacks.Resolved visual = visualPlan.lookup(
                                binding.sprite(), binding.state());
                        if (visual != null) resolvedVisuals.put(key, visual);
                        else resolvedVisuals.remove(key);
                    }
                    // Stored even when the lookup returned null, so later content changes can
                    // still trigger a re-resolve of this key.
                    modelDependencies.put(key, dependencies);
                    modelChanged = true;
                }
            }
            if (modelChanged) retainModels();
            // Publishing is throttled to 100 ms between checks and 250 ms after a submit, and it
            // never overlaps a running mesh.
            if (meshFuture == null && System.nanoTime() >= nextPublishNanos) {
                nextPublishNanos = System.nanoTime() + 100_000_000L;
                // A building is ready once all of its binding keys are resolved; for example,
                // needing {a@1, b@2} with only a@1 resolved keeps it out.
                Set<Long> ready = readyBuildings(pendingRaw.dependencies, resolvedKeys);
                boolean complete = pendingSprites.isEmpty() && pendingBindings.isEmpty();
                // Partial sets are published only while the shown snapshot has no buildings; after
                // that, only the complete set is sent, or the set when it differs from readyIds.
                if (publishReady(snapshot.buildings, complete)
                        && (!ready.equals(readyIds) || complete)) {
                    retainModels();
                    meshFuture = submitMesh(filterRaw(pendingRaw, ready),
                            Map.copyOf(styles), Map.copyOf(resolvedVisuals));
                    readyIds = ready;
                    nextPublishNanos = System.nanoTime() + 250_000_000L;
                    // The complete set has been handed to the mesh, so resolution is finished and
                    // scanning may resume.
                    if (complete) pendingRaw = null;
                }
            }
        }
        long now = System.nanoTime();
        // A new scan starts only when idle: at most every 0.5 s, with no read, resolve or mesh
        // outstanding.
        if (now < nextScanNanos || readFuture != null || pendingRaw != null
                || meshFuture != null) {
            return changed;
        }
        nextScanNanos = now + 500_000_000L;
        ArrayList<BuildingDef> candidates = new ArrayList<>();
        IsoWorld world = IsoWorld.instance;
        if (world == null || world.getMetaGrid() == null) return changed;
        // Search square of 2 × radius on each side, centred on the player: 32 units in background
        // and 128 in foreground.
        int radius = background ? 16 : 64;
        world.getMetaGrid().getBuildingsIntersecting(
                (int) px - radius, (int) py - radius,
                radius * 2, radius * 2, candidates);
        List<BuildingMap.Layout> layouts = new ArrayList<>();
        Set<WorldStream.Key> requestedChunks = new HashSet<>();
        for (BuildingDef building : candidates) {
            List<BuildingMap.Room> rooms = new ArrayList<>();
            for (RoomDef room : building.rooms) {
                for (RoomDef.RoomRect rectangle : room.rects) {
                    rooms.add(new BuildingMap.Room(rectangle.getX(),
                            rectangle.getY(), rectangle.getW(),
                            rectangle.getH(), room.level));
                }
            }
            BuildingMap.Layout layout = new BuildingMap.Layout(building.getID(),
                    building.getX(), building.getY(), building.getX2(),
                    building.getY2(), rooms);
            // Guards against a single building fanning out into an unbounded number of chunk
            // reads.
            if (layout.chunks().size() > 4096) {
                throw new IllegalStateException("Building exceeds 4096 source chunks");
            }
            // In background mode, a building that reaches even one chunk outside the warm area
            // around the player is skipped whole.
            if (background && layout.chunks().stream()
                    .anyMatch(key -> !WarmWorld.area(px, py).contains(key))) {
                continue;
            }
            layouts.add(layout);
            requestedChunks.addAll(layout.chunks());
        }
        // Sorting by id makes the equality check below independent of the order the meta grid
        // returns buildings in.
        layouts.sort(Comparator.comparingLong(BuildingMap.Layout::id));
        // Drops observed sources for chunks that no requested building needs.
        chunkSources.keySet().retainAll(requestedChunks);
        // The scan is skipped when it matches the last one and no data changed, unless buildings
        // are waiting and the two-second force deadline has passed.
        if (layouts.equals(lastLayouts) && submitted == dataRevision
                && (snapshot.waiting == 0 || now < nextForceNanos)) return changed;
        lastLayouts = List.copyOf(layouts);
        submitted = dataRevision;
        nextForceNanos = now + 2_000_000_000L;
        // Immutable copies of the chunk sources and the layouts are handed to the file thread, so
        // later observe() calls cannot change a read in progress.
        Map<WorldStream.Key, List<WorldSource>> cachedChunks = Map.copyOf(chunkSources);
        Map<WorldStream.Key, Path> paths = new HashMap<>();
        // Chunk file paths are resolved here, on the update thread, before the read is submitted.
        for (WorldStream.Key key : requestedChunks) {
            paths.put(key, ChunkMapFilenames.instance.getFilename(key.x(), key.y()).toPath());
        }
        List<BuildingMap.Layout> requests = List.copyOf(layouts);
        readFuture = fileExecutor.submit(
                () -> readBuildings(requests, cachedChunks, paths));
        return changed;
    }

    /**
     * Installs a new read result: it keeps styles and failures only for sprites still used, queues
     * the rest for capture, and queues every binding not already resolved.
     */
    private void adopt(Raw next) {
        latestRaw = next;
        pendingRaw = next;
        LinkedHashSet<String> pending = new LinkedHashSet<>();
        Set<String> retained = next.bindings.keySet();
        for (Binding binding : next.bindings.values()) pending.add(binding.sprite());
        // Styles and failures for sprites no longer referenced are forgotten, and already known
        // sprites are not captured again.
        styles.keySet().retainAll(pending);
        failedSprites.retainAll(pending);
        pending.removeAll(styles.keySet());
        pending.removeAll(failedSprites);
        pendingSprites = new ArrayDeque<>(pending);
        pendingBindings.clear();
        queuedKeys.clear();
        // A world-extension change invalidates every resolved visual; otherwise only resolutions
        // for bindings still present are kept.
        if (readWorldRevision != worldRevision) {
            resolvedKeys.clear();
            resolvedVisuals.clear();
            modelDependencies.clear();
        } else {
            resolvedKeys.retainAll(retained);
            resolvedVisuals.keySet().retainAll(retained);
        }
        modelDependencies.keySet().retainAll(retained);
        readContentRevision = contentRevision;
        readWorldRevision = worldRevision;
        // A fresh visual plan is taken for this Raw, and all lookups until the next adopt or
        // refresh use it.
        visualPlan = VisualPacks.resolve();
        for (Binding binding : next.bindings.values()) {
            if (!resolvedKeys.contains(binding.key())) queueBinding(binding);
        }
        readyIds = Set.of();
        nextPublishNanos = 0L;
    }

    /**
     * Deduplicates by binding key, so a binding already waiting keeps its place in the queue.
     */
    private void queueBinding(Binding binding) {
        if (queuedKeys.add(binding.key())) pendingBindings.addLast(binding);
    }

    /**
     * Called on a visual-content revision change. It fully re-adopts if the world revision also
     * moved; otherwise it re-queues only bindings whose recorded model dependencies report a
     * change.
     */
    private void refreshBindings() {
        if (latestRaw == null) return;
        if (readWorldRevision != worldRevision) {
            adopt(latestRaw);
            return;
        }
        boolean changed = false;
        // Removing the key from resolvedKeys lets the binding loop resolve it again and drops its
        // buildings from the ready set until it does.
        for (Map.Entry<String, ModelDependencies> entry : modelDependencies.entrySet()) {
            if (!entry.getValue().changed()) continue;
            Binding binding = latestRaw.bindings.get(entry.getKey());
            if (binding == null) continue;
            resolvedKeys.remove(entry.getKey());
            queueBinding(binding);
            changed = true;
        }
        // pendingRaw is restored so the update loop resumes resolving and republishes from an
        // empty readyIds.
        if (changed) {
            pendingRaw = latestRaw;
            readContentRevision = contentRevision;
            visualPlan = VisualPacks.resolve();
            readyIds = Set.of();
            nextPublishNanos = 0L;
        }
    }

    /**
     * For example, sprite "s" with state "2" gives "s@2"; this string keys bindings, resolvedKeys
     * and dependencies.
     */
    private static String bindingKey(WorldSource source) {
        return source.sprite() + "@" + source.state();
    }

    /**
     * True when nothing is shown yet, or when every pending sprite and binding is done.
     */
    static boolean publishReady(int buildings, boolean complete) {
        return buildings == 0 || complete;
    }

    /**
     * Registers this subsystem's full model set with ModelCache: snapshot assets plus resolved
     * visuals, along with every captured dependency request.
     */
    private void retainModels() {
        List<ModelAsset> used = new ArrayList<>(modelAssets);
        for (VisualPacks.Resolved resolved : resolvedVisuals.values()) {
            used.add(resolved.asset());
        }
        ModelCache.retain(this, used);
        List<ModelCache.Ref> requests = new ArrayList<>();
        for (ModelDependencies dependencies : modelDependencies.values()) {
            dependencies.requests(requests);
        }
        ModelCache.retainRequests(this, requests);
    }

    /**
     * Returns an immutable set of the building ids whose every dependency key is in resolved; a
     * building with no dependencies is always ready.
     */
    static Set<Long> readyBuildings(Map<Long, Set<String>> dependencies,
                                    Set<String> resolved) {
        HashSet<Long> ready = new HashSet<>();
        for (Map.Entry<Long, Set<String>> entry : dependencies.entrySet()) {
            if (resolved.containsAll(entry.getValue())) ready.add(entry.getKey());
        }
        return Set.copyOf(ready);
    }

    /**
     * Narrows a Raw to the selected buildings, keeping only chunks those buildings touch and only
     * sources inside them. Dropped buildings are added to waiting.
     */
    private static Raw filterRaw(Raw raw, Set<Long> selected) {
        // Selecting as many ids as there are layouts means selecting all of them, so the Raw is
        // returned unchanged.
        if (selected.size() == raw.layouts.size()) return raw;
        List<BuildingMap.Layout> layouts = raw.layouts.stream()
                .filter(layout -> selected.contains(layout.id())).toList();
        Map<WorldStream.Key, List<BuildingMap.Layout>> byChunk = layoutsByChunk(layouts);
        LinkedHashMap<WorldStream.Key, List<WorldSource>> chunks = new LinkedHashMap<>();
        for (Map.Entry<WorldStream.Key, List<WorldSource>> entry : raw.chunks.entrySet()) {
            if (byChunk.containsKey(entry.getKey())) {
                chunks.put(entry.getKey(), entry.getValue().stream()
                        .filter(source -> byChunk.get(entry.getKey()).stream()
                                .anyMatch(layout -> layout.contains(source))).toList());
            }
        }
        // Bindings and dependencies are emptied because the mesh job does not use them; for
        // example, 10 layouts with 6 selected and 1 already waiting gives waiting = 5.
        return new Raw(layouts, Map.copyOf(chunks), Map.of(),
                raw.waiting + raw.layouts.size() - layouts.size(), Map.of());
    }

    /** Builds chunk geometry on the building lane, nearest chunks first, in slices
     *  of at most four chunks or about 2 ms, re-queueing itself until every chunk
     *  is done.
     */
    private Future<Snapshot> submitMesh(Raw raw, Map<String, BuildingStyle> styles,
                                        Map<String, VisualPacks.Resolved> resolvedVisuals) {
        CompletableFuture<Snapshot> future = new CompletableFuture<>();
        List<WorldStream.Chunk> chunks = new ArrayList<>(raw.chunks.size());
        var remaining = new ArrayList<>(raw.chunks.entrySet());
        float focusX = x;
        float focusY = y;
        // Chunks are ordered by distance from the player to a chunk's key times eight plus four;
        // for key (10, 5) and player (90, 40), that point is (84, 44), at distance about 7.2.
        remaining.sort(Comparator.comparingDouble(entry -> Math.hypot(
                entry.getKey().x() * 8 + 4 - focusX,
                entry.getKey().y() * 8 + 4 - focusY)));
        // The iterator is shared by every slice, so each re-queued run continues where the
        // previous one stopped.
        var cursor = remaining.iterator();
        buildingLane.execute(new Runnable() {
            boolean initialized;
            long total;
            @Override public void run() {
                long start = System.nanoTime();
                long bytes = Telemetry.allocatedBytes();
                long cpu = Telemetry.cpuNanos();
                try {
                    // After close() shuts the lane down, a still-queued slice cancels the future
                    // instead of building.
                    if (buildingLane.isShutdown()) {
                        future.cancel(false);
                        return;
                    }
                    // Cache pruning to this job's chunks happens once, on the first slice only.
                    if (!initialized) {
                        geometryCache.retain(raw.chunks.keySet());
                        initialized = true;
                    }
                    int processed = 0;
                    while (cursor.hasNext()) {
                        var entry = cursor.next();
                        List<WorldSource> neighborhood = new ArrayList<>();
                        // Each chunk is built with the sources of the 5 × 5 block of chunks around
                        // it, so geometry can see tiles up to two chunks away.
                        for (int dx = -2; dx <= 2; dx++) {
                            for (int dy = -2; dy <= 2; dy++) {
                                neighborhood.addAll(raw.chunks.getOrDefault(new WorldStream.Key(
                                        entry.getKey().x() + dx, entry.getKey().y() + dy), List.of()));
                            }
                        }
                        chunks.add(geometryCache.get(
                                entry.getKey(), entry.getValue(), styles, raw.layouts,
                                resolvedVisuals, neighborhood));
                        processed++;
                        // A slice ends after four chunks or 2 ms, whichever comes first.
                        if (processed >= 4 || System.nanoTime() - start >= 2_000_000L) break;
                    }
                    // Re-executing this same runnable yields the lane between slices while keeping
                    // its fields and iterator state.
                    if (cursor.hasNext()) {
                        buildingLane.execute(this);
                        return;
                    }
                    // Sorting by x then y gives a stable chunk order, so equal results compare
                    // equal in update().
                    chunks.sort(Comparator.comparingInt((WorldStream.Chunk chunk) -> chunk.key().x())
                            .thenComparingInt(chunk -> chunk.key().y()));
                    meshHits = geometryCache.hits;
                    meshMisses = geometryCache.misses;
                    future.complete(new Snapshot(List.copyOf(chunks), raw.layouts.size(), raw.waiting,
                            raw.layouts.stream().map(layout -> Set.copyOf(layout.chunks())).toList()));
                } catch (Throwable failure) {
                    future.completeExceptionally(failure);
                } finally {
                    // total adds up time across all slices, so meshMs reports the whole job rather
                    // than the last slice.
                    total += System.nanoTime() - start;
                    meshMs = total / 1_000_000.0;
                    Telemetry.time(Telemetry.Stage.BUILDING_MESH, start);
                    Telemetry.allocation(Telemetry.Stage.BUILDING_MESH, bytes);
                    Telemetry.cpuTime(Telemetry.Stage.BUILDING_MESH, cpu);
                }
            }
        });
        return future;
    }

    /**
     * Inverts layouts into chunk → covering layouts, in layout order; a chunk shared by two
     * buildings lists both.
     */
    private static Map<WorldStream.Key, List<BuildingMap.Layout>> layoutsByChunk(
            List<BuildingMap.Layout> layouts) {
        LinkedHashMap<WorldStream.Key, List<BuildingMap.Layout>> result = new LinkedHashMap<>();
        for (BuildingMap.Layout layout : layouts) {
            for (WorldStream.Key chunk : layout.chunks()) {
                result.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(layout);
            }
        }
        return result;
    }

    /**
     * Runs on the file thread: it loads each needed chunk through the source cache, drops
     * buildings that touch unreadable chunks, and builds the binding and dependency tables for the
     * update thread.
     */
    private Raw readBuildings(List<BuildingMap.Layout> layouts,
                              Map<WorldStream.Key, List<WorldSource>> cachedChunks,
                              Map<WorldStream.Key, Path> paths)
            throws Exception {
        long start = System.nanoTime();
        long bytes = Telemetry.allocatedBytes();
        long cpu = Telemetry.cpuNanos();
        lastError = "";
        try {
            Map<WorldStream.Key, List<BuildingMap.Layout>> requestedChunks =
                    layoutsByChunk(layouts);
            // Cache entries for chunks no longer requested are released before loading.
            sourceCache.retain(requestedChunks.keySet());
            LinkedHashMap<WorldStream.Key, BuildingSourceCache.Data> data =
                    new LinkedHashMap<>();
            HashSet<WorldStream.Key> failed = new HashSet<>();
            for (var entry : requestedChunks.entrySet()) {
                try {
                    data.put(entry.getKey(), sourceCache.get(
                            entry.getKey(), cachedChunks.get(entry.getKey()),
                            paths.get(entry.getKey()), entry.getValue(), buildingMap,
                            savedChunks));
                } catch (IOException chunkFailure) {
                    failed.add(entry.getKey());
                    lastError = "Building chunk " + entry.getKey()
                            + ": " + chunkFailure.getMessage();
                }
            }
            // A building is kept only if none of its chunks failed; the rest are counted as
            // waiting.
            List<BuildingMap.Layout> readable = new ArrayList<>();
            for (BuildingMap.Layout layout : layouts) {
                if (Collections.disjoint(layout.chunks(), failed)) readable.add(layout);
            }
            int initialWaiting = layouts.size() - readable.size();
            if (!failed.isEmpty()) {
                Map<WorldStream.Key, List<BuildingMap.Layout>> filtered =
                        layoutsByChunk(readable);
                data.keySet().retainAll(filtered.keySet());
                for (var entry : filtered.entrySet()) {
                    // A chunk whose set of covering buildings shrank keeps only sources inside the
                    // survivors. For example, if chunk K is shared by buildings 1 and 2 and
                    // building 2 also needs a failed chunk, K keeps only building 1's tiles.
                    if (!entry.getValue().equals(requestedChunks.get(entry.getKey()))) {
                        List<WorldSource> sources = data.get(entry.getKey()).sources().stream()
                                .filter(source -> entry.getValue().stream()
                                        .anyMatch(layout -> layout.contains(source))).toList();
                        data.put(entry.getKey(), new BuildingSourceCache.Data(sources, sources));
                    }
                }
            }
            LinkedHashMap<WorldStream.Key, List<WorldSource>> chunks = new LinkedHashMap<>();
            int sources = 0;
            for (var entry : data.entrySet()) {
                chunks.put(entry.getKey(), entry.getValue().sources());
            }
            readHits = sourceCache.hits;
            readMisses = sourceCache.misses;
            // When layouts, waiting and chunk sources all match the previous result, the same
            // instance is returned, so update() can skip re-adopting it.
            if (lastRaw != null && lastRaw.layouts.equals(readable)
                    && lastRaw.waiting == initialWaiting && lastRaw.chunks.equals(chunks)) {
                return lastRaw;
            }
            LinkedHashMap<String, Map<String, Binding>> byBinding = new LinkedHashMap<>();
            for (var entry : data.entrySet()) {
                BuildingSourceCache.Data chunkData = entry.getValue();
                sources += chunkData.sources().size();
                // The running source count is checked per chunk, so the limit trips as soon as the
                // total passes two million.
                if (sources > 2_000_000) {
                    throw new IllegalStateException("Whole-building source set exceeds two million tiles");
                }
                chunks.put(entry.getKey(), chunkData.sources());
                for (WorldSource source : chunkData.bindings()) {
                    byBinding.computeIfAbsent(source.sprite(), ignored -> new LinkedHashMap<>())
                            .putIfAbsent(source.state(), new Binding(source));
                }
            }
            readHits = sourceCache.hits;
            readMisses = sourceCache.misses;
            // Each building's dependency set is the binding keys of every source inside its
            // footprint, across all of its chunks.
            HashMap<Long, Set<String>> dependencies = new HashMap<>();
            for (BuildingMap.Layout layout : readable) {
                HashSet<String> keys = new HashSet<>();
                for (WorldStream.Key key : layout.chunks()) {
                    for (WorldSource source : chunks.getOrDefault(key, List.of())) {
                        if (layout.contains(source)) {
                            keys.add(byBinding.get(source.sprite()).get(source.state()).key());
                        }
                    }
                }
                dependencies.put(layout.id(), Set.copyOf(keys));
            }
            LinkedHashMap<String, Binding> bindings = new LinkedHashMap<>();
            for (Map<String, Binding> variants : byBinding.values()) {
                for (Binding binding : variants.values()) {
                    bindings.put(binding.key(), binding);
                }
            }
            // Revision and resolve state live on the update thread; this result carries only read
            // data.
            lastRaw = new Raw(List.copyOf(readable), Map.copyOf(chunks),
                    Collections.unmodifiableMap(bindings),
                    initialWaiting, Map.copyOf(dependencies));
            return lastRaw;
        } finally {
            readMs = (System.nanoTime() - start) / 1_000_000.0;
            Telemetry.time(Telemetry.Stage.BUILDING_READ, start);
            Telemetry.allocation(Telemetry.Stage.BUILDING_READ, bytes);
            Telemetry.cpuTime(Telemetry.Stage.BUILDING_READ, cpu);
        }
    }

    /**
     * Stops both executors and releases model retention. A later start() makes a new file thread,
     * but the building lane stays shut down.
     */
    @Override
    public void close() {
        // shutdownNow lets a queued mesh slice see isShutdown() and cancel its future.
        buildingLane.shutdownNow();
        if (fileExecutor != null) {
            fileExecutor.shutdownNow();
            ModelCache.release(this);
        }
        fileExecutor = null;
        snapshot = Snapshot.EMPTY;
        chunkSources.clear();
        styles.clear();
        failedSprites.clear();
    }
}
