/*
 * Keeps a per-chunk copy of the loaded native world near the player and feeds it to a background
 * mesh worker. beginInitial starts a prepared initial load and adoptInitialLoad installs its
 * WorldStream; refresh instead creates a bare stream. After that, each update picks up plan,
 * content, ground and visual-state changes, drops chunks outside the live bounds, ranks the chunks
 * that need capture, and steps one Capture at a time, one native square per step, within a time
 * budget. Finished captures land in cachedChunks; merged over the chunks retained from the initial
 * load, they are submitted to the stream when dirty, and the numbered scenes come back through
 * SceneUpload. The capture queues are changed by update, dropped and reloadVisualChunk, and
 * close() returns the mirror to the fresh state that beginInitial requires.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

import org.joml.Vector3f;

import zombie.GameTime;
import zombie.characters.IsoPlayer;
import zombie.core.properties.PropertyContainer;
import zombie.core.textures.Texture;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.SpriteDetails.IsoObjectType;
import zombie.iso.objects.GridSquareEdgeFacingDirection;
import zombie.iso.objects.IsoCurtain;
import zombie.iso.objects.IsoDeadBody;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoFire;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.objects.IsoThumpable;
import zombie.iso.objects.IsoTree;
import zombie.iso.objects.IsoWindow;
import zombie.iso.objects.IsoWorldInventoryObject;
import zombie.iso.sprite.IsoSprite;
import zombie.tileDepth.TileGeometryManager;

/**
 * Mirrors the loaded native world into captured chunk meshes and publishes the
 * resulting scenes, collision boxes, lights, models and pick targets.
 */
public final class WorldMirror {
    /**
     * Capture radius in tiles. It sets the chunk bounds only when the player has no chunk map, and
     * it always sets the ray bounds. Example: player tile 100 gives chunks floorDiv(36, 8) = 4
     * through floorDiv(164, 8) = 20.
     */
    public static final int RADIUS = 64;
    /**
     * Empty scene with version 0. pollLoading and update replace it with each scene that
     * uploads.poll() returns, and scene() passes it to uploads.current as the fallback.
     */
    private Scene scene = new Scene(0, List.of(), new float[0], 0, 0, 0, 0,
        List.of(), List.of());
    /**
     * Non-null only while the prepared initial load runs. adoptInitialLoad clears it on success or
     * failure, and started() treats it like a live stream.
     */
    private WorldInitialLoad initialLoad;
    /**
     * Volatile because preparedSourceOwner may read it from another thread.
     * observePreparedFootprint drops it once the position leaves the teleport footprint it was
     * prepared for, and close() clears it.
     */
    private volatile PreparedFootprint preparedFootprint;
    /**
     * Chunks delivered by the initial load. continueInitial removes each key once a fresh capture
     * of that key exists, so this map only shrinks until close().
     */
    private final Map<WorldStream.Key, WorldStream.Chunk> retainedChunks = new LinkedHashMap<>();
    private final LampPreparedFront lampFront = LampPreparedFront.create();
    /**
     * The initial-load timings and skipped-source count are copied from the adopted result. Only
     * diagnostics reads them.
     */
    private long initialReadResolveNanos;
    private long initialBuildNanos;
    private int initialSkippedSources;
    /**
     * Lights prepared by the initial load. Each model pass filters out sources whose chunk is now
     * in cachedChunks, so captured lights take over chunk by chunk.
     */
    private List<PreparedLighting.Source> preparedLightSources = List.of();
    /**
     * faces, hits, invisibleBoxes, props and assetPlacements are reassigned by
     * Capture.processCells to the active capture's own lists. boundCaptureGeometry then binds the
     * shared geometry builder to them, so helper calls write into that capture.
     */
    private List<Ground.Face> faces = new ArrayList<>();
    private List<WorldHit> hits = new ArrayList<>();
    private List<Geometry.Box> invisibleBoxes = new ArrayList<>();
    private List<Ground.Quad> props = new ArrayList<>();
    private List<ModelAsset.Placement> assetPlacements = new ArrayList<>();
    private final WallMaterials wallMaterials = new WallMaterials();
    private final OpeningAnimations openingAnimations = new OpeningAnimations();
    /**
     * One builder is shared by every capture. It must be rebound before each use, because it keeps
     * writing to whatever lists it was last bound to.
     */
    private final WorldCaptureGeometry captureGeometry = new WorldCaptureGeometry(wallMaterials)
        .animations(openingAnimations);
    /**
     * models is furniture followed by the current item snapshot's models, rebuilt only when the
     * snapshot object changes. furniture is replaced on each model pass.
     */
    private List<WorldProps.Prop> models = List.of();
    private List<WorldProps.Prop> furniture = List.of();
    private WorldItems worldItems = new WorldItems();
    /**
     * The model pass sets this to null. The following comparison with worldItems.animated() then
     * rebuilds models from the fresh furniture list, unless animated() also returns null.
     */
    private WorldItems.Snapshot itemSnapshot = WorldItems.Snapshot.EMPTY;
    private List<Lights.Light> lights = List.of();
    private List<Geometry.Box> collisionBoxes = List.of();

    /**
     * Chunk side length in tiles. Keys use floorDiv, so tile -1 maps to chunk -1, not 0.
     */
    static final int CHUNK = 8;
    /**
     * Static, so scene versions keep rising across close() and across instances. frameLights
     * compares versions between scenes.
     */
    private static final AtomicLong sceneCounter = new AtomicLong();

    /**
     * Floor of the last updated position. rayLimit and rayRegion center their bounds here.
     */
    private int playerTileX;
    private int playerTileY;
    /**
     * Lowest and highest native levels among cached chunks, and always including the player's
     * level. They bound the ray region in z.
     */
    private int minLevel;
    private int maxLevel;

    private WorldStream stream;
    private WorldSession session = new WorldSession();
    /**
     * Finished captures by chunk key, in insertion order. An entry counts as current only while
     * its nativeChunk is the same object the cell returns now.
     */
    private final Map<WorldStream.Key, Cached> cachedChunks = new LinkedHashMap<>();
    /**
     * Keyed by object identity, so two dependency sets that compare equal still get separate
     * leases. Each lease records the epoch in which it was last seen.
     */
    private final IdentityHashMap<ModelDependencies, ModelLease> modelLeases = new IdentityHashMap<>();
    /**
     * Bumped once per releaseUnusedLeases. A lease not stamped with the new value is released.
     */
    private long leaseEpoch;
    /**
     * Completed captures counted by Capture.reason: cold is 0, native 1, validation 2, animated 4,
     * and requested covers everything else, including 3.
     */
    private long captureColdCount;
    private long captureNativeCount;
    private long captureValidationCount;
    private long captureRequestedCount;
    private long captureAnimatedCount;
    /**
     * Set to -1 when lamp demand exists but is not yet available, which diagnostics prints as N/A.
     * Otherwise it counts lamp-ranked needed chunks with reason 2 or below.
     */
    private int lightRequiredPending;
    /**
     * Splits capture time between initial captures and distant native changes while both are
     * queued.
     */
    private final CaptureBalance captureBalance = new CaptureBalance();
    private final VisualConditionMonitor visualConditions = new VisualConditionMonitor();
    private final NativeVisualRequests<VisualState> nativeVisualRequests = new NativeVisualRequests<>();
    /**
     * Set when the merged chunk list differs from what the stream last received. update submits
     * only when this holds, at least 250 ms have passed, and no atomic keys remain.
     */
    private boolean dirty;
    private boolean prewarming;
    /**
     * Chunks asked to recapture: by markChunkChanged, by plan, content or ground revisions, and by
     * finished captures whose model dependencies changed. Insertion order decides which of them is
     * tried first.
     */
    private final LinkedHashSet<WorldStream.Key> urgentKeys = new LinkedHashSet<>();
    /**
     * The only capture being stepped. Other unfinished captures are parked in waitingCaptures.
     */
    private Capture activeCapture;
    /**
     * Parked unfinished captures. Every selection path admits a new key only while fewer than 8
     * are parked, unless that key is already parked.
     */
    private final Map<WorldStream.Key, Capture> waitingCaptures = new LinkedHashMap<>();
    /**
     * Rebuilt on each non-prewarm update from chunks that ScenePreparation does not admit yet.
     * Deferred keys are skipped by the urgent paths, and their parked captures are cancelled.
     */
    private final Set<WorldStream.Key> deferredKeys = new HashSet<>();
    /**
     * Counts parked or active captures dropped because their chunk became deferred.
     */
    private long cancelledCaptures;
    /**
     * Seconds a chunk is expected to take from queueing to display. Each finished capture moves it
     * toward its own measured time: up at once, down by at most 5%. It is kept between 0.5 and 8
     * and passed to StreamView.
     */
    private float scenePreparationSeconds = 3f;
    /**
     * dueKeys and chunkPriorities hold the ranked needed list and its reason codes from the last
     * update. The loading and diagnostics queries read them between updates.
     */
    private List<WorldStream.Key> dueKeys = List.of();
    /**
     * Tracks when each pending key was first observed. Finished captures feed its age into
     * scenePreparationSeconds.
     */
    private final PendingAge<WorldStream.Key> pendingAge = new PendingAge<>(4096);
    /**
     * The diagnostics epoch last seen. A change clears the pending ages.
     */
    private long diagnosticsEpoch = -1;
    private long captureRankKeys;
    private long captureRankPasses;
    private final StreamView.CaptureRanks captureRanks = new StreamView.CaptureRanks();
    /**
     * publishCaptureDemand runs at most once per second; this holds the next allowed time.
     */
    private long nextDemandNanos;
    private String captureDemandGauges = "";
    private CaptureService.Result lastCaptureResult;
    /**
     * Reason code per needed key from the last update. Keys missing from it are looked up with
     * defaults, 4 or 3 depending on the caller.
     */
    private Map<WorldStream.Key, Integer> chunkPriorities = Map.of();
    /**
     * Chunks whose watched visual state changed. They are captured before anything else, and no
     * scene is submitted while any remain, so related visual changes reach the scene together.
     */
    private final Set<WorldStream.Key> atomicKeys = new HashSet<>();
    /**
     * Replaced on close(). Callbacks created earlier hold the old instance through a captured
     * local.
     */
    private SceneUpload uploads = new SceneUpload();
    private long lastSubmitNanos;
    /**
     * When the next model, light, corpse and item pass may run. Setting it to 0 forces one on the
     * next non-prewarm update.
     */
    private long nextModelPassNanos;
    /**
     * Last VisualPacks content revision seen. A change re-queues chunks whose model dependencies
     * report a change.
     */
    private long contentRevision;
    /**
     * Throttles refreshModelPictures to every 250 ms, and also feeds the budget request flag.
     */
    private long nextBudgetNanos;
    /**
     * Until this time, validation reasons are not due and reason-4 fallback keys are skipped.
     * Starting a validation capture pushes it 250 ms ahead outside canonical capture.
     */
    private long validationDeadlineNanos;
    /**
     * Bumped whenever cached geometry is added, changed or removed. The collision refresh compares
     * it with lastGeometryRevision.
     */
    private long geometryRevision;
    /**
     * Starts at -1, and the footprint starts at NaN, which never compares equal, so the first
     * update always rebuilds collision.
     */
    private long lastGeometryRevision = -1;
    private float lastFootprintX = Float.NaN;
    private float lastFootprintY = Float.NaN;
    /**
     * Reused array of chunk keys for the current bounds, row by row in y and then x. It is rebuilt
     * only when the bounds change.
     */
    private WorldStream.Key[] keyGrid = new WorldStream.Key[0];
    private int gridMinX;
    private int gridMinY;
    private int gridMaxX;
    private int gridMaxY;
    /**
     * Last GroundSnow revision seen. It starts at Long.MIN_VALUE, so the first update treats the
     * ground as changed unless GroundSnow reports that same value.
     */
    private long groundRevision = Long.MIN_VALUE;
    /**
     * The position snapped down to a multiple of 16 tiles, with z set to the level times 2.44949.
     * A moved anchor marks the scene dirty.
     */
    private float anchorX;
    private float anchorY;
    private float anchorZ;
    /**
     * Worker statistics from the last polled stream result. It is the first part of diagnostics.
     */
    private String statusText = "stream=empty";
    private long diagnosticsNanos;

    /**
     * Returns the current footprint object itself. Its identity changes with each beginInitial and
     * becomes null once the player leaves it.
     */
    Object preparedSourceOwner() {
        return preparedFootprint;
    }

    /**
     * Reads the volatile field once. It is cleared only when a footprint exists and WorldFastTrack
     * says the new position is outside it.
     */
    void observePreparedFootprint(float x, float y, float z) {
        PreparedFootprint footprint = preparedFootprint;
        if (footprint != null && !WorldFastTrack.sameTeleportFootprint(
            footprint.x, footprint.y, footprint.z, x, y, z)) preparedFootprint = null;
    }

    /**
     * The shorter overloads pass empty prepared floor and component maps and null catalogs down to
     * the full form.
     */
    void beginInitial(float x, float y, float z, Callable<PreparedVisualPlan.Result> preparedVisuals) {
        beginInitial(x, y, z, preparedVisuals, Map.of());
    }

    void beginInitial(float x, float y, float z, Callable<PreparedVisualPlan.Result> preparedVisuals,
                      Map<String, ModelAsset> preparedFloors) {
        beginInitial(x, y, z, preparedVisuals, preparedFloors, Map.of());
    }

    void beginInitial(float x, float y, float z, Callable<PreparedVisualPlan.Result> preparedVisuals,
                      Map<String, ModelAsset> preparedFloors,
                      Map<String, PreparedNativeSurfaces.Models> preparedComponents) {
        beginInitial(x, y, z, preparedVisuals, preparedFloors, preparedComponents, null);
    }

    /**
     * Starts the prepared initial load on a mirror with no stream and no pending load. Results
     * arrive later through the callbacks, and update or pollLoading adopts them.
     */
    void beginInitial(float x, float y, float z, Callable<PreparedVisualPlan.Result> preparedVisuals,
                      Map<String, ModelAsset> preparedFloors,
                      Map<String, PreparedNativeSurfaces.Models> preparedComponents,
                      WorldSession.Catalogs preparedCatalogs) {
        // Both fields are null only on a new mirror or after close().
        if (stream != null || initialLoad != null) {
            throw new IllegalStateException("Initial load requires a fresh world mirror");
        }
        // Must run before the session is used below, because it may replace the session whose plan
        // and snapshot the load reads.
        prepareInitialResources(preparedCatalogs);
        // Kept as a local so worker callbacks keep offering to this SceneUpload even after close()
        // swaps in a new one.
        SceneUpload target = uploads;
        preparedFootprint = new PreparedFootprint(x, y, z);
        session.preparedFloors = Map.copyOf(preparedFloors);
        session.preparedComponents = Map.copyOf(preparedComponents);
        // Example: x = 37.5 gives floor(2.34) times 16 = 32, and x = -3 gives floor(-0.19) times
        // 16 = -16.
        anchorX = (float) Math.floor(x / 16f) * 16f;
        anchorY = (float) Math.floor(y / 16f) * 16f;
        anchorZ = PositionBridge.level(z) * 2.44949F;
        // Power and night are sampled here on the calling thread. The final callback uses them to
        // choose which prepared lights start active.
        boolean hydroPowerOn = IsoWorld.instance.isHydroPowerOn();
        float night = GameTime.getInstance().getNight();
        // Handed back to WorldFastTrack.initialScene together with the finished scene and its
        // timings.
        long wait = WorldFastTrack.destination();
        // The first callback numbers and offers each intermediate scene. canPrepare lets the
        // upload throttle the worker. The last callback numbers the initial scene and attaches its
        // active prepared lights before offering it as the initial scene.
        initialLoad = new WorldInitialLoad(session.plan, session.snapshot(), preparedVisuals,
            anchorX, anchorY, anchorZ,
            result -> target.offer(numbered(result.scene())), target::canPrepare,
            result -> {
                Scene scene = numbered(result.initial().scene()).withInitialLights(
                    PreparedLighting.active(result.visuals().lights(), hydroPowerOn, night, Set.of()));
                WorldFastTrack.initialScene(wait, scene, result.readResolveNanos(),
                    result.buildNanos(), result.visuals().skippedSources());
                target.offerInitial(scene);
            });
    }

    /**
     * The no-argument form passes null catalogs.
     */
    void prepareInitialResources() {
        prepareInitialResources(null);
    }

    /**
     * Replaces the session when its plan revision is behind WorldExtensions, initializes tile
     * geometry if no mod IDs are loaded yet, prepares Architecture, and then starts the session.
     */
    void prepareInitialResources(WorldSession.Catalogs preparedCatalogs) {
        if (session.plan.revision() != WorldExtensions.revision()) {
            session.close();
            session = new WorldSession();
        }
        if (TileGeometryManager.getInstance().getModIDs().isEmpty())
            TileGeometryManager.getInstance().init();
        Architecture.prepare();
        session.start(preparedCatalogs);
    }

    /**
     * Copies every field into a new Scene with the next global version. Versions therefore only
     * grow, even when the worker reuses content.
     */
    static Scene numbered(Scene scene) {
        return new Scene(sceneCounter.incrementAndGet(), scene.boxes(), scene.vertices(),
            scene.squares(), scene.ox(), scene.oy(), scene.oz(), scene.ground(), scene.targets(),
            scene.enclosure(), scene.geometry(), scene.initialLights(), scene.revisions(),
            scene.shadowBaseComplete());
    }

    /**
     * Returns true when there is no pending load or its result was just adopted, and false while
     * it still runs. Callers stop their pass on false. A failed take closes the load, clears it
     * and rethrows wrapped.
     */
    private boolean adoptInitialLoad() {
        if (initialLoad == null) return true;
        if (!initialLoad.done()) return false;
        try {
            // take is reached only after done() reports completion.
            WorldInitialLoad.Result result = initialLoad.take();
            initialLoad = null;
            stream = result.stream();
            System.out.println(
                "[pz3d] Prepared worker adopted wait_ms="
                    + (System.nanoTime() - result.completedAt()) / 1e6
                    + " ready_nano=" + result.completedAt());
            // Seeds the retained map in delivery order. mergedChunks then overlays fresh captures
            // on these.
            for (WorldStream.Chunk chunk : result.visuals().chunks())
                retainedChunks.put(chunk.key(), chunk);
            preparedLightSources = result.visuals().lights();
            // The result from PreparedLighting.active is used until the first model pass replaces
            // it with Lights.loaded.
            lights = PreparedLighting.active(preparedLightSources, Set.of());
            System.out.println(
                "[pz3d] Prepared initial lights sources="
                    + preparedLightSources.size() + " active=" + lights.size()
                    + " trees=" + result.initial().scene().geometry().trees().count);
            initialReadResolveNanos = result.readResolveNanos();
            initialBuildNanos = result.buildNanos();
            initialSkippedSources = result.visuals().skippedSources();
            // The stream resumes whenever the upload side has room, and it asks the upload which
            // scenes are still in memory.
            uploads.whenAvailable(stream::resume);
            stream.memoryScenes(uploads::retainedScenes);
            // Starts clean. Stamping the submit time makes the first resubmission wait at least
            // 250 ms.
            dirty = false;
            lastSubmitNanos = System.nanoTime();
            return true;
        } catch (Exception e) {
            // If take threw, initialLoad is still set here and is closed before being dropped.
            if (initialLoad != null) initialLoad.close();
            initialLoad = null;
            throw new IllegalStateException("Prepared initial world failed", e);
        }
    }

    /**
     * Adopts the initial load if it is ready, then shows any scene the upload hands over.
     */
    void pollLoading() {
        adoptInitialLoad();
        Scene loaded = uploads.poll();
        if (loaded != null) scene = loaded;
    }

    /**
     * True only once the stream exists, no atomic keys remain, no due key has reason 3 or below,
     * every urgent key is deferred, and no parked or active capture has Capture.reason 0 or 1.
     */
    boolean loadingCaptureReady() {
        if (initialLoad != null || stream == null || !atomicKeys.isEmpty()) return false;
        // Keys without a recorded reason default to 4 and do not block.
        for (WorldStream.Key key : dueKeys)
            if (chunkPriorities.getOrDefault(key, 4) <= 3) return false;
        for (WorldStream.Key key : urgentKeys)
            if (!deferredKeys.contains(key)) return false;
        // Capture.reason 0 is an initial capture and 1 a native change.
        for (Capture capture : waitingCaptures.values())
            if (capture.reason <= 1) return false;
        // An empty slot or a lower-priority active capture both count as ready.
        return activeCapture == null || activeCapture.reason > 1;
    }

    /**
     * Adds that nothing needs resubmitting, the stream queue is empty and uploads are settled.
     * stream is non-null here, because loadingCaptureReady is false without it and && stops first.
     */
    boolean loadingNativeReady() {
        return loadingCaptureReady() && !dirty && stream.queued() == 0 && uploads.settled();
    }

    /**
     * Before the stream exists, the shared work pool's state is reported instead.
     */
    String loadingWorkStatus() {
        return stream == null ? WorkPool.diagnostics() : stream.loadingStatus();
    }

    /**
     * Intended to be read together with loadingCaptureReady. Capture is -1 when no capture is
     * active.
     */
    String loadingStatus() {
        return "capture_ready=" + loadingCaptureReady()
            + " dirty=" + dirty + " stream=" + (stream == null ? -1 : stream.queued())
            + " upload_settled=" + uploads.settled()
            + " initial_available=" + uploads.initialAvailable()
            + " atomic=" + atomicKeys.size() + " due=" + dueKeys.size()
            + " urgent=" + urgentKeys.size() + " waiting=" + waitingCaptures.size()
            + " capture=" + (activeCapture == null ? -1 : activeCapture.reason);
    }

    /**
     * Fresh meshes from cachedChunks are placed over the chunks retained from the initial load.
     * This permanently drops retained entries that a capture has replaced.
     */
    private List<WorldStream.Chunk> mergedChunks() {
        return continueInitial(retainedChunks, cachedChunks.values().stream()
            .map(Cached::mesh).toList());
    }

    /**
     * Mutates retained. Example: retained {A, B} and fresh [B', C] leave retained as {A} and
     * return [A, B', C]. Retained chunks come first, in insertion order.
     */
    static List<WorldStream.Chunk> continueInitial(
        Map<WorldStream.Key, WorldStream.Chunk> retained, List<WorldStream.Chunk> fresh) {
        for (WorldStream.Chunk chunk : fresh) retained.remove(chunk.key());
        ArrayList<WorldStream.Chunk> chunks = new ArrayList<>(retained.values());
        chunks.addAll(fresh);
        return chunks;
    }
    List<Ground.Face> captureFaces() {
        return faces;
    }

    /**
     * Animation value for the object at the current time, as OpeningAnimations computes it.
     */
    float openingPose(IsoObject object) {
        return openingAnimations.value(object, System.nanoTime());
    }

    List<WindowBreakAnimations.Effect> windowBreakEffects() {
        return openingAnimations.breaks.effects();
    }

    // Rebinds the shared capture geometry to the lists of the capture in progress.
    private WorldCaptureGeometry boundCaptureGeometry() {
        // bind reads the current field values, which processCells points at the active capture's
        // lists.
        captureGeometry.bind(faces, props, invisibleBoxes, hits, session, assetPlacements);
        return captureGeometry;
    }

    List<WorldProps.Prop> models() {
        return models;
    }

    List<WorldItems.Pick> itemTargets() {
        return worldItems.picks();
    }

    /**
     * Returns the snapshot WorldItems builds for the selected item.
     */
    WorldItems.Snapshot highlightItem(IsoWorldInventoryObject selected) {
        return worldItems.selected(selected);
    }

    List<WorldItems.Icon> itemIcons() {
        return itemSnapshot.icons();
    }

    /**
     * The square's chunk becomes urgent, and any capture of it is cancelled. The next non-prewarm
     * update also runs the model and item pass.
     */
    void dropped(IsoGridSquare square) {
        markChunkChanged(new WorldStream.Key(
            Math.floorDiv(square.x, CHUNK), Math.floorDiv(square.y, CHUNK)));
        // Forces the model and item pass on the next non-prewarm update.
        nextModelPassNanos = 0L;
    }

    List<Lights.Light> lights() {
        return lights;
    }

    /**
     * Null-tolerant. Stops tracking native visual requests for every watched object in the old
     * entry, so they are not re-observed after the entry is dropped or replaced.
     */
    private void retireCachedVisuals(Cached cached) {
        if (cached == null) return;
        for (VisualState capturedState : cached.states)
            nativeVisualRequests.forget(capturedState.object);
    }

    int visualWatchCount() {
        return visualConditions.size();
    }

    /**
     * Drops the cached capture for the object's chunk and its condition watches, cancels any
     * capture of it, and re-queues it as urgent. Objects without a square are ignored.
     */
    void reloadVisualChunk(IsoObject object) {
        IsoGridSquare square = object.getSquare();
        if (square == null) return;
        WorldStream.Key key = new WorldStream.Key(
            Math.floorDiv(square.x, CHUNK), Math.floorDiv(square.y, CHUNK));
        Cached removed = cachedChunks.remove(key);
        retireCachedVisuals(removed);
        // Collision is refreshed only when an entry actually disappeared.
        if (removed != null) geometryRevision++;
        visualConditions.remove(key);
        waitingCaptures.remove(key);
        if (activeCapture != null && activeCapture.key.equals(key)) activeCapture = null;
        markChunkChanged(key);
    }

    SceneUpload uploads() {
        return uploads;
    }

    /**
     * Publishes a debug grid of up to 25 by 25 chunks around the position, clipped to the player's
     * chunk map. Each chunk records whether it is captured, pending, its signature and its height
     * span.
     */
    private void publishChunkDebug(float x, float y, float z) {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
        if (cell == null) return;
        long started = System.nanoTime();
        ArrayList<ChunkDebug.Cell> chunks = new ArrayList<>();
        // Example: x = 100.7 gives center chunk 12 and a window of chunks 0 to 24 before clipping.
        int centerX = Math.floorDiv((int) Math.floor(x), CHUNK);
        int centerY = Math.floorDiv((int) Math.floor(y), CHUNK);
        int minX = centerX - 12;
        int maxX = centerX + 12;
        int minY = centerY - 12;
        int maxY = centerY + 12;
        // The map bounds count tiles with an exclusive upper edge, hence the -1 before the
        // division.
        IsoChunkMap map = cell.chunkMap[IsoPlayer.getPlayerIndex()];
        if (map != null) {
            minX = Math.max(minX, Math.floorDiv(map.getWorldXMinTiles(), CHUNK));
            maxX = Math.min(maxX, Math.floorDiv(map.getWorldXMaxTiles() - 1, CHUNK));
            minY = Math.max(minY, Math.floorDiv(map.getWorldYMinTiles(), CHUNK));
            maxY = Math.min(maxY, Math.floorDiv(map.getWorldYMaxTiles() - 1, CHUNK));
        }
        for (int cy = minY; cy <= maxY; cy++)
            for (int cx = minX; cx <= maxX; cx++) {
                IsoChunk nativeChunk = cell.getChunkForGridSquare(
                    cx * CHUNK, cy * CHUNK, 0);
                if (nativeChunk == null) continue;
                WorldStream.Key key = new WorldStream.Key(cx, cy);
                Cached cached = cachedChunks.get(key);
                // A capture taken from an older native chunk object is reported as not captured.
                WorldStream.Chunk mesh = cached != null
                    && cached.nativeChunk == nativeChunk ? cached.mesh : null;
                boolean pending = atomicKeys.contains(key)
                    || waitingCaptures.containsKey(key)
                    || activeCapture != null && activeCapture.key.equals(key);
                // Heights are levels times 2.44949. A chunk spanning only level 0 gives 0 to
                // 2.449, and the max keeps at least one level of height.
                float minZ = nativeChunk.getMinLevel() * 2.44949F;
                float maxZ = (nativeChunk.getMaxLevel() + 1) * 2.44949F;
                chunks.add(new ChunkDebug.Cell(key, mesh == null ? 0L : mesh.signature(),
                    mesh != null, pending, minZ,
                    Math.max(minZ + 2.44949F, maxZ)));
            }
        ChunkDebug.publish(chunks, x, y, System.nanoTime());
        long elapsed = System.nanoTime() - started;
        Telemetry.sample(Telemetry.Stage.DIAG_CAPTURE, elapsed);
        Diagnostics.cost(elapsed);
    }

    /**
     * The upload may hold a newer scene than the field; this field is the fallback.
     */
    public Scene scene() {
        return uploads.current(scene);
    }

    /**
     * Returns 0 when the chunk is not loaded, 1 when it is loaded but has no capture with squares
     * from the same native chunk, and 2 when it is captured.
     */
    int coverageStage(WorldStream.Key key) {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
        IsoChunk nativeChunk = cell == null ? null
            : cell.getChunkForGridSquare(key.x() * CHUNK, key.y() * CHUNK, 0);
        if (nativeChunk == null || !nativeChunk.loaded) return 0;
        Cached cached = cachedChunks.get(key);
        return cached != null && cached.nativeChunk == nativeChunk
            && cached.mesh.squares() > 0 ? 2 : 1;
    }

    /**
     * Boxes near the player from the last collision refresh, as an unmodifiable copy.
     */
    public List<Geometry.Box> collision() {
        return collisionBoxes;
    }

    /**
     * Puts together one status line. Pending captures are split into tiers by Capture.reason, and
     * required pending counts what still blocks a usable scene.
     */
    String diagnostics() {
        String nativeMirror = " initialPreparing="
            + (initialLoad == null ? 0 : 1)
            + " initialReadResolveUs=" + initialReadResolveNanos / 1000L
            + " initialBuildUs=" + initialBuildNanos / 1000L
            + " initialSkipped=" + initialSkippedSources
            + " initialRetainedChunks=" + retainedChunks.size();
        // Required starts with urgent keys that are not deferred, and the requested tier, index 3,
        // begins from that count.
        int required = 0;
        int[] tiers = new int[5];
        for (WorldStream.Key key : urgentKeys)
            if (!deferredKeys.contains(key)) required++;
        tiers[3] = required;
        // Parked and active captures outside urgentKeys add to the tier of their own reason.
        for (Map.Entry<WorldStream.Key, Capture> entry : waitingCaptures.entrySet()) {
            if (!urgentKeys.contains(entry.getKey())) tiers[entry.getValue().reason]++;
        }
        if (activeCapture != null && !urgentKeys.contains(activeCapture.key))
            tiers[activeCapture.reason]++;
        int pending = tiers[0] + tiers[1] + tiers[2] + tiers[3] + tiers[4];
        // Then adds due keys with reason 2 or below that are not urgent, plus parked or active
        // initial and native captures that have no recorded reason.
        int requiredPending = required;
        for (WorldStream.Key key : dueKeys) {
            if (urgentKeys.contains(key) || chunkPriorities.getOrDefault(key, 4) > 2)
                continue;
            requiredPending++;
        }
        for (Map.Entry<WorldStream.Key, Capture> entry : waitingCaptures.entrySet())
            if (!urgentKeys.contains(entry.getKey())
                && !chunkPriorities.containsKey(entry.getKey())
                && entry.getValue().reason <= 1) requiredPending++;
        if (activeCapture != null && !urgentKeys.contains(activeCapture.key)
            && !chunkPriorities.containsKey(activeCapture.key)
            && activeCapture.reason <= 1) requiredPending++;
        // Age of the oldest pending key; a negative value prints as N/A.
        long oldestCapture = pendingAge.millis(System.nanoTime());
        return statusText + nativeMirror + " " + session.wallSigns.diagnostics()
            + " captureOrderPrepared=" + ScenarioRendering.preparedCaptureOrder()
            + " captureRankKeys=" + captureRankKeys
            + " captureRankPasses=" + captureRankPasses
            + " captureRankCapacity=" + captureRanks.capacity()
            + " captureRankGrowths=" + captureRanks.growths()
            + " captureOldestMs=" + (oldestCapture < 0 ? "N/A" : oldestCapture)
            + " captureActive=" + (activeCapture == null ? 0 : 1)
            + " capturePending=" + pending
            + " captureRequiredPending=" + requiredPending
            + " captureLightRequiredPending="
            + (lightRequiredPending < 0 ? "N/A" : lightRequiredPending)
            + " captureInitialPending=" + tiers[0]
            + " captureNativePending=" + tiers[1]
            + " captureValidationPending=" + tiers[2]
            + " captureRequestedPending=" + tiers[3]
            + " captureAnimatedPending=" + tiers[4]
            + " captureWaiting=" + waitingCaptures.size()
            + " captureDeferredChunks=" + deferredKeys.size()
            + " captureCancelled=" + cancelledCaptures
            + " scenePreparationSeconds=" + scenePreparationSeconds
            + " captureAtomic=" + atomicKeys.size()
            + " captureInitial=" + captureColdCount
            + " captureNative=" + captureNativeCount
            + " captureValidation=" + captureValidationCount
            + " captureRequested=" + captureRequestedCount
            + " captureAnimated=" + captureAnimatedCount
            + " worldPrewarm=" + (prewarming ? 1 : 0)
            + " capturedChunks=" + cachedChunks.size()
            + " visualConditionObjects=" + visualConditions.size()
            + " visualConditionActive=" + visualConditions.activeSize()
            + nativeVisualRequests.diagnostics()
            + NativeChunkChanges.diagnostics() + lampFront.diagnostics()
            + ScenePreparation.diagnostics()
            + WorldCaptureBudget.diagnostics()
            + SurfacePixels.diagnostics() + uploads.diagnostics()
            + " pending=" + (stream == null ? 0 : stream.queued())
            + (stream == null ? "" : stream.diagnostics())
            + BuildingSubsystem.gauges + RoofSubsystem.gauges
            + VisualPacks.diagnostics() + ZombieModels.diagnostics()
            + captureDemandGauges + captureServiceText();
    }

    /**
     * Reports the last traced capture's service figures in milliseconds. Values that are missing
     * or negative print N/A.
     */
    private String captureServiceText() {
        CaptureService.Result result = lastCaptureResult;
        return " captureLastServiceMs="
            + (result == null ? "N/A" : result.service() / 1e6)
            + " captureLastSpanMs="
            + (result == null ? "N/A" : result.span() / 1e6)
            + " captureLastQueueBeforeMs="
            + (result == null || result.queueBefore() < 0
                ? "N/A" : result.queueBefore() / 1e6)
            + " captureLastWaitingMs="
            + (result == null || result.waiting() < 0
                ? "N/A" : result.waiting() / 1e6)
            + " captureLastSlices="
            + (result == null ? "N/A" : result.slices());
    }

    /**
     * Only with telemetry, and at most once per second: collects the blocking keys and feeds each
     * to CaptureDemand with its age, view weight, corridor and cache state. The result becomes
     * gauges and an optional scenario event.
     */
    private void publishCaptureDemand(float x, float y, float z, long now) {
        if (!Telemetry.enabled) {
            captureDemandGauges = "";
            return;
        }
        // Once telemetry is on, calls between ticks keep the previous gauges.
        if (now < nextDemandNanos) return;
        nextDemandNanos = now + 1_000_000_000L;
        // Insertion order keeps due keys first, then urgent, then parked and active keys.
        LinkedHashSet<WorldStream.Key> pending = new LinkedHashSet<>();
        for (WorldStream.Key key : dueKeys) {
            if (chunkPriorities.getOrDefault(key, 4) <= 2) pending.add(key);
        }
        for (WorldStream.Key key : urgentKeys)
            if (!deferredKeys.contains(key)) pending.add(key);
        for (Map.Entry<WorldStream.Key, Capture> entry : waitingCaptures.entrySet())
            if (entry.getValue().reason <= 1) pending.add(entry.getKey());
        if (activeCapture != null && activeCapture.reason <= 1) pending.add(activeCapture.key);
        ScenePreparation.Context scene = ScenePreparation.at(x, y);
        StreamView.View view = StreamView.forPosition(x, y);
        CaptureDemand demand = new CaptureDemand();
        // Keys without a recorded reason are passed as priority 3.
        for (WorldStream.Key key : pending) {
            demand.observe(key, pendingAge.nanos(key, now), scene != null && scene.core(key),
                view.weight(key) > 0, view.corridor(key),
                cachedChunks.containsKey(key), chunkPriorities.getOrDefault(key, 3));
        }
        // Without a preparation context, the gauges are fixed N/A values.
        captureDemandGauges = scene == null ? " captureCorePending=N/A captureOuterPending=N/A"
            + " captureCoreOldestMs=N/A captureOuterOldestMs=N/A" : demand.gauges();
        if (ScenarioDiagnostics.active()) {
            ScenarioDiagnostics.event("capture-demand",
                "x=" + x + " y=" + y + " z=" + z
                    + " vx=" + view.vx() + " vy=" + view.vy()
                    + " preparation_s=" + scenePreparationSeconds
                    + " corridor=" + view.corridorLength()
                    + " context=" + (scene != null ? 1 : 0)
                    + captureDemandGauges
                    + (scene == null ? "" : demand.rows()));
        }
    }

    /**
     * Always records the capture's service result for diagnostics. The detailed event is emitted
     * only while scenario diagnostics are active.
     */
    private void traceCaptureCursor(Capture capture, String transition, long now) {
        // The recorded result is what captureServiceText reports.
        lastCaptureResult = capture.service.result(now);
        if (!ScenarioDiagnostics.active()) return;
        StreamView.View view = StreamView.forPosition(playerTileX, playerTileY);
        LampReadiness.Demand lampDemand = LampReadiness.demand(now);
        ScenarioDiagnostics.event("capture-cursor",
            "key=" + capture.key.x() + "," + capture.key.y()
                + " reason=" + capture.reason
                + " state=" + transition
                + " geometry_changed=" + (capture.geometryChanged < 0
                ? "N/A" : capture.geometryChanged)
                + " " + capture.nativeEvidence
                + " x=" + view.x() + " y=" + view.y()
                + " cone=" + (view.weight(capture.key) > 0 ? 1 : 0)
                + " corridor=" + (view.corridor(capture.key) ? 1 : 0)
                + " lampRank=" + (lampDemand == null
                || lampDemand.rank(capture.key) == Integer.MAX_VALUE
                ? "N/A" : lampDemand.rank(capture.key))
                + " " + lastCaptureResult.detail());
    }

    /**
     * Returns the mirror to the state beginInitial accepts. It releases the initial load, model
     * leases, session, captures, uploads and stream, and resets every counter and the scene.
     */
    void close() {
        preparedFootprint = null;
        // The lamp front is cleared with the retained chunks before that map is emptied.
        lampFront.clear(retainedChunks);
        lampFront.resetHistory();
        // A running initial load is closed before the session it reads from.
        if (initialLoad != null) {
            initialLoad.close();
            initialLoad = null;
        }
        retainedChunks.clear();
        preparedLightSources = List.of();
        initialBuildNanos = initialReadResolveNanos = 0L;
        initialSkippedSources = 0;
        ChunkDebug.reset();
        // Cache-wide retention tied to this mirror is released first, then each per-dependency
        // lease.
        ModelCache.release(this);
        for (ModelDependencies dependencies : modelLeases.keySet())
            dependencies.release();
        modelLeases.clear();
        WorldFastTrack.phase("previous_model_leases_released");
        // A fresh session is created at once, so later calls never see a closed one.
        session.close();
        session = new WorldSession();
        WorldFastTrack.phase("previous_extensions_released");
        activeCapture = null;
        waitingCaptures.clear();
        atomicKeys.clear();
        urgentKeys.clear();
        visualConditions.clear();
        nativeVisualRequests.clear();
        openingAnimations.clear();
        // The new SceneUpload breaks the link with callbacks that still target the old one.
        uploads.close();
        uploads = new SceneUpload();
        lightRequiredPending = 0;
        captureAnimatedCount = 0L;
        captureRequestedCount = 0L;
        captureValidationCount = 0L;
        captureNativeCount = 0L;
        captureColdCount = 0L;
        dueKeys = List.of();
        chunkPriorities = Map.of();
        pendingAge.clear();
        deferredKeys.clear();
        cancelledCaptures = 0L;
        nextDemandNanos = 0L;
        captureDemandGauges = "";
        lastCaptureResult = null;
        scenePreparationSeconds = 3f;
        diagnosticsNanos = 0L;
        ScenePreparation.clear();
        LampReadiness.clear();
        lightRequiredPending = 0;
        // Passing false as the last argument resets the balance to zero.
        captureBalance.spend(false, 0L, false);
        validationDeadlineNanos = 0L;
        lastGeometryRevision = -1L;
        geometryRevision = 0L;
        keyGrid = new WorldStream.Key[0];
        furniture = List.of();
        // The stream is closed before the cached chunks it was fed are cleared.
        if (stream != null) stream.close();
        WallSurface.reset();
        SurfaceVolume.clear();
        wallMaterials.clear();
        stream = null;
        cachedChunks.clear();
        worldItems = new WorldItems();
        itemSnapshot = WorldItems.Snapshot.EMPTY;
        models = List.of();
        lights = List.of();
        collisionBoxes = List.of();
        WorldFastTrack.phase("previous_pipeline_released");
        // The empty scene takes a new version instead of 0, so it stays newer than anything shown
        // before.
        scene = new Scene(
            sceneCounter.incrementAndGet(), List.of(), new float[0], 0, 0, 0, 0,
            List.of(), List.of());
        dirty = false;
        prewarming = false;
        statusText = "stream=empty";
        nextBudgetNanos = 0L;
        nextModelPassNanos = 0L;
        lastSubmitNanos = 0L;
    }

    /**
     * Does nothing without a loaded cell or while the initial load still runs. Without a stream,
     * it builds one directly from the session and queues the chunks around the position. In every
     * case it forces the next model pass.
     */
    public void refresh(float x, float y, float z) {
        if (IsoWorld.instance == null || IsoWorld.instance.currentCell == null) return;
        if (!adoptInitialLoad()) return;
        // This path skips the prepared initial load, so nothing is retained and all content comes
        // from live captures.
        if (stream == null) {
            if (session.plan.revision() != WorldExtensions.revision()) {
                session.close();
                session = new WorldSession();
            }
            if (TileGeometryManager.getInstance().getModIDs().isEmpty())
                TileGeometryManager.getInstance().init();
            session.start();
            SceneUpload target = uploads;
            // As in beginInitial, the callbacks keep the upload that was current when they were
            // made.
            stream = new WorldStream(session.plan, result -> target.offer(numbered(result.scene())),
                target::canPrepare);
            uploads.whenAvailable(stream::resume);
            stream.memoryScenes(uploads::retainedScenes);
            // Queues the chunks covering 4 tiles on each side. Example: x = 100.5 gives tiles 96
            // to 104, which is chunks 12 to 13 on that axis.
            for (int cy = Math.floorDiv((int) Math.floor(y) - 4, CHUNK);
                 cy <= Math.floorDiv((int) Math.floor(y) + 4, CHUNK); cy++)
                for (int cx = Math.floorDiv((int) Math.floor(x) - 4, CHUNK);
                     cx <= Math.floorDiv((int) Math.floor(x) + 4, CHUNK); cx++)
                    markChunkChanged(new WorldStream.Key(cx, cy));
        }
        nextModelPassNanos = 0L;
    }

    void update(float x, float y, float z) {
        update(x, y, z, false);
    }

    /**
     * Prewarm passes get a fixed 750 000 ns budget. Normal passes pass -1, which asks
     * WorldCaptureBudget for one.
     */
    void update(float x, float y, float z, boolean prewarm) {
        update(x, y, z, prewarm, prewarm ? 750_000L : -1L);
    }

    /**
     * One frame of work: adopt the initial load, react to revisions and visual changes, prune and
     * rank chunks, step captures within the budget, refresh collision and leases, gather models
     * and lights, poll results and submit.
     */
    void update(float x, float y, float z, boolean prewarm, long nativeBudgetNanos) {
        // Runs even while the initial load is pending, so a player who leaves the footprint drops
        // it at once.
        observePreparedFootprint(x, y, z);
        prewarming = prewarm;
        // Nothing below runs until the initial load is adopted.
        if (!adoptInitialLoad()) return;
        if (!prewarm && ChunkDebug.captureDue(System.nanoTime()))
            publishChunkDebug(x, y, z);
        if (stream == null) return;
        // A new extension plan reconfigures session and stream, discards pending uploads and
        // captures, and queues every cached chunk as urgent so it is recaptured under the new
        // plan.
        if (session.plan.revision() != WorldExtensions.revision()) {
            WorldExtensions.Plan published = WorldExtensions.plan();
            session.reconfigure(published);
            stream.reconfigure(published);
            uploads.invalidate();
            activeCapture = null;
            waitingCaptures.clear();
            atomicKeys.clear();
            visualConditions.clear();
            urgentKeys.addAll(cachedChunks.keySet());
            dirty = true;
            lastSubmitNanos = 0L;
        }
        final long extensionStart = Telemetry.start();
        // A session update that reports a change makes the scene dirty.
        if (!WorldFastTrack.deferOptionalWork() && session.update(x, y, z, prewarm)) dirty = true;
        Telemetry.time(Telemetry.Stage.EXTENSION_UPDATE, extensionStart);
        // Only chunks whose model dependencies report a change are re-queued.
        if (contentRevision != VisualPacks.contentRevision()) {
            contentRevision = VisualPacks.contentRevision();
            for (Map.Entry<WorldStream.Key, Cached> entry : cachedChunks.entrySet())
                if (entry.getValue().modelDependencies.changed())
                    urgentKeys.add(entry.getKey());
        }
        long now = System.nanoTime();
        long groundRevision = GroundSnow.revision();
        // A new ground revision cancels parked and active captures and queues every cached chunk,
        // nearest first. Example: player at (100, 100) puts chunk (12, 12), centered at (100,
        // 100), ahead of chunk (14, 12).
        if (this.groundRevision != groundRevision) {
            this.groundRevision = groundRevision;
            activeCapture = null;
            waitingCaptures.clear();
            cachedChunks.keySet().stream()
                .sorted(Comparator.comparingDouble(key -> Math.hypot(
                    key.x() * CHUNK + CHUNK / 2f - x, key.y() * CHUNK + CHUNK / 2f - y)))
                .forEach(urgentKeys::add);
        }
        LinkedHashSet<WorldStream.Key> visualChunks = new LinkedHashSet<>();
        // Animations are advanced before conditions and states are read, so this pass sees their
        // current poses.
        openingAnimations.observe(now);
        visualConditions.poll(visualChunks);
        // A watched object is checked only when a native request is pending or its state differs
        // from the captured one. observe decides whether the difference counts.
        for (Map.Entry<WorldStream.Key, Cached> entry : cachedChunks.entrySet())
            for (VisualState cachedState : entry.getValue().states) {
                if (nativeVisualRequests.pending(cachedState.object) == null
                    && !cachedState.changed()) continue;
                VisualState currentState = VisualState.capture(cachedState.object);
                if (!nativeVisualRequests.observe(
                    cachedState.object, cachedState, currentState)) continue;
                visualChunks.add(entry.getKey());
                // Also marks the chunk the object stands in now, which can differ from the
                // captured chunk when the object moved.
                IsoGridSquare marker = cachedState.object.getSquare();
                if (marker != null)
                    visualChunks.add(new WorldStream.Key(
                        Math.floorDiv(marker.x, CHUNK), Math.floorDiv(marker.y, CHUNK)));
            }
        if (!visualChunks.isEmpty()) {
            // Changed visual state invalidates pending results and recaptures the affected chunks.
            stream.invalidate();
            uploads.invalidate();
            atomicKeys.addAll(visualChunks);
            // The active capture is parked, if there is room, or dropped, so atomic chunks are
            // chosen next.
            if (activeCapture != null && !atomicKeys.contains(activeCapture.key)) {
                if (waitingCaptures.size() < 8) waitingCaptures.put(activeCapture.key, activeCapture);
                activeCapture = null;
            }
            // Urgent keys are skipped so their existing capture and queue position stay.
            for (WorldStream.Key key : visualChunks)
                if (!urgentKeys.contains(key)) markChunkChanged(key);
            dirty = true;
            // A zero submit time makes the next dirty submit pass the 250 ms gate at once.
            lastSubmitNanos = 0L;
        }
        Telemetry.time(Telemetry.Stage.CAPTURE_INPUTS, now);
        long captureStart = Telemetry.start();
        playerTileX = (int) Math.floor(x);
        playerTileY = (int) Math.floor(y);
        // Same 16-tile snap as beginInitial.
        anchorX = (float) Math.floor(x / 16f) * 16f;
        anchorY = (float) Math.floor(y / 16f) * 16f;
        anchorZ = PositionBridge.level(z) * 2.44949F;
        // Radius bounds in chunks; the chunk map or the prewarm window replace them below.
        int minX = Math.floorDiv(playerTileX - RADIUS, CHUNK);
        int maxX = Math.floorDiv(playerTileX + RADIUS, CHUNK);
        int minY = Math.floorDiv(playerTileY - RADIUS, CHUNK);
        int maxY = Math.floorDiv(playerTileY + RADIUS, CHUNK);
        IsoChunkMap map = IsoWorld.instance.currentCell.chunkMap[IsoPlayer.getPlayerIndex()];
        // The map bounds fully replace the radius bounds. They are not intersected with them.
        if (map != null) {
            minX = Math.floorDiv(map.getWorldXMinTiles(), CHUNK);
            maxX = Math.floorDiv(map.getWorldXMaxTiles() - 1, CHUNK);
            minY = Math.floorDiv(map.getWorldYMinTiles(), CHUNK);
            maxY = Math.floorDiv(map.getWorldYMaxTiles() - 1, CHUNK);
        }
        // Prewarm covers exactly the 4 by 4 chunk window WarmWorld chooses for this position.
        if (prewarm) {
            WarmWorld.Area area = WarmWorld.area(x, y);
            minX = area.x();
            maxX = minX + 3;
            minY = area.y();
            maxY = minY + 3;
        }
        // Evicting a chunk outside the bounds drops its visual tracking and condition watches, and
        // forces collision and a resubmit.
        for (Iterator<Map.Entry<WorldStream.Key, Cached>> iterator = cachedChunks.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<WorldStream.Key, Cached> entry = iterator.next();
            WorldStream.Key key = entry.getKey();
            if (key.x() < minX || key.x() > maxX || key.y() < minY || key.y() > maxY) {
                retireCachedVisuals(entry.getValue());
                iterator.remove();
                geometryRevision++;
                visualConditions.remove(key);
                dirty = true;
            }
        }
        final int freshMinX = minX;
        final int freshMaxX = maxX;
        final int freshMinY = minY;
        final int freshMaxY = maxY;
        // The same bounds prune the urgent and atomic queues. Parked captures are also dropped
        // when they are no longer current.
        urgentKeys.removeIf(key -> key.x() < freshMinX || key.x() > freshMaxX
            || key.y() < freshMinY || key.y() > freshMaxY);
        atomicKeys.removeIf(key -> key.x() < freshMinX || key.x() > freshMaxX
            || key.y() < freshMinY || key.y() > freshMaxY);
        waitingCaptures.entrySet().removeIf(entry -> entry.getKey().x() < freshMinX
            || entry.getKey().x() > freshMaxX || entry.getKey().y() < freshMinY
            || entry.getKey().y() > freshMaxY || !entry.getValue().current());

        // needed collects chunks to capture this pass, and reasons gives each its code: 0 nearby
        // native change, 1 initial, 2 distant native change, 3 state change, 4 validation.
        ArrayList<WorldStream.Key> needed = new ArrayList<>();
        HashMap<WorldStream.Key, Integer> reasons = new HashMap<>();
        IsoCell cell = IsoWorld.instance.currentCell;
        // Canonical capture changes key creation, the validation interval and deadline, and forces
        // a collision refresh each pass.
        boolean canonical = ScenarioRendering.legacyCapture();
        // Rebuilt when the bounds move. Example: x 10 to 12 and y 5 to 6 hold 6 keys, (10,5) to
        // (12,5) then (10,6) to (12,6).
        if (keyGrid.length == 0 || gridMinX != freshMinX || gridMaxX != freshMaxX
            || gridMinY != freshMinY || gridMaxY != freshMaxY) {
            gridMinX = freshMinX;
            gridMaxX = freshMaxX;
            gridMinY = freshMinY;
            gridMaxY = freshMaxY;
            keyGrid = new WorldStream.Key[(freshMaxX - freshMinX + 1)
                * (freshMaxY - freshMinY + 1)];
            int keyIndex = 0;
            for (int keyY = freshMinY; keyY <= freshMaxY; keyY++)
                for (int keyX = freshMinX; keyX <= freshMaxX; keyX++)
                    keyGrid[keyIndex++] = new WorldStream.Key(keyX, keyY);
        }
        // Prewarm has no preparation context, so no chunk is deferred.
        ScenePreparation.Context scenePreparation = prewarm ? null
            : ScenePreparation.at(x, y);
        // Cleared each update, so a chunk is deferred only while preparation still refuses it.
        deferredKeys.clear();

        LampReadiness.Demand lampDemand = prewarm ? null
            : LampReadiness.demand(now);
        // Every key in the bounds is classified each update. Cost grows with the chunk map area,
        // not with the number of changes.
        for (WorldStream.Key natural: keyGrid) {
            int keyX = natural.x();
            int keyY = natural.y();
            WorldStream.Key key = canonical ? new WorldStream.Key(keyX, keyY)
                : natural;
            Cached cached = cachedChunks.get(key);
            IsoChunk nativeChunk = cell.getChunkForGridSquare(keyX * CHUNK, keyY * CHUNK, 0);
            // An unloaded chunk loses its capture and is never queued.
            if (nativeChunk == null || !nativeChunk.loaded) {
                if (cached != null) {
                    retireCachedVisuals(cached);
                    cachedChunks.remove(key);
                    geometryRevision++;
                    visualConditions.remove(key);
                    dirty = true;
                }
                continue;
            }
            // Top of the chunk's highest level, which preparation checks against.
            float chunkCeilingZ = (nativeChunk.getMaxLevel() + 1) * 2.44949F;
            // Deferral applies only when preparation refuses the chunk, it has no atomic visual
            // change, and no lamp ranks it.
            if (scenePreparation != null
                && !scenePreparation.admits(key, chunkCeilingZ)
                && !atomicKeys.contains(key)
                && (lampDemand == null || lampDemand.rank(key) == Integer.MAX_VALUE)) {
                deferredKeys.add(key);
                continue;
            }
            // A new IsoChunk object at the same key means the native chunk was reloaded, which
            // counts as initial.
            boolean initialCapture = cached == null || cached.nativeChunk != nativeChunk;
            // Both center offsets must be under 9 tiles. With x = 100, chunk 13 (center 108) is
            // nearby and chunk 14 (center 116) is not.
            boolean nearby = Math.abs(keyX * CHUNK + CHUNK / 2f - x) < 9f
                && Math.abs(keyY * CHUNK + CHUNK / 2f - y) < 9f;
            // For cached chunks, 1 means native edits and 2 means a state change. Any other value
            // leads to the validation check.
            int nativeChange = initialCapture ? 1 : cached.nativeState.change(cell);
            // The lamp front hears only about edited native changes of chunks that already have a
            // capture.
            if (cached != null && nativeChange == 1
                && cached.nativeState.edited()) lampFront.nativeChanged(key);
            // 0 nearby native change, 1 initial, 2 distant native change,
            // 3 state change, 4 validation, 5 nothing to capture.
            int captureReason = initialCapture ? 1
                : nativeChange == 1 ? (nearby ? 0 : 2)
                : nativeChange == 2
                ? 3 : (validationDue(now, cached.at, nearby, canonical, validationDeadlineNanos) ? 4 : 5);
            if (captureReason < 5) {
                needed.add(key);
                reasons.put(key, captureReason);
            }
        }

        // Counts lamp-relevant chunks that still wait for a required capture.
        lightRequiredPending = lampDemand == null || lampDemand.available()
            ? 0 : -1;
        // Counts needed chunks with reason 2 or below that some lamp ranks.
        if (lampDemand != null && lampDemand.available()) {
            for (WorldStream.Key key : needed) {
                if (reasons.get(key) <= 2 && lampDemand.rank(key) != Integer.MAX_VALUE)
                    lightRequiredPending++;
            }
        }
        final long rankStart = Telemetry.start();
        final long rankCpuStart = Telemetry.cpuNanos();
        // StreamView ranks by view when enabled, optionally through reusable rank buffers.
        // Otherwise the order is reason, then the oldest capture for reasons 2 and up, then
        // distance from the chunk center.
        if (StreamView.PRIORITY) {
            StreamView.View liveView = StreamView.forPosition(x, y);
            // Chunks without a capture age as 0.
            ToLongFunction<WorldStream.Key> age = key -> {
                    Cached cachedAge = cachedChunks.get(key);
                    return cachedAge == null ? 0L : cachedAge.at;
                };
            ToIntFunction<WorldStream.Key> lampRank = key -> lampDemand == null
                ? Integer.MAX_VALUE : lampDemand.rank(key);
            if (ScenarioRendering.preparedCaptureOrder()) {
                liveView.orderCaptures(captureRanks, needed, reasons::get, age, lampRank);
                captureRankPasses++;
                if (needed.size() > 1) captureRankKeys += needed.size();
            } else {
                needed.sort(liveView.captureOrder(reasons::get, age, lampRank));
            }
        } else {
            // Reasons 2 to 4 always have a cached entry, because only initial captures lack one,
            // so reading its time is well defined here.
            needed.sort(Comparator.<WorldStream.Key>comparingInt(reasons::get)
                .thenComparingLong(key -> reasons.get(key) >= 2
                    ? cachedChunks.get(key).at : 0L)
                .thenComparingDouble(key -> Math.hypot(
                    key.x() * CHUNK + CHUNK/2f - x, key.y() * CHUNK + CHUNK/2f-y)));
        }
        Telemetry.part(Telemetry.Stage.CAPTURE_RANK, rankStart, rankCpuStart, -1);
        // Captures of chunks that just became deferred are cancelled, and each is counted.
        for (Iterator<Map.Entry<WorldStream.Key, Capture>> pending = waitingCaptures.entrySet().iterator(); pending.hasNext();)
            if (deferredKeys.contains(pending.next().getKey())) {
                pending.remove();
                cancelledCaptures++;
            }
        if (activeCapture != null && deferredKeys.contains(activeCapture.key)) {
            activeCapture = null;
            cancelledCaptures++;
        }
        // Stored for the loading queries, diagnostics and lamp readiness. The capture loop below
        // also removes finished keys from this same list.
        dueKeys = needed;
        chunkPriorities = reasons;
        // Ages are kept only when preparation or telemetry needs them. begin and end bracket one
        // observation round.
        if (ScenePreparation.ENABLED || Telemetry.enabled) {
            if (Telemetry.enabled && diagnosticsEpoch != Diagnostics.epoch) {
                // A new diagnostics epoch restarts the pending-age tracking.
                pendingAge.clear();
                diagnosticsEpoch = Diagnostics.epoch;
            }
            pendingAge.begin(now);
            for (WorldStream.Key key : needed)
                if (reasons.get(key) <= 2) pendingAge.observe(key);
            for (WorldStream.Key key : urgentKeys)
                if (!deferredKeys.contains(key)) pendingAge.observe(key);
            for (Map.Entry<WorldStream.Key, Capture> entry : waitingCaptures.entrySet())
                if (entry.getValue().reason <= 1) pendingAge.observe(entry.getKey());
            if (activeCapture != null && activeCapture.reason <= 1)
                pendingAge.observe(activeCapture.key);
            pendingAge.end();
        } else pendingAge.clear();
        // Runs after ranking, so it reports the demand this pass just computed.
        publishCaptureDemand(x, y, z, now);
        // True when initial and distant native captures are both queued. Only then does
        // CaptureBalance keep a running balance.
        boolean refinementNeeded = reasons.containsValue(1) && reasons.containsValue(2);
        // Park the active capture while a nearby native change waits for the slot.
        if (activeCapture != null && reasons.getOrDefault(activeCapture.key, 4) > 0
            && reasons.containsValue(0) && waitingCaptures.size() < 8) {
            // The parked capture keeps its progress and resumes later from waitingCaptures.
            waitingCaptures.put(activeCapture.key, activeCapture);
            activeCapture = null;
        }
        Telemetry.time(Telemetry.Stage.CAPTURE_PLAN, captureStart);
        long nativeStart = System.nanoTime();
        long cpuStart = Telemetry.cpuNanos();
        long allocationStart = Telemetry.allocatedBytes();
        // A negative budget asks WorldCaptureBudget for one, with a flag raised when a model or
        // budget tick is due. Only such admitted passes call captured() afterward.
        boolean admittedPass = nativeBudgetNanos < 0L;
        if (admittedPass) {
            nativeBudgetNanos = WorldCaptureBudget.capture(
                now >= nextBudgetNanos || !prewarm && now >= nextModelPassNanos);
        }
        int nativeChunks = 0;
        // Keys paused this pass, because they are waiting on surface pixels or unloaded, are not
        // picked again until the next update.
        HashSet<WorldStream.Key> pausedThisPass = new HashSet<>();
        try {
            // Surface pixel work is deferred while captures run and restored in the finally block,
            // even if a capture throws.
            SurfacePixels.deferred = true;
            // The active capture is dropped if its chunk left the bounds or the native data
            // changed under it.
            if (activeCapture != null && (activeCapture.key.x() < minX
                || activeCapture.key.x() > maxX || activeCapture.key.y() < minY
                || activeCapture.key.y() > maxY || !activeCapture.current()))
                activeCapture = null;
            // While a scene is being prepared, or in capture service mode 2, only the time budget
            // limits the pass. Otherwise at most 512 successful steps run, each one square or a
            // finish.
            boolean unlimitedChunks = WorldLoading.scenePreparing()
                || ScenarioRendering.captureServiceMode() == 2;
            while (System.nanoTime() - nativeStart < nativeBudgetNanos
                && (unlimitedChunks || nativeChunks < 512)) {
                if (activeCapture == null) {
                    // With all 8 slots full, the first atomic key that is neither paused nor
                    // parked evicts at most one non-atomic parked capture.
                    if (waitingCaptures.size() >= 8) for (WorldStream.Key key : atomicKeys)
                        if (!pausedThisPass.contains(key) && !waitingCaptures.containsKey(key)) {
                        Optional<WorldStream.Key> replaceable = waitingCaptures.keySet().stream()
                            .filter(candidate -> !atomicKeys.contains(candidate)).findFirst();
                        if (replaceable.isPresent()) waitingCaptures.remove(replaceable.get());
                        break;
                    }
                    // Selection order: atomic keys, nearby native changes, benchmark initial
                    // captures, view-ranked reasons up to 2, urgent keys, the balanced choice
                    // between initial and distant, then anything left.
                    WorldStream.Key nextKey = null;
                    for (WorldStream.Key key : atomicKeys) if (!pausedThisPass.contains(key)
                        && (waitingCaptures.containsKey(key) || waitingCaptures.size() < 8)) {
                        nextKey = key;
                        break;
                    }
                    // Reason 0 is a native change within 9 tiles of the player.
                    if (nextKey == null) nextKey = findCaptureKey(
                        needed, reasons, 0, pausedThisPass);
                    // In benchmark mode, chunks with no matching capture go before the later
                    // fallbacks.
                    if (nextKey == null && ChunkBenchmark.prioritizeInitialCaptures())
                        for (WorldStream.Key key : needed) {
                        Cached cached = cachedChunks.get(key);
                        IsoChunk nativeChunk = cell.getChunkForGridSquare(
                            key.x() * CHUNK, key.y() * CHUNK, 0);
                        if (nativeChunk != null && nativeChunk.loaded
                            && (cached == null || cached.nativeChunk != nativeChunk)
                            && !pausedThisPass.contains(key)
                            && (waitingCaptures.containsKey(key)
                            || waitingCaptures.size() < 8)) {
                            nextKey = key;
                            break;
                        }
                    }
                    // With view ranking on, the first needed key with reason 2 or below follows
                    // the ranked order.
                    if (nextKey == null && StreamView.PRIORITY) for (WorldStream.Key key : needed) {
                        int priority = reasons.get(key);
                        if (priority <= 2
                            && !pausedThisPass.contains(key)
                            && (waitingCaptures.containsKey(key)
                            || waitingCaptures.size() < 8)) {
                            nextKey = key;
                            break;
                        }
                    }
                    // Urgent keys are tried in insertion order, and deferred ones are skipped.
                    if (nextKey == null) for (WorldStream.Key key : urgentKeys)
                        if (!deferredKeys.contains(key)
                            && !pausedThisPass.contains(key) && (waitingCaptures.containsKey(key)
                            || waitingCaptures.size() < 8)) {
                        nextKey = key;
                        break;
                    }
                    // Picks initial (1) or distant native (2) by the balance, then falls back to
                    // the other (3 minus priority).
                    if (nextKey == null) {
                        int priority = captureBalance.initial() ? 1 : 2;
                        nextKey = findCaptureKey(needed, reasons, priority, pausedThisPass);
                        if (nextKey == null)
                            nextKey = findCaptureKey(
                                needed, reasons, 3 - priority, pausedThisPass);
                    }
                    // Last resort: the first needed key with a free slot. Outside canonical
                    // capture, validation keys (reason 4) wait until the deadline passes.
                    if (nextKey == null) for (WorldStream.Key key : needed) {
                        if (pausedThisPass.contains(key)) continue;
                        if (!waitingCaptures.containsKey(key) && waitingCaptures.size() >= 8) continue;
                        // Reason 4 from the ranking is validation.
                        if (reasons.get(key) == 4 && !canonical
                            && System.nanoTime() < validationDeadlineNanos) continue;
                        nextKey = key;
                        break;
                    }
                    // Nothing left to capture ends the pass early.
                    if (nextKey == null) break;
                    IsoChunk nextNativeChunk = cell.getChunkForGridSquare(
                        nextKey.x() * CHUNK, nextKey.y() * CHUNK, 0);
                    // A key whose native chunk vanished is removed from every queue and paused,
                    // and the loop picks another.
                    if (nextNativeChunk == null || !nextNativeChunk.loaded) {
                        urgentKeys.remove(nextKey);
                        atomicKeys.remove(nextKey);
                        waitingCaptures.remove(nextKey);
                        pausedThisPass.add(nextKey);
                        continue;
                    }
                    // A parked capture resumes only while still current. Otherwise a fresh one
                    // starts from the first square.
                    activeCapture = waitingCaptures.remove(nextKey);
                    if (activeCapture != null && !activeCapture.current())
                        activeCapture = null;
                    if (activeCapture == null) {
                        activeCapture = new Capture(nextKey);
                        // Starting a validation capture (Capture.reason 2) delays further
                        // validation candidates by 250 ms outside canonical capture.
                        if (activeCapture.reason == 2 && !canonical)
                            validationDeadlineNanos = System.nanoTime() + 250_000_000L;
                    }
                }

                long serviceStart = System.nanoTime();
                // Benchmark timing is captured only when benchmarking is active.
                long chunkWorkStart = ChunkBenchmark.active() ? serviceStart : 0L;
                IsoChunk benchmarkChunk = activeCapture.nativeChunk;
                // Capture.reason 0 is an initial capture, and the balance charges its time against
                // the other kind.
                boolean initialPriority = activeCapture.reason == 0;
                Capture benchmarkCapture = activeCapture;
                boolean completed = false;
                // Timing, balance and benchmark bookkeeping run in finally, so a throwing step is
                // still accounted for.
                try {
                    completed = benchmarkCapture.step();
                } finally {
                    long serviceEnd = System.nanoTime();
                    benchmarkCapture.service.work(serviceStart, serviceEnd, nativeStart);
                    captureBalance.spend(initialPriority, serviceEnd - serviceStart, refinementNeeded);
                    ChunkBenchmark.captureWork(benchmarkChunk, chunkWorkStart);
                    // step clears activeCapture itself when its final checks find the chunk
                    // changed. That is traced as invalidated.
                    if (activeCapture == null) traceCaptureCursor(
                        benchmarkCapture, "invalidated", serviceEnd);
                }
                if (!completed) {
                    // Surface pixels are still pending: park the capture and
                    // retry it on a later pass.
                    pausedThisPass.add(activeCapture.key);
                    waitingCaptures.put(activeCapture.key, activeCapture);
                    activeCapture = null;
                    continue;
                }

                // Counts a successful step toward the 512 cap, whether it captured a square or
                // finished.
                nativeChunks++;
                // Only a finish sets finished. A step that invalidated the capture leaves
                // activeCapture null and skips this block.
                if (activeCapture != null && activeCapture.finished) {
                    traceCaptureCursor(activeCapture, "finished", System.nanoTime());
                    // Changed model dependencies keep the chunk urgent, so it is recaptured with
                    // the new models.
                    if (activeCapture.modelDependencies.changed())
                        urgentKeys.add(activeCapture.key);
                    else {
                        // Negative when the key's age was not tracked, which leaves the estimate
                        // unchanged.
                        long ready = pendingAge.nanos(activeCapture.key, System.nanoTime());
                        if (ready >= 0L) {
                            // Example: previous 3 s, queued 1 s, adoption 0.2 s gives 1.45 s
                            // clamped, but max with 2.85 keeps 2.85. Rises are immediate; falls
                            // are at most 5% per finished capture.
                            scenePreparationSeconds = Math.max(Math.clamp(
                                ready / 1_000_000_000f + uploads.adoptionSeconds() + .25f,
                                .5f, 8f), scenePreparationSeconds * .95f);
                            StreamView.preparation(scenePreparationSeconds);
                        }
                        urgentKeys.remove(activeCapture.key);
                        pendingAge.remove(activeCapture.key);
                    }
                    atomicKeys.remove(activeCapture.key);
                    // Removing the key from the ranked list keeps the fallbacks from picking it
                    // again in this pass.
                    needed.remove(activeCapture.key);
                    activeCapture = null;
                }
            }
        } finally {
            // Restores surface pixel work and closes the capture telemetry. An admitted pass also
            // reports completion to the budget.
            SurfacePixels.deferred = false;
            Telemetry.time(Telemetry.Stage.CHUNK_CAPTURE, nativeStart);
            Telemetry.cpuTime(Telemetry.Stage.CHUNK_CAPTURE, cpuStart);
            Telemetry.allocation(Telemetry.Stage.CHUNK_CAPTURE, allocationStart);
            if (admittedPass) WorldCaptureBudget.captured();
        }

        final long retainStart = Telemetry.start();
        // Every 250 ms, cached chunks whose model pictures changed get refreshed meshes.
        if (now >= nextBudgetNanos) {
            nextBudgetNanos = now + 250_000_000L;
            refreshModelPictures();
        }
        // A moved anchor needs a resubmitted scene.
        if (scene.ox() != anchorX || scene.oy() != anchorY || scene.oz() != anchorZ)
            dirty = true;
        // Starts at the player's level and widens to every cached native chunk's level range.
        minLevel = PositionBridge.level(z);
        maxLevel = minLevel;
        // Rebuilt in canonical mode, after any geometry change, or when the position moved at all.
        // Exact float comparison means any movement triggers it.
        boolean refreshCollision = canonical
            || lastGeometryRevision != geometryRevision
            || lastFootprintX != x || lastFootprintY != y;
        // Only chunks within 5 tiles and boxes within 4 tiles of the position are kept. Example: x
        // = 100 keeps chunk 12 (tiles 96 to 104) and boxes with x1 at least 96 and x0 at most 104.
        ArrayList<Geometry.Box> fresh = refreshCollision ? new ArrayList<>() : null;
        for (Cached cached : cachedChunks.values()) {
            if (cached.nativeChunk != null) {
                minLevel = Math.min(minLevel, cached.nativeChunk.getMinLevel());
                maxLevel = Math.max(maxLevel, cached.nativeChunk.getMaxLevel());
            }
            if (!refreshCollision) continue;
            WorldStream.Key key = cached.mesh.key();
            if (key.x() * CHUNK > x + 5 || key.x() * CHUNK + CHUNK < x - 5
                || key.y() * CHUNK > y + 5 || key.y() * CHUNK + CHUNK < y - 5)
                continue;
            for (Geometry.Box box : cached.mesh.all())
                if (box.x1() >= x - 4 && box.x0() <= x + 4
                    && box.y1() >= y - 4 && box.y0() <= y + 4) fresh.add(box);
        }
        if (refreshCollision) {
            collisionBoxes = List.copyOf(fresh);
            lastFootprintX = x;
            lastFootprintY = y;
            lastGeometryRevision = geometryRevision;
        }
        // Runs every update so leases follow the current cached, active and parked captures.
        releaseUnusedLeases();
        Telemetry.time(Telemetry.Stage.CAPTURE_RETAIN, retainStart);
        Telemetry.time(Telemetry.Stage.SNAPSHOT, now);

        if (!prewarm && now >= nextModelPassNanos) {
            // Collects models, lights, corpses and item squares from the retained chunks.
            nextModelPassNanos = now + 250_000_000L;
            ArrayList<WorldProps.Prop> mountedProps = new ArrayList<>();
            ArrayList<Lights.Light> sourceLights = new ArrayList<>();
            ArrayList<IsoDeadBody> bodies = new ArrayList<>();
            for (Cached cached : cachedChunks.values()) {
                mountedProps.addAll(cached.models);
                sourceLights.addAll(cached.lights);
                for (IsoDeadBody corpse : cached.bodies)
                    if (corpse.getSquare() != null) bodies.add(corpse);
            }
            // Item squares come only from chunks whose native chunk object is still the one the
            // cell returns.
            ArrayList<IsoGridSquare> activeItemSquares = new ArrayList<>();
            for (Cached cached : cachedChunks.values())
                if (cached.nativeChunk == cell.getChunkForGridSquare(
                    cached.mesh.key().x() * CHUNK, cached.mesh.key().y() * CHUNK, 0))
                    activeItemSquares.addAll(cached.itemSquares);
            final long residentItemsStart = Telemetry.start();
            worldItems.capture(activeItemSquares);
            furniture = List.copyOf(mountedProps);
            itemSnapshot = null;
            Telemetry.time(Telemetry.Stage.WORLD_ITEMS, residentItemsStart);
            final long lightsStart = Telemetry.start();
            long cpuLightsStart = Telemetry.cpuNanos();
            // Prepared sources are dropped for chunks that now have a capture, so their captured
            // lights take over.
            if (!preparedLightSources.isEmpty())
                preparedLightSources = preparedLightSources.stream()
                    .filter(source -> !cachedChunks.containsKey(source.chunk())).toList();
            // Captured light switches are combined with the remaining prepared sources around the
            // position.
            lights = Lights.loaded(cell, sourceLights,
                PreparedLighting.active(preparedLightSources, Set.of()), x, y, z);
            Telemetry.part(Telemetry.Stage.WORLD_LIGHTS, lightsStart,
                cpuLightsStart, -1);
            long corpseStart = System.nanoTime();
            Corpses.update(bodies, x, y);
            Telemetry.time(Telemetry.Stage.CORPSES, corpseStart);
        }

        // Snapshots are compared by identity. A new object, or the null set in the model pass,
        // rebuilds models.
        WorldItems.Snapshot animated = worldItems.animated();
        if (animated != itemSnapshot) {
            itemSnapshot = animated;
            ArrayList<WorldProps.Prop> dynamicProps = new ArrayList<>(furniture);
            dynamicProps.addAll(itemSnapshot.models());
            models = List.copyOf(dynamicProps);
        }

        // A worker failure is rethrown on this thread, wrapped.
        Throwable streamError = stream.error();
        if (streamError != null) throw new IllegalStateException("World mesh worker", streamError);
        // The polled result only updates the status text. Its scene reaches the renderer through
        // uploads.
        WorldStream.Result result = stream.poll();
        if (result != null) {
            final long publishStart = System.nanoTime();
            Scene freshScene = result.scene();
            statusText = "chunks=" + result.chunks()
                + " reused=" + result.reused()
                + " roofs=" + result.roofs() + " ceilings=" + result.ceilings()
                + " triangles=" + WorldGeometry.forScene(freshScene).opaqueTriangles();
            Telemetry.time(Telemetry.Stage.WORLD_PUBLISH, publishStart);
        }
        // Scenes reach the renderer only through this poll.
        Scene pendingScene = uploads.poll();
        if (pendingScene != null) scene = pendingScene;
        // A lamp front change forces an immediate resubmit.
        if (lampFront.update(retainedChunks, cachedChunks.keySet())) {
            dirty = true;
            lastSubmitNanos = 0L;
        }
        final long dependencyStart = Telemetry.start();
        publishLampReadiness(System.nanoTime());
        Telemetry.time(Telemetry.Stage.CAPTURE_DEPENDENCIES, dependencyStart);

        // No submit happens while atomic chunks are outstanding, so visual changes in several
        // chunks publish together.
        if (dirty && !WorldFastTrack.deferOptionalWork()
            && atomicKeys.isEmpty() && now - lastSubmitNanos >= 250_000_000L) {
            final long submitStart = Telemetry.start();
            // The merged list gives retained initial chunks with fresh captures placed over them.
            stream.submitExtensions(mergedChunks(),
                anchorX, anchorY, anchorZ, session.snapshot());
            Telemetry.time(Telemetry.Stage.WORLD_SUBMIT, submitStart);
            dirty = false;
            lastSubmitNanos = now;
        }
    }

    /**
     * At most every 50 ms, collects the chunks still blocking lamp readiness and publishes them.
     * With telemetry it also publishes a reason mask per chunk, and with scenario diagnostics a
     * trace of the blocking chunks.
     */
    private void publishLampReadiness(long now) {
        if (now < diagnosticsNanos) return;
        diagnosticsNanos = now + 50_000_000L;
        // Mask bits: 1 capture pending, 2 captured but not drawn, 4 captured revision waiting in a
        // retained scene, 8 models not ready. Example: 1 | 8 = 9.
        HashSet<WorldStream.Key> pending = new HashSet<>();
        // Masks are kept only under telemetry. Otherwise markKey just fills the set.
        HashMap<WorldStream.Key, Integer> diagnosticReasons =
            Telemetry.enabled ? new HashMap<>() : null;
        // Collects every chunk whose capture, upload or models are still outstanding.
        for (WorldStream.Key key : dueKeys)
            if (chunkPriorities.getOrDefault(key, 4) <= 3)
                markKey(pending, diagnosticReasons, key, 1);
        for (WorldStream.Key key : urgentKeys)
            if (!deferredKeys.contains(key))
                markKey(pending, diagnosticReasons, key, 1);
        for (WorldStream.Key key : atomicKeys)
            markKey(pending, diagnosticReasons, key, 1);
        for (WorldStream.Key key : waitingCaptures.keySet())
            markKey(pending, diagnosticReasons, key, 1);
        if (activeCapture != null)
            markKey(pending, diagnosticReasons, activeCapture.key, 1);
        // Per-chunk signatures of the scene currently shown.
        Map<WorldStream.Key, Long> drawn = scene().revisions();
        // Retained scenes are read only when masks are kept, so bit 4 appears only under
        // telemetry.
        List<Scene> retained = diagnosticReasons == null
            ? List.of() : uploads.retainedScenes();
        for (Map.Entry<WorldStream.Key, Cached> entry : cachedChunks.entrySet()) {
            if (deferredKeys.contains(entry.getKey())) continue;
            WorldStream.Key key = entry.getKey();
            Cached cached = entry.getValue();
            Long shown = drawn.get(key);
            // A chunk counts as undrawn when the shown scene lacks it or shows another signature.
            if (shown == null || shown != cached.mesh.signature()) {
                int reason = 2;
                for (Scene candidate : retained) {
                    Long revision = candidate.revisions().get(key);
                    if (revision != null
                        && revision == cached.mesh.signature()) {
                        reason = 4;
                        break;
                    }
                }
                markKey(pending, diagnosticReasons, key, reason);
            }
            // Model readiness is checked whether or not the mesh is drawn.
            if (!cached.modelDependencies.ready())
                markKey(pending, diagnosticReasons, key, 8);
        }
        LampReadiness.publish(pending, diagnosticReasons, now);
        LampReadiness.Trace trace = LampReadiness.takeTrace();
        // The trace is taken even when it is not reported, so it is consumed each tick.
        if (trace == null || !ScenarioDiagnostics.active()) return;
        Lights.Light light = trace.light();
        ArrayList<WorldStream.Key> blockers = new ArrayList<>();
        for (WorldStream.Key key : pending)
            if (LampReadiness.affects(light, key)) blockers.add(key);
        blockers.sort(Comparator.comparingInt(WorldStream.Key::x)
            .thenComparingInt(WorldStream.Key::y));
        StringBuilder rows = new StringBuilder("source=")
            .append(light.x()).append(':').append(light.y()).append(':')
            .append(light.z()).append(':').append(light.radius())
            .append(" request_age_ms=")
            .append(Math.max(0L, now - trace.at()) / 1_000_000L)
            .append(" blockers=").append(blockers.size());
        // Lists at most 8 blockers, ordered by x and then y, with their queue state and revisions.
        for (int i = 0; i < Math.min(8, blockers.size()); i++) {
            WorldStream.Key key = blockers.get(i);
            Cached cached = cachedChunks.get(key);
            Capture selected = activeCapture != null && activeCapture.key.equals(key)
                ? activeCapture : waitingCaptures.get(key);
            rows.append(" chunk=").append(key.x()).append(',').append(key.y())
                .append(" priority=").append(chunkPriorities.getOrDefault(key, -1))
                .append(" due=").append(dueKeys.contains(key))
                .append(" urgent=").append(urgentKeys.contains(key))
                .append(" atomic=").append(atomicKeys.contains(key))
                .append(" cursor=")
                .append(selected == null ? "none"
                    : selected == activeCapture ? "active" : "alpha-wait")
                .append(" queue_ms=")
                .append(pendingAge.nanos(key, now) < 0L ? "N/A"
                    : pendingAge.nanos(key, now) / 1_000_000L)
                .append(" captured_revision=")
                .append(cached == null ? "N/A" : cached.mesh.signature())
                .append(" drawn_revision=").append(drawn.get(key))
                .append(" models_ready=")
                .append(cached == null ? "N/A"
                    : cached.modelDependencies.ready())
                .append(" native_delta=")
                .append(cached == null ? "initial"
                    : cached.nativeState.detail(IsoWorld.instance.currentCell));
        }
        ScenarioDiagnostics.event("street-shadow-dependencies", rows.toString());
    }

    /**
     * Adds the key to the pending set and, when masks are kept, ORs the bit into its mask.
     */
    private static void markKey(Set<WorldStream.Key> pending,
                                Map<WorldStream.Key, Integer> reasons,
                                WorldStream.Key key, int mask) {
        pending.add(key);
        if (reasons != null)
            reasons.merge(key, mask, (left, right) -> left | right);
    }

    /**
     * Requests a fresh capture. It notifies the lamp front, queues the key as urgent, and cancels
     * any parked or active capture of it, so the next capture starts from the first square.
     */
    private void markChunkChanged(WorldStream.Key key) {
        lampFront.nativeChanged(key);
        urgentKeys.add(key);
        waitingCaptures.remove(key);
        if (activeCapture != null && activeCapture.key.equals(key))
            activeCapture = null;
    }

    /**
     * True from beginInitial or refresh until close().
     */
    boolean started() {
        return stream != null || initialLoad != null;
    }

    /**
     * Over 16 cached chunks or over 16 chunks covered by the current scene asks for trimming.
     */
    boolean needsTrim() {
        return cachedChunks.size() > 16 || StreamFade.coverageCount(scene()) > 16;
    }

    /**
     * True when the shown scene has squares, its anchor is within 24 tiles on each axis at the
     * same level height, StreamFade reports it near ready, and it either carries initial lights or
     * no atomic keys remain and collision is ready.
     */
    boolean entryReady(float x, float y, float z) {
        Scene current = scene();
        return current.squares() > 0
            && Math.abs(current.ox() - x) <= 24
            && Math.abs(current.oy() - y) <= 24
            && current.oz() == PositionBridge.level(z) * 2.44949F
            && StreamFade.nearReady(current, x, y)
            && (current.initialLights() != null || atomicKeys.isEmpty()
            && collisionReady(x, y));
    }

    /**
     * True when every chunk touching a tile around the position has a capture from its current
     * native chunk. Example: x = 8.5 checks chunks 0 and 1 on that axis, from tiles 7 and 9.
     */
    boolean collisionReady(float x, float y) {
        IsoCell cell = IsoWorld.instance.currentCell;
        if (cell == null) return false;
        // The ±1 tile margin covers a position near a chunk edge.
        for (int cy = Math.floorDiv((int) Math.floor(y - 1), CHUNK);
             cy <= Math.floorDiv((int) Math.floor(y + 1), CHUNK); cy++)
            for (int cx = Math.floorDiv((int) Math.floor(x - 1), CHUNK);
                 cx <= Math.floorDiv((int) Math.floor(x + 1), CHUNK); cx++) {
                Cached cached = cachedChunks.get(new WorldStream.Key(cx, cy));
                if (cached == null || cached.nativeChunk == null
                    || cached.nativeChunk != cell.getChunkForGridSquare(
                    cx * CHUNK, cy * CHUNK, 0)) return false;
            }
        return true;
    }

    /**
     * Requires a matching signature and ready models. A null signature is never ready.
     */
    boolean resourcesReady(WorldStream.Key key, Long signature) {
        Cached cached = cachedChunks.get(key);
        return cached != null && signature != null
            && cached.mesh.signature() == signature
            && cached.modelDependencies.ready();
    }

    /**
     * Position the prepared initial load was built for.
     */
    private record PreparedFootprint(float x, float y, float z) {
    }

    /**
     * seen is the lease epoch in which the dependencies were last used, and mesh is the cached
     * mesh whose assets were last retained.
     */
    private static final class ModelLease {
        long seen;
        WorldStream.Chunk mesh;
    }

    /**
     * Validation recaptures a settled chunk after an interval. Outside canonical mode it also
     * waits for the deadline. Example: captured at 0, now 31 s and deadline passed is due; now 20
     * s is not.
     */
    static boolean validationDue(long now, long at, boolean nearby,
                                 boolean canonical, long validationDeadline) {
        // Canonical nearby chunks revalidate every second, all others every 30 seconds.
        long interval = canonical && nearby ? 1_000_000_000L : 30_000_000_000L;
        return now - at > interval
            && (canonical || now >= validationDeadline);
    }

    /**
     * Returns the first needed key with this exact reason that is not paused and has a slot, in
     * the ranked order, or null.
     */
    private WorldStream.Key findCaptureKey(List<WorldStream.Key> needed,
                                           Map<WorldStream.Key, Integer> reasons,
                                           int priority, Set<WorldStream.Key> paused) {
        for (WorldStream.Key key : needed)
            if (reasons.get(key) == priority && !paused.contains(key)
                && (waitingCaptures.containsKey(key) || waitingCaptures.size() < 8)) return key;
        return null;
    }

    /**
     * Marks every lease still in use this epoch and releases the rest. Cached chunks re-retain
     * their assets only when their mesh changed. Active and parked captures retain theirs each
     * pass, since their lists keep growing.
     */
    private void releaseUnusedLeases() {
        leaseEpoch++;
        for (Cached cached : cachedChunks.values()) {
            ModelLease lease = leaseModels(cached.modelDependencies);
            // Comparing the mesh object avoids re-retaining assets of an unchanged chunk every
            // update.
            if (lease.mesh != cached.mesh) {
                retainModelAssets(cached.modelDependencies,
                    cached.mesh.assets(), cached.mesh.furniture());
                lease.mesh = cached.mesh;
            }
            if (ChunkBenchmark.active()) ChunkBenchmark.resources(
                cached.mesh.key(), cached.modelDependencies.ready());
        }
        if (activeCapture != null) {
            leaseModels(activeCapture.modelDependencies);
            retainModelAssets(activeCapture.modelDependencies,
                activeCapture.assets, activeCapture.furniture);
        }
        for (Capture capture : waitingCaptures.values()) {
            leaseModels(capture.modelDependencies);
            retainModelAssets(capture.modelDependencies, capture.assets, capture.furniture);
        }
        // A lease not touched this epoch belongs to a chunk or capture that is gone, so its
        // dependencies are released.
        for (Iterator<Map.Entry<ModelDependencies, ModelLease>> lease = modelLeases.entrySet().iterator();
             lease.hasNext(); ) {
            Map.Entry<ModelDependencies, ModelLease> entry = lease.next();
            if (entry.getValue().seen != leaseEpoch) {
                entry.getKey().release();
                lease.remove();
            }
        }
    }

    /**
     * Creates the lease on first use, stamps it with the current epoch, and retains the dependency
     * requests.
     */
    private ModelLease leaseModels(ModelDependencies dependencies) {
        ModelLease lease = modelLeases.computeIfAbsent(dependencies, key -> new ModelLease());
        lease.seen = leaseEpoch;
        dependencies.retainRequests();
        return lease;
    }

    /**
     * Retains every structural asset and every furniture model. Furniture parts without a model
     * add nothing.
     */
    private static void retainModelAssets(ModelDependencies dependencies,
                                          List<ModelAsset.Placement> structural,
                                          List<FurnitureSubsystem.Part> furniture) {
        ArrayList<ModelAsset> assets = new ArrayList<>(structural.size() + furniture.size());
        for (ModelAsset.Placement placement : structural) assets.add(placement.asset());
        for (FurnitureSubsystem.Part part : furniture)
            if (part.model() != null) assets.add(part.model().asset());
        ModelCache.retain(dependencies, assets);
    }

    /**
     * Replaces each cached entry whose dependencies return a new picture with a refreshed mesh and
     * models, keeping the capture time and native stamp, and marks the scene dirty.
     */
    private void refreshModelPictures() {
        for (Map.Entry<WorldStream.Key, Cached> entry : cachedChunks.entrySet()) {
            Cached cached = entry.getValue();
            CapturedVisual.Picture picture = cached.modelDependencies.refresh();
            if (picture == null) continue;
            WorldStream.Chunk refreshed = withPicture(cached.mesh, picture);
            entry.setValue(new Cached(refreshed, cached.nativeChunk,
                cached.nativeState, cached.at, picture.models(),
                cached.lights, cached.bodies, cached.states, cached.itemSquares,
                cached.modelDependencies));
            ChunkBenchmark.rebound(refreshed);
            dirty = true;
        }
    }

    /**
     * Applies the ground cutout, then rebuilds the chunk from the picture's parts plus the
     * source's collision, ceilings, indoor cells, materials and square count. The signature is
     * computed over that same mix.
     */
    private static WorldStream.Chunk withPicture(WorldStream.Chunk source,
                                                 CapturedVisual.Picture sourcePicture) {
        // The cutout uses the chunk's recorded world sources.
        CapturedVisual.Picture picture = GroundCutout.picture(sourcePicture, source.sources());
        long signature = chunkSignature(List.of(picture.walls(), picture.floors(),
            source.all(), picture.tiles(), picture.faces(), picture.props(), picture.targets(),
            picture.roofs(), source.ceilings(), source.indoor(), picture.models(), picture.trees(),
            picture.rods()), source.materials(), picture.assets(), picture.furniture(),
            source.sources());
        return new WorldStream.Chunk(source.key(), signature, picture.walls(), picture.floors(),
            source.all(), picture.tiles(), picture.faces(), picture.props(), source.materials(),
            picture.targets(), picture.roofs(), source.ceilings(), source.indoor(),
            source.squares(), picture.trees(), picture.rods(), picture.assets(),
            picture.furniture(), source.sources());
    }

    /**
     * FNV-1a style 64-bit mix over whole hash codes: offset basis 1469598103934665603, multiplied
     * by 0x100000001b3 after each XOR. Empty asset, furniture and source lists are skipped, so
     * adding empty ones keeps old signatures.
     */
    private static long chunkSignature(List<?> geometry, Map<Texture, Ground.Material> materials,
                                       List<ModelAsset.Placement> assets,
                                       List<FurnitureSubsystem.Part> furniture,
                                       List<WorldSource> sources) {
        long signature = 1469598103934665603L;
        for (Object part : geometry) signature = (signature ^ part.hashCode()) * 0x100000001b3L;
        signature = (signature ^ materialSignature(materials)) * 0x100000001b3L;
        if (!assets.isEmpty()) signature = (signature ^ assets.hashCode()) * 0x100000001b3L;
        if (!furniture.isEmpty()) signature = (signature ^ furniture.hashCode()) * 0x100000001b3L;
        if (!sources.isEmpty()) signature = (signature ^ sources.hashCode()) * 0x100000001b3L;
        return signature;
    }

    /**
     * Sums texture identity hashes XORed with material hashes. The sum does not depend on map
     * order, but textures count by identity, not by equality.
     */
    static long materialSignature(Map<Texture, Ground.Material> materials) {
        long signature = 0L;
        for (Map.Entry<Texture, Ground.Material> entry : materials.entrySet())
            signature += System.identityHashCode(entry.getKey()) ^ entry.getValue().hashCode();
        return signature;
    }

    /**
     * Geometry and metadata of one published world scene. version orders scenes, and revisions
     * maps each chunk to the signature it was built from.
     */
    public record Scene(long version, List<Geometry.Box> boxes, float[] vertices, int squares,
                 float ox, float oy, float oz, List<Ground.Batch> ground,
                 List<WorldHit> targets, Enclosure.Field enclosure, WorldGeometry geometry,
                 List<Lights.Light> initialLights,
                 Map<WorldStream.Key, Long> revisions, boolean shadowBaseComplete) {
        /**
         * Shorter constructors fill defaults: shadowBaseComplete false, empty revisions, and null
         * for initial lights, geometry and enclosure.
         */
        public Scene(long version, List<Geometry.Box> boxes, float[] vertices, int squares,
              float ox, float oy, float oz, List<Ground.Batch> ground,
              List<WorldHit> targets, Enclosure.Field enclosure, WorldGeometry geometry,
              List<Lights.Light> initialLights, Map<WorldStream.Key, Long> revisions) {
            this(version, boxes, vertices, squares, ox, oy, oz, ground, targets,
                enclosure, geometry, initialLights, revisions, false);
        }

        public Scene(long version, List<Geometry.Box> boxes, float[] vertices, int squares,
              float ox, float oy, float oz, List<Ground.Batch> ground,
              List<WorldHit> targets, Enclosure.Field enclosure, WorldGeometry geometry,
              List<Lights.Light> initialLights, Map<WorldStream.Key, Long> revisions,
              boolean shadowBaseComplete) {
            // Map.copyOf requires a non-null map without null keys or values, and the stored map
            // is immutable.
            Map<WorldStream.Key, Long> immutableRevisions = Map.copyOf(revisions);
            // Without explicit geometry, one is built from the vertex array and each ground
            // batch's vertices.
            if (geometry == null) {
                geometry = new WorldGeometry(List.of(vertices),
                    ground.stream().map(batch -> List.of(batch.vertices())).toList(), false);
            }
            // A null list means no initial lights; otherwise an immutable copy is kept.
            if (initialLights != null) initialLights = List.copyOf(initialLights);
            this.version = version;
            this.boxes = boxes;
            this.vertices = vertices;
            this.squares = squares;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.ground = ground;
            this.targets = targets;
            this.enclosure = enclosure;
            this.geometry = geometry;
            this.initialLights = initialLights;
            this.revisions = immutableRevisions;
            this.shadowBaseComplete = shadowBaseComplete;
        }

        public Scene(long version, List<Geometry.Box> boxes, float[] vertices, int squares,
                     float ox, float oy, float oz, List<Ground.Batch> ground,
                     List<WorldHit> targets, Enclosure.Field enclosure,
                     WorldGeometry geometry, List<Lights.Light> initialLights) {
            this(version, boxes, vertices, squares, ox, oy, oz, ground, targets,
                enclosure, geometry, initialLights, Map.of());
        }

        public Scene(long version, List<Geometry.Box> boxes, float[] vertices, int squares,
                     float ox, float oy, float oz, List<Ground.Batch> ground,
                     List<WorldHit> targets, Enclosure.Field enclosure,
                     WorldGeometry geometry) {
            this(version, boxes, vertices, squares, ox, oy, oz, ground, targets,
                enclosure, geometry, null);
        }

        public Scene(long version, List<Geometry.Box> boxes, float[] vertices, int squares,
                     float ox, float oy, float oz, List<Ground.Batch> ground,
                     List<WorldHit> targets, Enclosure.Field enclosure) {
            this(version, boxes, vertices, squares, ox, oy, oz, ground, targets, enclosure,
                null);
        }

        public Scene(long version, List<Geometry.Box> boxes, float[] vertices, int squares,
                     float ox, float oy, float oz, List<Ground.Batch> ground,
                     List<WorldHit> targets) {
            this(version, boxes, vertices, squares, ox, oy, oz, ground, targets, null);
        }

        /**
         * Copies the scene with other initial lights, keeping its version.
         */
        Scene withInitialLights(List<Lights.Light> lights) {
            return new Scene(version, boxes, vertices, squares, ox, oy, oz, ground, targets,
                enclosure, geometry, lights, revisions, shadowBaseComplete);
        }

        /**
         * Returns this same instance when the flag already matches.
         */
        Scene withShadowBaseComplete(boolean complete) {
            return complete == shadowBaseComplete ? this : new Scene(version, boxes, vertices,
                squares, ox, oy, oz, ground, targets, enclosure, geometry, initialLights,
                revisions, complete);
        }

        /**
         * A scene's initial lights apply while the rendered scene is older than it. Afterward the
         * caller's current lights are used.
         */
        List<Lights.Light> frameLights(Scene rendered, List<Lights.Light> current) {
            return initialLights != null && rendered.version() < version
                ? initialLights : current;
        }
    }

    /**
     * Walks a ray across chunk keys and stops at the first chunk that is not
     * in the loaded set, or at the region boundary.
     */
    record RayRegion(float x0, float y0, float z0, float x1, float y1, float z1,
                     Set<WorldStream.Key> loaded) {
        /**
         * Grid walk across 8-tile chunks. Distances are in units of the direction vector, so they
         * match boundaryDistance. Example: origin x = 3 with direction x = 1 first crosses a chunk
         * edge at 5, then every 8.
         */
        float limit(Vector3f origin, Vector3f direction) {
            // The walk never goes past the region's box.
            float exit = boundaryDistance(origin, direction, x0, y0, z0, x1, y1, z1);
            int x = (int) Math.floor(origin.x / CHUNK);
            int y = (int) Math.floor(origin.y / CHUNK);
            // A zero component still gets a step, but its next crossing is infinite, so that axis
            // never advances.
            int stepX = direction.x > 0 ? 1 : -1;
            int stepY = direction.y > 0 ? 1 : -1;
            float deltaX = direction.x == 0 ? Float.POSITIVE_INFINITY
                : Math.abs(CHUNK / direction.x);
            float deltaY = direction.y == 0 ? Float.POSITIVE_INFINITY
                : Math.abs(CHUNK / direction.y);
            float nextX = direction.x == 0 ? Float.POSITIVE_INFINITY
                : ((direction.x > 0 ? x + 1 : x) * CHUNK - origin.x) / direction.x;
            float nextY = direction.y == 0 ? Float.POSITIVE_INFINITY
                : ((direction.y > 0 ? y + 1 : y) * CHUNK - origin.y) / direction.y;
            float distance = 0f;
            // Returns the distance at which the ray enters a chunk missing from the loaded set, or
            // the box exit.
            while (distance < exit) {
                if (!loaded.contains(new WorldStream.Key(x, y))) return distance;
                // Ties advance along y.
                if (nextX < nextY) {
                    distance = nextX;
                    nextX += deltaX;
                    x += stepX;
                } else {
                    distance = nextY;
                    nextY += deltaY;
                    y += stepY;
                }
            }
            return exit;
        }
    }

    // Walks the ray square by square and stops at the first square without a native chunk.
    float rayLimit(Vector3f origin, Vector3f direction) {
        // Same walk per tile inside the live radius box, stopping at the first tile whose native
        // chunk is missing. z runs from 0.18 below the lowest level to the top of the level above
        // the highest.
        float exit = boundaryDistance(origin, direction, playerTileX - RADIUS, playerTileY - RADIUS,
            minLevel * 2.44949F - .18f, playerTileX + RADIUS + 1, playerTileY + RADIUS + 1,
            (maxLevel + 2) * 2.44949F);
        int x = (int) Math.floor(origin.x);
        int y = (int) Math.floor(origin.y);
        float deltaX = direction.x == 0 ? Float.POSITIVE_INFINITY
            : Math.abs(1f / direction.x);
        float deltaY = direction.y == 0 ? Float.POSITIVE_INFINITY
            : Math.abs(1f / direction.y);
        float nextX = direction.x == 0 ? Float.POSITIVE_INFINITY
            : ((direction.x > 0 ? x + 1 : x) - origin.x) / direction.x;
        float nextY = direction.y == 0 ? Float.POSITIVE_INFINITY
            : ((direction.y > 0 ? y + 1 : y) - origin.y) / direction.y;
        float distance = 0f;
        while (distance < exit) {
            // Reads the live cell, so it is accurate only on the game thread.
            if (IsoWorld.instance.currentCell.getChunkForGridSquare(x, y, 0) == null) return distance;
            if (nextX < nextY) {
                distance = nextX;
                nextX += deltaX;
                x += direction.x > 0 ? 1 : -1;
            } else {
                distance = nextY;
                nextY += deltaY;
                y += direction.y > 0 ? 1 : -1;
            }
        }
        return exit;
    }

    /**
     * Snapshots the chunks whose capture matches the live native chunk, plus the current bounds,
     * into an immutable region that can be queried later without touching the cell.
     */
    RayRegion rayRegion() {
        HashSet<WorldStream.Key> loaded = new HashSet<>();
        IsoCell cell = IsoWorld.instance.currentCell;
        for (Map.Entry<WorldStream.Key, Cached> entry : cachedChunks.entrySet())
            if (entry.getValue().nativeChunk != null && entry.getValue().nativeChunk
                == cell.getChunkForGridSquare(entry.getKey().x() * CHUNK,
                entry.getKey().y() * CHUNK, 0))
                loaded.add(entry.getKey());
        // The same box that rayLimit uses.
        return new RayRegion(playerTileX - RADIUS, playerTileY - RADIUS,
            minLevel * 2.44949F - .18f, playerTileX + RADIUS + 1, playerTileY + RADIUS + 1,
            (maxLevel + 2) * 2.44949F, Set.copyOf(loaded));
    }

    /**
     * Distance along the direction to the nearest exit plane of the box. Example: origin x = 10,
     * direction x = 2, x1 = 20 gives 5. Zero components are ignored, and a result behind the
     * origin clamps to 0.
     */
    static float boundaryDistance(Vector3f origin, Vector3f direction,
                                  float x0, float y0, float z0,
                                  float x1, float y1, float z1) {
        float distance = Float.POSITIVE_INFINITY;
        if (direction.x != 0)
            distance = Math.min(distance,
                ((direction.x > 0 ? x1 : x0) - origin.x) / direction.x);
        if (direction.y != 0)
            distance = Math.min(distance,
                ((direction.y > 0 ? y1 : y0) - origin.y) / direction.y);
        if (direction.z != 0)
            distance = Math.min(distance,
                ((direction.z > 0 ? z1 : z0) - origin.z) / direction.z);
        return Math.max(0f, distance);
    }

    /**
     * Adds a collision slab from x0 to x1 (x1 excluded) over row y, 0.15 thick with its top at z.
     */
    static void addFloor(List<Geometry.Box> floors, int x0, int x1, int y, float z) {
        floors.add(new Geometry.Box(x0, y, z - .15f, x1, y + 1, z, .52f, .51f, .48f, true));
    }

    /**
     * Three stair sections of 4 steps each, each step 2.44949/12 high. Example: middle section,
     * first step has its top at z + 5 × 0.204 = z + 1.02. Types other than the six stair parts add
     * nothing.
     */
    static void stairs(List<Geometry.Box> floors, int x, int y, float z, IsoObjectType type) {
        final int section = switch (type) {
            case stairsBN, stairsBW -> 0;
            case stairsMN, stairsMW -> 1;
            case stairsTN, stairsTW -> 2;
            default -> -1;
        };
        if (section < 0) return;
        boolean northSouth = type == IsoObjectType.stairsBN || type == IsoObjectType.stairsMN
            || type == IsoObjectType.stairsTN;
        for (int step = 0; step < 4; step++) {
            float start = step / 4f;
            float end = (step + 1) / 4f;
            // Step 0 of the bottom section starts one step above z, and the top section's last
            // step reaches z + 2.449.
            float top = z + (section * 4 + step + 1) * 2.44949F / 12f;
            // Each step covers a quarter of the tile, rising away from the high coordinate edge,
            // and is 0.18 thick.
            floors.add(new Geometry.Box(
                northSouth ? x : x + 1 - end, northSouth ? y + 1 - end : y,
                top - .18f, northSouth ? x + 1 : x + 1 - start,
                northSouth ? y + 1 - start : y + 1, top,
                .45f, .4f, .33f, true));
        }
    }

    /**
     * Goes through the rebound builder so the prop lands in the active capture's lists.
     */
    private void addProp(IsoObject object, float x, float y, float z, boolean freestanding) {
        boundCaptureGeometry().addProp(object, x, y, z, freestanding);
    }

    private void addBoundary(List<Geometry.Box> solids, List<UtilityWires.Rod> rods,
                             IsoGridSquare square, int x, int y, float z, boolean eastWest) {
        boundCaptureGeometry().addBoundary(solids, rods, square, x, y, z, eastWest);
    }

    /**
     * Null objects or sprites count as not roof walls.
     */
    static boolean roofWall(IsoObject object) {
        return roofWall(object != null && object.getSprite() != null
            ? object.getSprite().getName() : null);
    }

    /**
     * Both a walls_ prefix and an inner _roofs_ are required.
     */
    static boolean roofWall(String spriteName) {
        return spriteName != null && spriteName.startsWith("walls_")
            && spriteName.contains("_roofs_");
    }

    /**
     * Double doors and garage doors count as wide.
     */
    static boolean wideDoor(IsoObject object) {
        return object != null && object.getProperties() != null
            && (object.getProperties().has("DoubleDoor")
            || object.getProperties().has("GarageDoor"));
    }

    /**
     * Looks one square along the wall's run, +1 or -1 as direction. It reports a door on the
     * matching edge or a door-wall flag there.
     */
    static boolean neighborDoor(int x, int y, int z, boolean eastWest, int direction) {
        IsoCell cell = IsoWorld.instance == null ? null : IsoWorld.instance.currentCell;
        if (cell == null) return false;
        IsoGridSquare neighbor = NativeCaptureReads.square(cell, x + (eastWest ? direction : 0),
            y + (eastWest ? 0 : direction), z);
        if (neighbor == null) return false;
        // An east-west wall checks the neighbor's north-south door edge, and a north-south wall
        // the east-west one.
        IsoObject door = neighbor.getDoor(eastWest
            ? GridSquareEdgeFacingDirection.NORTH_SOUTH
            : GridSquareEdgeFacingDirection.EAST_WEST);
        PropertyContainer properties = neighbor.getProperties();
        return door != null || properties.has(eastWest
            ? IsoFlagType.DoorWallN : IsoFlagType.DoorWallW);
    }

    /**
     * Adds jamb posts at 0 to 0.1 and 0.9 to 1 along the edge, unless that end is already bounded,
     * and always a lintel from 2.05 up to the level height.
     */
    static void doorFrame(List<Geometry.Box> boxes, float x, float y, float z,
                          boolean eastWest, boolean startBoundary,
                          boolean endBoundary) {
        float z1 = 2.44949F;
        if (!startBoundary)
            boxes.add(plane(x, y, z, eastWest, 0, .1f, 0, z1, .075f, true));
        if (!endBoundary)
            boxes.add(plane(x, y, z, eastWest, .9f, 1, 0, z1, .075f, true));
        boxes.add(plane(x, y, z, eastWest, 0, 1, 2.05f, z1, .075f, true));
    }

    /**
     * Null unless the north-facing frame texture exists and is ready.
     */
    static Texture texture(IsoObject object) {
        Texture texture = object == null || object.getSprite() == null ? null
            : object.getSprite().getTextureForCurrentFrame(IsoDirections.N);
        return texture == null || !texture.isReady() ? null : texture;
    }

    /**
     * Mounted means attached on some side without blocking a north or west edge.
     */
    static boolean mounted(IsoObject object) {
        PropertyContainer properties = object.getProperties();
        return properties != null
            && !properties.has(IsoFlagType.collideN)
            && !properties.has(IsoFlagType.collideW)
            && (properties.has(IsoFlagType.attachedN) || properties.has(IsoFlagType.attachedW)
            || properties.has(IsoFlagType.attachedS) || properties.has(IsoFlagType.attachedE)
            || properties.has(IsoFlagType.attachedNW) || properties.has(IsoFlagType.attachedSE));
    }

    /**
     * Eaves count as trim; roof-named sprites count unless they are solid floors. Mind the
     * grouping: the eave test stands alone.
     */
    static boolean roofTrim(IsoObject object) {
        String name = object.getSprite() == null ? null : object.getSprite().getName();
        PropertyContainer properties = object.getProperties();
        return properties != null && properties.has(IsoFlagType.isEave)
            || name != null && (name.startsWith("roofs_") || name.startsWith("roof_"))
            && !properties.has(IsoFlagType.solidfloor);
    }

    /**
     * Uses the object's properties and ready texture.
     */
    static Ground.Face mountedFace(IsoObject object, float x, float y, float z) {
        return mountedFaceFor(object.getProperties(), texture(object), x, y, z);
    }

    static Ground.Face mountedFace(IsoSprite sprite, float x, float y, float z) {
        return mountedFaceFor(sprite.getProperties(),
            sprite.getTextureForCurrentFrame(IsoDirections.N), x, y, z);
    }

    /**
     * Builds the wall-mounted face for an attached sprite. Attached S or E mirrors it onto the far
     * edge of the tile and flips its facing, with a 0.087 offset from the wall. It returns null
     * without a texture.
     */
    private static Ground.Face mountedFaceFor(PropertyContainer properties, Texture texture,
                                              float x, float y, float z) {
        if (texture == null) return null;
        boolean northSouth = properties.has(IsoFlagType.attachedN)
            || properties.has(IsoFlagType.attachedS);
        // North-south sprites mirror on attachedS, others on attachedE.
        boolean mirrored = properties.has(northSouth
            ? IsoFlagType.attachedS : IsoFlagType.attachedE);
        int orientation = mirrored ? -1 : 1;
        return new Ground.Face(x + (mirrored && !northSouth ? 1 : 0),
            y + (mirrored && northSouth ? 1 : 0), z, northSouth,
            .087f * orientation, texture, 3, 2,
            WallSurface.nativeFace(texture, northSouth, mirrored),
            orientation, 0, 1, 0, 2.44949F);
    }

    private void addMounted(List<Geometry.Box> boxes, IsoObject object,
                            float x, float y, float z, boolean freestanding) {
        boundCaptureGeometry().addMounted(boxes, object, x, y, z, freestanding);
    }

    /**
     * Package-level entry to the rebound mounted builder.
     */
    void captureMounted(List<Geometry.Box> boxes, IsoObject object,
                        float x, float y, float z, boolean freestanding) {
        addMounted(boxes, object, x, y, z, freestanding);
    }

    void captureMountedLayers(IsoObject object, float x, float y, float z,
                              WorldSession prepared) {
        boundCaptureGeometry().addMountedLayers(object, x, y, z, prepared);
    }

    void captureProp(IsoObject object, float x, float y, float z, boolean freestanding) {
        addProp(object, x, y, z, freestanding);
    }

    /**
     * Thin trim volume 0.035 thick with a textured face on each side, ±0.037 from the wall line.
     */
    static void addTrim(List<Geometry.Box> solids, List<Ground.Face> textured,
                        Texture texture, WallSurface surface,
                        float x, float y, float z, boolean eastWest) {
        float height = 2.44949F, thickness = .035f;
        SurfaceVolume.add(solids, texture, surface, x, y, z, eastWest, 0, 1,
            height, thickness);
        for (int side : new int[]{-1, 1})
            textured.add(new Ground.Face(x, y, z, eastWest, side * .037f,
                texture, 3, 2, surface, side, 0, 1, 0, height));
    }

    /**
     * Axis-aligned slab along a tile edge. s0 to s1 spans the edge, z0 to z1 the height above z,
     * and depth extends to both sides of the edge line.
     */
    static Geometry.Box plane(float x, float y, float z, boolean eastWest,
                              float s0, float s1, float z0, float z1,
                              float depth, boolean freestanding) {
        if (eastWest)
            return new Geometry.Box(x + s0, y - depth, z + z0, x + s1, y + depth,
                z + z1, .58f, .57f, .54f, true, freestanding);
        return new Geometry.Box(x - depth, y + s0, z + z0, x + depth, y + s1,
            z + z1, .58f, .57f, .54f, true, freestanding);
    }

    /**
     * Capture of one chunk spread over many steps. A cursor walks x, then y, then level, one
     * square per step. Output gathers in per-capture lists until finish publishes an immutable
     * chunk into cachedChunks.
     */
    private final class Capture {
        /**
         * Start time, also the reference for the queue age handed to the service.
         */
        final long createdAt = System.nanoTime();
        /**
         * Records the work time of each step for diagnostics.
         */
        final CaptureService service;
        final WorldStream.Key key;
        final int originX;
        final int originY;
        final int lowLevel;
        final int highLevel;
        final IsoChunk nativeChunk;
        final NativeChunkChanges.Stamp nativeState;
        /**
         * Capture.reason: 0 initial, 1 native change, 2 validation, 3 requested, 4 state change.
         * Selection and counters use these codes.
         */
        final int reason;
        final String nativeEvidence;
        /**
         * Cursor of the next square. x runs one column past the chunk edge to close floor runs.
         */
        int x;
        int y;
        int z;
        /**
         * Start column of an open ground-level floor run, or MIN_VALUE when none is open.
         */
        int floorStart = Integer.MIN_VALUE;
        /**
         * Non-null squares visited, stored as the chunk's square count.
         */
        int count;
        boolean finished;
        /**
         * -1 until finish, then 1 if the signature differs from the previous capture and 0
         * otherwise.
         */
        int geometryChanged = -1;
        /**
         * Opened as a scope around each step.
         */
        final NativeCaptureReads reads;
        /**
         * Each capture has its own dependencies, leased while the capture is active or parked.
         */
        final ModelDependencies modelDependencies = new ModelDependencies();
        final List<Geometry.Box> boxes = new ArrayList<>();
        final List<Geometry.Box> floors = new ArrayList<>();
        final List<Geometry.Box> invisible = new ArrayList<>();
        final List<Ground.Tile> ground = new ArrayList<>();
        final GroundSnow.Capture snow;
        final List<Ground.Face> faces = new ArrayList<>();
        final List<Ground.Quad> props = new ArrayList<>();
        final List<WorldHit> targets = new ArrayList<>();
        final List<IsoDeadBody> bodies = new ArrayList<>();
        final List<VisualState> states = new ArrayList<>();
        final List<VisualConditionWatch> conditions = new ArrayList<>();
        final List<IsoGridSquare> itemSquares = new ArrayList<>();
        final List<WorldProps.Prop> nativeModels = new ArrayList<>();
        final List<Lights.Light> nativeLights = new ArrayList<>();
        final List<Vegetation.Trunk> trunks = new ArrayList<>();
        final List<UtilityWires.Rod> wires = new ArrayList<>();
        final List<Roofs.Tile> roofTiles = new ArrayList<>();
        final List<Roofs.Ceiling> ceilings = new ArrayList<>();
        final List<Enclosure.Cell> indoor = new ArrayList<>();
        final List<ModelAsset.Placement> assets = new ArrayList<>();
        final List<FurnitureSubsystem.Part> furniture = new ArrayList<>();
        final List<WorldSource> sources = new ArrayList<>();
        final WorldObjectCapture objectCapture;
        /**
         * Every output list, in a fixed order, so a failed square can be rolled back by cutting
         * each list to its size in baseline.
         */
        final List<?>[] sizeLists;
        final int[] baseline;

        Capture(WorldStream.Key key) {
            this.objectCapture = new WorldObjectCapture(WorldMirror.this,
                WorldMirror.this.session, boxes, invisible, props, targets, wires,
                nativeModels, assets, furniture);
            // A list added to the capture must also be listed here, or a pending surface leaves
            // partial output in it.
            this.sizeLists = new List<?>[]{boxes, floors, invisible, ground,
                faces, props, targets, bodies, states, conditions, itemSquares,
                nativeModels, nativeLights, trunks, wires, roofTiles, ceilings,
                indoor, assets, furniture, sources};
            this.baseline = new int[sizeLists.length];
            // Trees share the trunk list.
            objectCapture.trees = trunks;
            this.key = key;
            originX = key.x() * CHUNK;
            originY = key.y() * CHUNK;
            reads = new NativeCaptureReads(key.x(), key.y());
            snow = new GroundSnow.Capture(originX, originY);
            // Resolved once. current() later checks that the cell still returns this object.
            nativeChunk = IsoWorld.instance.currentCell.getChunkForGridSquare(originX, originY, 0);
            NativeRoofFixer.prepare(IsoWorld.instance.currentCell, nativeChunk);
            // Native change stamp taken now, compared at finish time and afterward.
            nativeState = new NativeChunkChanges.Stamp(IsoWorld.instance.currentCell, key);
            Cached cached = cachedChunks.get(key);
            // With a matching cache: native change gives 1, otherwise urgent gives 3, a state
            // change 4, and anything else 2. Without one it is 0.
            reason = cached != null && cached.nativeChunk == nativeChunk
                ? cached.nativeState.change(IsoWorld.instance.currentCell)
                == 1 ? 1 : urgentKeys.contains(key)
                ? 3 : cached.nativeState.change(IsoWorld.instance.currentCell)
                == 2 ? 4 : 2 : 0;
            // Native evidence is read only for scenario diagnostics; otherwise fixed N/A text.
            nativeEvidence = ScenarioDiagnostics.active() && cached != null
                ? cached.nativeState.evidence(IsoWorld.instance.currentCell)
                : "native_attach_mask=N/A native_edit_mask=N/A"
                + " native_animation_mask=N/A";
            ChunkBenchmark.captureBegin(nativeChunk);
            // Levels clamp to -32 through 31. A missing native chunk gives an empty range, so the
            // first step goes straight to the final checks.
            lowLevel = nativeChunk == null ? 0 : Math.max(-32, nativeChunk.getMinLevel());
            highLevel = nativeChunk == null ? -1 : Math.min(31, nativeChunk.getMaxLevel());
            x = originX;
            y = originY;
            z = lowLevel;
            // The pending age of the key at creation becomes the service's queue time.
            service = new CaptureService(createdAt, pendingAge.nanos(key, createdAt));
            service.construction(System.nanoTime());
        }

        /**
         * Still valid only while the same loaded native chunk, the same level range and an
         * unchanged native stamp remain.
         */
        boolean current() {
            IsoChunk live = IsoWorld.instance.currentCell.getChunkForGridSquare(originX, originY, 0);
            return nativeChunk != null && nativeChunk == live && live.loaded
                && lowLevel == Math.max(-32, live.getMinLevel())
                && highLevel == Math.min(31, live.getMaxLevel())
                && nativeState.current(IsoWorld.instance.currentCell);
        }

        /**
         * Reads run inside the native read scope. Throwables pass through unwrapped.
         */
        boolean step() {
            try (NativeCaptureReads ignored = reads.begin()) {
                return processCells();
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        private boolean processCells() {
            // Point the shared capture geometry at this capture's lists.
            WorldMirror.this.faces = faces;
            WorldMirror.this.props = props;
            WorldMirror.this.hits = targets;
            WorldMirror.this.invisibleBoxes = invisible;
            WorldMirror.this.assetPlacements = assets;
            // After the last level, the chunk is checked once more. A stale chunk, a changed
            // watched object or a changed condition discards the capture instead of publishing it.
            if (z > highLevel) {
                if (!current()) {
                    activeCapture = null;
                    return true;
                }
                for (VisualState capturedState : states)
                    if (capturedState.changed()) {
                        activeCapture = null;
                        return true;
                    }
                for (VisualConditionWatch watch : conditions)
                    if (watch.changed()) {
                        activeCapture = null;
                        return true;
                    }
                finish();
                finished = true;
                return true;
            }
            // Records list sizes before the square, so a pending surface can undo exactly this
            // square's output.
            for (int i = 0; i < sizeLists.length; i++) baseline[i] = sizeLists[i].size();
            int previousCount = count;
            int previousFloorStart = floorStart;
            // A pending surface rolls back this square's output so the same
            // square is retried on a later step.
            long dependencyMark = modelDependencies.mark();
            try (ModelDependencies.Scope ignored = modelDependencies.capture()) {
                captureSquare();
            } catch (SurfacePixels.Pending ignored) {
                for (int i = 0; i < sizeLists.length; i++)
                    sizeLists[i].subList(baseline[i], sizeLists[i].size()).clear();
                modelDependencies.rollback(dependencyMark);
                count = previousCount;
                floorStart = previousFloorStart;
                return false;
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
            // Example: originX 96 visits x 96 through 104, nine columns, then the next row. A
            // chunk spanning levels 0 and 1 takes 9 × 8 × 2 = 144 steps before finishing.
            if (++x > originX + CHUNK) {
                x = originX;
                if (++y >= originY + CHUNK) {
                    y = originY;
                    z++;
                }
            }
            return true;
        }

        /**
         * Captures one square: floor runs or upper-level slabs, indoor and ceiling cells, water,
         * ground layers and decals, walls, stairs, and then the remaining objects through the
         * session.
         */
        private void captureSquare() {
            WorldMirror.this.captureGeometry.beginSquare();
            // The extra column past the chunk edge only closes a pending floor run.
            IsoGridSquare square = x == originX + CHUNK ? null
                : NativeCaptureReads.square(IsoWorld.instance.currentCell, x, y, z);
            // Roads are observed only on level 0.
            if (square != null && z == 0) RoadSurface.observe(square);
            // Roof surfaces used as floors do not count as ground.
            boolean groundSquare = square != null && square.getFloor() != null
                && !roofSurface(square.getFloor());
            // A pending exact visual for the floor suppresses the plain visual request and is
            // completed after the ground layers are built.
            final VisualPacks.Pending exactFloor = groundSquare
                ? session.pending(square.getFloor(), "default") : null;
            if (exactFloor == null && groundSquare && square.getFloor().getSprite() != null)
                session.visual(square.getFloor().getSprite().getName(), "default",
                    square.getFloor(), x, y, z * 2.44949F, 0,
                    assets);
            // preparedFloor may add placements for prepared floor models; when it does, the floor
            // object's own ground tile is skipped.
            final boolean floorVisual = groundSquare
                && WorldSession.preparedFloor(session.preparedFloors, square.getFloor(),
                x, y, z * 2.44949F, assets);
            // Upper levels get one slab per square. Level 0 joins ground squares along x into
            // runs.
            if (groundSquare) {
                if (z > 0)
                    floors.add(Architecture.slab(x, y, z,
                        Architecture.nativeCells(square.getCell(), wallMaterials),
                        assets));
                else if (floorStart == Integer.MIN_VALUE) floorStart = x;
            }
            // Example: ground at x 3 to 5 and none at 6 gives one floor from 3 to 6. The extra
            // column closes a run at the row's end.
            if (!groundSquare && floorStart != Integer.MIN_VALUE) {
                addFloor(floors, floorStart, x, y, z * 2.44949F);
                floorStart = Integer.MIN_VALUE;
            }
            if (square == null) return;
            // Squares holding world items are kept for the item pass.
            if (!square.getWorldObjects().isEmpty()) itemSquares.add(square);
            for (IsoMovingObject corpse : square.getStaticMovingObjects())
                if (corpse instanceof IsoDeadBody body) bodies.add(body);
            count++;
            float floorZ = z * 2.44949F;
            // Room, roof or roof-hide squares switch reads to the conservative mode.
            if (square.getRoom() != null || square.haveRoof || square.roofHideBuilding != null)
                NativeCaptureReads.conservative();
            if (square.getRoom() != null || square.haveRoof)
                indoor.add(Enclosure.cell(square));
            // Ceilings go on indoor ground squares without stairs when needsCeiling finds nothing
            // above.
            if (groundSquare && (square.getRoom() != null
                || square.haveRoof)
                && !square.HasStairs() && needsCeiling(square))
                ceilings.add(new Roofs.Ceiling(x, y, z + 1,
                    buildingId(square, lowLevel)));
            // Water without a covering floor becomes an invisible box one level tall.
            if (square.getProperties().has(IsoFlagType.water) && !square.hasFloorOverWater())
                invisible.add(water(x, y, floorZ));
            // Start of this square's ground tiles, used for the floor pick target.
            int groundFrom = ground.size();
            int decal = 0;
            for (int objectIndex = 0; objectIndex < square.getObjects().size(); objectIndex++) {
                IsoObject object = square.getObjects().get(objectIndex);
                if (object instanceof IsoFire) continue;
                IsoSprite sprite = object.getSprite();
                // Every sprite-named object except fire is recorded as a world source with its
                // native state.
                if (sprite != null && sprite.getName() != null)
                    sources.add(new WorldSource(sprite.getName(), x, y, z,
                        NativeVisualState.of(object)));
                // Watched doors, windows, curtains and switches are snapshotted for later change
                // checks.
                if (VisualState.watches(object)) states.add(VisualState.capture(object));
                VisualConditionWatch condition = session.plan.visuals()
                    .cards().conditions().capture(object);
                if (condition != null) conditions.add(condition);
                if (object instanceof IsoLightSwitch sourceLight)
                    Lights.collect(sourceLight, nativeLights);
                // Roof surfaces are recorded as roof tiles only when a plain visual replaced them.
                // A pending exact visual gets an empty picture plus the tile.
                if (roofSurface(object)) {
                    VisualPacks.Pending exact = session.pending(
                        object, NativeVisualState.of(object));
                    boolean surfaced = exact == null && sprite != null && session.visual(
                        sprite.getName(), NativeVisualState.of(object), object,
                        x, y, floorZ, 0, assets);
                    Roofs.Tile roofTile = new Roofs.Tile(
                        x, y, z, buildingId(square, lowLevel), null,
                        0, groundSquare, true);
                    if (surfaced) roofTiles.add(roofTile);
                    if (exact != null)
                        session.surface(exact, object, x, y, floorZ,
                            CapturedVisual.Picture.surface(List.of(), List.of(),
                                List.of(), List.of()), List.of(roofTile));
                }
                // Decals and graves get ordered ground tiles unless a visual covers them. decal
                // numbers the layer, 1 or more.
                if (sprite != null && (StreetFixtures.decal(sprite.getName()) || Ground.grave(sprite))) {
                    VisualPacks.Pending exact = session.pending(object, NativeVisualState.of(object));
                    int groundStart = ground.size();
                    int assetStart = assets.size();
                    int targetStart = targets.size();
                    boolean surfaced = exact == null && session.visual(sprite.getName(),
                        NativeVisualState.of(object), object, x, y, floorZ, 0, assets);
                    // Example: the first decal passes max(1, 0) = 1 and leaves decal at 1.
                    if (!surfaced) ground.add(new Ground.Tile(
                        x, y, floorZ, Ground.texture(object),
                        true, Math.max(1, decal++)));
                    // A grave picks by its flat tile, or by its model's bounds when a model
                    // replaced the tile.
                    if (Ground.grave(sprite)) {
                        if (ground.size() > groundStart) {
                            Geometry.Box hit = new Geometry.Box(x, y,
                                floorZ, x + 1, y + 1, floorZ + .028f,
                                0, 0, 0, false, false);
                            ObjectHighlight.Visual visual = new ObjectHighlight.Visual(
                                List.of(), List.of(), List.of(), List.of(),
                                List.of(), List.of(), List.of(),
                                ground.subList(groundStart, ground.size()));
                            targets.add(new WorldHit(hit, object, null, false, x, y,
                                floorZ, false, null)
                                .highlight(visual));
                        } else if (assets.size() > assetStart) {
                            ModelAsset.Placement asset = assets.getLast();
                            targets.add(new WorldHit(MountedSwitch.bounds(asset), object,
                                null, false, x, y, floorZ,
                                false, null).model(asset));
                        }
                    }
                    // Exact visuals receive only the targets and tiles this object just added.
                    if (exact != null)
                        session.surface(exact, object, x, y, floorZ,
                            new CapturedVisual.Picture(List.of(), List.of(), List.of(),
                                List.of(), List.of(), List.of(), List.of(),
                                targets.subList(targetStart, targets.size()), List.of(),
                                ground.subList(groundStart, ground.size()), List.of(),
                                List.of()), List.of());
                } else if (object instanceof IsoTree
                    || object instanceof IsoWorldInventoryObject) {
                    // Trees and world items are not ground layers.
                } else if (sprite != null && !roofSurface(object) && !roofTrim(object)
                    && !Vegetation.upright(object)
                    && !Architecture.object(sprite.getName())
                    && (sprite.solidfloor || sprite.renderLayer == 1)) {
                    // The floor object reuses the exact visual looked up at the start of the
                    // square.
                    VisualPacks.Pending preparedObject = object == square.getFloor()
                        ? exactFloor : session.pending(object, NativeVisualState.of(object));
                    int groundStart = ground.size();
                    // The floor relies on its prepared floor model; other ground objects ask for a
                    // plain visual when no exact one is pending.
                    boolean surfaced = (object == square.getFloor() ? floorVisual
                        : preparedObject == null
                        && session.visual(sprite.getName(), NativeVisualState.of(object),
                        object, x, y, floorZ, 0, assets));
                    // Road tiles owned by RoadSurface are left to it.
                    if (!surfaced && (!RoadSurface.owns(x, y, floorZ)
                        || !RoadSurface.nativeRoadName(sprite.getName())))
                        ground.add(new Ground.Tile(x, y, floorZ,
                            Ground.texture(object), decal > 0, decal, Ground.lawn(sprite)));
                    // Every ground object raises decal, so the next layer sorts above it.
                    decal++;
                    if (preparedObject != null && object != square.getFloor())
                        session.surface(preparedObject, object, x, y, floorZ,
                            CapturedVisual.Picture.surface(List.of(), List.of(),
                                ground.subList(groundStart, ground.size()), List.of()),
                            List.of());
                    // Attachments, floor trees and session ground layers come after the object's
                    // own tile.
                    int layerStart = ground.size();
                    int quadStart = props.size();
                    decal = Ground.attachments(ground, object, x, y, floorZ, decal);
                    session.trees.floor(props, object, x, y, floorZ);
                    session.groundLayers(object, x, y, floorZ,
                        ground, layerStart, props, quadStart, assets);
                }
            }
            // A ground square with no layered object still gets a blank ground tile.
            if (groundSquare && decal == 0) {
                ground.add(new Ground.Tile(x, y, floorZ, null, false));
            }
            // Snow layers sit above every existing layer, at least 1.
            snow.append(ground, square, floorZ, Math.max(1, decal));
            if (exactFloor != null)
                session.surface(exactFloor, square.getFloor(), x, y, floorZ,
                    CapturedVisual.Picture.surface(List.of(), List.of(), List.of(), List.of()),
                    List.of());
            // The whole tile stack becomes one flat pick target for the floor, unless an exact
            // floor visual handles picking.
            if (groundSquare && exactFloor == null && ground.size() > groundFrom) {
                ObjectHighlight.Visual visual = new ObjectHighlight.Visual(
                    List.of(), List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(),
                    ground.subList(groundFrom, ground.size()));
                Geometry.Box hit = new Geometry.Box(x, y, floorZ - .01f,
                    x + 1, y + 1, floorZ + .01f, 0, 0, 0, false);
                targets.add(new WorldHit(hit, square.getFloor(), null, false,
                    x, y, floorZ, false, null).highlight(visual));
            }
            // Both wall orientations of the square are captured.
            addBoundary(boxes, wires, square, x, y, floorZ, true);
            addBoundary(boxes, wires, square, x, y, floorZ, false);
            // Stairs add step boxes, one pick target per box for the first matching stair object,
            // and possibly a model in place of the boxes.
            if (square.HasStairs()) {
                int solid = boxes.size();
                stairs(boxes, x, y, floorZ, square.getStairs());
                for (int objectIndex = 0; objectIndex < square.getObjects().size(); objectIndex++) {
                    IsoObject object = square.getObjects().get(objectIndex);
                    // A stair object matches by its own type or its sprite's type.
                    if (object.getSprite() == null || object.getType() != square.getStairs()
                        && object.getSprite().getType() != square.getStairs()) continue;
                    ObjectHighlight.Visual visual = new ObjectHighlight.Visual(
                        boxes.subList(solid, boxes.size()), List.of(),
                        List.of(), List.of(), List.of(), List.of(), List.of());
                    // Kept as a list so the targets can be removed if a model replaces them.
                    List<WorldHit> stairTargets = new ArrayList<>();
                    for (int boxIndex = solid; boxIndex < boxes.size(); boxIndex++)
                        stairTargets.add(new WorldHit(
                            boxes.get(boxIndex), object, null, false,
                            x, y, floorZ, false, null).highlight(visual));
                    targets.addAll(stairTargets);
                    VisualPacks.Pending exactStairs = session.pending(object, "default");
                    // A pending exact visual receives the step boxes and targets. Only the first
                    // stair object is handled.
                    if (exactStairs != null) {
                        session.surface(exactStairs, object, x, y, floorZ,
                            new CapturedVisual.Picture(boxes.subList(solid, boxes.size()),
                                List.of(), List.of(), List.of(), List.of(), List.of(),
                                List.of(), stairTargets), List.of());
                        break;
                    }
                    // A stair model keeps the steps as invisible collision and picks by the
                    // model's bounds.
                    if (session.visual(object.getSprite().getName(), "default",
                        object, x, y, floorZ, 0, assets)) {
                        invisible.addAll(boxes.subList(solid, boxes.size()));
                        boxes.subList(solid, boxes.size()).clear();
                        targets.removeAll(stairTargets);
                        ModelAsset.Placement prepared = assets.getLast();
                        Geometry.Box hit = MountedSwitch.bounds(prepared);
                        targets.add(new WorldHit(hit, object, null, false, x, y, floorZ, false, null)
                            .model(prepared));
                    }
                    break;
                }
            }
            // Second pass: everything not handled above goes to the session's object capture,
            // including walls, props and furniture.
            for (int objectIndex = 0; objectIndex < square.getObjects().size(); objectIndex++) {
                IsoObject object = square.getObjects().get(objectIndex);
                if (object instanceof IsoFire || object == square.getFloor()) continue;
                if (object instanceof IsoWorldInventoryObject) continue;
                // Stairs already handled above are skipped.
                if (object.getType() == square.getStairs() && square.HasStairs()) continue;
                if (roofSurface(object) || roofWall(object)) continue;
                if (object instanceof IsoDoor || object instanceof IsoWindow) continue;
                if (object instanceof IsoThumpable thumpable && thumpable.isDoor()) continue;
                // Flat ground layers are skipped unless they are roof trim, upright vegetation or
                // architecture.
                if (!(object instanceof IsoTree) && object.getSprite() != null
                    && (object.getSprite().solidfloor || object.getSprite().renderLayer == 1)) {
                    if (!roofTrim(object) && !Vegetation.upright(object)
                        && !Architecture.object(object.getSprite().getName())) continue;
                }
                object.getProperties();
                // Decals and graves were handled as ground.
                if (object.getSprite() != null
                    && (StreetFixtures.decal(object.getSprite().getName())
                    || Ground.grave(object.getSprite()))) continue;
                // The shared object capture is reset to this object and square before the session
                // reads it.
                objectCapture.set(object, square, x, y, floorZ);
                session.capture(objectCapture);
            }
        }

        /**
         * Publishes the capture: builds the chunk and its signature, reuses the old mesh when the
         * signature is unchanged, stores the entry, updates counters and watches, and tells the
         * session about new meshes.
         */
        private void finish() {
            long published = System.nanoTime();
            // Collision combines floors, walls and invisible boxes, in that order.
            List<Geometry.Box> allBoxes = new ArrayList<>(floors);
            allBoxes.addAll(boxes);
            allBoxes.addAll(invisible);
            // Materials come from tiles, faces and props, adjusted by the model dependencies.
            Map<Texture, Ground.Material> rawMaterials = modelDependencies.materials(
                Ground.materials(ground, faces, props));
            // The signature covers all geometry, materials, assets, furniture and sources.
            long contentSignature = chunkSignature(List.of(boxes, floors, allBoxes,
                ground, faces, props, targets, roofTiles, ceilings, indoor,
                nativeModels, trunks, wires), rawMaterials, assets,
                furniture, sources);
            // The previous entry is read before being replaced, to compare signatures and retire
            // its visuals.
            Cached immediate = cachedChunks.get(key);
            WorldStream.Chunk chunk = new WorldStream.Chunk(key, contentSignature,
                List.copyOf(boxes), List.copyOf(floors), List.copyOf(allBoxes),
                List.copyOf(ground), List.copyOf(faces), List.copyOf(props),
                rawMaterials, List.copyOf(targets), List.copyOf(roofTiles),
                List.copyOf(ceilings), List.copyOf(indoor), count,
                List.copyOf(trunks), List.copyOf(wires), List.copyOf(assets),
                List.copyOf(furniture), List.copyOf(sources));
            // Sealing fixes the dependencies to this chunk before the first picture refresh.
            modelDependencies.seal(chunk, nativeModels);
            CapturedVisual.Picture modelPicture = modelDependencies.refresh();
            // Without a model picture, chunks whose sources need a ground cutout still get one.
            if (modelPicture != null) chunk = withPicture(chunk, modelPicture);
            else if (GroundCutout.relevant(sources))
                chunk = withPicture(chunk, CapturedVisual.Picture.of(chunk, nativeModels));
            // An equal signature keeps the previous mesh object, so identity checks downstream see
            // no change and nothing is resubmitted.
            geometryChanged = immediate == null
                || immediate.mesh.signature() != chunk.signature() ? 1 : 0;
            if (geometryChanged == 0) chunk = immediate.mesh;
            else {
                dirty = true;
                geometryRevision++;
            }
            // Keeps the read mask, or 511 (all nine low bits) when the chunk produced native
            // models.
            nativeState.retain(nativeModels.isEmpty() ? reads.mask() : 511);
            // Stops tracking the previous entry's watched objects. The new entry's states are
            // tracked from now on.
            retireCachedVisuals(immediate);
            cachedChunks.put(key, new Cached(chunk, nativeChunk, nativeState, System.nanoTime(),
                modelPicture == null ? List.copyOf(nativeModels) : modelPicture.models(),
                List.copyOf(nativeLights),
                List.copyOf(bodies), List.copyOf(states), List.copyOf(itemSquares),
                modelDependencies));
            // Tells the lamp front the chunk now has a capture.
            lampFront.nativeCaptured(key);
            ChunkBenchmark.captured(nativeChunk, chunk);
            // Counts by Capture.reason. Reason 3, requested, falls into the default branch.
            switch (reason) {
            case 0 -> captureColdCount++;
            case 1 -> captureNativeCount++;
            case 2 -> captureValidationCount++;
            case 4 -> captureAnimatedCount++;
            default -> captureRequestedCount++;
            }
            // New condition watches replace the chunk's old ones.
            visualConditions.publish(key, conditions);
            // The session sees only meshes that are new objects.
            if (nativeChunk != null && (immediate == null || immediate.mesh != chunk))
                WorldMirror.this.session.observe(chunk);
            Telemetry.time(Telemetry.Stage.CHUNK_FINALIZE, published);
        }

        // Rethrows without wrapping; the read scopes may declare checked exceptions.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Uses the roof-hide building if defined, or else the first room building found from the
     * square's level down to lowLevel. Long.MIN_VALUE means none.
     */
    private static long buildingId(IsoGridSquare square, int lowLevel) {
        if (square.roofHideBuilding != null && square.roofHideBuilding.def != null)
            return square.roofHideBuilding.def.getID();
        IsoCell cell = IsoWorld.instance.currentCell;
        // Searching downward lets upper squares without a room inherit the building below.
        for (int z = square.getZ(); z >= lowLevel; z--) {
            IsoGridSquare level = NativeCaptureReads.square(cell, square.x, square.y, z);
            if (level != null && level.getRoom() != null
                && level.getRoom().building != null && level.getRoom().building.def != null)
                return level.getRoom().building.def.getID();
        }
        return Long.MIN_VALUE;
    }

    /** True when nothing on the level above covers this square. */
    static boolean needsCeiling(IsoGridSquare square) {
        IsoGridSquare above = NativeCaptureReads.square(IsoWorld.instance.currentCell,
            square.x, square.y, square.z + 1);
        // Covered means a real floor, a room, or stairs going up or down on the level above.
        return above == null || (above.getFloor() == null || roofSurface(above.getFloor()))
            && above.getRoom() == null && !above.HasStairs() && !above.HasStairsBelow();
    }

    /**
     * Two levels below the camera, clamped to -32 through 0. Example: cameraZ 1 gives -1, and
     * cameraZ 5 gives 0.
     */
    static int lowestLevel(int cameraZ) {
        return Math.max(-32, Math.min(0, cameraZ - 2));
    }

    /**
     * From 0.18 below the level to 0.01 under the next one, with no color and flagged differently
     * from wall planes.
     */
    static Geometry.Box water(float x, float y, float z) {
        return new Geometry.Box(x, y, z - .18f, x + 1, y + 1, z + 2.44949F - .01f, 0, 0, 0, true, false);
    }

    static boolean roofSurface(IsoObject object) {
        // Objects without properties are never roof surfaces.
        if (object == null || object.getProperties() == null) return false;
        IsoObjectType type = object.getType();
        PropertyContainer properties = object.getProperties();
        // West roof tiles count unless they are plain solid floors or eaves.
        return (type == IsoObjectType.WestRoofT || type == IsoObjectType.WestRoofM
            || type == IsoObjectType.WestRoofB)
            && (!properties.has(IsoFlagType.solidfloor)
            || properties.has(IsoFlagType.FloorHeightOneThird)
            || properties.has(IsoFlagType.FloorHeightTwoThirds))
            && !properties.has(IsoFlagType.isEave);
    }

    /**
     * Snapshot of a watched object's square, sprite, open state, curtains and glass. Square and
     * sprite are compared by identity.
     */
    record VisualState(IsoObject object, IsoGridSquare square, Object sprite,
                       boolean open, boolean curtain, boolean curtainOpen,
                       boolean smashed, boolean glassRemoved) {
        /**
         * Only these types are snapshotted; open() relies on that.
         */
        static boolean watches(IsoObject object) {
            return object instanceof IsoDoor || object instanceof IsoWindow
                || object instanceof IsoCurtain
                || object instanceof IsoThumpable thumpable && thumpable.isDoor()
                || object instanceof IsoLightSwitch;
        }

        /**
         * Switches report whether they are activated. Any other type falls through to the
         * IsoThumpable cast, which holds for the door thumpables watches admits.
         */
        private static boolean open(IsoObject object) {
            return object instanceof IsoDoor door ? door.IsOpen()
                : object instanceof IsoWindow window ? window.IsOpen()
                : object instanceof IsoCurtain curtains ? curtains.IsOpen()
                : object instanceof IsoLightSwitch light ? light.isActivated()
                : ((IsoThumpable) object).IsOpen();
        }

        /**
         * Curtain and glass flags are false for objects that are not doors or windows.
         */
        static VisualState capture(IsoObject object) {
            return new VisualState(object, object.getSquare(), object.getSprite(), open(object),
                object instanceof IsoDoor door && door.HasCurtains() != null,
                object instanceof IsoDoor door && door.isCurtainOpen(),
                object instanceof IsoWindow window && window.isSmashed(),
                object instanceof IsoWindow window && window.isGlassRemoved());
        }

        /**
         * Re-reads the object and reports any difference from the snapshot.
         */
        boolean changed() {
            return square != object.getSquare() || sprite != object.getSprite()
                || open != open(object)
                || curtain != (object instanceof IsoDoor door && door.HasCurtains() != null)
                || curtainOpen != (object instanceof IsoDoor door && door.isCurtainOpen())
                || smashed != (object instanceof IsoWindow window && window.isSmashed())
                || glassRemoved != (object instanceof IsoWindow window && window.isGlassRemoved());
        }
    }

    /**
     * Finished capture entry. at is when it was stored, kept across picture refreshes, and used
     * for validation timing.
     */
    private record Cached(WorldStream.Chunk mesh, IsoChunk nativeChunk,
                          NativeChunkChanges.Stamp nativeState, long at,
                          List<WorldProps.Prop> models, List<Lights.Light> lights,
                          List<IsoDeadBody> bodies, List<VisualState> states,
                          List<IsoGridSquare> itemSquares, ModelDependencies modelDependencies) {
    }

    /**
     * Balances capture time between initial captures and other refreshes while
     * both kinds are waiting; otherwise the balance stays reset.
     */
    static final class CaptureBalance {
        /**
         * Positive after other captures, negative after initial ones, and kept within ±16 ms.
         */
        private long spentNanos;

        /**
         * Zero or positive means the initial kind is picked next.
         */
        boolean initial() {
            return spentNanos >= 0;
        }

        /**
         * While both kinds are queued, initial time counts down and other time counts three times
         * up. Example: 3 ms of refinement gives +9 ms, then 12 ms of initial gives -3 ms, so
         * refinement goes next. Otherwise the balance resets to 0.
         */
        void spend(boolean initial, long nanos, boolean prewarm) {
            spentNanos = prewarm ? Math.clamp(spentNanos + (initial ? -nanos : 3 * nanos),
                -16_000_000L, 16_000_000L) : 0L;
        }
    }
}
