/*
 * Maintains a per-light spatial index on the GPU so shaders can find which point lights reach a
 * position, plus a buffer of per-light records. Each frame `upload` calls `refresh`, which
 * reconciles the incoming light list with the `actives` table. When the grid no longer covers
 * those lights, it asks the background `Builder` for a full fine grid or builds a coarse-only grid
 * immediately. Finished layouts are copied into a GL texture buffer, either all at once or in
 * budgeted slices across frames, and replace the published grid only when complete. Lights missing
 * from the published grid go to `extras`, written as records after the grid's own lights. Uniforms
 * and texture units 6 (grid) and 9 (records) are then bound for the shader program.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.IntConsumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

final class LightGrid {
    /**
     * Output of `buildData`: `values` is a float array read as RGBA32F texels, `listBase` is the
     * texel where cell lists begin, `coarse` holds the coarse grid origin and cell size, and
     * `occupancy` is a preformatted statistics string.
     */
    record Data(float[] values, int listBase, float[] coarse, boolean fine, String occupancy) {

    }

    /**
     * Pairs built grid data with the exact light list it indexes and the 16-aligned centre it was
     * built around; `indices` maps each light to its position in that list.
     */
    private record Layout(List<Lights.Light> lights, Map<Lights.Light, Integer> indices,
                          Data data, float x, float y) {
        Layout(List<Lights.Light> lights, Data data, float x, float y) {
            this(lights, index(lights), data, x, y);
        }

        /**
         * Duplicate lights keep the index of their last occurrence, since each later `put`
         * overwrites the earlier one.
         */
        private static Map<Lights.Light, Integer> index(List<Lights.Light> lights) {
            HashMap<Lights.Light, Integer> indexMap = new HashMap<>();
            for (int i = 0; i < lights.size(); i++) {
                indexMap.put(lights.get(i), i);
            }
            return indexMap;
        }
    }

    /**
     * Single-slot, latest-wins background builder: only the newest request is kept, and a result
     * is kept only if no newer request or invalidation arrived while it was built.
     */
    private static final class Builder {
        private Request pendingRequest;
        private Layout readyLayout;
        private long sequence;
        private boolean running;
        private Throwable failure;

        private record Request(long ticket, List<Lights.Light> lights, float x, float y) {
        }

        private final ExecutorService executor = WorkPool.lane("light-grid", 0, 1, 8L << 20, 4);

        synchronized void submit(List<Lights.Light> lights, float x, float y) {
            // A copy of the list is stored so the worker never sees later changes by the caller; a
            // ready layout from an older request is dropped.
            pendingRequest = new Request(++sequence, List.copyOf(lights), x, y);
            readyLayout = null;

            // `running` ensures at most one `drain` task is queued or active; a submit during a
            // build only replaces the pending request, and the running loop picks it up.
            if (!running) {
                running = true;
                executor.execute(this::drain);
            }
        }

        /**
         * Takes requests until none is pending, building the fine grid outside the lock so
         * `submit` and `take` never wait on a build.
         */
        private void drain() {
            while (true) {
                Request request;
                synchronized (this) {
                    if (pendingRequest == null) {
                        running = false;
                        return;
                    }

                    request = pendingRequest;
                    pendingRequest = null;
                }

                long start = Telemetry.start();
                long allocationStart = Telemetry.allocatedBytes();
                Layout layout;
                try {
                    layout = new Layout(
                            request.lights,
                            build(request.lights, request.x, request.y, 0, new int[0]),
                            request.x,
                            request.y
                    );
                } catch (Throwable e) {
                    // Any build error is latched in `failure` and the worker stops; every later
                    // `take` then throws.
                    synchronized (this) {
                        failure = e;
                        running = false;
                        pendingRequest = null;
                    }
                    return;
                }
                Telemetry.time(Telemetry.Stage.GRID_BUILD, start);
                Telemetry.allocation(Telemetry.Stage.GRID_BUILD, allocationStart);

                synchronized (this) {
                    // Comparing the ticket to the current sequence drops results overtaken by a
                    // newer `submit` or an `invalidate` made during the build.
                    if (request.ticket == sequence) {
                        readyLayout = layout;
                    }
                }
            }
        }

        /**
         * Hands out the ready layout at most once; returns null while nothing new is finished.
         */
        synchronized Layout take() {
            if (failure != null) {
                throw new IllegalStateException("Light grid worker failed", failure);
            }

            Layout ready = readyLayout;
            readyLayout = null;
            return ready;
        }

        /**
         * True while building or while a result waits to be taken, which keeps `fineReady` and the
         * pending diagnostic from reporting a settled grid too early.
         */
        synchronized boolean busy() {
            return running || readyLayout != null;
        }

        synchronized boolean idleHealthy() {
            return !running && readyLayout == null && failure == null;
        }

        /**
         * Raising `sequence` without a new request makes any build in flight fail the ticket
         * check, so its result is discarded.
         */
        synchronized void invalidate() {
            sequence++;
            pendingRequest = null;
            readyLayout = null;
        }
    }

    private static final Builder builder = new Builder();

    /**
     * `texture` and `buffer` hold the published grid on the GPU; the `pending` pair holds a layout
     * still being uploaded, with `uploadedCount` counting floats already copied.
     */
    private static int texture;
    private static int buffer;
    private static int pendingBuffer;
    private static int pendingTexture;

    private static int uploadedCount;
    private static int recordBuffer;

    private static int recordTexture;

    private static int recordCount;

    /**
     * Staging buffer of 65536 floats reused by `step` for each slice copied into the pending GL
     * buffer.
     */
    private static final FloatBuffer uploadData = BufferUtils.createFloatBuffer(1 << 16);

    /**
     * Grown on demand to a power of two; each light record takes 16 floats (four RGBA texels).
     */
    private static FloatBuffer recordData = BufferUtils.createFloatBuffer(8);

    /**
     * Packed spot-frame copy of the records at 20 floats per record, used only when spot frames
     * are available.
     */
    private static FloatBuffer spotData = BufferUtils.createFloatBuffer(20);
    private static boolean spotFramesReady;
    /**
     * Copy of the last uploaded record floats, compared against each new frame to skip identical
     * re-uploads.
     */
    private static float[] lastRecords = new float[0];

    /**
     * Per-light state kept between frames: colour converted once through `WorldAtmosphere.linear`,
     * the shadow row and tile from the latest refresh, and the `frameSeq` stamp of the last frame
     * the light was present.
     */
    private static final class Active {
        final float r;
        final float g;
        final float b;
        int row;
        int tile;
        long seen;

        Active(Lights.Light light) {
            r = WorldAtmosphere.linear(light.r());
            g = WorldAtmosphere.linear(light.g());
            b = WorldAtmosphere.linear(light.b());
        }
    }

    /**
     * Insertion order keeps lights in first-seen order, and that order is used for submitted and
     * fallback layouts.
     */
    private static final Map<Lights.Light, Active> actives = new LinkedHashMap<>();
    private static long frameSeq;

    /**
     * Fine grid: 40 by 40 columns of 4-unit tiles, so it spans 160 units and `HALF` is 80, with 64
     * height levels, giving 102400 cells.
     */
    static final int SIDE = 40;
    static final int LEVELS = 64;
    static final int TILE = 4;
    static final float HALF = SIDE * TILE * 0.5F;
    static final int CELLS = SIDE * SIDE * LEVELS;
    static final int COARSE_SIDE = 16;
    /**
     * The coarse grid adds 16³ = 4096 cells, so a fine layout has 106496 cell headers.
     */
    static final int COARSE_CELLS = COARSE_SIDE * COARSE_SIDE * COARSE_SIDE;
    static final int HEADERS = CELLS + COARSE_CELLS;
    private static final ArrayList<Lights.Light> extras = new ArrayList<>();
    /**
     * Light set and centre of the last builder submission, used to avoid resubmitting work the
     * builder already covers.
     */
    private static Set<Lights.Light> submittedKeys;
    private static float submittedX;
    private static float submittedY;

    private static List<Lights.Light> lastLights;
    private static WorldMirror.Scene lastScene;
    private static long lastFrameId = -1L;
    private static boolean lastColorsPrepared;
    private static long lastVersion = -1L;
    private static boolean lastFire;
    private static long recordBuilds;
    private static long recordReuses;
    /**
     * Volatile because `publish` updates it on the render thread and `diagnostics` may read it
     * from another thread.
     */
    private static volatile String occupancy = "lightCells=0 lightCellAvg=0 lightCellMax=0";

    static String diagnostics() {
        return occupancy + " lightGridPending=" + (pending == null && !builder.busy() ? 0 : 1)
                + " lightGpuRecords=" + recordCount + " lightGridExtras=" + extras.size()
                + " lightRecordBuilds=" + recordBuilds
                + " lightRecordReuses=" + recordReuses
                + " lightColorPrepared=" + lastColorsPrepared
                + " spotFramesPrepared=" + (spotFramesReady && ScenarioRendering.preparedSpotFrames())
                + " spotFrameBytes=" + (spotFramesReady ? recordCount * 16L : 0L)
                + " spotFrameDispatches=" + SpotFrames.dispatches()
                + LampIndexedLighting.diagnostics()
                + LampIndexExperiment.diagnostics();
    }

    /**
     * True only when the published grid is fine, nothing is uploading or building, and every
     * active light is indexed by the grid.
     */
    static boolean fineReady() {
        return published != null && published.data.fine() && pending == null
                && !builder.busy() && extras.isEmpty();
    }

    /**
     * The centre is snapped to 16 units, so a shift of more than 32 on either axis means at least
     * three snapping steps.
     */
    private static boolean movedBeyond(float x, float y, float sampledX, float sampledY) {
        return Math.abs(x - sampledX) > 32.0F || Math.abs(y - sampledY) > 32.0F;
    }

    /**
     * Frees a half-uploaded layout; the published grid stays bound and untouched.
     */
    private static void discardPending() {
        if (pendingBuffer != 0) {
            GL15.glDeleteBuffers(pendingBuffer);
        }

        if (pendingTexture != 0) {
            GL11.glDeleteTextures(pendingTexture);
        }

        uploadedCount = 0;
        pendingBuffer = 0;
        pendingTexture = 0;
        pending = null;
    }

    /**
     * Swaps the completed pending upload in as the published grid and frees the old GL objects
     * first.
     */
    private static void publish() {
        if (buffer != 0) {
            GL15.glDeleteBuffers(buffer);
        }
        if (texture != 0) {
            GL11.glDeleteTextures(texture);
        }

        buffer = pendingBuffer;
        texture = pendingTexture;
        published = pending;
        pending = null;
        uploadedCount = 0;
        pendingBuffer = 0;
        pendingTexture = 0;
        rebuilds++;
        occupancy = published.data.occupancy();
    }

    /**
     * Replaces any earlier pending upload; the new texture is bound on the active unit, which
     * `upload` sets to 6 before `refresh` runs.
     */
    private static void startUpload(Layout target, boolean synchronous) {
        discardPending();
        pending = target;
        long start = Telemetry.start();
        // Each texel holds four floats, so the texel count is the float count divided by 4, and
        // that count must fit the GPU's texture buffer limit.
        if (pending.data.values().length / 4 > GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE)) {
            throw new IllegalStateException("Light grid exceeds GPU texture buffer storage");
        }

        pendingBuffer = GL15.glGenBuffers();
        pendingTexture = GL11.glGenTextures();
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, pendingBuffer);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, pendingTexture);
        // The synchronous path copies the whole array in one call and publishes at once; the
        // asynchronous path only allocates storage and leaves the copying to `step`.
        if (synchronous) {
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, pending.data.values(), GL15.GL_STATIC_DRAW);
        } else {
            GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, (long) pending.data.values().length * Float.BYTES,
                    GL15.GL_STATIC_DRAW);
        }

        GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, pendingBuffer);
        if (synchronous) {
            publish();
        }
        Telemetry.time(Telemetry.Stage.GRID_UPLOAD, start);
    }

    /**
     * Copies the next slices of a pending layout into its GL buffer within an `UploadBudget`, so a
     * large grid is spread over several frames.
     */
    private static void step() {
        if (pending == null) {
            return;
        }

        long start = Telemetry.start();

        UploadBudget budget = new UploadBudget(750000L, 524288);
        GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, pendingBuffer);
        while (uploadedCount < pending.data.values().length && budget.available()) {
            int requested = budget.portion((pending.data.values().length - uploadedCount) * Float.BYTES)
                    / Float.BYTES;

            uploadData.clear();
            // The slice starts at float `uploadedCount` and goes to the same offset in bytes, so
            // successive slices fill the buffer contiguously.
            uploadData.put(pending.data.values(), uploadedCount, requested).flip();
            GL15.glBufferSubData(GL31.GL_TEXTURE_BUFFER, (long) uploadedCount * Float.BYTES,
                    uploadData);
            uploadedCount += requested;
            budget.used(requested * Float.BYTES);
        }

        // The layout becomes visible only after its last float is written; until then shaders keep
        // reading the previously published grid.
        if (uploadedCount == pending.data.values().length) {
            publish();
        }
        Telemetry.time(Telemetry.Stage.GRID_UPLOAD, start);
    }

    /**
     * Snapshot of everything the last record build depended on, kept only when records are
     * retained, so an identical frame can skip the rebuild.
     */
    private record FrameInputs(List<Lights.Light> lights, Layout layout,
                               Map<Lights.Light, Long> bindings, Set<MaterialEmission.Key> controls,
                               float x, float y, float z, boolean linear, boolean restricted,
                               boolean hasFire, long fireFrame) {
        boolean same(WorldMirror.Scene scene, boolean linear, boolean restricted,
                     long fireVersion, Map<Lights.Light, Long> submittedBindings,
                     Set<MaterialEmission.Key> submittedControls) {
            // `bindings` is compared by reference, so a new map with equal contents still counts
            // as changed; origins are compared by exact float bits.
            return this.layout == published
                    && this.bindings == submittedBindings
                    && this.controls.equals(submittedControls)
                    && this.linear == linear
                    && this.restricted == restricted
                    && this.fireFrame == fireVersion
                    && Float.floatToIntBits(x) == Float.floatToIntBits(scene.ox())
                    && Float.floatToIntBits(y) == Float.floatToIntBits(scene.oy())
                    && Float.floatToIntBits(z) == Float.floatToIntBits(scene.oz());
        }
    }

    private static Layout published;
    private static Layout pending;
    private static FrameInputs lastInputs;
    static int rebuilds;

    /**
     * Brings the `actives` table, the published grid, the pending upload and the record buffer up
     * to date with this frame's lights and scene.
     */
    private static void refresh(List<Lights.Light> lights, WorldMirror.Scene scene) {
        boolean manual = ScenarioRendering.preparedLightColors();
        boolean owner = ScenarioRendering.retainedLightRecords();
        // Without retained records the cached inputs are not trusted, so only the cheaper identity
        // checks below can skip work.
        if (!owner) {
            lastInputs = null;
        }
        // Inputs count as the same only if the cached snapshot was taken against the grid that is
        // still published and the light lists are equal element by element.
        boolean sameInputs = lastInputs != null
                && lastInputs.layout == published
                && lastInputs.lights.equals(lights);
        // Reuses the cached fire flag when possible; otherwise it scans the lights, and in
        // retained mode also the published grid's lights, for a campfire.
        boolean fire = sameInputs
                ? lastInputs.hasFire
                : !owner && lastLights == lights
                ? lastFire
                : lights.stream().anyMatch(light -> Campfire.index(light) >= 0)
                || owner && published != null
                && published.lights.stream().anyMatch(light -> Campfire.index(light) >= 0);
        // The fire version is pinned to 0 without a campfire, so campfire frames advance
        // `lastVersion` only when a fire is present.
        long fireVersion = fire ? Campfire.frameVersion() : 0L;
        // If none of these changed, the whole method is skipped, including `step`, so a partial
        // upload advances only on frames that pass this check.
        if ((owner && !sameInputs)
                || lastLights != lights || lastScene != scene
                || lastFrameId != PointShadows.frameId()
                || lastColorsPrepared != manual
                || lastVersion != fireVersion) {
            Map<Lights.Light, Long> bindings = owner ? PointShadows.bindings() : null;
            Set<MaterialEmission.Key> controls = owner
                    ? LampIndexedLighting.rowControls() : null;
            boolean restricted = LampAdmission.restricted();
            // Even after a change, retained mode can keep the current records when the inputs
            // match exactly and the grid is fine, complete and settled.
            boolean contributionsValid = owner && sameInputs
                    && lastInputs.same(scene, manual, restricted, fireVersion,
                    bindings, controls)
                    && published != null
                    && published.data.fine()
                    && extras.isEmpty()
                    && pending == null
                    && builder.idleHealthy();
            lastColorsPrepared = manual;
            lastVersion = fireVersion;
            lastFire = fire;
            lastLights = lights;
            lastScene = scene;
            lastFrameId = PointShadows.frameId();
            if (contributionsValid) {
                recordReuses++;
                return;
            }
            recordBuilds++;
            // Stamping every present light with the new `frameSeq` lets `removeIf` drop exactly
            // the lights absent from this frame's list.
            frameSeq++;
            for (int i = 0; i < lights.size(); i++) {
                Lights.Light light = lights.get(i);
                Active active = actives.computeIfAbsent(light, Active::new);
                if (owner) {
                    Long binding = bindings.get(light);
                    // The binding packs the row in the high 32 bits and the tile in the low 32
                    // bits; for (3L << 32) | 7 the row argument is 3 and the tile is 7, and a
                    // missing binding gives -1 and 0.
                    active.row = LampIndexedLighting.row(light, binding == null
                            ? -1 : (int) (binding >> Integer.SIZE));
                    active.tile = binding == null ? 0 : binding.intValue();
                } else {
                    active.row = LampIndexedLighting.row(light, PointShadows.row(light));
                    active.tile = PointShadows.tile(light);
                }
                active.seen = frameSeq;
            }
            actives.values().removeIf(active -> active.seen != frameSeq);

            // Snaps the grid centre down to a multiple of 16; an origin of 37.5 gives 32 and -1
            // gives -16.
            float x = (float) Math.floor(scene.ox() / 16.0F) * 16.0F;
            float y = (float) Math.floor(scene.oy() / 16.0F) * 16.0F;
            // First pass of `extras`, made against the grid published before this frame's upload
            // work and used only for the decisions below.
            extras.clear();
            if (published != null) {
                for (Lights.Light light : actives.keySet()) {
                    if (!published.indices.containsKey(light)) {
                        extras.add(light);
                    }
                }
            }
            // With restricted admission and at most 100 lights, the grid must not contain lights
            // that are no longer active.
            boolean localOne = LampAdmission.restricted() && lights.size() <= 100;
            // A synchronous fallback is needed when there is no grid at all, more than 64 lights
            // are missing, or restricted mode would exceed 100 records or keep dropped lights.
            boolean requireFallback = published == null
                    || extras.size() > 64
                    || localOne && (!actives.keySet().containsAll(published.lights)
                    || published.lights.size() + extras.size() > 100);
            // `published` is non-null here unless `requireFallback` already made this true, so the
            // dereference cannot be reached with null.
            boolean wantFine = requireFallback
                    || !published.data.fine()
                    || !extras.isEmpty()
                    || movedBeyond(x, y, published.x, published.y)
                    || published.lights.size() > actives.size() * 2 + 64;
            // Submits only if the last request would not cover this state; otherwise the build
            // already queued or running serves.
            if (wantFine && (submittedKeys == null
                    || !submittedKeys.containsAll(actives.keySet())
                    || movedBeyond(x, y, submittedX, submittedY)
                    || submittedKeys.size() > actives.size() * 2 + 64
                    || localOne && !submittedKeys.equals(actives.keySet()))) {
                submittedKeys = Set.copyOf(actives.keySet());
                submittedX = x;
                submittedY = y;
                builder.submit(
                        List.copyOf(actives.keySet()),
                        x, y
                );
                // Any older partial upload is dropped because a newer layout has just been
                // requested.
                discardPending();
            }

            // The fallback grid is coarse-only, built and uploaded on this thread, and published
            // before the method continues, so `published` is non-null afterwards.
            if (requireFallback) {
                long start = Telemetry.start();
                List<Lights.Light> all = List.copyOf(actives.keySet());
                startUpload(new Layout(
                        all,
                        buildData(all, x, y, 0, new int[0], false), x, y
                ), true);
                Telemetry.time(Telemetry.Stage.GRID_FALLBACK, start);
            }

            Layout ready = builder.take();
            // In restricted mode a finished build is ignored if it holds more than 100 lights or
            // lights no longer active.
            if (ready != null && (!localOne
                    || ready.lights.size() <= 100 && actives.keySet().containsAll(
                    ready.lights))) {
                startUpload(ready, false);
            }

            // Advances the upload, which may publish a new grid, so `extras` is rebuilt against
            // whatever grid is now published.
            step();
            extras.clear();
            for (Lights.Light light : actives.keySet()) {
                if (!published.indices.containsKey(light)) {
                    extras.add(light);
                }
            }

            // Published lights come first, in layout order, so a light's grid index equals its
            // record index; extras follow after them.
            int records = published.lights.size() + extras.size();
            int capacity = Math.max(16, records * 16);
            if (recordData.capacity() < capacity) {
                // Rounds up to a power of two: 48 floats gives highestOneBit(47) × 2 = 64, and 16
                // gives 16.
                recordData = BufferUtils.createFloatBuffer(Integer.highestOneBit(capacity - 1) * 2);
            }

            recordData.clear();
            // Grid lights that left the active set still get a record, with a null `Active`, so
            // later record indices do not shift.
            for (Lights.Light light : published.lights) {
                putRecord(light, scene, actives.get(light));
            }

            for (Lights.Light light : extras) {
                putRecord(light, scene, actives.get(light));
            }

            // With no lights, one zeroed 16-float record is written so the GL buffer is never
            // empty.
            if (records == 0) {
                for (int i = 0; i < 16; i++) {
                    recordData.put(0.0F);
                }
            }

            recordData.flip();
            // Re-uploads only when the record count or length differs or any float differs; a NaN
            // float always counts as changed.
            boolean changed = recordCount != records
                    || lastRecords.length != recordData.remaining();
            if (!changed) {
                for (int i = 0; i < lastRecords.length; i++) {
                    if (lastRecords[i] != recordData.get(i)) {
                        changed = true;
                        break;
                    }
                }
            }
            if (changed) {
                long start = Telemetry.start();

                // The record buffer and texture are created once and reused; later changes only
                // replace the buffer data.
                if (recordBuffer == 0) {
                    recordBuffer = GL15.glGenBuffers();
                    recordTexture = GL11.glGenTextures();
                }

                GL13.glActiveTexture(GL13.GL_TEXTURE9);
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, recordTexture);
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, recordBuffer);
                // Spot frames are packed at 20 floats per record instead of the plain 16-float
                // records when the GPU supports them and the records carry them.
                spotFramesReady = GraphicsCapabilities.current().spotFrames()
                        && LightRecords.hasSpotFrames(recordData, records);
                if (spotFramesReady) {
                    int packedFloats = records * 20;
                    if (spotData.capacity() < packedFloats) {
                        spotData = BufferUtils.createFloatBuffer(
                                Integer.highestOneBit(packedFloats - 1) * 2
                        );
                    }
                    spotData.clear();
                    LightRecords.appendSpotFrames(recordData, records, spotData);
                    spotData.flip();
                    GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, spotData, GL15.GL_STREAM_DRAW);
                } else {
                    GL15.glBufferData(GL31.GL_TEXTURE_BUFFER, recordData, GL15.GL_STREAM_DRAW);
                }
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, recordBuffer);
                if (spotFramesReady) {
                    SpotFrames.prepare(recordBuffer, records);
                }
                // `lastRecords` always mirrors the unpacked `recordData`, even when the packed
                // spot data was uploaded.
                if (lastRecords.length != recordData.remaining()) {
                    lastRecords = new float[recordData.remaining()];
                }
                recordData.get(0, lastRecords);
                recordCount = records;
                Telemetry.time(Telemetry.Stage.GRID_ROWS, start);
            }
            if (owner) {
                // Caches the fire flag for the lights actually recorded, the grid lights plus
                // extras, together with the inputs that produced these records.
                boolean fireReceiver = published.lights.stream()
                        .anyMatch(light -> Campfire.index(light) >= 0)
                        || extras.stream().anyMatch(light -> Campfire.index(light) >= 0);
                lastInputs = new FrameInputs(List.copyOf(lights), published, bindings, controls,
                        scene.ox(), scene.oy(), scene.oz(), manual, restricted,
                        fireReceiver, fireReceiver ? Campfire.frameVersion() : 0L);
            }
        }
    }

    /**
     * Writes one 16-float record, passing whether the light is still active plus its row and tile,
     * with linear colours only when prepared colours are on.
     */
    private static void putRecord(Lights.Light light, WorldMirror.Scene scene, Active active) {
        if (lastColorsPrepared) {
            LightRecords.put(recordData, light, scene.ox(), scene.oy(), scene.oz(),
                    active != null, active == null ? -1 : active.row,
                    active == null ? 0 : active.tile,
                    active == null ? 0.0F : active.r,
                    active == null ? 0.0F : active.g,
                    active == null ? 0.0F : active.b);
        } else {
            LightRecords.put(recordData, light, scene.ox(), scene.oy(), scene.oz(),
                    active != null, active == null ? -1 : active.row,
                    active == null ? 0 : active.tile);
        }
    }

    /**
     * Restricts an index to 0..size-1, bounding the loops; far cells are still rejected by the
     * distance test.
     */
    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(size - 1, value));
    }

    /**
     * Distance from `value` to the interval [min, max], or 0 inside it; summed squares give the
     * squared distance from a point to a box.
     */
    private static float axisGap(float value, float min, float max) {
        return value < min ? min - value : value > max ? value - max : 0.0F;
    }

    /**
     * Reports each fine cell whose box comes within the light's radius; `min` and `y` are the
     * grid's low corner, and the light's y becomes the row axis.
     */
    static void cells(
            Lights.Light light,
            float min,
            float y,
            IntConsumer consumer
    ) {
        float x = light.x() - min;
        float z = light.y() - y;
        float radius = light.radius();

        // A light at local x 10 with radius 3 spans columns floor(7/4) = 1 to floor(13/4) = 3.
        int x0 = clamp((int) Math.floor((x - radius) / TILE), SIDE);
        int x1 = clamp((int) Math.floor((x + radius) / TILE), SIDE);
        int y0 = clamp((int) Math.floor((z - radius) / TILE), SIDE);
        int y1 = clamp((int) Math.floor((z + radius) / TILE), SIDE);
        // Level 32 starts at height 0, so levels cover 32 steps of 2.44949 below zero and 32 above
        // it.
        int z0 = clamp((int) Math.floor((light.z() - radius) / 2.44949F) + 32, LEVELS);
        int z1 = clamp((int) Math.floor((light.z() + radius) / 2.44949F) + 32, LEVELS);

        float squaredRadius = radius * radius;
        for (int level = z0; level <= z1; level++) {
            for (int row = y0; row <= y1; row++) {
                for (int column = x0; column <= x1; column++) {
                    float dx = axisGap(x, column * TILE, (column + 1) * TILE);
                    float dz = axisGap(z, row * TILE, (row + 1) * TILE);
                    float height = (level - 32) * 2.44949F;
                    float dy = axisGap(light.z(), height, (level - 31) * 2.44949F);
                    if (dx * dx + dz * dz + dy * dy <= squaredRadius) {
                        // Cells are indexed level-major: level × 1600 + row × 40 + column.
                        consumer.accept(level * SIDE * SIDE + row * SIDE + column);
                    }
                }
            }
        }
    }

    static Data build(List<Lights.Light> lights, float min, float y, float z,
                      int[] world) {
        return buildData(lights, min, y, z, world, true);
    }

    /**
     * Coarse grid placement: the box around all light spheres, padded by 0.01, split into 16 cells
     * per axis, each at least 1 unit wide.
     */
    private static float[] bounds(List<Lights.Light> lights) {
        float minX = Float.POSITIVE_INFINITY;
        float minY = minX;
        float minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = maxX;
        float maxZ = maxX;
        for (Lights.Light light : lights) {
            float radius = light.radius() + 1.0e-2F;
            minX = Math.min(minX, light.x() - radius);
            minY = Math.min(minY, light.y() - radius);
            minZ = Math.min(minZ, light.z() - radius);
            maxX = Math.max(maxX, light.x() + radius);
            maxY = Math.max(maxY, light.y() + radius);
            maxZ = Math.max(maxZ, light.z() + radius);
        }
        // Checked after the loop so an empty list yields a unit grid at the origin instead of
        // infinite bounds.
        if (lights.isEmpty()) {
            return new float[]{0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
        }
        // A span of 80 gives cells of 5; a span of 8 gives 1, since the floor of 1 only widens
        // cells and the box is still covered.
        return new float[]{
                minX, minY, minZ,
                Math.max(1.0F, (maxX - minX) / COARSE_SIDE),
                Math.max(1.0F, (maxY - minY) / COARSE_SIDE),
                Math.max(1.0F, (maxZ - minZ) / COARSE_SIDE)
        };
    }

    /**
     * Same sphere-to-box test as `cells`, on the coarse grid; indices are offset by `CELLS` so
     * they follow the fine cells in a full layout.
     */
    private static void coarseCells(Lights.Light light, float[] bounds,
                                    IntConsumer consumer) {
        int x0 = clamp((int) Math.floor(
                (light.x() - light.radius() - bounds[0]) / bounds[3]
        ), COARSE_SIDE);
        int x1 = clamp((int) Math.floor(
                (light.x() + light.radius() - bounds[0]) / bounds[3]
        ), COARSE_SIDE);
        int y0 = clamp((int) Math.floor(
                (light.y() - light.radius() - bounds[1]) / bounds[4]
        ), COARSE_SIDE);
        int y1 = clamp((int) Math.floor(
                (light.y() + light.radius() - bounds[1]) / bounds[4]
        ), COARSE_SIDE);
        int z0 = clamp((int) Math.floor(
                (light.z() - light.radius() - bounds[2]) / bounds[5]
        ), COARSE_SIDE);
        int z1 = clamp((int) Math.floor(
                (light.z() + light.radius() - bounds[2]) / bounds[5]
        ), COARSE_SIDE);
        float squaredRadius = light.radius() * light.radius();
        for (int level = z0; level <= z1; level++) {
            for (int row = y0; row <= y1; row++) {
                for (int column = x0; column <= x1; column++) {
                    float lowX = bounds[0] + column * bounds[3];
                    float lowY = bounds[1] + row * bounds[4];
                    float lowZ = bounds[2] + level * bounds[5];
                    float dx = axisGap(light.x(), lowX, bounds[0] + (column + 1) * bounds[3]);
                    float dy = axisGap(light.y(), lowY, bounds[1] + (row + 1) * bounds[4]);
                    float dz = axisGap(light.z(), lowZ, bounds[2] + (level + 1) * bounds[5]);
                    if (dx * dx + dy * dy + dz * dz <= squaredRadius) {
                        consumer.accept(CELLS + (level * COARSE_SIDE + row)
                                * COARSE_SIDE + column);
                    }
                }
            }
        }
    }

    /**
     * Builds a counting-sort cell index: each header holds a start and a count into a flat list of
     * light indices; with `fine` false only the coarse cells are kept.
     */
    private static Data buildData(List<Lights.Light> lights, float min, float y,
                                  float z, int[] world, boolean fine) {
        // A coarse-only layout subtracts `base` = `CELLS` from coarse indices, so its 4096 headers
        // start at 0.
        int headers = fine ? HEADERS : COARSE_CELLS;
        int base = fine ? 0 : CELLS;
        int[] counts = new int[headers];
        int[] starts = new int[headers];
        int[] cursors = new int[headers];
        float[] coarse = bounds(lights);
        for (Lights.Light light : lights) {
            if (fine) {
                cells(light, min - HALF, y - HALF, cell -> counts[cell]++);
            }
            coarseCells(light, coarse, cell -> counts[cell - base]++);
        }

        int offset = 0;
        int occupied = 0;
        int maximum = 0;
        long total = 0L;
        // Prefix sums turn counts into list starts; `addExact` throws rather than wrapping if the
        // total overflows an int.
        for (int cell = 0; cell < headers; cell++) {
            starts[cell] = offset;
            offset = Math.addExact(offset, counts[cell]);
            // Occupancy counts only fine cells in a fine layout and all coarse cells otherwise.
            if (cell < (fine ? CELLS : headers) && counts[cell] > 0) {
                occupied++;
                total += counts[cell];
                maximum = Math.max(maximum, counts[cell]);
            }
        }

        int list = offset;
        // Each light takes 2 texels (8 floats) and each header 1 texel; list entries take one
        // float each, padded to a whole texel, so 5 entries use 8 floats.
        int dataLength = Math.addExact(
                headers * 4 + lights.size() * 8,
                (list + 3) / 4 * 4
        );

        float[] values = new float[dataLength];
        for (int i = 0; i < lights.size(); i++) {
            Lights.Light light = lights.get(i);
            int offset2 = i * 8;
            // The light record stores its position relative to `min`, `y` and `z` plus its
            // unconverted colour; its last slot is a `world` index, or -1 beyond that array.
            values[offset2] = light.x() - min;
            values[offset2 + 1] = light.y() - y;
            values[offset2 + 2] = light.z() - z;
            values[offset2 + 3] = light.radius();
            values[offset2 + 4] = light.r();
            values[offset2 + 5] = light.g();
            values[offset2 + 6] = light.b();

            values[offset2 + 7] = i < world.length ? world[i] : -1;
            final int lightIndex = i;
            // Cell lists start after the light records and the cell headers.
            IntConsumer writer = cell -> values[(lights.size() * 2 + headers) * 4
                    + starts[cell] + cursors[cell]++] = lightIndex;
            // The second pass repeats the same cell walks as the counting pass, so cursors end
            // exactly at each count, and each list is ordered by light index.
            if (fine) {
                cells(light, min - HALF, y - HALF, writer);
            }
            coarseCells(light, coarse, cell -> writer.accept(cell - base));
        }
        // Headers follow the light records; their last two floats stay zero.
        for (int i = 0; i < headers; i++) {
            int offset2 = (lights.size() * 2 + i) * 4;
            values[offset2] = starts[i];
            values[offset2 + 1] = counts[i];
        }
        // For two lights in a coarse-only layout, `listBase` is 2 × 2 + 4096 = 4100 texels.
        return new Data(values, lights.size() * 2 + headers, coarse, fine,
                String.format(Locale.ROOT,
                        "lightCells=%d lightCellAvg=%.1f lightCellMax=%d",
                        occupied, occupied == 0
                                ? 0.0 : total / (double) occupied, maximum));
    }

    /**
     * Per-draw entry point that refreshes the grid and records, then points the program's uniforms
     * and texture units 6 and 9 at them.
     */
    static void upload(int program, List<Lights.Light> lights,
                       WorldMirror.Scene scene) {
        // The caller's texture buffer binding is saved and restored in `finally`, since `refresh`
        // rebinds it for uploads.
        int previous = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
        GL13.glActiveTexture(GL13.GL_TEXTURE6);
        long cpuStart = Telemetry.start();
        long cpuNanos = Telemetry.cpuNanos();
        try {
            refresh(lights, scene);
        } finally {
            Telemetry.part(Telemetry.Stage.GRID_RECORDS, cpuStart, cpuNanos, -1);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, previous);
        }

        // `published` is non-null here because the first refresh either publishes a fallback grid
        // or throws.
        LightProbe.receivers(published.lights, extras, lastRecords);

        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightCount"), recordCount);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "spotFramesBase"),
                spotFramesReady && ScenarioRendering.preparedSpotFrames()
                        ? recordCount * 4 : -1);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "pointColorLinear"),
                lastColorsPrepared ? 1 : 0);
        GL20.glUniform1i(GL20.glGetUniformLocation(
                program, "pointShadowLayoutPrepared"),
                ScenarioRendering.preparedPointLayout() ? 1 : 0);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightGridCount"),
                published.lights.size());
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightExtraCount"), extras.size());
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightGridEnabled"), 1);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightData"), 6);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightRecords"), 9);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "lightListBase"),
                published.data.listBase());
        // The lowest grid level sits 32 levels of 2.44949 below the origin.
        GL20.glUniform3f(
                GL20.glGetUniformLocation(program, "lightGridOrigin"),
                published.x - HALF - scene.ox(),
                published.y - HALF - scene.oy(),
                -78.38368F - scene.oz()
        );

        // A coarse-only grid reports a zero fine size, leaving lookups to the coarse grid and the
        // extras.
        GL20.glUniform3i(GL20.glGetUniformLocation(program, "lightGridSize"),
                published.data.fine() ? SIDE : 0,
                published.data.fine() ? SIDE : 0,
                published.data.fine() ? LEVELS : 0);
        float[] coarse = published.data.coarse();
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "coarseGridOrigin"),
                coarse[0] - scene.ox(), coarse[1] - scene.oy(),
                coarse[2] - scene.oz());
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "coarseGridCell"),
                coarse[3], coarse[4], coarse[5]);

        // The published grid and the records are rebound here because `refresh` may have left
        // other textures bound on these units.
        GL13.glActiveTexture(GL13.GL_TEXTURE6);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
        GL13.glActiveTexture(GL13.GL_TEXTURE9);
        GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, recordTexture);

        // Restores unit 0 as the active texture unit for the code that runs next.
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
    }

    private LightGrid() {
    }
}
