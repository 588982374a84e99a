/*
 * Records when each chunk in a square grid around a target tile reaches each loading, capture and
 * render stage, in either isometric or pz3d mode, then writes the timings as JSON. start builds a
 * Run for the grid and refuses targets with invalid chunks or chunks already in SharedChunks. It
 * then publishes the Run in the volatile activeRun. The static hooks record first-passage times
 * and summed work only while a run is active, and they ignore chunks outside the grid. poll
 * derives run-wide readiness times and a status line, and finish detaches the run and writes the
 * result on a background task. All row and total data is guarded by synchronizing on the Run.
 */
package com.melroro.pz3d;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import zombie.GameTime;
import zombie.core.Core;
import zombie.core.PerformanceSettings;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoWorld;
import zombie.iso.fboRenderChunk.FBORenderLevels;

public final class ChunkBenchmark {
    /**
     * One grid chunk; times keeps the first timestamp of each stage in insertion order, while work
     * sums durations per name.
     */
    static final class Row {
        final int x, y;
        final Map<String, Long> times = new LinkedHashMap<>();
        final Map<String, Long> work = new LinkedHashMap<>();
        /**
         * revision holds the signature of the last capture or model refresh; later hooks compare
         * payloads against it and drop any that are stale.
         */
        long revision; int captures; int unchangedCaptures; int modelRefreshes; boolean visible, isoReady, resourcesReady;
        Row(int x, int y) { this.x = x; this.y = y; }
        /**
         * putIfAbsent keeps only the first passage, so later refreshes never move a milestone.
         */
        void first(String stage, long time) { times.putIfAbsent(stage, time); }
    }

    static final class Run {
        final long start = System.nanoTime();
        final Map<WorldStream.Key, Row> rows = new LinkedHashMap<>();
        final Map<String, long[]> totals = new TreeMap<>();
        /**
         * firstCapture comes from a JVM system property and only changes behaviour outside
         * isometric mode.
         */
        final Path output; final boolean iso; final boolean firstCapture = Boolean.getBoolean("pz3d.chunkBenchmark.firstCapture"); final int width; final int cx; final int cy;
        /**
         * Run-wide milestone timestamps use zero for "not yet reached", and each is set once by a
         * zero check; lootPending is the latest DeferredLoot count seen by poll.
         */
        long nativeReady, nativeSettled, visualReady, lightingReady, settledAt, firstCoverage, requiredVisualReady, requiredLightingReady; int lootPending;
        Map<String, Object> conditions = Map.of();
        Run(Path output, boolean iso, int cx, int cy, int width) {
            this.output = output; this.iso = iso; this.width = width; this.cx = cx; this.cy = cy;
            // Width is odd, so width / 2 chunks lie on each side of the centre; for width 5 and cx
            // 10, x runs 8..12, giving 25 rows.
            for (int y = cy - width / 2; y <= cy + width / 2; y++)
                for (int x = cx - width / 2; x <= cx + width / 2; x++)
                    rows.put(new WorldStream.Key(x, y), new Row(x, y));
        }
        /**
         * Coordinates outside the grid find no row and are ignored.
         */
        synchronized void mark(int x, int y, String stage) {
            Row row = rows.get(new WorldStream.Key(x, y));
            if (row != null) row.first(stage, System.nanoTime());
        }
        synchronized void work(int x, int y, String name, long nanos) {
            Row row = rows.get(new WorldStream.Key(x, y));
            if (row != null) row.work.merge(name, nanos, Long::sum);
        }
        // Per stage: sample count, summed nanos and maximum nanos.
        synchronized void total(String stage, long nanos) {
            // Array slots: [0] sample count, [1] sum, [2] max; e.g. samples 3 and 5 give {2, 8,
            // 5}.
            long[] value = totals.computeIfAbsent(stage, name -> new long[3]);
            value[0]++; value[1] += nanos; value[2] = Math.max(value[2], nanos);
        }
    }

    private static volatile Run activeRun;
    static volatile boolean isometry;
    /**
     * Holds the background result write from finish; start refuses a new run until this completes.
     */
    private static CompletableFuture<Void> pendingWrite;
    // Chunk revisions prepared into each scene, keyed by the scene's vertex array.
    private static final Map<float[], Map<WorldStream.Key, Long>> preparedRevisions = Collections.synchronizedMap(new WeakHashMap<>());

    static boolean active() { return activeRun != null; }
    /**
     * Only pz3d runs with the firstCapture property ask for initial captures to be prioritized.
     */
    static boolean prioritizeInitialCaptures() { Run run = activeRun; return run != null && !run.iso && run.firstCapture; }

    static void mode(boolean value) {
        if (!ScenarioDiagnostics.available()) throw new IllegalStateException("Chunk benchmark requires single-player debug mode");
        isometry = value;
    }

    /**
     * Tile coordinates map to chunks by floor division by 8, so tile -1 lands in chunk -1 rather
     * than 0.
     */
    static void start(String root, String name, int tileX, int tileY) {
        if (!ScenarioDiagnostics.available() || activeRun != null || pendingWrite != null && !pendingWrite.isDone())
            throw new IllegalStateException("Chunk benchmark is unavailable or busy");
        if (!name.matches("[a-z0-9_-]{1,60}")) throw new IllegalArgumentException("Invalid benchmark name");
        int width = IsoChunkMap.chunkGridWidth;
        int cx = Math.floorDiv(tileX, 8), cy = Math.floorDiv(tileY, 8);
        // Even widths are refused because the grid needs a single centre chunk.
        if (width < 1 || width > 25 || width % 2 == 0)
            throw new IllegalStateException("Unsupported native grid width: " + width);
        Run run = new Run(Path.of(root).resolve("chunks").resolve(name), isometry, cx, cy, width);
        for (WorldStream.Key key : run.rows.keySet()) {
            if (!IsoWorld.instance.getMetaGrid().isValidChunk(key.x(), key.y()))
                throw new IllegalArgumentException("Target includes invalid map chunks");
            // SharedChunks is probed with the key (x << 16) + y; any hit means the chunk is
            // already loaded, and the run is refused.
            if (IsoChunkMap.SharedChunks.containsKey((key.x() << 16) + key.y()))
                throw new IllegalStateException("Target is not cold: " + key);
        }
        Core core = Core.getInstance();
        // Conditions snapshot the time of day, screen size, frame cap, vsync and client settings
        // for the output file.
        run.conditions = Map.of("hour", GameTime.getInstance().getTimeOfDay(), "width", core.getScreenWidth(),
                "height", core.getScreenHeight(), "frameCap", PerformanceSettings.getLockFPS(),
                "vsync", core.getOptionVSync(), "clientSettings", ClientSettings.benchmarkSettings());
        // Stale prepared revisions are cleared before the run is published so that old scenes
        // cannot stamp milestones into it.
        preparedRevisions.clear(); activeRun = run;
        // Diagnostics.configure runs after activeRun changes, both here and in finish.
        Diagnostics.configure();
    }

    public static void mark(IsoChunk chunk, String stage) { Run run = activeRun; if (run != null && chunk != null) run.mark(chunk.wx, chunk.wy, stage); }
    public static void request(int x, int y) { Run run = activeRun; if (run != null) run.mark(x, y, "request"); }
    /**
     * A zero start means begin ran with no active run or a null chunk, so no duration is recorded.
     */
    public static void span(IsoChunk chunk, String stage, long started) {
        Run run = activeRun;
        if (run == null || chunk == null || started == 0L) return;
        run.work(chunk.wx, chunk.wy, stage, System.nanoTime() - started);
        run.mark(chunk.wx, chunk.wy, stage + "_end");
    }
    /**
     * Marks stage_begin and returns a nanoTime start for span; it returns 0 when inactive, which
     * span treats as "skip".
     */
    public static long begin(IsoChunk chunk, String stage) {
        Run run = activeRun;
        if (run == null || chunk == null) return 0L;
        run.mark(chunk.wx, chunk.wy, stage + "_begin");
        return System.nanoTime();
    }
    // Per-thread start times indexed by stage: 0 stream, 1 attach, 2 iso_draw.
    private static final ThreadLocal<long[]> stageStarts = ThreadLocal.withInitial(() -> new long[3]);

    public static void enter(IsoChunk chunk, int stage) {
        // The stage must be 0, 1 or 2; any other index overruns the per-thread array.
        if (activeRun != null) stageStarts.get()[stage] = begin(chunk, stage == 0 ? "stream" : stage == 1 ? "attach" : "iso_draw");
    }

    public static void exit(IsoChunk chunk, int stage) {
        if (activeRun == null) return;
        // The slot is zeroed on exit, so an exit without a matching enter passes 0 and span
        // records nothing.
        long started = stageStarts.get()[stage]; stageStarts.get()[stage] = 0L;
        span(chunk, stage == 0 ? "stream" : stage == 1 ? "attach" : "iso_draw", started);
    }
    static void sample(Telemetry.Stage stage, long nanos) {
        Run run = activeRun;
        if (run != null) run.total(stage.name(), nanos);
    }
    static void captureBegin(IsoChunk chunk) { mark(chunk, "capture_begin"); }
    /**
     * Adds the capture's wall time to capture_total, and also to capture_first when the capture
     * started no later than the first capture_end.
     */
    static void captureWork(IsoChunk chunk, long started) {
        Run run = activeRun;
        if (run == null || chunk == null || started == 0L) return;
        long nanos = System.nanoTime() - started;
        synchronized (run) {
            Row row = run.rows.get(new WorldStream.Key(chunk.wx, chunk.wy));
            if (row == null) return;
            row.work.merge("capture_total", nanos, Long::sum);
            // Before any capture_end exists, the MAX_VALUE default makes every capture count
            // toward capture_first.
            if (started <= row.times.getOrDefault("capture_end", Long.MAX_VALUE))
                row.work.merge("capture_first", nanos, Long::sum);
        }
    }

    static void captured(IsoChunk chunk, WorldStream.Chunk payload) {
        Run run = activeRun;
        if (run == null || chunk == null) return;
        captured(run, payload);
    }

    static void captured(Run run, WorldStream.Chunk payload) {
        synchronized (run) {
            Row row = run.rows.get(payload.key());
            if (row == null) return;
            // The first capture only bumps the count; a later capture with an unchanged signature
            // also counts as unchanged, so signatures A, A, B give 3 captures and 1 unchanged.
            if (row.captures++ > 0 && row.revision == payload.signature()) row.unchangedCaptures++;
            row.first("capture_end", System.nanoTime());
            row.revision = payload.signature();
        }
    }

    /**
     * Adopts a refreshed model's signature without a new capture, but only after the row's first
     * capture_end.
     */
    static void rebound(WorldStream.Chunk payload) {
        Run run = activeRun;
        if (run == null) return;
        synchronized (run) {
            Row row = run.rows.get(payload.key());
            if (row != null && row.times.containsKey("capture_end")) {
                row.revision = payload.signature();
                row.modelRefreshes++;
            }
        }
    }

    static void resources(WorldStream.Key key, boolean ready) {
        Run run = activeRun;
        if (run == null || run.iso) return;
        synchronized (run) {
            Row row = run.rows.get(key);
            if (row != null) {
                // Readiness is recomputed on every call and can turn false again, yet the
                // resources_ready milestone keeps its first time.
                row.resourcesReady = ready && row.times.containsKey("capture_end");
                if (row.resourcesReady) row.first("resources_ready", System.nanoTime());
            }
        }
    }

    /**
     * Stamps one shared timestamp on each payload that matches its row's current revision; stale
     * or uncaptured payloads are skipped.
     */
    static void wave(List<WorldStream.Chunk> payloads, String stage) {
        Run run = activeRun;
        if (run == null) return;
        long now = System.nanoTime();
        synchronized (run) {
            for (WorldStream.Chunk payload : payloads) {
                Row row = run.rows.get(payload.key());
                if (row == null || !row.times.containsKey("capture_end") || row.revision != payload.signature()) continue;
                row.first(stage, now);
            }
        }
    }

    static void module(WorldStream.Chunk payload, WorldSubsystem subsystem, long started) {
        Run run = activeRun;
        if (run == null || started == 0L) return;
        long nanos = System.nanoTime() - started;
        // GuardedSubsystem instances report their id; any other subsystem reports its simple class
        // name.
        String name = subsystem instanceof GuardedSubsystem guarded ? guarded.id : subsystem.getClass().getSimpleName();
        synchronized (run) {
            Row row = run.rows.get(payload.key());
            if (row == null || !row.times.containsKey("capture_end") || row.revision != payload.signature()) return;
            // module_first keeps the first matching duration, and module_total accumulates every
            // one.
            row.work.putIfAbsent("module_first:" + name, nanos);
            row.work.merge("module_total:" + name, nanos, Long::sum);
        }
    }
    /**
     * Lets a derived scene with a new vertex array reuse the revisions recorded for its source
     * scene.
     */
    static void inherit(WorldMirror.Scene from, WorldMirror.Scene to) {
        Map<WorldStream.Key, Long> revisions = preparedRevisions.get(from.vertices());
        if (revisions != null) preparedRevisions.put(to.vertices(), revisions);
    }

    /**
     * Records which chunk revisions went into a prepared scene, keyed by that scene's vertex
     * array, and stamps "prepared" on matching rows.
     */
    static void prepared(WorldStream.Result result, List<WorldStream.Chunk> payloads) {
        Run run = activeRun;
        if (run == null) return;
        Map<WorldStream.Key, Long> revisions = new HashMap<>();
        long now = System.nanoTime();
        synchronized (run) {
            for (WorldStream.Chunk payload : payloads) {
                Row row = run.rows.get(payload.key());
                if (row == null || !row.times.containsKey("capture_end") || row.revision != payload.signature()) continue;
                row.first("prepared", now); revisions.put(payload.key(), payload.signature());
            }
        }
        // An immutable copy is stored even when it is empty, so a scene with no matching chunks
        // still has an entry.
        preparedRevisions.put(result.scene().vertices(), Map.copyOf(revisions));
    }

    /**
     * Two passes run here: first_submitted marks any captured chunk the scene covers, and
     * submitted needs the scene's prepared revision to equal the row's current one.
     */
    static void rendered(WorldMirror.Scene scene) {
        Run run = activeRun;
        if (run == null || run.iso) return;
        long now = System.nanoTime();
        Set<WorldStream.Key> covered = StreamFade.covered(scene);
        synchronized (run) {
            for (WorldStream.Key key : covered) {
                Row row = run.rows.get(key);
                if (row != null && row.times.containsKey("capture_end")) row.first("first_submitted", now);
            }
            // First full coverage needs the covered set to include every grid key and every row to
            // carry first_submitted.
            if (run.firstCoverage == 0L && covered.containsAll(run.rows.keySet())
                    && run.rows.values().stream().allMatch(row -> row.times.containsKey("first_submitted")))
                run.firstCoverage = now;
        }
        Map<WorldStream.Key, Long> revisions = preparedRevisions.get(scene.vertices());
        if (revisions == null) return;
        synchronized (run) {
            for (Map.Entry<WorldStream.Key, Long> entry : revisions.entrySet()) {
                Row row = run.rows.get(entry.getKey());
                if (row != null && row.revision == entry.getValue()) row.first("submitted", now);
            }
            // Lighting is ready once the scene holds revisions for every row, all rows are
            // submitted, and the point-shadow, shadow-index, pinned-sun and tree-bake queues are
            // empty.
            if (revisions.size() == run.rows.size() && run.rows.values().stream().allMatch(row -> row.times.containsKey("submitted"))
                    && PointShadows.pending == 0 && PointShadows.indexPending == 0 && ShadowMap.pinnedSun() == null
                    && TreeRenderer.bakePending == 0 && run.lightingReady == 0L) run.lightingReady = now;
            // The required visual state needs every row resource-ready, and each row's displayed
            // revision must equal its current one; one stale chunk blocks it.
            boolean visuals = revisions.size() == run.rows.size() && run.rows.entrySet().stream().allMatch(entry ->
                    entry.getValue().resourcesReady && Objects.equals(revisions.get(entry.getKey()), entry.getValue().revision));
            if (visuals) {
                if (run.requiredVisualReady == 0L) run.requiredVisualReady = now;
                if (PointShadows.pending == 0 && PointShadows.indexPending == 0 && ShadowMap.pinnedSun() == null
                        && TreeRenderer.bakePending == 0 && run.requiredLightingReady == 0L)
                    run.requiredLightingReady = now;
            }
        }
    }

    /**
     * Runs only in isometric mode: a chunk is visible if any of its levels is on screen, and ready
     * when none of those on-screen levels is dirty at the current zoom.
     */
    public static void isoFrame() {
        Run run = activeRun;
        if (run == null || !run.iso) return;
        IsoCell cell = IsoWorld.instance.currentCell;
        if (cell == null) return;
        float zoom = Core.getInstance().getZoom(0);
        synchronized (run) {
            for (Row row : run.rows.values()) {
                // Chunk coordinates become tile coordinates by multiplying by 8, sampling the
                // chunk's corner square on level 0.
                IsoChunk chunk = cell.getChunkForGridSquare(row.x * 8, row.y * 8, 0);
                if (chunk == null || !chunk.loaded) continue;
                FBORenderLevels levels = chunk.getRenderLevels(0);
                boolean visible = false, clean = true;
                for (int z = chunk.getMinLevel(); z <= chunk.getMaxLevel(); z++) {
                    if (!levels.isOnScreen(z)) continue;
                    visible = true;
                    if (levels.isDirty(z, zoom)) clean = false;
                }
                row.visible = visible; row.isoReady = visible && clean;
                if (row.isoReady) row.first("iso_visible_ready", System.nanoTime());
            }
        }
    }

    /**
     * Updates run-wide milestones from current state and returns a status line; callers can poll
     * it repeatedly.
     */
    static String poll() {
        Run run = activeRun;
        if (run == null) return "inactive";
        IsoChunkMap map = IsoWorld.instance.currentCell.getChunkMap(0);
        // Polls wait until the chunk map's minimum corner equals the grid's minimum chunk; for cx
        // 10 and width 5 that means a tile minimum from 64 to 71.
        if (Math.floorDiv(map.getWorldXMinTiles(), 8) != run.cx - run.width / 2
                || Math.floorDiv(map.getWorldYMinTiles(), 8) != run.cy - run.width / 2) return "waiting for target grid";
        synchronized (run) {
            int native_ = 0, submitted = 0, visible = 0, isoReady = 0;
            for (Row row : run.rows.values()) {
                IsoChunk chunk = map.getChunkForGridSquare(row.x * 8, row.y * 8);
                // A chunk counts as native once it is loaded in the map and its attach stage has
                // ended.
                if (chunk != null && chunk.loaded && row.times.containsKey("attach_end")) native_++;
                if (row.times.containsKey("submitted")) submitted++;
                if (row.visible) {
                    visible++; if (row.isoReady) isoReady++;
                }
            }
            long now = System.nanoTime();
            if (native_ == run.rows.size() && run.nativeReady == 0L) run.nativeReady = now;
            run.lootPending = DeferredLoot.pending();
            if (native_ == run.rows.size() && run.lootPending == 0 && run.nativeSettled == 0L) run.nativeSettled = now;
            // Isometric mode needs at least one visible chunk with all visible chunks clean, while
            // pz3d mode needs every row submitted.
            boolean visualReady = run.iso ? visible > 0 && visible == isoReady : submitted == run.rows.size();
            if (visualReady && native_ == run.rows.size() && run.visualReady == 0L) run.visualReady = now;
            // Isometric runs skip the lighting requirement; pz3d runs wait for
            // requiredLightingReady from rendered.
            boolean lightingReady = run.iso || run.requiredLightingReady != 0L;
            // settledAt needs all chunks native, no pending loot, visual readiness and lighting,
            // all in the same poll.
            if (native_ == run.rows.size() && run.lootPending == 0 && visualReady && lightingReady && run.settledAt == 0L) run.settledAt = now;
            // Report ready only after one second of observation past settling.
            String status = run.settledAt != 0L && now - run.settledAt >= 1_000_000_000L ? "ready " : "waiting ";
            return status + "native=" + native_ + "/" + run.rows.size() + " submitted=" + submitted
                    + " resources=" + run.rows.values().stream().filter(row -> row.resourcesReady).count() + "/" + run.rows.size()
                    + " visibleIso=" + isoReady + "/" + visible + " lighting=" + lightingReady
                    + " loot=" + run.lootPending;
        }
    }

    /**
     * Detaches the active run and starts its write, then reports whether any pending write has
     * finished; it returns false while writing, so callers repeat until true.
     */
    static boolean finish(String status) {
        Run completed = activeRun;
        if (completed != null) {
            activeRun = null;
            Diagnostics.configure();
            preparedRevisions.clear();
            pendingWrite = CompletableFuture.runAsync(() -> writeResult(completed, status));
        }
        if (pendingWrite == null) return true;
        if (!pendingWrite.isDone()) return false;
        // join rethrows a failed write as a CompletionException before pendingWrite is cleared.
        pendingWrite.join();
        pendingWrite = null;
        return true;
    }

    /**
     * Builds the JSON result with all times in milliseconds since the run started; run-wide
     * milestones never reached are written as null.
     */
    private static void writeResult(Run run, String status) {
        try {
            Files.createDirectories(run.output);
            List<Map<String, Object>> chunks = new ArrayList<>();
            synchronized (run) {
                for (Row row : run.rows.values()) {
                    Map<String, Object> value = new LinkedHashMap<>();
                    value.put("x", row.x); value.put("y", row.y);
                    Map<String, Object> milestones = new LinkedHashMap<>();
                    // Milestones convert to milliseconds since run start; a stage 2,500,000 ns
                    // after start becomes 2.5.
                    row.times.forEach((name, nanos) -> milestones.put(name, (nanos - run.start) / 1_000_000.0));
                    value.put("milestones_ms", milestones);
                    Map<String, Object> work = new LinkedHashMap<>();
                    row.work.forEach((name, nanos) -> work.put(name, nanos / 1_000_000.0));
                    value.put("work_wall_ms", work); value.put("iso_visible", row.visible);
                    chunks.add(value); value.put("captures", row.captures);
                    value.put("unchanged_captures", row.unchangedCaptures);
                    value.put("model_refreshes", row.modelRefreshes); value.put("resources_ready", row.resourcesReady);
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("schema", 1); result.put("status", status);
            result.put("mode", run.iso ? "isometry" : "pz3d"); result.put("gridWidth", run.width); result.put("chunks", chunks);
            // Each run-wide time uses zero as "unreached" and is written as null instead of a
            // negative offset.
            result.put("native_all_ms", run.nativeReady == 0 ? null : (run.nativeReady - run.start) / 1_000_000.0);
            result.put("visual_all_ms", run.visualReady == 0 ? null : (run.visualReady - run.start) / 1_000_000.0);
            result.put("settled_ms", run.settledAt == 0 ? null : (run.settledAt - run.start) / 1_000_000.0);
            result.put("native_settled_ms", run.nativeSettled == 0 ? null : (run.nativeSettled - run.start) / 1_000_000.0);
            result.put("loot_pending", run.lootPending);
            result.put("conditions", run.conditions);
            result.put("capture_policy", run.firstCapture && !run.iso ? "initial-before-refresh" : "production");
            result.put("capture_invalidation", "native-object-events");
            result.put("first_coverage_all_ms", run.firstCoverage == 0 ? null : (run.firstCoverage - run.start) / 1_000_000.0);
            result.put("lighting_all_ms", run.lightingReady == 0 ? null : (run.lightingReady - run.start) / 1_000_000.0);
            result.put("required_visual_all_ms",
                    run.requiredVisualReady == 0 ? null : (run.requiredVisualReady - run.start) / 1_000_000.0);
            result.put("required_lighting_all_ms",
                    run.requiredLightingReady == 0 ? null : (run.requiredLightingReady - run.start) / 1_000_000.0);
            result.put("resource_ready_chunks", run.rows.values().stream().filter(row -> row.resourcesReady).count());
            result.put("semantics", "First-passage milestones relative to arm before native teleport. Native=attached data; iso=visible levels clean; pz3d=coherent spatial wave submitted to GL, not GPU completion. Lighting=first full-coverage render with lamp, sun and tree-bake queues ready. Required visuals also require resident requests of target native chunks and matching displayed revisions; required lighting adds those same queues. Settled uses required lighting. Extra building chunks outside the target grid are excluded. Later refreshes do not reset first readiness. One second of observation follows readiness and includes the 280ms coverage fade. Stages overlap; do not sum wall intervals. Cold means absent from SharedChunks, not OS/process caches. Initial spawn is not measured. Fixed time; initial lighting remains enabled.");
            // Build identity comes from system properties and defaults to "unknown" when they are
            // unset.
            result.put("sourceCommit", System.getProperty("modstudio.scenario.pz3d.commit", "unknown"));
            result.put("jarSha256", System.getProperty("modstudio.scenario.pz3d.jarSha256", "unknown"));
            Map<String, Object> stages = new LinkedHashMap<>();
            synchronized (run) {
            // Each stage's total and maximum convert from nanoseconds to milliseconds; the count
            // stays a raw number.
            run.totals.forEach((name, value) -> stages.put(name, Map.of(
                    "count", value[0], "total_ms", value[1] / 1_000_000.0, "max_ms", value[2] / 1_000_000.0)));
            }
            result.put("stage_wall", stages);
            Files.writeString(run.output.resolve("result.json"), CardJson.write(result));
        } catch (Exception error) {
            // The wrapped exception fails the future, which finish later rethrows through join.
            throw new CompletionException(error);
        }
    }

    /**
     * Static-only holder; no instances are created.
     */
    private ChunkBenchmark() {}
}
