/*
 * Keeps depth shadow maps for point and spot lamps in a layered depth atlas, and publishes for
 * each lamp the atlas row and tile to sample. Each renderLamps call maps the frame's lights to
 * long-lived jobs and invalidates those whose reach meets changed geometry, materials, trees or
 * props. It validates them into geometry stamps and queues those whose stamp differs from the
 * published one. One cube at a time is drawn face by face into a scratch depth strip within
 * budgets, resuming on later calls, then copied into the atlas. All state is static and the GL
 * calls need a current context.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import static org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_NONE;
import static org.lwjgl.opengl.GL11.GL_SCISSOR_TEST;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T;
import static org.lwjgl.opengl.GL11.glBindTexture;
import static org.lwjgl.opengl.GL11.glClear;
import static org.lwjgl.opengl.GL11.glDeleteTextures;
import static org.lwjgl.opengl.GL11.glDrawBuffer;
import static org.lwjgl.opengl.GL11.glEnable;
import static org.lwjgl.opengl.GL11.glGenTextures;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL11.glReadBuffer;
import static org.lwjgl.opengl.GL11.glScissor;
import static org.lwjgl.opengl.GL11.glTexParameteri;
import static org.lwjgl.opengl.GL11.glViewport;
import static org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE;
import static org.lwjgl.opengl.GL13.GL_TEXTURE0;
import static org.lwjgl.opengl.GL13.GL_TEXTURE2;
import static org.lwjgl.opengl.GL13.glActiveTexture;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUseProgram;
import static org.lwjgl.opengl.GL30.GL_FRAMEBUFFER;
import static org.lwjgl.opengl.GL30.GL_MAX_ARRAY_TEXTURE_LAYERS;
import static org.lwjgl.opengl.GL30.GL_TEXTURE_2D_ARRAY;
import static org.lwjgl.opengl.GL30.GL_TEXTURE_BINDING_2D_ARRAY;
import static org.lwjgl.opengl.GL30.glBindFramebuffer;
import static org.lwjgl.opengl.GL30.glDeleteFramebuffers;
import static org.lwjgl.opengl.GL30.glGenFramebuffers;

final class PointShadows {
    /**
     * Tile side lengths in pixels before ShadowQuality scaling: SIZE for rows below HIGH, LOW_SIZE
     * for rows below MID, and 64 beyond; HIGH and MID are the row boundaries shared by tier,
     * layer, x and y.
     */
    static final int SIZE = 256, HIGH = 16, MID = 64, LOW_SIZE = 128;

    /**
     * Selection and validation budget in nanoseconds; the shortest render overload passes it
     * through LampService.time, the budgeted overload passes it unchanged.
     */
    private static final long SHORT_BUDGET_NANOS = 2_000_000;
    /**
     * The atlas array texture (depth) and its layer count, plus a framebuffer whose being nonzero
     * is what upload reports as pointShadowEnabled.
     */
    private static int framebuffer, depth, atlasLayers;

    /**
     * Atlas layer size before quality scaling; WIDTH also fits six 256-pixel faces side by side.
     * MAX_FACES, through LampService.count, caps cube faces drawn per call outside initial mode.
     */
    static final int WIDTH = 1536, HEIGHT = 1536, MAX_FACES = 48;
    /**
     * Scratch target that each cube's faces are drawn into before the copy into the atlas, created
     * on the first call that has render work.
     */
    private static int renderFramebuffer, cubeDepthTexture;
    /**
     * MAX_TRIANGLES is the default per-call triangle budget; DORMANT_LIMIT is how many jobs of
     * lights absent from the current call are kept.
     */
    static final int MAX_TRIANGLES = 1_048_576, DORMANT_LIMIT = 128;

    /**
     * Per-lamp state across calls. row is the atlas row (-1 for none) and tile the spot slot in
     * it; stamp is the last validated geometry stamp, publishedStamp the one in the atlas, and
     * dirty means a redraw is due. validate means validation is needed, and revision counts
     * invalidations so stale validation work can be recognised; it is volatile because a
     * validation request's check lambda reads it. seenFrame equal to the current frame marks the
     * job as present in this call.
     */
    private static final class Job {
        final Key key; int row = -1, tile, rank; long generation = -1, queuedAt, lastSeen, interactionAt, seenFrame, waitingSince, activeWaitingSince; int causes; boolean validate = true, validationQueued, firstDependenciesRecorded; volatile long revision; long blockerAt; int blockerSamples;
        boolean complete, urgent, dirty, interactive, reactivating, ahead, streetRelevant, street, cacheRelevant; volatile boolean dependenciesWaiting, active; long coverageVersion = Long.MIN_VALUE; boolean covered, coverageComplete;
        LampGeometry.Stamp stamp, dependency, publishedStamp;
        Job(Key key) { this.key = key; }
    }
    /**
     * Pending interactive request: lamp keys and the nanoTime they were asked for, consumed by
     * renderLamps within two seconds.
     */
    private record Request(List<Key> keys, long at) {}
    /**
     * A prop as the shadow pass sees it: vertex buffer, texture and a copy of its world matrix,
     * compared by record equality when props are diffed.
     */
    private record PropState(Object buffer, int texture, Matrix4f world) {}
    /**
     * Identity of a lamp's shadow: position, radius, cone, direction, owner and shadow control.
     * Equal keys share one job.
     */
    private record Key(float x, float y, float z, float radius, float dx, float dy, float dz,
                       float outer, FixtureShadow.Owner owner, MaterialEmission.Key control) {
        /**
         * Direction is zeroed unless the light is a spot, so a point light's direction never
         * splits keys.
         */
        Key(Lights.Light light) { this(light.x(), light.y(), light.z(), light.radius(), light.spot() ? light.dx() : 0, light.spot() ? light.dy() : 0, light.spot() ? light.dz() : 0, light.outer(), light.owner(), light.shadowControl()); }
        boolean spot() { return outer > 0; }
        /**
         * Compares projection parameters only, ignoring owner and control; shareFromDonor relies
         * on this to reuse another lamp's depth.
         */
        boolean projectionMatches(Key key) { return x == key.x && y == key.y && z == key.z && radius == key.radius &&
                outer == key.outer && dx == key.dx && dy == key.dy && dz == key.dz; }
        /**
         * Tests a light against this key without allocating one; renderLamps uses it to keep the
         * previous call's key for the same rank. Direction is compared only when the key is a spot
         * key.
         */
        boolean matches(Lights.Light light) { return x == light.x() && y == light.y() && z == light.z() && radius == light.radius() &&
                outer == light.outer() && Objects.equals(owner, light.owner()) && Objects.equals(control, light.shadowControl()) &&
                (!spot() || (dx == light.dx() && dy == light.dy() && dz == light.dz())); }
    }
    /**
     * An in-flight shadow render for one job. Texture arrays and props are copied, so caller
     * changes mid-render do not reach it. The scene stays pinned in ShadowMap and a SceneResources
     * lease stays held until releaseCube. selecting is the incremental slice selection, replaced
     * by selection once done. face, cleared and cursor let a face resume on a later call.
     */
    private static final class Cube {
        /**
         * Start time, reported as shadowCubeMs.
         */
        final long started = System.nanoTime();
        final Job job; final Lights.Light light; final WorldMirror.Scene scene; final LampGeometry geometry;
        LampGeometry.Selection selection; LampGeometry.SelectionCursor selecting;
        /**
         * Stamp the render started for; at commit it is compared with job.stamp to see whether the
         * job changed meanwhile.
         */
        final LampGeometry.Stamp stamp;
        final int[] textures, propTextures; final List<WorldProps.Prop> props;
        final SceneResources.Lease resources;
        int face; boolean cleared, modelsDrawn;
        ShadowMap.LocalCursor cursor = new ShadowMap.LocalCursor();
        Cube(Job job, WorldMirror.Scene scene, LampGeometry geometry, Lights.Light light, int[] textures,
             List<WorldProps.Prop> props, int[] propTextures, ModelInstanceShadows.Snapshot snapshot) {
            this.job = job; this.light = light; this.scene = scene; this.geometry = geometry; stamp = job.stamp;
            this.textures = textures.clone(); this.props = List.copyOf(props); this.propTextures = propTextures.clone();
            ShadowMap.pin(scene);
            selecting = geometry.selectSlices(light, this.textures, this.props, this.propTextures, snapshot);
            resources = SceneResources.retain(scene);
        }
    }
    /**
     * Drops the in-flight cube, closing its lease and unpinning the scene; with no cube it only
     * unpins.
     */
    private static void releaseCube() { if (activeCube != null) activeCube.resources.close(); activeCube = null; ShadowMap.pin(null); }
    private static final AtomicReference<Request> pendingRequest = new AtomicReference<>();
    /**
     * An empty list leaves any earlier request in place; the request is a single slot, so a later
     * call replaces one not yet consumed.
     */
    static void prioritize(List<Lights.Light> lamps) { if (!lamps.isEmpty()) pendingRequest.set(new Request(lamps.stream().map(Key::new).toList(), System.nanoTime())); }
    /**
     * Abandons asynchronous work: it cancels the validation batch and drops the capture and
     * snapshot. Resetting validationGeneration makes the next call start a fresh capture, and
     * cleared queued flags let those jobs be requested again.
     */
    static void cancelPending() { if (validationBatch != null) validationBatch.cancel(); validationBatch = null; validationCapture = null; validationSnapshot = null; validationGeneration = Long.MIN_VALUE; for (Job job : jobsByKey.values()) job.validationQueued = false; releaseCube(); pendingRequest.set(null); }

    /**
     * Jobs by key, dormant ones included; a job dropped from here is gone, and a later light with
     * that key starts a new job.
     */
    private static final Map<Key, Job> jobsByKey = new HashMap<>();
    /**
     * This call's lights mapped to jobs, rebuilt by each renderLamps; several lights with equal
     * keys map to one job.
     */
    private static final Map<Lights.Light, Job> jobsByLight = new HashMap<>();
    /**
     * atlasSlots[row] is the job holding a row, for spot rows any one of its tile holders, or null
     * when free. The other lists are rebuilt by each renderLamps.
     */
    private static final ArrayList<Job> atlasSlots = new ArrayList<>(), activeJobs = new ArrayList<>(), dormantJobs = new ArrayList<>(), renderQueue = new ArrayList<>(), validationQueue = new ArrayList<>();
    /**
     * Spot rows: up to six jobs sharing one row, indexed by tile.
     */
    private static final Map<Integer, Job[]> spotTiles = new HashMap<>();
    private static Cube activeCube;
    /**
     * Job per light rank for the last call; it also lets the next call reuse the key at the same
     * rank.
     */
    private static Job[] jobsByRank = new Job[0];
    /**
     * rows[rank] is the published row per rank; the last texture and prop ids detect material and
     * prop changes.
     */
    private static int[] rows = new int[0], lastTextureIds = new int[0], lastPropTextureIds = new int[0];
    private static int readyStreet, pendingStreet; private static long streetOldestMs;
    /**
     * Immutable map returned by bindings, rebuilt only when some light's packed row and tile
     * changed.
     */
    private static Map<Lights.Light, Long> bindingsCache = Map.of(); private static LampValidation.Batch validationBatch;
    private static LampGeometry.ValidationCapture validationCapture; private static LampGeometry.ValidationSnapshot validationSnapshot;
    private static List<WorldProps.Prop> lastProps = List.of();
    private static List<PropState> lastPropStates = List.of();
    /**
     * Scene of the current call, read by dependenciesReady and diagnostics events.
     */
    private static WorldMirror.Scene currentScene; private static long shadowBaseChecks, shadowBaseAccepted; private static int shadowBaseEligible;
    private static LampGeometry lampGeometry;
    /**
     * Order-sensitive hash of the props' vertex buffer identities from the last call.
     */
    private static int lastPropHash;

    /**
     * Pairs each prop with its texture by index, up to the shorter of the two; props with texture
     * 0 or no vertex buffer are left out and cast nothing here.
     */
    private static List<PropState> propStates(List<WorldProps.Prop> props, int[] textures) {
        var states = new ArrayList<PropState>();
        for (int index = 0; index < props.size() && index < textures.length; ++index) {
            var prop = props.get(index); if (textures[index] == 0 || prop.model().mesh.vb == null) continue;
            states.add(new PropState(prop.model().mesh.vb, textures[index], new Matrix4f(prop.world())));
        }
        return states;
    }

    /**
     * Multiset difference: each state present on only one side, counting duplicates, adds its
     * bounds. Example: before [A, A, B], after [A, C] gives counts {A:2, B:1}; A drops to 1, C is
     * new; the leftover A and B are added too.
     */
    private static void diffProps(List<PropState> before, List<PropState> after, LampGeometry.Changes changes) {
        // When everything already changed, bounds add nothing.
        if (changes.all) return;
        var counts = new HashMap<PropState, Integer>();
        for (var state : before) counts.merge(state, 1, Integer::sum);
        for (var state : after) {
            var count = counts.get(state);
            if (count == null) addPropBounds(state, changes);
            else if (count == 1) counts.remove(state);
            else counts.put(state, count - 1);
        }
        // Leftover counts are states that disappeared, whose old positions must invalidate lamps
        // as well.
        for (var state : counts.keySet()) addPropBounds(state, changes);
    }

    private static void addPropBounds(PropState state, LampGeometry.Changes changes) {
        // Only the translation column is used: a fixed box 3 units each way around the prop
        // origin, whatever the mesh size.
        float x = state.world.m30(), y = state.world.m31(), z = state.world.m32();
        changes.add(x - 3, y - 3, z - 3, x + 3, y + 3, z + 3);
    }
    /**
     * sceneVersion is the version lampGeometry was built for; generation counts change sets and is
     * compared with job.generation; frame counts renderLamps calls.
     */
    private static long sceneVersion = Long.MIN_VALUE, generation, frame;
    static int updates, facesLast, trianglesLast, pending, dormant, reusedActivations,
            indexPending, dependencyPending; static long dependencyCancelled, validationDeferred, firstCommits, refreshCommits, sameCommits, recreatedSources, sharedCommits;
    /**
     * Distinct keys seen while Telemetry is enabled, capped at 4096; past that sourceOverflow
     * makes both counts print as N/A.
     */
    private static final Set<Key> seenSources = new HashSet<>(); private static boolean sourceOverflow;
    static long exactChecks, reusedChecks, localSkips; static int changedBounds, changedCoarsenings;
    static int ready, emptyReady, newPending, refreshPending, reactivationPending;
    static long invalidations, reinvalidations, worldInvalidations, materialInvalidations, treeInvalidations,
            propInvalidations, staleCommits, cancelPreempt, cancelTree, cancelRemoved, cancelEmpty;
    static long created, retired, retiredPending, settled; private static long oldestMs, oldestDependencyMs, cubeMs; private static Job oldestJob;
    /**
     * Viewer position and heading set by travel and read by ahead during renderLamps.
     */
    private static long nextStreetTraceNanos, nextDemandNanos; private static float viewerX, viewerZ, viewerDirX, viewerDirZ;
    static void travel(float x, float z, float dirX, float dirZ) { viewerX = x; viewerZ = z; viewerDirX = dirX; viewerDirZ = dirZ; }
    /// Whether the lamp's reach touches the viewer's projected path, up to three direction steps ahead.
    static boolean ahead(float x, float z, float radius, float viewerX, float viewerZ, float dirX, float dirZ) {
        // A heading shorter than 0.1 gives no path.
        float speed = dirX * dirX + dirZ * dirZ; if (speed < .01f) return false;
        // along is the lamp's projection onto the heading in heading lengths, clamped to the
        // segment from the viewer to three steps ahead.
        float along = Math.clamp(((x - viewerX) * dirX + (z - viewerZ) * dirZ) / speed, 0, 3);
        float side = x - viewerX - dirX * along, across = z - viewerZ - dirZ * along;
        // Example: viewer (0, 0) heading (1, 0), lamp radius 1 at (2, 3): along 2, offset (0, 3),
        // 9 ≤ 25, true. At (10, 2): along clamps to 3, offset (7, 2), 53 > 25, false.
        return side * side + across * across <= (radius + 4) * (radius + 4);
    }
    /// Whether a pending lamp reaches the box from (x, y, z) to (x + 8, y + 8, eyeZ).
    static boolean debugPending(float x, float y, float z, float eyeZ) {
        // Only active pending jobs count; dx, dy and dz are the per-axis gaps from the lamp to the
        // box, zero on an axis the lamp lies within, so this is a sphere-against-box test.
        for (Job job : activeJobs) if (isPending(job)) {
            Key key = job.key;
            float dx = Math.max(x - key.x, Math.max(0f, key.x - x - 8)), dy = Math.max(y - key.y, Math.max(0f, key.y - y - 8)),
                    dz = Math.max(z - key.z, Math.max(0f, key.z - eyeZ));
            if (dx * dx + dy * dy + dz * dz <= key.radius * key.radius) return true;
        }
        return false;
    }
    static int pendingAhead() { int count = 0; for (Job job : activeJobs) if (job.ahead && isPending(job)) ++count; return count; }
    /**
     * A lamp whose stamp is empty counts as settled even though it was never drawn.
     */
    private static boolean isPending(Job job) { return job.dependenciesWaiting || job.validate || job.reactivating || job.dirty || job.stamp == null || !job.complete && !hasNoGeometry(job); }
    /// Milliseconds an active lamp has been pending; the clock resets once it is inactive or settled.
    private static long activeWaitMillis(Job job, long now) {
        if (!job.active || !isPending(job)) { job.activeWaitingSince = 0; return 0; }
        // Zero means no clock is running.
        if (job.activeWaitingSince == 0) job.activeWaitingSince = now;
        return Math.max(0, now - job.activeWaitingSince) / 1_000_000;
    }
    /// Counts lamps that have no settled shadow in the current frame.
    static int probePending(List<Lights.Light> lights) {
        if (!ShadowQuality.enabled()) return 0; int count = 0;
        // A fresh Key is built per light, so a light whose parameters changed since the last
        // renderLamps finds no job and counts as pending.
        for (var light : lights) { Job job = jobsByKey.get(new Key(light)); if (job == null || job.seenFrame != frame || isPending(job)) ++count; }
        return count;
    }
    /**
     * Bumping revision makes any validation request or result already made for this job stale;
     * waitingSince keeps the first invalidation time until the job settles.
     */
    private static void invalidate(Job job, int causes, long now) {
        invalidations++;
        if (job.validate) ++reinvalidations;
        if ((causes & CAUSE_WORLD) != 0) ++worldInvalidations;
        if ((causes & CAUSE_MATERIAL) != 0) ++materialInvalidations;
        if ((causes & CAUSE_TREE) != 0) ++treeInvalidations;
        if ((causes & CAUSE_PROP) != 0) ++propInvalidations;
        ++job.revision; job.validate = true; job.causes |= causes; if (job.waitingSince == 0) job.waitingSince = now;
    }
    /**
     * The first matching state wins, so a job waiting on dependencies reports that even when it
     * also needs validation.
     */
    private static String stage(Job job) { return job == null ? "none" : job.dependenciesWaiting ? "dependencies" : job.validate ? "validate" :
            activeCube != null && activeCube.job == job ? activeCube.selecting != null ? "select" : "faces" : job.reactivating ? "reactivate" :
            job.complete ? "refresh" : "new"; }
    private static String sourceLabel(Job job) { return job == null ? "none" :
            job.key.x + ":" + job.key.y + ":" + job.key.z + ":" + job.key.radius; }
    private static final AtomicReference<Worst> worstCube = new AtomicReference<>();
    private record Worst(int triangles, int sceneTriangles, Key light) {}
    static long frameId() { return frame; }
    static Map<Lights.Light, Long> bindings() {
        // The cache is kept only if its size matches and every light maps to the same packed
        // value; otherwise an immutable copy is rebuilt that callers can keep.
        boolean valid = bindingsCache.size() == jobsByLight.size();
        if (valid) for (var entry : jobsByLight.entrySet()) { var row = bindingsCache.get(entry.getKey()); if (row == null || row != packedRowTile(entry.getValue())) { valid = false; break; } }
        if (!valid) { var changed = new HashMap<Lights.Light, Long>(); for (var entry : jobsByLight.entrySet()) changed.put(entry.getKey(), packedRowTile(entry.getValue())); bindingsCache = Map.copyOf(changed); }
        return bindingsCache;
    }
    /**
     * Row in the high 32 bits, tile in the low 32, with the same row rule as row(Light). Example:
     * row 5, tile 2 gives 0x0000000500000002; an empty lamp has -2 in the high word.
     */
    private static long packedRowTile(Job job) { return (long) (hasNoGeometry(job) ? -2 : job.complete && (!job.reactivating || job.dependenciesWaiting) ? job.row : -1) << 32 | job.tile & 0xffffffffL; }
    /**
     * Tile by rank from the last renderLamps; 0 when the rank is out of range or unset.
     */
    static int tile(int index) { return index < jobsByRank.length && jobsByRank[index] != null ? jobsByRank[index].tile : 0; }
    static int row(int index) { return index < rows.length ? rows[index] : -1; }
    /// -2 marks a lamp without shadow geometry, -1 one without a published row.
    static int row(Lights.Light light) { Job job = jobsByLight.get(light); return job == null ? -1 : hasNoGeometry(job) ? -2 : job.complete && (!job.reactivating || job.dependenciesWaiting) ? job.row : -1; }
    /// Tile within the lamp's row; spot lamps share a row in up to six tiles.
    static int tile(Lights.Light light) { Job job = jobsByLight.get(light); return job == null ? 0 : job.tile; }
    static int[] rows(int count) {
        // Pads with -1 when more rows are asked for than lamps exist.
        int[] values = new int[count]; Arrays.fill(values, -1); System.arraycopy(rows, 0, values, 0, Math.min(count, rows.length));
        return values;
    }
    /// Reading the report resets the worst-cube record.
    static String diagnostics() { return diagnostics(true); }
    /// Same report, leaving the worst-cube record in place.
    static String peekDiagnostics() { return diagnostics(false); }
    /**
     * One space-separated key=value line; when consuming, the worst record is swapped out
     * atomically, so the next cube starts a fresh record.
     */
    private static String diagnostics(boolean consume) { Worst worst = consume ? worstCube.getAndSet(null) : worstCube.get(); return "lamps=" + rows.length + " shadowRenderedBaseEligible=" + shadowBaseEligible +
            " shadowRenderedBaseChecks=" + shadowBaseChecks + " shadowRenderedBaseAccepted=" + shadowBaseAccepted + " lampCopy=" + DepthCopy.mode() + " shadowPending=" + pending +
            " lampIndexPending=" + indexPending + " shadowDependencyPending=" + dependencyPending + " shadowDependencyCancelled=" + dependencyCancelled +
            " lampValidationDeferred=" + validationDeferred + " shadowSharedCommits=" + sharedCommits +
            " shadowFirstCommits=" + firstCommits + " shadowRefreshCommits=" + refreshCommits + " shadowSameCommits=" + sameCommits +
            " shadowRecreatedSources=" + (sourceOverflow ? "N/A" : recreatedSources) + " shadowUniqueSources=" + (sourceOverflow ? "N/A" : seenSources.size()) + LampReadiness.diagnostics() +
            " lampAtlasLayers=" + atlasLayers +
            " lampAtlasSlots=" + atlasSlots.size() + " lampShadowStorageBytes=" + depthBytes() +
            " shadowDormant=" + dormant + " shadowReactivated=" + reusedActivations + " shadowCubeFace=" +
            (activeCube == null ? -1 : activeCube.face) + " shadowFaces=" + facesLast + " shadowTriangles=" + trianglesLast + " shadowUpdates=" + updates +
            " lampWorstTriangles=" + (worst == null ? 0 : worst.triangles) +
            (worst == null ? "" : " lampWorstSceneTriangles=" + worst.sceneTriangles + " lampWorstSource=" + worst.light) +
            " lampExactChecks=" + exactChecks + " lampReusedChecks=" + reusedChecks + " lampLocalSkips=" + localSkips +
            " lampChangedBounds=" + changedBounds + " lampChangedCoarsenings=" + changedCoarsenings +
            " shadowReadyStreet=" + readyStreet + " shadowPendingStreet=" + pendingStreet + " shadowStreetOldestMs=" + streetOldestMs +
            " shadowReady=" + ready + " shadowEmpty=" + emptyReady + " shadowNewPending=" + newPending + " shadowRefreshPending=" + refreshPending +
            " shadowReactivationPending=" + reactivationPending + " shadowOldestMs=" + oldestMs + " shadowOldestDependencyMs=" + oldestDependencyMs +
            " shadowOldestSource=" + sourceLabel(oldestJob) + " shadowOldestStage=" + stage(oldestJob) +
            " shadowOldestCauses=" + (oldestJob == null ? 0 : oldestJob.causes) + " shadowCubeMs=" + cubeMs +
            " lampInvalidations=" + invalidations + " lampReinvalidations=" + reinvalidations +
            " lampWorldInvalidations=" + worldInvalidations + " lampMaterialInvalidations=" + materialInvalidations +
            " lampTreeInvalidations=" + treeInvalidations + " lampPropInvalidations=" + propInvalidations +
            " shadowStaleCommits=" + staleCommits + " shadowCancelPreempt=" + cancelPreempt +
            " shadowCancelTree=" + cancelTree + " shadowCancelRemoved=" + cancelRemoved +
            " shadowCancelEmpty=" + cancelEmpty + " lampValidationBatches=" + validationBatches +
            " lampValidationStale=" + validationStale + " lampValidationCompleted=" + validationCompleted +
            " lampValidationInFlight=" + (validationBatch == null ? 0 : validationBatch.requests.size()) + LampBudget.diagnostics() + LampAdmission.diagnostics() +
            " shadowCreated=" + created + " shadowRetired=" + retired + " shadowRetiredPending=" + retiredPending +
            " shadowSettled=" + settled; }
    /**
     * Bits OR'ed into job.causes by invalidate; a job whose only causes are CAUSE_INTERACTIVE and
     * CAUSE_REACTIVATED may skip revalidation.
     */
    private static final int CAUSE_CREATED = 1, CAUSE_WORLD = 2, CAUSE_MATERIAL = 4, CAUSE_TREE = 8, CAUSE_PROP = 16, CAUSE_REACTIVATED = 32, CAUSE_INTERACTIVE = 64;
    /**
     * validationGeneration is the generation the current capture or snapshot belongs to.
     */
    private static long validationGeneration = Long.MIN_VALUE; static long validationBatches, validationStale, validationCompleted;
    /// Whether a lamp's source geometry is ready enough for it to be validated and rendered.
    private static boolean dependenciesReady(Job job, Lights.Light light) {
        // Readiness of the light's geometry decides outright; a job never published may also go
        // ahead once its prepared front is ready.
        if (LampReadiness.ready(light)) return true;
        if (!job.complete && LampPreparedFront.ready(currentScene, light)) return true;
        // Beyond that, the rendered-base path is open only to unpublished lamps with a control
        // that are ahead of the viewer or within the first HIGH ranks.
        if (!ScenarioRendering.lampRenderedBase() || job.complete || light.control() == null ||
                !job.ahead && job.rank >= HIGH) return false;
        // Coverage is recomputed only when the scene version or its base-complete flag changed
        // since this job last checked.
        if (job.coverageVersion != currentScene.version() || job.coverageComplete != currentScene.shadowBaseComplete()) {
            job.coverageVersion = currentScene.version(); job.coverageComplete = currentScene.shadowBaseComplete();
            job.covered = LampReadiness.represented(currentScene, light); ++shadowBaseChecks;
        }
        return job.covered;
    }
    /**
     * Each polled result first releases its job's queued flag, so a deferred or stale job can be
     * requested again.
     */
    private static void drainValidation() { if (validationBatch == null) return; LampValidation.Result result;
        while ((result = validationBatch.results.poll()) != null) { ((Job) result.request().owner()).validationQueued = false; applyResult(result); }
        if (!validationBatch.done) return;
        // Results posted between the poll loop and the done check are drained before the batch is
        // dropped.
        if (!validationBatch.results.isEmpty()) { drainValidation(); return; }
        // Once the batch is done, every request's job is released and the slot freed before any
        // worker failure is rethrown.
        Throwable failure = validationBatch.failure; for (var request : validationBatch.requests) ((Job) request.owner()).validationQueued = false; validationBatch = null;
        if (failure != null) throw new IllegalStateException("Lamp validation worker failed", failure);
    }
    private static void applyResult(LampValidation.Result result) { commitResult(result, false); }
    /**
     * synchronous is true only for initial validation, which skips the dependency check. A
     * deferred result is dropped rather than kept; the job keeps validate and is requested again
     * later.
     */
    private static void commitResult(LampValidation.Result result, boolean synchronous) {
        var request = result.request(); Job job = (Job) request.owner();
        if (!synchronous && !dependenciesReady(job, request.light())) { ++validationDeferred; return; }
        // A result counts only for the live job of its key at the same revision; a job
        // deactivated, replaced or invalidated since the request is stale.
        if (!job.active || jobsByKey.get(job.key) != job || job.revision != request.revision()) { ++validationStale; return; }
        if (result.exact()) ++exactChecks; else ++reusedChecks;
        // A changed stamp marks a redraw; queuedAt keeps the frame of the first mark, and urgent
        // is set only for jobs that already publish a shadow.
        if (!Objects.equals(result.stamp(), job.stamp)) {
            if (!job.dirty) job.queuedAt = frame; job.urgent |= job.complete; job.dirty = true;
        }
        // Recording the current generation lets a later reactivation with no new changes skip
        // validation.
        job.stamp = result.stamp(); job.dependency = result.dependency(); job.generation = generation; job.validate = false; ++validationCompleted;
        if (!synchronous && ScenarioRendering.lampRenderedBase() && !LampReadiness.ready(request.light())) {
            ++shadowBaseAccepted;
            if (ScenarioDiagnostics.active()) ScenarioDiagnostics.event("lamp-rendered-base-admitted", "source=" +
                    job.key + " scene=" + currentScene.version() + " street=" + request.light().street() +
                    " relevant=" + job.streetRelevant + " priority=" + renderPriority(job));
        }
    }
    private static long shadowRevision = Long.MIN_VALUE;
    /**
     * Cube face view directions +X, -X, +Y, -Y, +Z, -Z with matching up vectors; a face's index is
     * also its column in the scratch strip.
     */
    private static final Vector3f[] FACE_DIRECTIONS = {
        new Vector3f(1, 0, 0), new Vector3f(-1, 0, 0), new Vector3f(0, 1, 0), new Vector3f(0, -1, 0),
        new Vector3f(0, 0, 1), new Vector3f(0, 0, -1)}, FACE_UP_VECTORS = {
        new Vector3f(0, -1, 0), new Vector3f(0, -1, 0), new Vector3f(0, 0, 1), new Vector3f(0, 0, -1),
        new Vector3f(0, -1, 0), new Vector3f(0, -1, 0)};
    /// Atlas placement by row: rows below 16 hold 256-pixel tiles, rows below 64 hold 128-pixel tiles, the rest 64-pixel ones.
    static int tier(int rank) { return rank < HIGH ? 0 : rank < MID ? 1 : 2; }
    /**
     * Tile side by row tier: 256, 128 or 64 before quality scaling.
     */
    static int size(int rank) { return tier(rank) == 0 ? SIZE : tier(rank) == 1 ? LOW_SIZE : 64; }
    /**
     * High rows pack six per layer in layers 0 to 2, mid rows 24 per layer from layer 3, low rows
     * 96 per layer from layer 5. Row 20: 3 + 4 / 24 = layer 3; row 70: 5 + 6 / 96 = layer 5.
     */
    static int layer(int rank) { return rank < HIGH ? rank / 6 : rank < MID ? 3 + (rank - HIGH) / 24 : 5 + (rank - MID) / 96; }
    /**
     * High rows span the width with six 256 faces; mid rows sit two per line at 0 or 768; low rows
     * four per line at multiples of 384. Row 17: (1 % 2) × 768 = 768; row 70: (6 % 4) × 384 = 768.
     */
    static int x(int rank) { return rank < HIGH ? 0 : rank < MID ? (rank - HIGH) % 2 * WIDTH / 2 : (rank - MID) % 4 * WIDTH / 4; }
    /**
     * Row 20: (4 / 2 % 12) × 128 = 256; row 70: (6 / 4 % 24) × 64 = 64; row 3: 3 × 256 = 768.
     */
    static int y(int rank) { return rank < HIGH ? rank % 6 * HEIGHT / 6 : rank < MID ? (rank - HIGH) / 2 % 12 * HEIGHT / 12 : (rank - MID) / 4 % 24 * HEIGHT / 24; }
    /**
     * A 90-degree square frustum from 0.04 to the radius, so six faces cover all directions around
     * the center.
     */
    static Matrix4f projection(Vector3f center, float radius, int face) { return new Matrix4f().perspective((float) Math.PI / 2, 1, .04f, radius).lookAt(center, new Vector3f(center).add(FACE_DIRECTIONS[face]), FACE_UP_VECTORS[face]); }
    static int faces(Lights.Light light) { return light.spot() ? 1 : 6; }
    static Matrix4f projection(Vector3f center, Lights.Light light, int face) {
        if (!light.spot()) return projection(center, light.radius(), face);
        // The spot frustum uses outer, in degrees, as its full field of view; up switches from +Z
        // to +X once the direction's z magnitude reaches 0.9, so up never lies nearly along the
        // view direction.
        Vector3f direction = new Vector3f(light.dx(), light.dy(), light.dz()), up = Math.abs(direction.z) < .9f ? new Vector3f(0, 0, 1) : new Vector3f(1, 0, 0);
        return new Matrix4f().perspective((float) Math.toRadians(light.outer()), 1, .04f, light.radius()).lookAt(center, new Vector3f(center).add(direction), up);
    }
    /**
     * Budgets come from LampService and LampBudget, with the selection budget scaled from
     * SHORT_BUDGET_NANOS.
     */
    static void render(WorldMirror.Scene scene, List<Lights.Light> lights, int[] textures, List<WorldProps.Prop> props,
                       int[] propTextures) throws Exception { render(scene, lights, textures, props, propTextures,
            LampService.count(MAX_TRIANGLES), LampBudget.nanos(), LampService.time(SHORT_BUDGET_NANOS)); }

    static void render(WorldMirror.Scene scene, List<Lights.Light> lights, int[] textures, List<WorldProps.Prop> props,
                       int[] propTextures, int triangleBudget, long rasterBudgetNanos) throws Exception {
        render(scene, lights, textures, props, propTextures, triangleBudget, rasterBudgetNanos, SHORT_BUDGET_NANOS); }

    static void render(WorldMirror.Scene scene, List<Lights.Light> lights, int[] textures, List<WorldProps.Prop> props,
                       int[] propTextures, int triangleBudget, long rasterBudgetNanos, long selectionBudgetNanos) throws Exception {
        renderLamps(scene, lights, textures, props, propTextures, triangleBudget, rasterBudgetNanos, selectionBudgetNanos, false);
    }

    /**
     * Initial mode: very large budgets and complete set, which validates queued lamps
     * synchronously, never waits on dependencies, drops the face cap and prints timings.
     */
    static void renderInitial(WorldMirror.Scene scene, List<Lights.Light> lights, int[] textures, List<WorldProps.Prop> props, int[] propTextures) throws Exception {
        renderLamps(scene, lights, textures, props, propTextures, 715827882, 4611686018427387903L, 4611686018427387903L, true);
    }

    /**
     * Order within one call: detect changes, build active and dormant sets, apply an interactive
     * request, queue and run validation, assign rows, draw queued cubes, then publish rows and
     * gather counts. A job's rank is the first index of lights whose light has its key.
     */
    private static void renderLamps(WorldMirror.Scene scene, List<Lights.Light> lights, int[] textures, List<WorldProps.Prop> props,
                                    int[] propTextures, int triangleBudget, long rasterBudgetNanos, long selectionBudgetNanos, boolean complete) throws Exception {
        // jobsByLight and rows are rebuilt from scratch; rows stays -1 until the publish loop near
        // the end fills it.
        currentScene = scene; shadowBaseEligible = 0; jobsByLight.clear();
        ++frame; indexPending = 0; pending = 0; trianglesLast = 0; facesLast = 0;
        // jobsByRank is replaced only when the light count changes, which also loses key reuse for
        // that call.
        if (rows.length != lights.size()) { rows = new int[lights.size()]; jobsByRank = new Job[lights.size()]; }
        Arrays.fill(rows, -1);
        long indexStarted = System.nanoTime(); long indexBytes = Telemetry.allocatedBytes(); long indexCpu = Telemetry.cpuNanos(),
                selectionNanos = 0, facesNanos = 0, copyNanos = 0, traceStarted = Telemetry.start(), traceCpu = Telemetry.cpuNanos();
        LampGeometry.Changes geometryChanges = null, treeChanges = null, propChanges = null; int geometryCause = 0;
        /// Rebuild lamp geometry when the scene or its textures changed.
        if (lampGeometry == null || sceneVersion != scene.version() || !Arrays.equals(lastTextureIds, textures)) {
            // A first build counts as a world change, so every job it affects is revalidated.
            if (lampGeometry == null || sceneVersion != scene.version()) geometryCause |= CAUSE_WORLD;
            if (!Arrays.equals(lastTextureIds, textures)) geometryCause |= CAUSE_MATERIAL;
            // changesFrom diffs the new geometry against the old one and the old texture ids,
            // giving the bounds whose lamps must revalidate.
            var before = lampGeometry; var rebuilt = LampGeometry.forScene(scene); geometryChanges = rebuilt.changesFrom(before, lastTextureIds, textures); lampGeometry = rebuilt; sceneVersion = scene.version(); lastTextureIds = textures.clone();
        }
        Telemetry.part(Telemetry.Stage.LAMP_CHANGE_GEOMETRY, traceStarted, traceCpu, -1); traceStarted = Telemetry.start(); traceCpu = Telemetry.cpuNanos();
        long treeVersion = TreeRenderer.shadowRevision();
        // A tree revision invalidates the bounds of every tree chunk, including those of the
        // active cube's scene when it differs.
        if (shadowRevision != treeVersion) {
            shadowRevision = treeVersion; treeChanges = new LampGeometry.Changes();
            addTreeBounds(scene, treeChanges);
            if (activeCube != null && activeCube.scene != scene) addTreeBounds(activeCube.scene, treeChanges);
            // A cube whose lamp reaches any tree chunk is dropped rather than finished with
            // outdated trees.
            if (activeCube != null && treeChanges.affects(lightOf(activeCube.job))) { ++cancelTree; releaseCube(); }
        }
        Telemetry.part(Telemetry.Stage.LAMP_CHANGE_TREES, traceStarted, traceCpu, -1); traceStarted = Telemetry.start(); traceCpu = Telemetry.cpuNanos();
        // The identity hash of vertex buffers in list order catches a mesh replaced inside an
        // otherwise equal prop list.
        int propHash = 0; for (var prop : props) propHash = 31 * propHash + System.identityHashCode(prop.model().mesh.vb);
        if (!lastProps.equals(props) || !Arrays.equals(lastPropTextureIds, propTextures) || propHash != lastPropHash) {
            propChanges = new LampGeometry.Changes(); var current = propStates(props, propTextures);
            diffProps(lastPropStates, current, propChanges); lastPropStates = current;
            lastProps = List.copyOf(props); lastPropTextureIds = propTextures.clone(); lastPropHash = propHash;
        }
        Telemetry.part(Telemetry.Stage.LAMP_CHANGE_PROPS, traceStarted, traceCpu, -1); traceStarted = Telemetry.start(); traceCpu = Telemetry.cpuNanos();
        if (geometryChanges != null || treeChanges != null || propChanges != null) {
            // Each change set gets a new generation, which jobs compare against to tell whether
            // their validation is current.
            generation++;
            // changedBounds is -1 when any source changed everything, otherwise the sum of bounds
            // from changeCount.
            changedBounds = allChanged(geometryChanges) || allChanged(treeChanges) || allChanged(propChanges) ? -1 :
                    changeCount(geometryChanges) + changeCount(treeChanges) + changeCount(propChanges);
            changedCoarsenings = coarseningCount(geometryChanges) + coarseningCount(treeChanges) + coarseningCount(propChanges);
        }
        // The street view is looked up only when street priority or dormant preservation needs it.
        var cache = !ScenarioRendering.lampStreetPriority() && !ScenarioRendering.preserveDormantLamps() ? null : StreamView.forPosition(viewerX, viewerZ);
        activeJobs.clear(); dormantJobs.clear(); renderQueue.clear(); validationQueue.clear(); long published = System.nanoTime();
        for (int rank = 0; rank < lights.size(); ++rank) {
            var light = lights.get(rank); var previous = jobsByRank[rank];
            // Reusing the previous rank's key object avoids an allocation when that lamp is
            // unchanged.
            var key = previous != null && previous.key.matches(light) ? previous.key : new Key(light);
            var job = jobsByKey.get(key);
            // A new job starts with validate set and no stamp, so it stays pending until validated
            // and drawn.
            if (job == null) { job = new Job(key); job.waitingSince = published; job.causes = CAUSE_CREATED; job.queuedAt = frame; jobsByKey.put(key, job); created++;
                if (ScenarioDiagnostics.active()) ScenarioDiagnostics.event("lamp-shadow-admitted", "source=" + key +
                        " rank=" + rank + " catalog=" + LampAdmission.diagnostics());
                // seenSources separates recreated sources, keys dropped and then seen again, from
                // new ones.
                if (Telemetry.enabled) { if (seenSources.contains(key)) ++recreatedSources; else if (seenSources.size() < 4096) seenSources.add(key); else sourceOverflow = true; } }
            jobsByRank[rank] = job; jobsByLight.put(light, job);
            // Only the first rank holding a key updates the job, so duplicate lights share one job
            // and one rank.
            if (job.seenFrame != frame) {
                job.seenFrame = frame; job.rank = rank; activeJobs.add(job); job.ahead = ahead(light.x(), light.y(), light.radius(), viewerX, viewerZ, viewerDirX, viewerDirZ);
                job.streetRelevant = ScenarioRendering.lampStreetPriority() && LampWorkPriority.streetRelevant(light, cache);
                // A published job back from dormancy is marked reactivating and revalidated;
                // meanwhile it publishes -1, unless dependencies are waiting, in which case its
                // old row stays visible.
                if (!job.active && job.complete) { reusedActivations++; job.reactivating = true; invalidate(job, CAUSE_REACTIVATED, published); }
                job.street = light.street(); job.active = true; job.lastSeen = published;
            }
        }
        for (var iterator = jobsByKey.entrySet().iterator(); iterator.hasNext();) {
            // Jobs absent from this call lose their active and interactive status.
            Job job = iterator.next().getValue(); if (job.seenFrame == frame) continue; job.active = false;
            job.activeWaitingSince = 0; job.interactive = false;
            // Unpublished jobs are not kept dormant: any cube for them is dropped, and they are
            // retired and removed.
            if (!job.complete) { if (activeCube != null && activeCube.job == job) { ++cancelRemoved; releaseCube(); } retire(job, "inactive-unpublished"); iterator.remove(); continue; }
            int causes = 0; var light = lightOf(job);
            // cacheRelevant sets the retention order used under dormant preservation.
            job.cacheRelevant = ScenarioRendering.preserveDormantLamps() && LampWorkPriority.streetRelevant(light.street(job.street), cache);
            if (geometryChanges != null && geometryChanges.affects(light)) causes |= geometryCause;
            if (treeChanges != null && treeChanges.affects(light)) causes |= CAUSE_TREE;
            if (propChanges != null && propChanges.affects(light)) causes |= CAUSE_PROP;
            // A clean dormant job untouched by the changes takes the new generation, so
            // reactivating it later may skip validation.
            if (causes != 0) invalidate(job, causes, published); else if (!job.validate && !job.dirty) job.generation = generation;
            dormantJobs.add(job);
        }
        // Sorted least relevant and oldest first, so all but the last DORMANT_LIMIT are retired
        // and forgotten; with 130 dormant jobs the first two go.
        dormantJobs.sort(PointShadows::compareRetention); for (int i = 0; i < dormantJobs.size() - DORMANT_LIMIT; i++) {
            Job job = dormantJobs.get(i); if (activeCube != null && activeCube.job == job) { ++cancelRemoved; releaseCube(); }
            retire(job, "dormant-limit"); jobsByKey.remove(job.key);
        }
        dormant = Math.min(dormantJobs.size(), DORMANT_LIMIT);
        Telemetry.part(Telemetry.Stage.LAMP_ACTIVE_SET, traceStarted, traceCpu, -1); traceStarted = Telemetry.start(); traceCpu = Telemetry.cpuNanos();
        var request = pendingRequest.get();
        // A request older than two seconds is discarded; otherwise it waits until every key is
        // active this call, then marks those jobs interactive and invalidates them. compareAndSet
        // clears only the request that was read, so a newer one survives.
        if (request != null) if (published - request.at > 2_000_000_000L) pendingRequest.compareAndSet(request, null); else if (interactionsFresh(request.keys)) { for (var key : request.keys) {
            var job = jobsByKey.get(key); job.interactive = true; job.interactionAt = request.at; invalidate(job, CAUSE_INTERACTIVE, published);
        } pendingRequest.compareAndSet(request, null); }
        for (var job : activeJobs) {
            var light = lights.get(job.rank); int causes = 0;
            if (geometryChanges != null && geometryChanges.affects(light)) causes |= geometryCause;
            if (treeChanges != null && treeChanges.affects(light)) causes |= CAUSE_TREE;
            if (propChanges != null && propChanges.affects(light)) causes |= CAUSE_PROP;
            // localSkips counts active lamps that a change set left alone.
            if (causes != 0) invalidate(job, causes, published); else if (geometryChanges != null || treeChanges != null || propChanges != null) ++localSkips;
            // A reactivated or interactive job validated in the current generation with no other
            // causes keeps its stamp without revalidation.
            if (job.validate && job.complete && job.generation == generation && (job.causes & ~(CAUSE_INTERACTIVE | CAUSE_REACTIVATED)) == 0) {
                job.validate = false; job.reactivating = false;
            }
            // Initial mode never waits on dependencies; otherwise only jobs with unfinished work
            // can wait.
            job.dependenciesWaiting = !complete && (job.validate || job.dirty || job.reactivating || job.stamp == null) && !dependenciesReady(job, light);
            if (!complete && ScenarioRendering.lampRenderedBase() && !job.dependenciesWaiting && !LampReadiness.ready(light) && !job.complete) ++shadowBaseEligible;
            if (!job.complete && job.dependenciesWaiting && job.street && job.ahead) {
                // At most four blocker samples per job, each at least a second after the last.
                if (ScenarioDiagnostics.active() && job.blockerSamples < 4 && published >= job.blockerAt) { ++job.blockerSamples; job.blockerAt = published + 1_000_000_000L;
                    ScenarioDiagnostics.event("lamp-shadow-blockers", "source=" + job.key + " rank=" + job.rank +
                            " mask=read:1,prepare:2,offered:4,material:8 " + LampReadiness.blockers(light, published)); }
            }
            // Recorded once per job, on the first call its dependencies are met before it is
            // published.
            if (!job.complete && !job.dependenciesWaiting && !job.firstDependenciesRecorded) {
                job.firstDependenciesRecorded = true;
                if (ScenarioDiagnostics.active()) ScenarioDiagnostics.event("lamp-shadow-dependencies-ready", "source=" + job.key +
                        " rank=" + job.rank + " initial=" + complete + " waitNs=" + Math.max(0, published - job.waitingSince));
            }
            if (job.validate && !job.dependenciesWaiting) validationQueue.add(job);
        }
        // Validation order: validationRank, then oldest generation, then rank.
        validationQueue.sort(Comparator.comparingInt(PointShadows::validationRank).thenComparingLong(outcome -> outcome.generation).thenComparingInt(outcome -> outcome.rank));
        Telemetry.part(Telemetry.Stage.LAMP_DEPENDENCIES, traceStarted, traceCpu, -1); traceStarted = Telemetry.start(); traceCpu = Telemetry.cpuNanos();
        long validationStarted = System.nanoTime(), validationDeadline = validationStarted + selectionBudgetNanos;
        // Initial mode replaces background validation with synchronous batches, so an in-flight
        // batch is cancelled and its jobs released.
        if (complete && validationBatch != null) { validationBatch.cancel(); validationBatch = null; for (var job : jobsByKey.values()) job.validationQueued = false; }
        drainValidation();
        // A capture or snapshot belongs to one generation; after any change it is rebuilt from the
        // start.
        if (validationGeneration != generation) { validationGeneration = generation; validationCapture = null; validationSnapshot = null; }
        // A new batch starts only with none in flight, unless the head is interactive; resolveStep
        // must also finish inside the deadline, or validation waits for a later call.
        if (!validationQueue.isEmpty() && (validationBatch == null || validationQueue.getFirst().interactive) && selectionBudgetNanos > 0 &&
                lampGeometry.resolveStep(textures, validationDeadline)) {
            if (validationSnapshot == null) {
                // The capture runs in steps and may take several calls before validationSnapshot
                // is set.
                if (validationCapture == null) validationCapture = lampGeometry.validationCapture(textures, props, propTextures);
                if (validationCapture.step(validationDeadline)) { validationSnapshot = validationCapture.result; validationCapture = null; }
            }
            if (validationSnapshot != null && System.nanoTime() < validationDeadline) {
                // Initial mode validates every job still needing it, in synchronous batches of 16.
                if (complete) { var requests = new ArrayList<LampValidation.Request>(16);
                    for (var job : validationQueue) if (job.validate) {
                        requests.add(validationRequest(job, lights.get(job.rank))); if (requests.size() == 16) { validateBatch(requests); requests.clear(); }
                    } if (!requests.isEmpty()) validateBatch(requests); }
                else {
                    /// An interactive lamp at the head of the queue is validated right away on this thread.
                    var interactive = validationQueue.getFirst(); if (interactive.interactive && interactive.validate) {
                        var interactiveBatch = new LampValidation.Batch(validationSnapshot, List.of(validationRequest(interactive, lights.get(interactive.rank))));
                        // The step is limited to 200 microseconds or the deadline; only results it
                        // finished are applied, through the usual dependency and revision checks.
                        interactiveBatch.step(Math.min(validationDeadline, System.nanoTime() + 200_000)); for (var result : interactiveBatch.results) applyResult(result);
                    }
                    /// Hand up to sixteen further lamps to the background validation worker.
                    if (validationBatch == null) { var requests = new ArrayList<LampValidation.Request>(16);
                        // Jobs already queued are skipped; submit hands the batch to the worker,
                        // and its results arrive through drainValidation on later calls.
                        for (var job : validationQueue) if (job.validate && !job.validationQueued) {
                            job.validationQueued = true; requests.add(validationRequest(job, lights.get(job.rank)));
                            if (requests.size() == 16) break;
                        } if (!requests.isEmpty()) { validationBatch = new LampValidation.Batch(validationSnapshot, requests); ++validationBatches; validationBatch.submit(); } }
                }
            }
        }
        Telemetry.part(Telemetry.Stage.LAMP_VALIDATE, traceStarted, traceCpu, -1); traceStarted = Telemetry.start(); traceCpu = Telemetry.cpuNanos();
        /// A lamp whose published stamp still matches needs no redraw; empty lamps give up their row.
        long tree = System.nanoTime();
        for (var job : activeJobs) {
            // A validated job whose stamp equals the published one needs no redraw. An empty stamp
            // frees the row and unpublishes the job, which then shows -2. Other jobs get a row if
            // they lack one and join the render queue only when dirty and validated.
            if (job.stamp == null || job.dependenciesWaiting) continue; if (!job.validate && job.complete &&
                    Objects.equals(job.stamp, job.publishedStamp)) { job.urgent = false; job.dirty = false; } if (hasNoGeometry(job)) { releaseRow(job); job.complete = false; job.urgent = false; job.dirty = false; }
            else { if (job.row < 0) allocateRow(job); if (job.dirty && !job.validate) renderQueue.add(job); }
        }
        Telemetry.part(Telemetry.Stage.LAMP_INDEX_STORAGE, traceStarted, traceCpu, -1); Telemetry.part(Telemetry.Stage.LAMP_INDEX, indexStarted, indexCpu, -1); Telemetry.allocation(Telemetry.Stage.LAMP_INDEX, indexBytes);
        long indexed = System.nanoTime();
        /// Drop an in-flight cube whose lamp is waiting on dependencies, inactive or empty.
        if (activeCube != null && activeCube.job.dependenciesWaiting) { ++dependencyCancelled; releaseCube(); }
        if (activeCube != null && (!activeCube.job.active || hasNoGeometry(activeCube.job))) { ++cancelEmpty; releaseCube(); }
        if (!renderQueue.isEmpty() || activeCube != null) {
            // Render order: priority, then earliest queuedAt frame, then rank.
            renderQueue.sort(Comparator.comparingInt(PointShadows::renderPriority).thenComparingLong(job -> job.queuedAt).thenComparingInt(job -> job.rank));
            // The in-flight cube is dropped only for a head with strictly better priority of 0 or
            // 1; other work waits for it to finish.
            if (activeCube != null && !renderQueue.isEmpty() && renderPriority(renderQueue.getFirst()) < renderPriority(activeCube.job) &&
                    renderPriority(renderQueue.getFirst()) <= 1) { ++cancelPreempt; releaseCube(); }
            // The ShadowState is closed in the finally block, even when drawing throws.
            long alreadyBound = System.nanoTime(); var state = new ShadowState();
            try {
            // growStorage runs before any copy, so rows assigned this call fit in the atlas.
            ShadowMap.prepare(scene); growStorage();
            // The scratch strip is WIDTH wide and SIZE tall, room for six top-tier faces side by
            // side.
            if (renderFramebuffer == 0) { cubeDepthTexture = ShadowState.depthTexture(ShadowQuality.pixels(WIDTH), ShadowQuality.pixels(SIZE));
                renderFramebuffer = ShadowState.framebuffer(cubeDepthTexture); }
            ShadowState.depthOnly(); glEnable(GL_SCISSOR_TEST); Telemetry.time(Telemetry.Stage.LAMP_SETUP, alreadyBound); long cubeDeadline = System.nanoTime() + rasterBudgetNanos;
            // Drawing stops at the face cap outside initial mode, at the triangle budget or at the
            // deadline; an unfinished cube resumes on the next call.
            while ((complete || facesLast < LampService.count(MAX_FACES)) && trianglesLast < triangleBudget && System.nanoTime() < cubeDeadline) {
                if (activeCube == null) { if (renderQueue.isEmpty()) break; var job = renderQueue.removeFirst();
                    // A job cleaned meanwhile, or filled by a donor copy, needs no cube.
                    if (!job.dirty || shareFromDonor(job)) continue;
                    long since = System.nanoTime();
                    // The instance snapshot is passed only in initial mode.
                    activeCube = new Cube(job, scene, lampGeometry, lights.get(job.rank), textures, props, propTextures,
                            complete && validationSnapshot != null ? validationSnapshot.instances : null);
                    Telemetry.time(Telemetry.Stage.LAMP_START, since);
                }
                var cube = activeCube; var job = cube.job; var key = job.key;
                // Face size follows the tier of the job's row.
                int pixels = ShadowQuality.pixels(size(job.row));
                // Selection steps until the deadline; unfinished selection ends this call's
                // drawing and resumes next time.
                if (cube.selecting != null) { long selection = System.nanoTime(); boolean ready = cube.selecting.step(cubeDeadline); Telemetry.time(Telemetry.Stage.LAMP_SELECT, selection); if (complete) selectionNanos += System.nanoTime() - selection; if (!ready) break;
                    cube.selection = cube.selecting.result; cube.selecting = null;
                    var worst = new Worst(cube.selection.triangles(), cube.geometry.triangles, job.key);
                    // Keeps the cube with the most selected triangles since the report last
                    // consumed the record.
                    worstCube.accumulateAndGet(worst, (left, right) -> left == null || right.triangles > left.triangles ? right : left);
                }
                // Lamp position relative to the scene origin, the frame the geometry is drawn in.
                var from = new Vector3f(key.x - cube.scene.ox(), key.y - cube.scene.oy(), key.z - cube.scene.oz());
                long face = System.nanoTime(); glBindFramebuffer(GL_FRAMEBUFFER, renderFramebuffer); glDrawBuffer(GL_NONE); glReadBuffer(GL_NONE);
                // In initial mode, point lamps draw instanced models for all six faces in one pass
                // over the whole strip, cleared first. Later faces then skip their own clear and
                // their cursors skip instances.
                if (complete && cube.face == 0 && !cube.cleared && !key.spot() && cube.selection.instances() != null && InitialCubeModels.supported()) {
                    long models = System.nanoTime();
                    glScissor(0, 0, pixels * 6, pixels); glClear(GL_DEPTH_BUFFER_BIT);
                    trianglesLast += InitialCubeModels.draw(cube.scene, cube.selection.instances(), from, cube.light, pixels);
                    cube.modelsDrawn = true; facesNanos += System.nanoTime() - models;
                }
                // Face i covers columns i × pixels to (i + 1) × pixels of the strip; the scissor
                // keeps both clear and draw inside it.
                glViewport(cube.face * pixels, 0, pixels, pixels); glScissor(cube.face * pixels, 0, pixels, pixels);
                // cleared makes each face clear once, so a face resumed on a later call keeps what
                // was already drawn.
                if (!cube.cleared) { if (!cube.modelsDrawn) glClear(GL_DEPTH_BUFFER_BIT); cube.cleared = true; } Telemetry.time(Telemetry.Stage.LAMP_TARGET, face); long sliceStarted = System.nanoTime();
                cube.cursor.complete = complete;
                if (cube.modelsDrawn) cube.cursor.instances.done = true;
                // drawLocalSlice gets only the triangles left in the budget; if its cursor is not
                // done, the same face resumes next call from that cursor.
                trianglesLast += ShadowMap.drawLocalSlice(cube.scene, cube.geometry, cube.selection, cube.cursor,
                        projection(from, cube.light, cube.face), cube.textures, cube.props, cube.propTextures, from, key.radius, cubeDeadline,
                        triangleBudget - trianglesLast, cube.light.owner(), cube.light.control()); Telemetry.time(Telemetry.Stage.LAMP_FACE, sliceStarted); if (complete) facesNanos += System.nanoTime() - sliceStarted; if (!cube.cursor.done) break;
                // A finished face advances the index and gets a fresh cursor; the next face clears
                // when it starts.
                facesLast++; cube.face++; cube.cleared = false; cube.cursor = new ShadowMap.LocalCursor();
                // After the last face the strip, faces × pixels wide, is copied into the row at x
                // plus tile × pixels. cube.stamp is published, and if job.stamp moved meanwhile
                // the job stays dirty and urgent, counted as a stale commit.
                if (cube.face == faces(cube.light)) { long copy = System.nanoTime(); long blit = System.nanoTime(); DepthCopy.copy(cubeDepthTexture, GL_TEXTURE_2D, 0, depth, ShadowQuality.pixels(x(job.row)) + job.tile * pixels,
                        ShadowQuality.pixels(y(job.row)), layer(job.row), faces(cube.light) * pixels, pixels, 1); Telemetry.time(Telemetry.Stage.LAMP_COPY, blit); if (complete) copyNanos += System.nanoTime() - blit; if (job.complete) { ++refreshCommits; if (Objects.equals(job.publishedStamp, cube.stamp)) ++sameCommits; } else ++firstCommits; if (ScenarioDiagnostics.active()) ScenarioDiagnostics.event("lamp-shadow-completed",
                            "source=" + key + " prior=" + job.publishedStamp + " current=" + cube.stamp + " generation=" + job.generation +
                                    " causes=" + job.causes + " refresh=" + job.complete + " street=" + cube.light.street() + " relevant=" + job.streetRelevant +
                                    " priority=" + renderPriority(job)); job.publishedStamp = cube.stamp; job.complete = true; job.dirty = !cube.stamp.equals(job.stamp); job.urgent = job.dirty; updates++;
                    if (job.dirty) ++staleCommits;
                    releaseCube(); Telemetry.time(Telemetry.Stage.LAMP_COMMIT, copy); }
            }
            } finally { long restore = System.nanoTime(); try { state.close(); } finally { Telemetry.time(Telemetry.Stage.LAMP_RESTORE, restore); } }
        }
        // Publishes each rank with the rule of row(Light); reactivation ends once the job is
        // validated and clean.
        for (int rank = 0; rank < lights.size(); ++rank) {
            var job = jobsByRank[rank];
            if (job.reactivating && !job.validate && !job.dirty) job.reactivating = false;
            rows[rank] = hasNoGeometry(job) ? -2 : job.complete && (!job.reactivating || job.dependenciesWaiting) ? job.row : -1;
            // Interactive jobs log their latency once they publish a value other than -1 with no
            // work left.
            if (job.interactive && rows[rank] != -1 && !job.dirty && !job.validate) { Telemetry.time(Telemetry.Stage.LAMP_ACTIVATE, job.interactionAt);
                System.out.println(String.format(Locale.ROOT, "[pz3d] Lamp ready %.2f ms source=%s", (System.nanoTime() - job.interactionAt) / 1e6, job.key)); job.interactive = false; }
        }
        reactivationPending = 0; refreshPending = 0; newPending = 0; emptyReady = 0; ready = 0; dependencyPending = 0;
        indexPending = 0; pending = 0; oldestJob = null; oldestDependencyMs = 0; long traceNow = System.nanoTime(); Job oldestStreet = null; pendingStreet = 0; readyStreet = 0; streetOldestMs = 0;
        for (var job : activeJobs) {
            /// Refresh each lamp's active wait clock before counting.
            activeWaitMillis(job, traceNow);
            // Street lamps are picked by the light's kind and count as ready when their published
            // row is not -1, which includes -2.
            if (lights.get(job.rank).kind() == Lights.Kind.STREET) { if (rows[job.rank] != -1) ++readyStreet; else ++pendingStreet; if (isPending(job)) { streetOldestMs = Math.max(streetOldestMs, activeWaitMillis(job, traceNow));
                if (oldestStreet == null || job.activeWaitingSince < oldestStreet.activeWaitingSince) oldestStreet = job; } }
            // Each pending job lands in one bucket, tested in this order, and feeds the oldest
            // trackers. Jobs that are not pending count as ready; one with a running clock counts
            // once as settled, then its waitingSince and causes reset.
            if (isPending(job)) { ++pending;
                if (job.dependenciesWaiting) ++dependencyPending; else if (job.validate) ++indexPending; else if (job.reactivating) ++reactivationPending; else if (job.complete) ++refreshPending; else ++newPending;
                if (oldestJob == null || job.activeWaitingSince < oldestJob.activeWaitingSince) oldestJob = job;
                if (job.waitingSince != 0) oldestDependencyMs = Math.max(oldestDependencyMs, Math.max(0, traceNow - job.waitingSince) / 1_000_000);
            }
            else { ++ready; if (hasNoGeometry(job)) ++emptyReady; if (job.waitingSince != 0) ++settled; job.waitingSince = 0; job.causes = 0; }
        }
        if (ScenarioRendering.lampCapturePriority() || ScenarioRendering.lampFrontierCapture()) {
            // Every 100 ms outside initial mode, street lamps without a row that are ahead or
            // within the first HIGH ranks go to LampReadiness as demand; with both capture options
            // off, demand is cleared.
            if (ScenarioRendering.lampCapturePriority() && !complete && traceNow >= nextDemandNanos) {
                nextDemandNanos = traceNow + 100_000_000L; var frontier = new ArrayList<Lights.Light>();
                for (var job : activeJobs) if (rows[job.rank] == -1 && (job.ahead || job.rank < HIGH)) {
                    var light = lights.get(job.rank); if (light.street()) frontier.add(light);
                }
                LampReadiness.demand(frontier, traceNow);
            }
        } else LampReadiness.clearDemand();
        // At most once a second, traces the street lamp that has waited longest.
        if (ScenarioDiagnostics.active() && traceNow >= nextStreetTraceNanos) { nextStreetTraceNanos = traceNow + 1_000_000_000L; if (oldestStreet != null) { var street = oldestStreet;
            var light = lights.get(street.rank); ScenarioDiagnostics.event("street-shadow-wait", "source=" + sourceLabel(street) +
                    " control=" + light.control() + " rank=" + street.rank + " ahead=" + street.ahead + " stage=" + stage(street) +
                    " causes=" + street.causes + " age_ms=" + activeWaitMillis(street, traceNow) + " row=" + rows[street.rank] +
                    " generation=" + street.generation + " current_generation=" + generation + " revision=" + street.revision +
                    " validation_queued=" + street.validationQueued); LampReadiness.trace(light, traceNow); } }
        // Ages in milliseconds, clamped at zero.
        oldestMs = oldestJob == null ? 0 : Math.max(0, traceNow - oldestJob.activeWaitingSince) / 1_000_000;
        cubeMs = activeCube == null ? 0 : Math.max(0, traceNow - activeCube.started) / 1_000_000;
        // Initial mode prints a one-line timing summary.
        if (complete) System.out.println(String.format(Locale.ROOT, "[pz3d] Fast track lamp shadows lights=%d groups=%d faces=%d " +
                        "triangles=%d index_ms=%.3f validation_ms=%.3f allocation_ms=%.3f selection_ms=%.3f faces_ms=%.3f copy_ms=%.3f total_ms=%.3f pending=%d",
                lights.size(), WorldGeometry.forScene(scene).models().groups().size(), facesLast, trianglesLast,
                (validationStarted - indexStarted) / 1e6, (tree - validationStarted) / 1e6, (indexed - tree) / 1e6,
                selectionNanos / 1e6, facesNanos / 1e6, copyNanos / 1e6, (System.nanoTime() - indexStarted) / 1e6, pending));
    }

    /// Validates one batch to completion on the calling thread during initial installation.
    private static void validateBatch(List<LampValidation.Request> requests) {
        // Steps with no deadline and throws if the batch still reports unfinished; results commit
        // synchronously, skipping the dependency check.
        var finalBatch = new LampValidation.Batch(validationSnapshot, requests); ++validationBatches;
        if (!finalBatch.step(Long.MAX_VALUE)) throw new IllegalStateException("Initial lamp validation did not finish");
        for (var result : finalBatch.results) commitResult(result, true);
    }

    /**
     * A change of everything counts as one bound.
     */
    private static int changeCount(LampGeometry.Changes changes) { return changes == null ? 0 : changes.all ? 1 : changes.bounds.size(); }
    private static boolean allChanged(LampGeometry.Changes changes) { return changes != null && changes.all; }
    private static int coarseningCount(LampGeometry.Changes changes) { return changes == null ? 0 : changes.coarsenings; }
    private static void addTreeBounds(WorldMirror.Scene scene, LampGeometry.Changes changes) {
        // Every tree chunk's growth bounds are added, changed or not.
        for (var chunk : WorldGeometry.forScene(scene).trees().chunks) { var bounds = TreeGrowth.bounds(chunk);
            changes.add(bounds.x0(), bounds.y0(), bounds.z0(), bounds.x1(), bounds.y1(), bounds.z1()); }
    }

    /**
     * Fills a dirty job by copying another job's published tiles instead of drawing. The job needs
     * a row and a current validated stamp. The donor must be published, clean and settled, with
     * the same projection, tile size and stamp, and the same source policy for the current props.
     */
    private static boolean shareFromDonor(Job job) {
        if (job.row < 0 || job.stamp == null || job.validate || job.dependenciesWaiting) return false;
        int pixels = ShadowQuality.pixels(size(job.row));
        for (var donor : jobsByKey.values()) {
            if (donor == job || donor.row < 0 || !donor.complete || donor.dirty || donor.validate ||
                    donor.reactivating || donor.dependenciesWaiting || !job.key.projectionMatches(donor.key) ||
                    pixels != ShadowQuality.pixels(size(donor.row)) ||
                    !Objects.equals(job.stamp, donor.publishedStamp) ||
                    !lampGeometry.sameSourcePolicy(lightOf(job), lightOf(donor), lastProps)) continue;
            long before = Telemetry.start();
            /// Copy the donor's published tiles into this lamp's slot.
            DepthCopy.region(depth, GL_TEXTURE_2D_ARRAY, ShadowQuality.pixels(x(donor.row)) + donor.tile * pixels, ShadowQuality.pixels(y(donor.row)),
                    layer(donor.row), depth, ShadowQuality.pixels(x(job.row)) + job.tile * pixels, ShadowQuality.pixels(y(job.row)), layer(job.row),
                    (job.key.spot() ? 1 : 6) * pixels, pixels, 1, DepthCopy.supported());
            Telemetry.time(Telemetry.Stage.LAMP_COPY, before);
            // Counted like a drawn commit, plus sharedCommits.
            if (job.complete) { ++refreshCommits; if (Objects.equals(job.publishedStamp, job.stamp)) ++sameCommits; } else ++firstCommits;
            job.publishedStamp = job.stamp; job.complete = true; job.urgent = false; job.dirty = false; ++sharedCommits; ++updates;
            if (ScenarioDiagnostics.active()) ScenarioDiagnostics.event("lamp-shadow-shared", "source=" + job.key +
                    " donor=" + donor.key + " stamp=" + job.stamp + " pixels=" + pixels); return true;
        }
        return false;
    }
    /**
     * revision is captured now; the lambda reports whether the request is still current: job
     * active, not waiting, and not invalidated since.
     */
    private static LampValidation.Request validationRequest(Job job, Lights.Light light) {
        long revision = job.revision;
        return new LampValidation.Request(job, revision, light, job.dependency, job.stamp,
                () -> job.active && !job.dependenciesWaiting && job.revision == revision);
    }

    /**
     * Rebuilds a light from the key for geometry tests on jobs, such as dormant ones, that have no
     * light in this call.
     */
    private static Lights.Light lightOf(Job job) { var key = job.key;
        return new Lights.Light(key.x, key.y, key.z, key.radius, 1, 1, 1, key.dx, key.dy, key.dz, 0, key.outer).owned(key.owner).controlled(key.control); }
    /**
     * Lower sorts first. Without street priority: 0 for interactive, 2 for a published
     * non-reactivating job or rank ≥ 16 not ahead, else 1. With it, non-interactive
     * street-relevant jobs get 1 if unpublished or reactivating, 2 if published; others get base +
     * 1. Example: unpublished rank 3 off the street goes from 1 to 2.
     */
    private static int validationRank(Job job) { int base = job.interactive ? 0 : job.complete && !job.reactivating || job.rank >= HIGH && !job.ahead ? 2 : 1;
        return ScenarioRendering.lampStreetPriority() && !job.interactive ? job.streetRelevant ? job.complete && !job.reactivating ? 2 : 1 : base + 1 : base; }

    /// Lower values are rendered first.
    private static int renderPriority(Job job) {
        // LampWorkPriority.service maps the job's flags to a level.
        return LampWorkPriority.service(job.interactive, !job.complete || job.reactivating,
                job.streetRelevant, job.rank < HIGH, job.rank < MID,
                job.ahead, job.urgent);
    }
    /// Whether every requested lamp is in this frame's active set.
    private static boolean interactionsFresh(List<Key> keys) {
        // A lamp missing or not yet active holds back the whole request until its two-second
        // limit.
        for (var key : keys) { var job = jobsByKey.get(key); if (job == null || job.seenFrame != frame) return false; }
        return true;
    }
    /**
     * Forgets all jobs, counters shown in the report and change tracking, but keeps GL storage;
     * atlasSlots keeps its length with every entry null, so rows are reassigned within the
     * existing atlas.
     */
    static void reset() { nextDemandNanos = 0; nextStreetTraceNanos = 0; pendingStreet = 0; readyStreet = 0; streetOldestMs = 0; LampReadiness.clearDemand();
        currentScene = null; shadowBaseAccepted = 0; shadowBaseChecks = 0; shadowBaseEligible = 0; dependencyPending = 0; sharedCommits = 0; recreatedSources = 0;
        sameCommits = 0; refreshCommits = 0; firstCommits = 0; validationDeferred = 0; dependencyCancelled = 0; seenSources.clear(); sourceOverflow = false; if (validationBatch != null) validationBatch.cancel(); validationBatch = null; validationCapture = null;
        validationSnapshot = null; validationGeneration = Long.MIN_VALUE; validationCompleted = 0; validationStale = 0; validationBatches = 0;
        releaseCube();
        jobsByKey.clear(); jobsByLight.clear(); bindingsCache = Map.of(); spotTiles.clear(); Collections.fill(atlasSlots, null); pendingRequest.set(null); rows = new int[0]; jobsByRank = new Job[0]; activeJobs.clear(); dormantJobs.clear(); renderQueue.clear(); validationQueue.clear();
        reactivationPending = 0; refreshPending = 0; newPending = 0; emptyReady = 0; ready = 0; indexPending = 0; dormant = 0; pending = 0;
        oldestJob = null; oldestDependencyMs = 0; cubeMs = 0; oldestMs = 0;
        lampGeometry = null; sceneVersion = Long.MIN_VALUE; lastProps = List.of(); lastPropStates = List.of();
        lastTextureIds = lastPropTextureIds = new int[0]; lastPropHash = 0;
    }
    /// A stamp with no triangles and no models means the lamp casts no shadow.
    private static boolean hasNoGeometry(Job job) { return job.stamp != null && job.stamp.triangles() == 0 && job.stamp.models() == 0; }
    /**
     * Counts the retirement and frees the row only; callers remove the job from jobsByKey.
     */
    private static void retire(Job job, String reason) { if (ScenarioDiagnostics.active()) ScenarioDiagnostics.event("lamp-shadow-retired", "source=" + job.key +
            " reason=" + reason + " complete=" + job.complete + " row=" + job.row + " published=" + job.publishedStamp +
            " current=" + job.stamp + " causes=" + job.causes + " generation=" + job.generation); ++retired; if (isPending(job)) ++retiredPending; releaseRow(job); }
    private static void releaseRow(Job job) {
        if (job.row < 0) return;
        // For a spot row the freed tile is cleared and atlasSlots points at any remaining tile
        // holder; the row becomes free only when all six tiles are empty.
        Job[] tiles = spotTiles.get(job.row); if (tiles != null) { tiles[job.tile] = null; Job replacement = null; for (Job outcome : tiles) if (outcome != null) { replacement = outcome; break; } atlasSlots.set(job.row, replacement);
            if (replacement == null) spotTiles.remove(job.row); } else atlasSlots.set(job.row, null);
        job.row = -1; job.tile = 0;
    }
    private static void assignRow(Job job, int row) {
        // A spot lamp opens a new shared row with itself in tile 0; later spot lamps can take
        // tiles 1 to 5.
        atlasSlots.set(row, job); job.row = row; job.tile = 0;
        if (job.key.spot()) { var faces = new Job[6]; faces[0] = job; spotTiles.put(row, faces); }
    }
    /// With dormant preservation on, cache-relevant lamps sort last so they are retired last.
    private static int compareRetention(Job job, Job outcome) {
        // Otherwise the job seen longer ago sorts first.
        if (ScenarioRendering.preserveDormantLamps() && job.cacheRelevant != outcome.cacheRelevant) return job.cacheRelevant ? 1 : -1;
        return Long.compare(job.lastSeen, outcome.lastSeen);
    }
    private static void allocateRow(Job job) {
        // Row range follows the lamp's rank, not its row: ranks below 16 use rows 0 to 15, below
        // 64 rows 16 to 63, others row 64 onward with no fixed end.
        int first = job.rank < 16 ? 0 : job.rank < 64 ? 16 : 64, limit = job.rank < 16 ? 16 : job.rank < 64 ? 64 : Math.max(65, atlasSlots.size());
        // Spot lamps first try a free tile in an existing spot row within the range.
        if (job.key.spot()) for (int i = first; i < Math.min(limit, atlasSlots.size()); i++) { Job[] tiles = spotTiles.get(i); if (tiles == null) continue;
            for (int tile = 0; tile < 6; ++tile) if (tiles[tile] == null) { tiles[tile] = job; job.row = i; job.tile = tile; return; } }
        while (atlasSlots.size() < limit) atlasSlots.add(null);
        for (int i = first; i < limit; ++i) if (atlasSlots.get(i) == null) { assignRow(job, i); return; }
        // Only inactive point-lamp rows can be evicted: the least recently seen, or the first by
        // compareRetention in the low range.
        Job evict = null; for (int i = first; i < limit; ++i) { Job outcome = atlasSlots.get(i); if (!outcome.key.spot() && !outcome.active && (evict == null ||
                (first == 64 ? compareRetention(outcome, evict) < 0 : outcome.lastSeen < evict.lastSeen))) evict = outcome; }
        // Low-range eviction also needs a full dormant set or preservation off; the evicted job is
        // retired, removed, counted out of dormant, and its row reused.
        if (evict != null && (first != 64 || dormant >= DORMANT_LIMIT || !ScenarioRendering.preserveDormantLamps())) { int row = evict.row; retire(evict, "atlas-slot-pressure"); jobsByKey.remove(evict.key); dormant--; assignRow(job, row); return; }
        // Failing that, any free row of any tier is taken, else a new row appended, so the lamp
        // always gets a row, possibly of another tile size.
        for (int i = 0; i < atlasSlots.size(); ++i) if (atlasSlots.get(i) == null) { assignRow(job, i); return; }
        int row = atlasSlots.size(); atlasSlots.add(null); assignRow(job, row);
    }
    /// Layers needed to hold the highest occupied row; at least one.
    private static int usedLayers() { int used = atlasSlots.size() - 1; while (used >= 0 && atlasSlots.get(used) == null) --used; return used < 0 ? 1 : layer(used) + 1; }
    private static void growStorage() {
        // Example: highest occupied row 20 lies in layer 3, so 4 layers are needed.
        int required = usedLayers(); if (required <= atlasLayers) return;
        long growth = System.nanoTime(); int previous = atlasLayers, maximum = glGetInteger(GL_MAX_ARRAY_TEXTURE_LAYERS);
        if (required > maximum) throw new IllegalStateException("Lamp shadow pages exceed GPU array storage");
        // Grows to at least four layers and at least doubles, capped by the GPU maximum: 4 layers
        // needing 5 become 8.
        int target = Math.min(maximum, Math.max(required, Math.max(4, atlasLayers * 2)));
        if (framebuffer == 0) framebuffer = glGenFramebuffers();
        // The new storage is made and filled before the old one is deleted; the prior array
        // binding is kept to restore later.
        int oldDepth = depth, priorTexture = glGetInteger(GL_TEXTURE_BINDING_2D_ARRAY), replacement = glGenTextures(); glBindTexture(GL_TEXTURE_2D_ARRAY, replacement);
        try { ShadowState.depthStorage(GL_TEXTURE_2D_ARRAY, ShadowQuality.pixels(WIDTH), ShadowQuality.pixels(HEIGHT), target);
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MIN_FILTER, GL_NEAREST); glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
            glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE); glTexParameteri(GL_TEXTURE_2D_ARRAY, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            // Existing layers are copied so published shadows survive the growth.
            if (atlasLayers > 0) DepthCopy.copy(oldDepth, GL_TEXTURE_2D_ARRAY, 0, replacement, 0, 0, 0, ShadowQuality.pixels(WIDTH), ShadowQuality.pixels(HEIGHT), atlasLayers);
        } catch (RuntimeException error) { glDeleteTextures(replacement); glBindTexture(GL_TEXTURE_2D_ARRAY, priorTexture); throw error; }
        // If the old atlas was bound, the new one is bound in its place.
        depth = replacement; atlasLayers = target; glBindTexture(GL_TEXTURE_2D_ARRAY, oldDepth != 0 && priorTexture == oldDepth ? depth : priorTexture);
        if (oldDepth != 0) { glDeleteTextures(oldDepth); }
        Telemetry.time(Telemetry.Stage.LAMP_STORAGE, growth);
        if (ScenarioDiagnostics.active()) ScenarioDiagnostics.event("lamp-storage-grown", "previousLayers=" + previous +
                " layers=" + atlasLayers + " slots=" + atlasSlots.size() + " bytes=" + depthBytes() + " wallNs=" + (System.nanoTime() - growth));
    }
    /**
     * Counts four bytes per texel: the atlas over all its layers plus the scratch strip.
     */
    static long depthBytes() { return (depth == 0 ? 0 : 4L * ShadowQuality.pixels(WIDTH) * ShadowQuality.pixels(HEIGHT) * atlasLayers) +
            (cubeDepthTexture == 0 ? 0 : 4L * ShadowQuality.pixels(WIDTH) * ShadowQuality.pixels(SIZE)); }
    /**
     * Full teardown: reset, then deletion of the atlas, scratch texture and both framebuffers,
     * with atlasSlots emptied.
     */
    static void retire() { reset(); atlasSlots.clear(); if (depth != 0) { glDeleteTextures(depth); }
        if (cubeDepthTexture != 0) glDeleteTextures(cubeDepthTexture); if (framebuffer != 0) glDeleteFramebuffers(framebuffer);
        if (renderFramebuffer != 0) glDeleteFramebuffers(renderFramebuffer); cubeDepthTexture = 0; renderFramebuffer = 0; atlasLayers = 0; depth = 0; framebuffer = 0; }
    /**
     * Binds the atlas to texture unit 2 for the pointShadowAtlas sampler and leaves unit 0 active;
     * pointShadowEnabled is 1 once storage has grown at least once.
     */
    static void upload(int program) { ShadowQuality.upload(program); LampActorShadows.upload(program); glUseProgram(program); glUniform1i(glGetUniformLocation(program, "pointShadowEnabled"), framebuffer == 0 ? 0 : 1);
        glUniform1i(glGetUniformLocation(program, "pointShadowAtlas"), 2);
        glActiveTexture(GL_TEXTURE2); glBindTexture(GL_TEXTURE_2D_ARRAY, depth); glActiveTexture(GL_TEXTURE0); }
    private PointShadows() {}
}
