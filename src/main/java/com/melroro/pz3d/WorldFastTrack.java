/*
 * Runs a staged, session-scoped loader for prepared world data and keeps track of how the first
 * destination frame is presented. `poll` moves a string state machine forward, in this order:
 * index the source package or menu-prepared map atlas, wait for model cards, prepare CPU resources
 * on a worker pool, then stage GPU uploads in slices on the render context. After that it
 * optionally installs a whole-map lamp index, and then reports "ready". Once ready, `enter`,
 * `teleport` and `beginLoading` start a destination through `beginDestination`, which resets the
 * presentation fields and starts the mirror's initial load. The render hooks (`initialScene`,
 * `rendering`, `drawn`, `afterSwap`, `loadingDrawn`) then report when near, far and complete
 * frames reach the screen. `close` increments `generation`, and every asynchronous task or upload
 * step compares its captured value against it, so results from an older session are dropped.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;

import zombie.ZomboidFileSystem;
import zombie.core.Core;
import zombie.core.opengl.RenderThread;

/** Coordinates prepared CPU work and resident renderer resources for one session. */
final class WorldFastTrack {
    /**
     * Loaded package index: `names` is the source name dictionary; `keys` lists chunk keys only
     * for a plain source pack and is empty for an atlas; `atlas` is null for a plain pack; `far`
     * is null when no distant profile exists.
     */
    private record Index(Set<String> names, Set<WorldStream.Key> keys,
                         FarIndex far, WorldSourceAtlas atlas) {
    }

    /** Moving footprint result; the source input is capped before use. */
    record FootprintBatch(PreparedVisualPlan.Result visuals,
                          Map<WorldStream.Key, List<WorldSource>> sources,
                          long generation, int newKeys) {
        /**
         * Copies the source map into an immutable map and rejects oversized input, so a batch
         * never carries more than 128 keys or 65,536 sources in total. The count is a long so
         * summing many list sizes cannot overflow an int.
         */
        FootprintBatch {
            Map<WorldStream.Key, List<WorldSource>> bounded = Map.copyOf(sources);
            long count = 0;
            for (List<WorldSource> list : bounded.values()) {
                count += list.size();
            }
            // Example: 128 keys with 600 sources each gives 76,800, which is above 65,536 and
            // throws; 129 keys throws whatever their sizes.
            if (bounded.size() > 128 || count > 65_536L) {
                throw new IllegalArgumentException("Moving input bound exceeded");
            }
            // Reassigning the parameter in the compact constructor makes the stored component the
            // bounded copy rather than the caller's map.
            sources = bounded;
        }
    }

    /**
     * `completeMap` true means the far pack covers every cell, so `beginDestination` skips its
     * per-cell coverage check.
     */
    private record FarIndex(Path path, String recipe, Set<UtilityMap.Cell> cells,
                            boolean completeMap) {
    }

    /**
     * Hands out the atlas only when indexing has finished and the caller's catalog equals the one
     * this session captured; otherwise it returns null.
     */
    static WorldSourceAtlas sources(UtilityMap.Catalog expected) {
        Index loaded = index;
        return loaded == null || !Objects.equals(catalog, expected)
                ? null : loaded.atlas;
    }

    /**
     * Returns false without side effects when there is no index, no far profile or no captured
     * catalog; otherwise starts the distant world from the indexed far pack and returns true.
     */
    static boolean beginDistant(float worldX, float worldY) {
        Index loaded = index;
        if (loaded == null || loaded.far == null || catalog == null) {
            return false;
        }
        FarIndex map = loaded.far;
        DistantWorld.beginPrepared(worldX, worldY, catalog,
                map.path, map.recipe, map.completeMap);
        return true;
    }

    /**
     * Absolute path of the source package; null means no session is configured, which makes the
     * next `poll` configure one.
     */
    private static Path file;
    private static String recipe;
    private static Future<Index> indexFuture;
    private static Future<PreparedWorldResources> resourcesFuture;
    /**
     * Volatile because `CommonUpload.step` reads it on the render context to choose between
     * "ready" and "lamp-index".
     */
    private static volatile Future<WorldLampAtlas.Prepared> lampFuture;
    private static Index index;
    private static UtilityMap.Catalog catalog;
    private static WorldSession.Catalogs catalogs;
    private static PreparedWorldResources resources;
    /**
     * Published from the render context once GPU staging and renderer setup have both finished;
     * `close` takes it and releases it on the render context.
     */
    private static volatile PreparedWorldResources.Residency residency;
    private static CommonUpload commonUpload;
    /**
     * Replaced as a whole snapshot rather than mutated, so readers on other threads always see a
     * complete value.
     */
    private static volatile PreparationProgress progress = new PreparationProgress("Catalog");
    /**
     * One of "disabled", "indexing", "map-preparation", "catalog", "resources", "gpu-resources",
     * "lamp-index", "ready" or "error: …"; `poll`, `waiting` and the destination entry points all
     * branch on these exact strings.
     */
    private static volatile String state = "disabled";
    /**
     * Session counter, incremented only in `close`. Workers, progress sinks and uploads capture it
     * and treat a later mismatch as cancellation.
     */
    private static volatile long generation;
    /**
     * Last nonzero key passed to `enter`, so repeated calls with the same key start at most one
     * destination.
     */
    private static long lastEnterKey;
    private static long startNanos;
    /**
     * `System.nanoTime()` when the current destination began; 0 means no destination is active,
     * which disables phase logging and `initialFrame`.
     */
    private static volatile long destinationTime;
    /**
     * Lowest scene version counted as the destination's scene. `Long.MAX_VALUE` keeps
     * `initialFrame` false until `initialScene` or `enter` lowers it.
     */
    private static volatile long minSceneVersion = Long.MAX_VALUE;
    private static volatile boolean presented;
    private static volatile boolean farReady;
    private static volatile boolean farPresented;
    private static volatile WorldLoadPresentation presentation;
    private static volatile Destination destination;
    /**
     * Phase names already logged for the current destination; `Set.add` returning false suppresses
     * repeats, and the set is cleared whenever a destination starts.
     */
    private static final Set<String> loggedPhases = ConcurrentHashMap.newKeySet();
    /**
     * Cached pool of daemon threads, so pending preparation work does not keep the JVM alive on
     * exit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "pz3d-common-resources");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Scene version at which the loading destination was first fully drawn; 0 means not yet ready.
     */
    private static volatile long loadingReadyVersion;
    /**
     * `destinationTime` of the destination started by `beginLoading`; `loadingDrawn` and `enter`
     * compare it with the current value to reject stale frames.
     */
    private static volatile long loadingStartTime;
    private static float loadingX;
    private static float loadingY;
    private static float loadingZ;

    /**
     * Closes any previous session, then submits background indexing of the given package; `poll`
     * collects the result. Validation runs first, so a bad argument throws before the current
     * session is torn down.
     */
    static void configure(String path, String expectedRecipe) {
        if (path == null || path.isBlank()) {
            throw new IllegalArgumentException("A prepared source package is required");
        }
        Path source = Path.of(path).toAbsolutePath().normalize();
        // A file named exactly "atlas.pza" is treated as a source atlas, which may omit the
        // recipe; any other file is a plain pack and needs one.
        boolean atlas = source.getFileName().toString().equals("atlas.pza");
        if (!atlas && (expectedRecipe == null || expectedRecipe.isBlank())) {
            throw new IllegalArgumentException("A prepared source recipe is required");
        }
        if (!Files.isRegularFile(source)) {
            throw new IllegalArgumentException("Prepared source package is unavailable");
        }
        // Must run before the new fields are set, because `close` nulls `file` and `recipe` and
        // increments `generation`.
        close();
        startNanos = System.nanoTime();
        file = source;
        recipe = expectedRecipe;
        state = "indexing";
        // The distant-pack properties are read on the calling thread and captured by the task;
        // both must be set for a far profile to be indexed.
        String farPack = System.getProperty("pz3d.fastTrack.distantPack");
        String farRecipe = System.getProperty("pz3d.fastTrack.distantRecipe");
        indexFuture = executor.submit(() -> {
            FarIndex farIndex = null;
            if (farPack != null && farRecipe != null) {
                // The pack is opened only to copy its cell set and is closed when the block ends;
                // the index keeps just the path and recipe for later reopening.
                try (DistantWorldPack pack = DistantWorldPack.open(Path.of(farPack), farRecipe)) {
                    farIndex = new FarIndex(Path.of(farPack), farRecipe, Set.copyOf(pack.cells()), false);
                }
            }
            if (atlas) {
                WorldSourceAtlas loaded = WorldSourceAtlas.open(source);
                // For an atlas the recipe is optional, but if one is given it must match the
                // atlas's recorded recipe exactly.
                if (expectedRecipe != null && !expectedRecipe.isBlank()
                        && !expectedRecipe.equals(loaded.recipe)) {
                    throw new IOException("Source atlas recipe mismatch");
                }
                // The far pack counts as complete only when its cell set equals the atlas's cells
                // exactly; a subset or superset stays partial and is checked per destination.
                if (farIndex != null && farIndex.cells.equals(loaded.cells())) {
                    farIndex = new FarIndex(farIndex.path, farIndex.recipe, farIndex.cells, true);
                }
                return new Index(loaded.names, Set.of(), farIndex, loaded);
            }
            // Plain packs enumerate their keys here, because without an atlas `beginDestination`
            // may only load keys the pack contains.
            try (WorldSourcePack loaded = WorldSourcePack.open(source, expectedRecipe)) {
                return new Index(loaded.dictionary(), Set.copyOf(loaded.keys()), farIndex, null);
            }
        });
    }

    /**
     * Fallback when no package is configured: builds the map atlas in the cache from the currently
     * captured catalog. The catalog is fixed here, so `sources` only returns the atlas for the
     * same catalog. A far profile from map preparation is always marked complete.
     */
    private static void startMapPreparation() {
        close();
        startNanos = System.nanoTime();
        catalog = UtilityMap.Catalog.capture();
        UtilityMap.Catalog preparedCatalog = catalog;
        file = Path.of(ZomboidFileSystem.instance.getCacheDir(), "pz3d", "fast-track")
                .resolve("map/atlas.pza");
        state = "map-preparation";
        boolean farEnabled = QualitySettings.current.scenery();
        Consumer<PreparationProgress> preparationProgress = progressSink();
        preparationProgress.accept(new PreparationProgress("Map"));
        // `thenApply` turns the map result into an `Index` with no key set, taking the atlas's
        // name dictionary and an optional complete far profile.
        indexFuture = MenuPreparation.admit(preparedCatalog, farEnabled)
                .thenApply(mapResult -> new Index(mapResult.atlas().names, Set.of(),
                        mapResult.distant() == null ? null : new FarIndex(
                                mapResult.distant().path(), mapResult.distant().recipe(),
                                mapResult.distant().cells(), true),
                        mapResult.atlas()));
    }

    /**
     * Called repeatedly. Each call advances whatever stages are finished, and several may complete
     * in one call: index done, then catalog, then resource submission. After adopting resources it
     * returns, so the first upload step is scheduled on a later call. Any exception moves the
     * state to "error: …", which stops `waiting`.
     */
    static void poll(WorldMirror mirror) {
        try {
            if (file == null) {
                // The source-atlas property takes precedence; the source-pack property is used
                // only as its default when the atlas property is absent.
                String configuredAtlas = System.getProperty("pz3d.fastTrack.sourceAtlas",
                        System.getProperty("pz3d.fastTrack.sourcePack"));
                String configuredRecipe = System.getProperty("pz3d.fastTrack.sourceRecipe");
                if (configuredAtlas == null) {
                    startMapPreparation();
                } else {
                    configure(configuredAtlas, configuredRecipe);
                }
            }
            // While the menu is still preparing the map, progress mirrors the menu's own progress
            // snapshot.
            if (state.equals("map-preparation") && indexFuture != null && !indexFuture.isDone()) {
                progress = MenuPreparation.progress();
            }
            if (indexFuture != null && indexFuture.isDone()) {
                // `get` rethrows a worker failure as `ExecutionException`, which the catch block
                // unwraps before reporting.
                index = indexFuture.get();
                indexFuture = null;
                state = "catalog";
                progress = new PreparationProgress("Catalog");
            }
            // This block runs again on every poll until every model card pack has finished loading
            // and binding; only then is the resource request captured.
            if (state.equals("catalog")) {
                // Wait until every model card pack is loaded and bound.
                if (ModelCards.catalog().stream()
                        .anyMatch(pack -> pack.pending != null || pack.needsBinding)) {
                    return;
                }
                // A catalog already captured by map preparation is kept, so the catalog that
                // `sources` compares against stays the one the atlas was built from.
                if (catalog == null) {
                    catalog = UtilityMap.Catalog.capture();
                }
                catalogs = new WorldSession.Catalogs(catalog,
                        SavedBuildingChunk.Dictionary.capture());
                mirror.prepareInitialResources(catalogs);
                // The request and the other inputs below are captured on the polling thread; the
                // worker only consumes these captured values and futures.
                PreparedWorldResources.Request requested = PreparedWorldResources.capture(
                        index.names, index.atlas == null ? null : index.atlas.exteriorUsage);
                Path cache = Path.of(ZomboidFileSystem.instance.getCacheDir(), "pz3d", "fast-track");
                boolean farEnabled = QualitySettings.current.scenery();
                var walls = WallSignPreparation.admit();
                var trees = MenuCommonResources.request(farEnabled);
                var inheritedMenu = MenuPreparation.finishResources();
                var nativeInputs = MenuResourcePreparation.capture(null);
                Consumer<PreparationProgress> preparationProgress = progressSink();
                // Set before submitting, so the next poll no longer matches "catalog" and never
                // submits a second resource task.
                state = "resources";
                // Worker order: install wall signs, wait for menu resource preparation, wait for
                // trees, save the native snapshot, then prepare. A failed snapshot save is only
                // logged. Prepare uses half the processors, at least one: 8 cores give 4, 1 core
                // gives max(1, 0) = 1.
                resourcesFuture = executor.submit(() -> {
                    preparationProgress.accept(new PreparationProgress("NativeBuild"));
                    WallSigns.install(walls.get());
                    // Wait for the menu's resource preparation to finish.
                    inheritedMenu.get();
                    preparationProgress.accept(new PreparationProgress("Trees"));
                    trees.get();
                    try {
                        NativeSurfaceReplay.remember(cache, nativeInputs, requested.nativeSurfaces());
                    } catch (IOException error) {
                        System.err.println("[pz3d] Native menu snapshot not saved: " + error.getMessage());
                    }
                    return PreparedWorldResources.prepare(requested, cache,
                            Math.max(1, Runtime.getRuntime().availableProcessors() / 2),
                            preparationProgress);
                });
            }
            if (resourcesFuture != null && resourcesFuture.isDone()) {
                PreparedWorldResources ready = resourcesFuture.get();
                resourcesFuture = null;
                // A false result means the catalogs changed while preparation ran, so the prepared
                // data is rejected rather than adopted.
                if (!ready.adopt(ready)) {
                    throw new IllegalStateException("Resource catalog changed during preparation");
                }
                resources = ready;
                // Menu-side resource data is released once world resources are adopted.
                MenuResourceData.clear();
                System.out.println("[pz3d] Prepared CPU resources cpu_ms="
                        + ready.nanos / 1_000_000.0
                        + " native=" + ready.nativeCount + " skipped=" + ready.skipped
                        + ready.diagnostics());
                // The whole-map lamp index needs an atlas. A non-null `lampFuture` makes the
                // finished upload enter "lamp-index" instead of "ready".
                if (index.atlas != null) {
                    lampFuture = prepareWholeLamps();
                }
                state = "gpu-resources";
                progress = new PreparationProgress("Gpu");
                // Returning right after creating the upload means the first GPU step is scheduled
                // on the next poll.
                commonUpload = new CommonUpload(ready, mirror.scene());
                return;
            }
            // The volatile field is read once, so the checks below all use the same future even if
            // `close` clears the field meanwhile.
            var pendingLamps = lampFuture;
            if (pendingLamps != null && state.equals("lamp-index")) {
                progress = LampIndexExperiment.preparation();
            }
            // Lamps are installed as soon as they finish, even during "gpu-resources"; the state
            // changes here only in "lamp-index". If lamps finish first, `lampFuture` is null by
            // the time the upload completes, so it goes straight to "ready".
            if (pendingLamps != null && pendingLamps.isDone()) {
                LampIndexedLighting.install(pendingLamps.get().index());
                lampFuture = null;
                if (state.equals("lamp-index")) {
                    state = "ready";
                    progress = new PreparationProgress("Ready");
                }
            }
            CommonUpload upload = commonUpload;
            if (upload != null) {
                // Each poll schedules one upload step on the render context; the step object stays
                // in `commonUpload` until it completes or fails.
                RenderThread.invokeOnRenderContext(upload::step);
            }
        } catch (Exception error) {
            // Unwraps `ExecutionException` so the status shows the worker's own failure rather
            // than the wrapper.
            reportError(error instanceof ExecutionException
                    && error.getCause() != null ? error.getCause() : error);
            // The futures are dropped, so later polls do not call `get` again on a failed task;
            // the error state persists until `close` or `configure`.
            indexFuture = null;
            resourcesFuture = null;
        }
    }

    /** Records the failure in the status and logs it. */
    private static void reportError(Throwable error) {
        state = "error: " + error;
        System.err.println("[pz3d] Prepared loading " + state);
        error.printStackTrace();
    }

    /**
     * Render-context upload job: each `step` stages up to four batches, and the step after staging
     * is complete runs renderer setup and publishes the residency. It captures `generation` when
     * created, so a step scheduled before `close` does nothing.
     */
    private static final class CommonUpload {
        final long expected = generation;
        final long gpuStart = System.nanoTime();
        final PreparedWorldResources ready;
        final WorldMirror.Scene scene;
        PreparedWorldResources.Residency lease;
        long transferred;
        long transferEnd;
        int batches;
        boolean complete;

        CommonUpload(PreparedWorldResources ready, WorldMirror.Scene scene) {
            this.ready = ready;
            this.scene = scene;
        }

        void step() {
            if (expected != generation) {
                return;
            }
            // The current unpack buffer binding is saved and restored in `finally`, and pixel
            // state is pushed and popped around the step. Unbinding the buffer and resetting the
            // store parameters gives every staged image tightly packed rows with alignment 1.
            int boundBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
            GraphicsState.pushPixels();
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL12.GL_UNPACK_IMAGE_HEIGHT, 0);
            GL11.glPixelStorei(GL12.GL_UNPACK_SKIP_IMAGES, 0);
            try (SurfaceState renderState = new SurfaceState()) {
                // The lease is created lazily on the first step, so residency objects are built on
                // the render context.
                if (lease == null) {
                    lease = ready.new Residency(scene);
                }
                if (!complete) {
                    // At most four batches per call, stopping early on completion. Each batch gets
                    // a fresh budget whose second argument is 16 << 20, that is 16,777,216.
                    for (int slice = 0; slice < 4 && !complete; slice++) {
                        UploadBudget budget = new UploadBudget(Long.MAX_VALUE >>> 1, 16 << 20);
                        complete = lease.stage(WorldBuffers.shared, budget);
                        transferred += budget.transferred();
                        batches++;
                        // Finish each batch so progress reflects completed GPU work.
                        GL11.glFinish();
                    }
                    progress = new PreparationProgress("Gpu", transferred, 0L);
                    // Logs on every eighth batch and once at completion: batches 8, 16, 24, and
                    // the final one.
                    if (batches % 8 == 0 || complete) {
                        System.out.println("[pz3d] Prepared GPU transfer batches="
                                + batches + " bytes=" + transferred
                                + " texture_bytes=" + ModelTexture.residentBytes()
                                + " elapsed_ms="
                                + (System.nanoTime() - gpuStart) / 1_000_000.0);
                    }
                    if (complete) {
                        transferEnd = System.nanoTime();
                        progress = new PreparationProgress("Renderer");
                    }
                    // Returning here puts renderer setup in the following step, so the transfer
                    // time in `transferEnd` excludes it.
                    return;
                }
                Renderer.prepareCommon(Core.getInstance().getScreenWidth(),
                        Core.getInstance().getScreenHeight(), QualitySettings.current,
                        ImageSettings.current.hdr());
                GL11.glFinish();
                // Held together with `close`'s lock, so a session closed during renderer setup
                // never has its lease published into `residency`.
                synchronized (WorldFastTrack.class) {
                    if (expected != generation) {
                        return;
                    }
                    residency = lease;
                    commonUpload = null;
                    // The lamp future is read at publication time: if it is still pending, the
                    // state becomes "lamp-index" and `poll` finishes the transition.
                    progress = new PreparationProgress(lampFuture == null ? "Ready" : "Lights");
                    state = lampFuture == null ? "ready" : "lamp-index";
                }
                System.out.println("[pz3d] Prepared common resources total_common_ms="
                        + (System.nanoTime() - startNanos) / 1_000_000.0
                        + " cpu_ms=" + ready.nanos / 1_000_000.0
                        + " gpu_common_ms=" + (System.nanoTime() - gpuStart) / 1_000_000.0
                        + " gpu_transfer_ms=" + (transferEnd - gpuStart) / 1_000_000.0
                        + " gpu_setup_ms=" + (System.nanoTime() - transferEnd) / 1_000_000.0
                        + " native=" + ready.nativeCount
                        + " skipped=" + ready.skipped + ready.diagnostics());
            } catch (Throwable error) {
                // Any failure closes the partially staged lease. Only a failure in the current
                // session clears the upload and reports the error; a stale one is dropped
                // silently.
                if (lease != null) {
                    lease.close();
                }
                synchronized (WorldFastTrack.class) {
                    if (expected == generation) {
                        commonUpload = null;
                        reportError(error);
                    }
                }
            } finally {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, boundBuffer);
                GraphicsState.popPixels();
            }
        }
    }

    static boolean waiting() {
        // True only while a session is configured and has neither reached "ready" nor failed.
        return file != null && !state.equals("ready") && !state.startsWith("error:");
    }

    static Map<String, Object> modelMemory(WorldMirror.Scene scene, float x, float y) {
        // Before resources are adopted it returns a single "ready"=false entry instead of querying
        // resources.
        return resources == null
                ? Map.of("ready", false)
                : resources.modelMemory(scene, x, y);
    }

    static String status() {
        return state;
    }

    /** Latest preparation progress snapshot. */
    static PreparationProgress progress() {
        return progress;
    }

    /** Progress updates from a stale session are ignored. */
    private static Consumer<PreparationProgress> progressSink() {
        long session = generation;
        return next -> {
            if (session == generation) {
                progress = next;
            }
        };
    }

    /** True while the initial destination scene has not yet been presented. */
    static boolean initialFrame(WorldMirror.Scene scene) {
        // `minSceneVersion` stays at `Long.MAX_VALUE` until `initialScene`, so this is false
        // before the destination's scene exists and after presentation.
        return destinationTime != 0L && !presented
                && scene.version() >= minSceneVersion;
    }

    /** True while optional work should wait for the first destination frame. */
    static boolean deferOptionalWork() {
        // Unlike `initialFrame`, this does not look at scene versions, and it stops deferring once
        // the main path has failed or the world loader is preparing a scene.
        return destinationTime != 0L && !presented
                && !Main.failed() && !WorldLoading.scenePreparing();
    }

    static long destination() {
        return destinationTime;
    }

    /**
     * Ignores a call whose start time is 0 or belongs to an earlier destination. Otherwise it sets
     * the scene version from which `initialFrame` turns true and passes it to the presentation.
     */
    static synchronized void initialScene(long startTime, WorldMirror.Scene scene,
                                          long loadNanos, long buildNanos, int skipped) {
        if (startTime == 0L || startTime != destinationTime) {
            return;
        }
        minSceneVersion = scene.version();
        var current = presentation;
        if (current != null) {
            current.scene(scene.version());
        }
        System.out.println("[pz3d] Prepared initial scene read_resolve_ms="
                + loadNanos / 1_000_000.0
                + " build_ms=" + buildNanos / 1_000_000.0
                + " skipped=" + skipped + " elapsed_ms="
                + (System.nanoTime() - destinationTime) / 1_000_000.0);
    }

    static void phase(String name) {
        // Logs each phase name at most once per destination, and only before the first frame has
        // been presented.
        logPhase(name, System.nanoTime());
    }

    static void phase(WorldMirror.Scene scene, String name) {
        // Scene-scoped variant: logs only when the scene counts as the destination's initial
        // frame.
        if (initialFrame(scene))
            phase(name);
    }

    /**
     * Elapsed time is clamped at zero: a `now` captured before the destination started logs 0.0
     * instead of a negative value.
     */
    private static void logPhase(String name, long now) {
        long startTime = destinationTime;
        if (startTime != 0L && !presented && loggedPhases.add(name)) {
            System.out.println("[pz3d] Prepared phase=" + name
                    + " elapsed_ms="
                    + Math.max(0L, now - startTime) / 1_000_000.0);
        }
    }

    /**
     * Logs the render start and initialization phases using the caller's timestamps, then opens a
     * presentation frame for the scene version; it returns null when no presentation is active.
     */
    static WorldLoadPresentation.Frame rendering(WorldMirror.Scene scene,
                                                 long renderStart, long initialized) {
        if (initialFrame(scene)) {
            logPhase("render_start", renderStart);
            logPhase("render_initialized", initialized);
        }
        var current = presentation;
        return current == null ? null : current.beginFrame(scene.version());
    }

    /**
     * Logs lighting state once per destination, only during the initial frame; the "lighting" key
     * shares the phase set, so a destination reset clears it.
     */
    static void lighting(WorldMirror.Scene scene, int sources) {
        if (initialFrame(scene) && loggedPhases.add("lighting")) {
            System.out.println("[pz3d] Prepared initial lighting elapsed_ms="
                    + (System.nanoTime() - destinationTime) / 1_000_000.0
                    + " lights=" + sources + " lamp_pending="
                    + PointShadows.pending + " sun_pending="
                    + (ShadowMap.pinnedSun() != null));
        }
    }

    /**
     * Unlike the phase hooks, this has no once-only guard: it logs on every call for scene
     * versions at or above the destination's scene.
     */
    static void uploaded(WorldMirror.Scene scene, long preparation,
                         long slices, long bytes) {
        if (destinationTime == 0L || scene.version() < minSceneVersion)
            return;
        System.out.println("[pz3d] Prepared scene resident elapsed_ms="
                + (System.nanoTime() - destinationTime) / 1_000_000.0
                + " work_ms=" + preparation / 1_000_000.0
                + " slices=" + slices
                + " bytes=" + bytes);
    }

    /**
     * Ignores frames from another presentation or another scene version. It forces `glFinish`
     * while the near frame is unpresented, or when far is drawn and is either unpresented or has
     * all other parts ready, so only finished GPU work is recorded.
     */
    static void drawn(WorldMirror.Scene scene, WorldLoadPresentation.Frame frame,
                      boolean farRequested, boolean trees) {
        if (frame == null || frame.owner() != presentation
                || frame.version() != scene.version()) {
            return;
        }
        boolean farDrawn = farReady && farRequested && DistantWorld.preparedReady();
        boolean terrain = StreamFade.fullyVisible(scene, frame.owner().keys);
        boolean instances = TreeRenderer.preparedReady(scene);
        if (!presented || (farDrawn && (!farPresented || (terrain
                && instances && trees)))) {
            GL11.glFinish();
        }
        synchronized (WorldFastTrack.class) {
            // Rechecked under the lock because `enter`, `beginDestination` or `close` may replace
            // the presentation during `glFinish`.
            if (frame.owner() != presentation) {
                return;
            }
            frame.owner().drawn(frame, terrain, instances, trees, farDrawn);
            if (!presented) {
                phase("render_complete");
            }
        }
    }

    /**
     * Synchronized with the destination entry points so the presentation cannot be swapped
     * mid-result. A null result means this swap completed no milestone.
     */
    static synchronized void afterSwap() {
        var current = presentation;
        if (current == null) {
            return;
        }
        WorldLoadPresentation.Result result = current.swapped(System.nanoTime());
        if (result == null) {
            return;
        }
        String profile = " full_profile_ready=" + result.full()
                + " profile=prepared-exterior-v1"
                + " waiting=" + result.waiting();
        // The near milestone sets `presented`, which stops phase logging and `initialFrame` for
        // this destination.
        if (result.near()) {
            presented = true;
            System.out.println("[pz3d] Prepared initial world frame presented_ms="
                    + result.nanos() / 1_000_000.0
                    + " version=" + result.version()
                    + profile);
        }
        if (result.far()) {
            farPresented = true;
            System.out.println("[pz3d] Prepared initial near+far frame presented_ms="
                    + result.nanos() / 1_000_000.0
                    + profile);
        }
        if (result.full()) {
            System.out.println("[pz3d] Prepared complete profile presented_ms="
                    + result.nanos() / 1_000_000.0
                    + " version=" + result.version()
                    + profile);
        }
        // Without a far profile, the presentation ends once the near frame is presented.
        if (result.near() && !farReady) {
            // When a far profile was started, the presentation is kept after the near frame so the
            // far and complete milestones can still be reported.
            presentation = null;
        }
    }

    /**
     * Starts a background loading destination and records its position and start time, so `enter`
     * can later adopt it without rebuilding. Throws unless the state is "ready".
     */
    static void beginLoading(WorldMirror mirror, float x, float y, float z) {
        if (!state.equals("ready")) {
            throw new IllegalStateException("Common resources are not ready");
        }
        beginDestination(mirror, x, y, z);
        loadingX = x;
        loadingY = y;
        loadingZ = z;
        loadingStartTime = destinationTime;
    }

    static boolean loadingReady(long startTime) {
        // True only for the loading destination identified by `startTime`, and only after
        // `loadingDrawn` has recorded a version.
        return startTime != 0L && loadingStartTime == startTime
                && loadingReadyVersion != 0L;
    }

    /**
     * Records the first scene version at which the loading destination is fully drawn: terrain
     * visible, tree instances ready, trees drawn, and far drawn unless scenery is off.
     */
    static void loadingDrawn(WorldMirror.Scene scene, WorldLoadPresentation.Frame frame,
                             boolean farRequested, boolean trees) {
        if (frame == null || frame.owner() != presentation
                || frame.version() != scene.version()
                || loadingStartTime != destinationTime) {
            return;
        }
        boolean terrain = StreamFade.fullyVisible(scene, frame.owner().keys);
        boolean instances = TreeRenderer.preparedReady(scene);
        boolean far = !QualitySettings.current.scenery()
                || (farReady && farRequested && DistantWorld.preparedReady());
        // Checks that need no lock fail fast before `glFinish`, so incomplete frames do not stall
        // the GPU.
        if (!terrain || !instances || !trees || !far) {
            return;
        }
        GL11.glFinish();
        synchronized (WorldFastTrack.class) {
            // Rechecked under the lock: a replaced presentation, a newer destination or an already
            // recorded version leaves the first recorded version in place.
            if (frame.owner() != presentation
                    || loadingStartTime != destinationTime
                    || loadingReadyVersion != 0L) {
                return;
            }
            loadingReadyVersion = scene.version();
            System.out.println("[pz3d] Loading destination ready version="
                    + scene.version() + " geometry=true materials=true lighting=true"
                    + " far=" + far + " prepare_ms="
                    + (System.nanoTime() - destinationTime) / 1_000_000.0);
        }
    }

    /**
     * Treats positions within half a tile of each other, on the same level and
     * in the same 8-tile cell, as the same loading region.
     */
    static boolean sameLoadingRegion(float x, float y, float z,
                                     float loadedX, float loadedY, float loadedZ) {
        // Both bounds must hold. Example: x = 7.8 and loadedX = 8.1 differ by 0.3, yet
        // floor(7.8/8) = 0 and floor(8.1/8) = 1, so the result is false.
        return Math.abs(x - loadedX) < 0.5f && Math.abs(y - loadedY) < 0.5f
                && Math.abs(z - loadedZ) < 0.01f
                && (int) Math.floor(x / 8.0f)
                == (int) Math.floor(loadedX / 8.0f)
                && (int) Math.floor(y / 8.0f)
                == (int) Math.floor(loadedY / 8.0f);
    }

    /**
     * Acts only for a nonzero key that differs from the last one while the state is "ready".
     * Returns true only when this call changed `destinationTime`, so a repeated key or a
     * destination outside the package returns false.
     */
    static boolean enter(WorldMirror mirror, float x, float y, float z, long key) {
        long startTime = destinationTime;
        if (key != 0L && key != lastEnterKey && state.equals("ready")) {
            lastEnterKey = key;
            // A ready loading destination at the same region is adopted: the presentation is
            // rebuilt around the same keys and the current scene version, and no reload happens.
            if (loadingReady(loadingStartTime)
                    && sameLoadingRegion(x, y, z, loadingX, loadingY, loadingZ)) {
                synchronized (WorldFastTrack.class) {
                    Set<WorldStream.Key> keys = presentation.keys;
                    destinationTime = System.nanoTime();
                    minSceneVersion = mirror.scene().version();
                    farPresented = false;
                    presented = false;
                    loggedPhases.clear();
                    presentation = new WorldLoadPresentation(destinationTime, keys);
                    presentation.scene(minSceneVersion);
                    // Clearing both loading fields means the adopted destination cannot be adopted
                    // a second time.
                    loadingReadyVersion = 0L;
                    loadingStartTime = 0L;
                }
                System.out.println("[pz3d] Loading destination adopted without rebuild version="
                        + minSceneVersion);
            } else {
                beginDestination(mirror, x, y, z);
            }
        }
        return destinationTime != startTime;
    }

    /** True when both positions are finite and fall in the same 8-tile chunk and level. */
    static boolean sameTeleportFootprint(float x, float y, float z,
                                         float retainedX, float retainedY,
                                         float retainedZ) {
        // Non-finite coordinates always fail. `floorDiv` after `floor` keeps negative positions in
        // their own chunk: x = -0.5 floors to -1 and lands in chunk -1, while x = 0.5 lands in
        // chunk 0.
        return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)
                && Float.isFinite(retainedX) && Float.isFinite(retainedY)
                && Float.isFinite(retainedZ)
                && Math.floorDiv((int) Math.floor(x), 8)
                == Math.floorDiv((int) Math.floor(retainedX), 8)
                && Math.floorDiv((int) Math.floor(y), 8)
                == Math.floorDiv((int) Math.floor(retainedY), 8)
                && PositionBridge.level(z) == PositionBridge.level(retainedZ);
    }

    /**
     * True when the recorded destination still belongs to this mirror, session
     * and source owner and covers the same footprint.
     */
    static boolean retainsDestination(WorldMirror mirror, float x, float y, float z) {
        Destination recorded = destination;
        return recorded != null && recorded.world == mirror
                && recorded.epoch == generation
                && recorded.sourceOwner != null
                && recorded.sourceOwner == mirror.preparedSourceOwner()
                && mirror.started() && !Main.failed()
                && sameTeleportFootprint(recorded.x, recorded.y, recorded.z, x, y, z);
    }

    /**
     * Does nothing until "ready". It either keeps the current destination or starts a new one, and
     * in both cases it then prepares the destination view.
     */
    static void teleport(WorldMirror mirror, float x, float y, float z) {
        if (!state.equals("ready")) {
            return;
        }
        if (retainsDestination(mirror, x, y, z)) {
            ScenarioDiagnostics.event("prepared-destination-retained",
                    "x=" + x + " y=" + y + " z=" + z
                            + " unchanged owner, resource generation and source footprint");
        } else {
            beginDestination(mirror, x, y, z);
        }
        Main.prepareDestinationView();
    }

    /**
     * `epoch` is the generation when the destination started; `sourceOwner` is the mirror's
     * prepared source owner at that time.
     */
    private record Destination(WorldMirror world, float x, float y, float z,
                               long epoch, Object sourceOwner) {
    }

    /**
     * Loads a square footprint around (x, y) and resets all presentation tracking. The key range
     * spans floor(x) - 64 to floor(x) + 64, which is exactly 16 cells apart, so it always covers
     * 17 × 17 = 289 keys. For x = 100 that is keys 4 through 20.
     */
    private static void beginDestination(WorldMirror mirror, float x, float y, float z) {
        // Cleared first, so a pending loading destination is invalidated even if this method then
        // returns early.
        loadingReadyVersion = 0L;
        loadingStartTime = 0L;
        int startX = Math.floorDiv((int) Math.floor(x) - 64, 8);
        int endX = Math.floorDiv((int) Math.floor(x) + 64, 8);
        int startY = Math.floorDiv((int) Math.floor(y) - 64, 8);
        int endY = Math.floorDiv((int) Math.floor(y) + 64, 8);
        ArrayList<WorldStream.Key> initial = new ArrayList<>();
        for (int ky = startY; ky <= endY; ky++) {
            for (int kx = startX; kx <= endX; kx++) {
                WorldStream.Key key = new WorldStream.Key(kx, ky);
                // Without an atlas, every key must be present in the source pack.
                if (index.atlas == null && !index.keys.contains(key)) {
                    System.out.println("[pz3d] Prepared destination outside package: " + key);
                    // Returning here leaves the previous destination, presentation and mirror
                    // untouched.
                    return;
                }
                initial.add(key);
            }
        }
        // Copied into locals so the loader lambda keeps this session's inputs even if the fields
        // are cleared later.
        Path source = file;
        String expectedRecipe = recipe;
        PreparedVisualPlan visuals = resources.visuals;
        WorldSourceAtlas atlas = index.atlas;
        // `minSceneVersion` returns to `Long.MAX_VALUE`, so no scene counts as the initial frame
        // until `initialScene` reports the new one.
        synchronized (WorldFastTrack.class) {
            destination = null;
            minSceneVersion = Long.MAX_VALUE;
            farReady = false;
            farPresented = false;
            presented = false;
            loggedPhases.clear();
            destinationTime = System.nanoTime();
            presentation = new WorldLoadPresentation(destinationTime, Set.copyOf(initial));
        }
        FarIndex far = index.far;
        if (far != null && QualitySettings.current.scenery()) {
            // The far window is an 8 × 8 block of 256-tile cells starting 1024 tiles before the
            // position. For x = 3000: (3000 - 1024) / 256 = 7.71, which floors to 7, so cells 7
            // through 14 are checked.
            int cellX = (int) Math.floor((x - 1024) / 256);
            int cellY = (int) Math.floor((y - 1024) / 256);
            boolean covered = true;
            if (!far.completeMap) {
                for (int py = cellY; py < cellY + 8; py++) {
                    for (int px = cellX; px < cellX + 8; px++) {
                        covered &= far.cells.contains(new UtilityMap.Cell(px, py));
                    }
                }
            }
            // `farReady` is set only when the far profile actually started; `drawn`,
            // `loadingDrawn` and `afterSwap` depend on it.
            if (covered) {
                FarWorldBridge.beginPrepared(x, y, catalog, far.path,
                        far.recipe, far.completeMap);
                farReady = true;
            } else {
                // The near destination still loads without the far profile.
                System.out.println("[pz3d] Prepared distant destination outside package");
            }
        }
        if (mirror.started()) {
            // The previous destination is released before the new initial load begins.
            mirror.close();
        }
        phase("previous_released");
        // The supplier reads the footprint's sources and resolves visuals. With an atlas it also
        // reads the exterior profile; without one it reopens the plain pack for this read only.
        mirror.beginInitial(x, y, z, () -> {
            long readStart = System.nanoTime();
            Map<WorldStream.Key, List<WorldSource>> chunks;
            WorldExterior exterior = null;
            if (atlas != null) {
                WorldSourceAtlas.Read read = atlas.read(initial);
                chunks = read.chunks();
                exterior = read.exterior();
                System.out.println("[pz3d] Prepared source atlas files=" + read.files()
                        + " index_bytes=" + read.indexBytes()
                        + " payload_bytes=" + read.payloadBytes());
            } else {
                try (WorldSourcePack ready = WorldSourcePack.open(source, expectedRecipe)) {
                    chunks = ready.chunks(initial);
                }
            }
            long resolveStart = System.nanoTime();
            // Resolves with half the processors, at least one, using no existing sources.
            PreparedVisualPlan.Result visual = visuals.resolve(chunks, Map.of(), exterior,
                    Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
            System.out.println("[pz3d] Prepared exterior profile="
                    + (exterior != null) + " sources=" + visual.sources()
                    + " interior_deferred=" + visual.interiorSources()
                    + " placements=" + visual.placements() + " source_read_ms="
                    + (resolveStart - readStart) / 1_000_000.0
                    + " resolve_ms=" + (System.nanoTime() - resolveStart) / 1_000_000.0);
            return visual;
        }, resources.nativeFloors, resources.nativeComponents, catalogs);
        // Recorded after `beginInitial`, so the owner captured is the one the new load uses;
        // `retainsDestination` compares against it.
        destination = new Destination(mirror, x, y, z, generation,
                mirror.preparedSourceOwner());
        phase("worker_started");
        System.out.println("[pz3d] Prepared destination started x=" + x + " y=" + y
                + " blocks=" + initial.size() + " nano=" + destinationTime);
    }

    /**
     * Returns null instead of a future when not ready, when there is no atlas, or for empty or
     * more than 128 keys. The worker resolves single-threaded and, if the session changed or it
     * was interrupted, throws `CancellationException` after resolving instead of returning the
     * result.
     */
    static Future<PreparedVisualPlan.Result> prepareFootprint(Set<WorldStream.Key> keys) {
        if (!state.equals("ready") || resources == null || index == null
                || index.atlas == null || keys.isEmpty() || keys.size() > 128) {
            return null;
        }
        Set<WorldStream.Key> immutableKeys = Set.copyOf(keys);
        WorldSourceAtlas atlas = index.atlas;
        PreparedVisualPlan visuals = resources.visuals;
        long session = generation;
        return executor.submit(() -> {
            long readStart = System.nanoTime();
            WorldSourceAtlas.Read read = atlas.read(immutableKeys);
            long resolveStart = System.nanoTime();
            PreparedVisualPlan.Result result = visuals.resolve(read.chunks(), Map.of(), read.exterior(), 1);
            // The check runs after the work, so a stale result is discarded rather than delivered.
            if (session != generation || Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            if (ScenarioDiagnostics.active()) {
                ScenarioDiagnostics.event("lamp-prepared-read",
                        "keys=" + immutableKeys.size() + " files=" + read.files()
                                + " payloadBytes=" + read.payloadBytes()
                                + " readNs=" + (resolveStart - readStart)
                                + " resolveNs=" + (System.nanoTime() - resolveStart));
            }
            return result;
        });
    }

    /**
     * Reads the whole footprint, reusing the caller's current sources, and
     * resolves visuals only for the moving keys.
     */
    static Future<FootprintBatch> prepareFootprint(Set<WorldStream.Key> footprint,
                                                  Set<WorldStream.Key> moving,
                                                  Map<WorldStream.Key, List<WorldSource>> current,
                                                  long currentGeneration) {
        // `moving` must be non-empty and contained in `footprint`, and the footprint is capped at
        // 128 keys, matching `FootprintBatch`'s key bound.
        if (!state.equals("ready") || resources == null || index == null
                || index.atlas == null || footprint.isEmpty() || footprint.size() > 128
                || moving.isEmpty() || !footprint.containsAll(moving)) {
            return null;
        }
        Set<WorldStream.Key> allKeys = Set.copyOf(footprint);
        Set<WorldStream.Key> changedKeys = Set.copyOf(moving);
        WorldSourceAtlas atlas = index.atlas;
        PreparedVisualPlan visuals = resources.visuals;
        long snapshotGeneration = generation;
        // The caller's sources are reused only when they belong to the current generation.
        Map<WorldStream.Key, List<WorldSource>> accepted = snapshotGeneration == currentGeneration
                ? Map.copyOf(current) : Map.of();
        return executor.submit(() -> {
            long readStart = System.nanoTime();
            // Keys already in `accepted` are supplied by the caller; `additions` counts the
            // returned keys the caller did not supply.
            WorldSourceAtlas.Read read = atlas.read(allKeys, accepted);
            long resolveStart = System.nanoTime();
            int sources = 0;
            int additions = 0;
            for (Map.Entry<WorldStream.Key, List<WorldSource>> entry : read.chunks().entrySet()) {
                sources += entry.getValue().size();
                if (!accepted.containsKey(entry.getKey())) {
                    additions++;
                }
            }
            // Fails before resolving when the total is above 65,536, which is the same source
            // bound `FootprintBatch` enforces.
            if (sources > 65_536)
                throw new IllegalStateException("Prepared moving source bound exceeded");
            // The trailing key set limits resolved output to the moving keys while the whole
            // footprint provides context.
            PreparedVisualPlan.Result result = visuals.resolve(read.chunks(), Map.of(), read.exterior(), 1, changedKeys);
            if (snapshotGeneration != generation || Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            if (ScenarioDiagnostics.active()) {
                ScenarioDiagnostics.event("lamp-moving-read",
                        "keys=" + allKeys.size() + " newKeys=" + additions
                                + " outputs=" + changedKeys.size()
                                + " sources=" + sources
                                + " files=" + read.files()
                                + " payloadBytes=" + read.payloadBytes()
                                + " readNs=" + (resolveStart - readStart)
                                + " resolveNs=" + (System.nanoTime() - resolveStart));
            }
            // The batch carries the snapshot generation, so the caller can pass it back as
            // `currentGeneration` and have its sources reused.
            return new FootprintBatch(result, read.chunks(), snapshotGeneration, additions);
        });
    }

    /**
     * Prepares a cached lamp index from the fixtures of all keys, keeping only
     * the sources that lie in the visible keys.
     */
    static Future<WorldLampIndex.Prepared> prepareLampDistrict(
            Set<WorldStream.Key> allKeys, Set<WorldStream.Key> visibleKeys) {
        // Returns null when not ready, when there is no atlas, for empty visible keys, when
        // visible keys are not all in `allKeys`, or for more than 16,384 keys.
        if (!state.equals("ready") || resources == null || index == null
                || index.atlas == null || visibleKeys.isEmpty()
                || !allKeys.containsAll(visibleKeys)
                || allKeys.size() > 16_384) {
            return null;
        }
        Set<WorldStream.Key> allSnapshot = Set.copyOf(allKeys);
        Set<WorldStream.Key> visibleSnapshot = Set.copyOf(visibleKeys);
        WorldSourceAtlas atlas = index.atlas;
        PreparedVisualPlan visuals = resources.visuals;
        long session = generation;
        // Both key lists are sorted by y, then x, so the cache hash does not depend on set
        // iteration order.
        ArrayList<WorldStream.Key> sortedAll = new ArrayList<>(allSnapshot);
        sortedAll.sort(Comparator.comparingInt(WorldStream.Key::y)
                .thenComparingInt(WorldStream.Key::x));
        ArrayList<WorldStream.Key> sortedVisible = new ArrayList<>(visibleSnapshot);
        sortedVisible.sort(Comparator.comparingInt(WorldStream.Key::y)
                .thenComparingInt(WorldStream.Key::x));
        // The cache name hashes the atlas recipe, the resources' lamp recipe and both sorted key
        // lists; a change in any of them selects a different cache file.
        String cacheRecipe = CardFiles.hash("lamp-district-v1/"
                + atlas.recipe + "/" + resources.lampRecipe
                + "/" + sortedAll + "/" + sortedVisible);
        Path cacheDirectory = Path.of(ZomboidFileSystem.instance.getCacheDir(),
                "pz3d", "fast-track", "lamps");
        return executor.submit(() -> {
            WorldLampIndex.Prepared prepared = WorldLampIndex.prepare(
                    cacheDirectory.resolve(cacheRecipe + ".pzl"), cacheRecipe,
                    () -> {
                        WorldSourceAtlas.Fixtures all = atlas.readFixtures(
                                allSnapshot, visuals.lightContextNames());
                        // Lights are resolved from fixtures of every key, but only sources whose
                        // chunk is visible are kept.
                        List<PreparedLighting.Source> filtered = visuals.resolveLights(all.chunks(), Map.of()).stream()
                                .filter(source -> visibleSnapshot.contains(source.chunk())).toList();
                        System.out.println("[pz3d] Independent lamp input files=" + all.files()
                                + " payload_bytes=" + all.payloadBytes()
                                + " contexts=" + all.chunks().size()
                                + " sources=" + filtered.size());
                        return filtered;
                    });
            if (session != generation || Thread.currentThread().isInterrupted())
                throw new CancellationException();
            System.out.println("[pz3d] Independent lamp index cached=" + prepared.cached()
                    + " sources=" + prepared.index().size()
                    + " bytes=" + prepared.bytes()
                    + " prepare_ms=" + prepared.nanos() / 1_000_000.0);
            return prepared;
        });
    }

    /** Prepares the cached lamp map for every cell of the source atlas. */
    static Future<WorldLampAtlas.Prepared> prepareWholeLamps() {
        // Unlike the other preparers there is no "ready" check: `poll` calls it while adopting
        // resources, before the upload has finished.
        if (resources == null || index == null || index.atlas == null)
            return null;
        WorldSourceAtlas atlas = index.atlas;
        PreparedVisualPlan visuals = resources.visuals;
        long session = generation;
        // The cache name depends only on the atlas recipe and lamp recipe, so every position
        // shares one whole-map cache.
        String cacheRecipe = CardFiles.hash(atlas.recipe + "/"
                + resources.lampRecipe);
        Path cacheDirectory = Path.of(ZomboidFileSystem.instance.getCacheDir(),
                "pz3d", "fast-track", "lamp-map");
        return executor.submit(() -> {
            // Mutable counters the supplier can add to from inside the lambda; they are read only
            // for the log line after preparation.
            LongAdder payload = new LongAdder();
            LongAdder files = new LongAdder();
            LongAdder indexed = new LongAdder();
            Set<String> contextNames = visuals.lightContextNames();
            WorldLampAtlas.Prepared prepared = WorldLampAtlas.prepareWhole(cacheDirectory,
                    cacheRecipe, atlas.cells(), () -> {
                        WorldSourceAtlas.Fixtures all = atlas.readAllFixtures(contextNames,
                                LampIndexExperiment::progress);
                        payload.add(all.payloadBytes());
                        files.add(all.files());
                        indexed.add(all.indexedFiles());
                        return visuals.resolveLights(all.chunks(), Map.of());
                    }, LampIndexExperiment::progress);
            if (session != generation || Thread.currentThread().isInterrupted())
                throw new CancellationException();
            System.out.println("[pz3d] Independent whole lamp map sources="
                    + prepared.index().size()
                    + " cells=" + prepared.cells()
                    + " rebuilt=" + prepared.rebuilt()
                    + " bytes=" + prepared.bytes()
                    + " input_bytes=" + payload.sum()
                    + " input_cells=" + files.sum()
                    + " indexed_cells=" + indexed.sum()
                    + " prepare_ms=" + prepared.nanos() / 1_000_000.0);
            return prepared;
        });
    }

    /**
     * Ends the session. Pending lamp work is cancelled first. Then, under the class lock,
     * `generation` is incremented and all destination and presentation state is reset, and the
     * published and in-progress leases are taken. GPU leases are closed on the render context; CPU
     * resources are released on the calling thread.
     */
    static void close() {
        Future<WorldLampAtlas.Prepared> pendingLamps = lampFuture;
        lampFuture = null;
        if (pendingLamps != null) {
            pendingLamps.cancel(true);
        }
        LampIndexExperiment.clear();
        PreparedWorldResources.Residency stale;
        PreparedWorldResources.Residency pendingLease;
        synchronized (WorldFastTrack.class) {
            // Incremented under the lock that `CommonUpload.step` and `drawn` also use, so their
            // rechecks see the new session consistently.
            generation++;
            destination = null;
            destinationTime = 0L;
            lastEnterKey = 0L;
            loadingReadyVersion = 0L;
            loadingStartTime = 0L;
            minSceneVersion = Long.MAX_VALUE;
            farPresented = false;
            farReady = false;
            presented = false;
            presentation = null;
            state = "disabled";
            stale = residency;
            residency = null;
            pendingLease = commonUpload == null ? null : commonUpload.lease;
            commonUpload = null;
            progress = new PreparationProgress("Catalog");
        }
        // `cancel(true)` interrupts running workers; the preparers also check the interrupt flag
        // and `generation` before returning results.
        if (indexFuture != null)
            indexFuture.cancel(true);
        if (resourcesFuture != null)
            resourcesFuture.cancel(true);
        indexFuture = null;
        resourcesFuture = null;
        index = null;
        file = null;
        recipe = null;
        catalog = null;
        catalogs = null;
        if (stale != null) {
            PreparedWorldResources.Residency released = stale;
            // Residency holds GPU resources, so it is closed on the render context rather than on
            // the calling thread.
            RenderThread.invokeOnRenderContext(released::close);
        }
        if (pendingLease != null) {
            PreparedWorldResources.Residency unfinished = pendingLease;
            RenderThread.invokeOnRenderContext(unfinished::close);
        }
        if (resources != null) {
            // `release` receives the same instance it is called on, and the field is cleared so
            // `modelMemory` reports not ready.
            resources.release(resources);
            resources = null;
        }
    }

    /**
     * Only static members are used; the private constructor prevents instances.
     */
    private WorldFastTrack() {
    }
}
