/*
 * Decides which camera groups of world geometry and model placements are worth drawing, first by
 * frustum tests and then by GPU occlusion queries. buildPrepared builds the groups and draw copies
 * ahead of time, and prepare adopts them when the geometry, wall draw or grouping mode changes.
 * Each frame, prepare compares the view, origin, scene version, viewport, warp and coverage
 * against the last frame; on any change it bumps the generation, resets query state and
 * reclassifies every group against the frustum. query draws each candidate's screen rectangle at
 * its nearest depth inside an any-samples-passed query. collectResults, run from prepare or
 * resolveCurrent, turns finished results into per-group visible flags that callers read through
 * modelVisible, modelSelection and the revision methods.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

/**
 * Holds GL objects (query ids, a shader program and a VAO) that query creates on first use, so
 * query and close must run with the GL context current.
 */
final class CameraVisibility implements AutoCloseable {
    /**
     * One culling cell. bounds is the union of its contents; inView and inside come from the last
     * frustum classification. state tracks occlusion: 0 untested, 1 query pending, 2 samples
     * passed, 3 no samples passed.
     */
    static final class Group {
        MeshBounds bounds;
        boolean visible = true;
        boolean inView = true;
        boolean inside;
        /**
         * Copied from the layout cell; query never issues a query for a group with this false, so
         * such a group stays visible whenever it is in view.
         */
        boolean queryAllowed = true;
        int state;
        /**
         * Estimated model cost summed per group by prioritizedGroups and used only to order
         * queries.
         */
        long modelWork;

        /**
         * Starting from null bounds, the first include adopts value itself; later calls widen the
         * box.
         */
        void include(MeshBounds value) {
            bounds = union(bounds, value);
        }
    }

    /**
     * Pooled GL query. A non-null group marks it pending. generation and frame record when it was
     * issued, so results from an invalidated pass are dropped and current-frame polls can skip
     * older queries.
     */
    private static final class Query {
        int id;
        long generation;
        long frame;
        Group group;
    }

    /**
     * Grows in query to twice the per-call limit; a slot is reused once collectResults clears its
     * group.
     */
    private Query[] queryPool = new Query[64];
    /**
     * Identity map from source draws to their camera copies, adopted from the prepared
     * publication; only draws whose copy differs appear.
     */
    private Map<WorldBuffers.Draw, WorldBuffers.Draw> cameraDraws = Map.of();
    private Map<ModelInstances.Group, Group[]> modelGroups = Map.of();
    /**
     * Kept apart from modelGroups so modelSelectionToken can tell that the active map is still the
     * adopted one; close sets it to null, so the token is null until the next adoption.
     */
    private Map<ModelInstances.Group, Group[]> preparedModelGroups;

    /**
     * A model placement counts as visible unless culling is on, its model has a selection, its
     * owner has a group and that group's visible flag is false. ownerIndex must lie within the
     * model's owner array.
     */
    boolean modelVisible(ModelInstances.Group group, int ownerIndex) {
        var selected = modelGroups.get(group);
        return !enabled || selected == null || selected[ownerIndex] == null
                || selected[ownerIndex].visible;
    }

    /**
     * Null while disabled, so callers cannot read stale selections after prepare turned culling
     * off.
     */
    Group[] modelSelection(ModelInstances.Group group) {
        return enabled ? modelGroups.get(group) : null;
    }

    /**
     * Bounds generation from the last frustum classification; MIN_VALUE until the first one.
     */
    private long boundsRevision = Long.MIN_VALUE;

    /**
     * Returns the adopted selection map itself as an identity token that callers can compare; null
     * when disabled or after close.
     */
    Object modelSelectionToken() {
        return enabled && modelGroups == preparedModelGroups
                ? preparedModelGroups : null;
    }

    /**
     * Colour output agrees with the depth-only selection only while no group has come back with
     * zero samples.
     */
    boolean modelColorMatchesDepth() {
        return modelSelectionToken() != null && hiddenGroups == 0;
    }

    /**
     * Same test narrowed to one model: it differs only if one of that model's owner groups was
     * hidden by a query.
     */
    boolean modelColorMatchesDepth(ModelInstances.Group group) {
        if (modelSelectionToken() == null) return false;
        if (hiddenGroups == 0) return true;
        Group[] groups = modelGroups.get(group);
        if (groups == null) return true;
        for (Group selected : groups) {
            if (selected != null && !selected.visible) return false;
        }
        return true;
    }

    /**
     * True only if the caller's matrix and origin, the warp revision and the bounds generation all
     * equal what the last classification used. Origins are compared by bit pattern, so 0.0f and
     * -0.0f differ and NaN equals NaN.
     */
    boolean modelFrustumMatches(Matrix4f candidate, float camera_x, float camera_y,
                                float camera_z) {
        return modelSelectionToken() != null
                && viewMatrix.equals(candidate)
                && warpRevision == WorldWarp.revision()
                && boundsRevision == WorldWarp.boundsGeneration()
                && Float.floatToIntBits(originX) == Float.floatToIntBits(camera_x)
                && Float.floatToIntBits(originY) == Float.floatToIntBits(camera_y)
                && Float.floatToIntBits(originZ) == Float.floatToIntBits(camera_z);
    }

    /**
     * Each invalidate bumps generation, so a changed value tells callers the depth selection was
     * reset; MIN_VALUE while disabled.
     */
    long depthSelectionRevision() {
        return enabled ? generation : Long.MIN_VALUE;
    }

    private List<Group> groups = List.of();
    private List<Group> weightedGroups;
    private long weightedBuilds;

    /**
     * With prioritisation off, groups keep layout order. Otherwise the weights are built once per
     * adoption, since adoptPrepared and close reset weightedGroups. Each model's cost is its
     * opaque array length divided by 27 plus each surface's vertex array length divided by 30.
     * That cost is added once to every owner slot's group, so two owners in one group add it
     * twice.
     */
    private List<Group> prioritizedGroups() {
        if (!ScenarioRendering.prioritizedModelQueries()) return groups;
        if (weightedGroups == null) {
            for (Group group : groups) group.modelWork = 0;
            for (var entry : modelGroups.entrySet()) {
                var model = entry.getKey();
                // Example: opaque length 270 and one surface of 300 floats give 10 + 10 = 20 per
                // owner; integer division drops remainders.
                long opaque = model.template().mesh().opaque().length / 27;
                for (var surface : model.surfaces()) opaque += surface.vertices().length / 30;
                for (var selected : entry.getValue()) if (selected != null) selected.modelWork += opaque;
            }
            // Sorted by descending weight; Stream.sorted is stable on this ordered list, so equal
            // weights keep layout order.
            weightedGroups = groups.stream()
                    .sorted(Comparator.comparingLong((Group group) -> group.modelWork).reversed())
                    .toList();
            weightedBuilds++;
        }
        return weightedGroups;
    }

    /**
     * Zero until query creates the program and VAO; close deletes them and resets them to zero.
     */
    private int program, vao, rectangleLocation, depthLocation;
    private final Matrix4f viewMatrix = new Matrix4f();
    private final Matrix4f relativeMatrix = new Matrix4f();
    private float originX;
    private float originY;
    private float originZ;
    /**
     * Built from view translated by the negated origin, so world-space group bounds are classified
     * directly.
     */
    private final FrustumIntersection frustum = new FrustumIntersection();
    /**
     * Scratch output of project: NDC min x, min y, max x, max y, then nearest NDC depth.
     */
    private final float[] projectedRectangle = new float[5];
    private long sceneVersion = Long.MIN_VALUE;
    private long warpRevision;
    private long generation;
    private long queriesIssued;
    private long queriesAccepted;
    private long queriesStale;
    private int hiddenGroups;
    private int selectedGroups;
    private int frustumRejected;
    private int occlusionRejected;
    private long frameCount;
    private long colorRevision;
    private long currentFramePolls;
    private long currentFrameAccepted;
    /**
     * Next index into the query order. It is only reset by invalidate, so each group is considered
     * at most once per generation.
     */
    private int cursor;
    /**
     * Counts prepare calls without invalidation; without current-frame queries, query waits until
     * it reaches 2.
     */
    private int stableFrames;
    private int width;
    private int height;
    private WorldGeometry geometry;
    private WorldBuffers.Draw walls;
    private boolean enabled;
    private boolean occlusionEnabled;
    private boolean modelGroupsEnabled;
    private int indexedModels;
    private int totalModels;
    private long viewChanges;
    private long sceneChanges;
    private long viewportChanges;
    private long warpChanges;
    private long originChanges;
    private long groupRebuilds;
    /**
     * coverage sets the requested revision, and prepare invalidates whenever it differs from the
     * applied one.
     */
    private long coverageRevision;
    private long appliedCoverage;

    void coverage(long revision) {
        coverageRevision = revision;
    }

    /**
     * Takes the grouping mode from ScenarioRendering.
     */
    Map<WorldBuffers.Draw, WorldBuffers.Draw> prepare(WorldGeometry geometry,
                                                      WorldBuffers buffers,
                                                      Matrix4f view, float origin_x, float origin_y, float origin_z,
                                                      long version,
                                                      int width, int height, boolean active,
                                                      boolean occlusion) {
        return prepare(geometry, buffers, view, origin_x, origin_y, origin_z,
                version, width, height, active, occlusion,
                ScenarioRendering.cameraModelGroups());
    }

    /**
     * Returns the camera draw map to use this frame, or an empty map when culling is inactive.
     */
    Map<WorldBuffers.Draw, WorldBuffers.Draw> prepare(WorldGeometry geometry,
                                                      WorldBuffers buffers,
                                                      Matrix4f view, float origin_x, float origin_y, float origin_z,
                                                      long version,
                                                      int width, int height, boolean active,
                                                      boolean occlusion, boolean grouped) {
        frameCount++;
        // Only the base geometry is kept, so identity checks against this.geometry and the
        // prepared publication use the base.
        geometry = geometry == null ? null : geometry.base();
        // Turning off invalidates once, so pending queries become stale and the next enable starts
        // clean.
        if (!active || geometry == null || !geometry.worldCoordinates()) {
            if (enabled) {
                invalidate();
                enabled = false;
            }
            return Map.of();
        }
        // Identity comparisons: a new geometry object, wall draw or grouping mode forces
        // readoption even if the contents are equal.
        boolean preparationChanged = this.geometry != geometry
                || this.walls != buffers.walls
                || modelGroupsEnabled != grouped;
        if (preparationChanged) {
            long build = Telemetry.start();
            // Throws if buffers do not carry a publication built for this geometry and wall draw.
            adoptPrepared(geometry, buffers, grouped);
            modelGroupsEnabled = grouped;
            groupRebuilds++;
            Telemetry.time(Telemetry.Stage.CAMERA_GROUP_BUILD, build);
        }
        long select = Telemetry.start();
        long selectCpu = Telemetry.cpuNanos();
        boolean viewChanged = !viewMatrix.equals(view);
        boolean sceneChanged = sceneVersion != version;
        boolean viewportChanged = this.width != width || this.height != height;
        boolean warpChanged = warpRevision != WorldWarp.revision();
        boolean originChanged = originX != origin_x || originY != origin_y || originZ != origin_z;
        // On the first call enabled is false, so the first active frame always classifies groups.
        boolean invalidate = preparationChanged || !enabled
                || occlusionEnabled != occlusion
                || sceneChanged || viewportChanged || warpChanged || viewChanged
                || originChanged || appliedCoverage != coverageRevision;
        enabled = true;
        occlusionEnabled = occlusion;
        if (invalidate) {
            appliedCoverage = coverageRevision;
            if (viewChanged) viewChanges++;
            if (sceneChanged) sceneChanges++;
            if (viewportChanged) viewportChanges++;
            if (warpChanged) warpChanges++;
            if (originChanged) originChanges++;
            viewMatrix.set(view);
            originX = origin_x;
            originY = origin_y;
            originZ = origin_z;
            // The matrix must be set before the classification loop below reads the frustum.
            frustum.set(relativeMatrix.set(view).translate(-origin_x, -origin_y, -origin_z));
            sceneVersion = version;
            this.width = width;
            this.height = height;
            warpRevision = WorldWarp.revision();
            // invalidate sets every visible flag to true first, and the loop then narrows it to
            // the frustum result; this order leaves no flag from the old view.
            invalidate();
            for (Group group : groups) {
                // A negative relation means in view and -2 means inside; any other value hides the
                // group until the next classification.
                int relation = group.bounds.classify(frustum);
                group.inView = relation < 0;
                group.inside = relation == -2;
                group.visible = group.inView;
            }
            // Recorded after classification so modelFrustumMatches only matches bounds that were
            // actually tested.
            boundsRevision = WorldWarp.boundsGeneration();
        } else {
            stableFrames++;
        }
        Telemetry.part(Telemetry.Stage.CAMERA_GROUP_SELECT, select, selectCpu, -1);
        long poll = Telemetry.start();
        // Polls any finished query regardless of frame; it always recounts the diagnostic totals.
        collectResults(false);
        Telemetry.time(Telemetry.Stage.CAMERA_GROUP_RESULTS, poll);
        return cameraDraws;
    }

    long colorSelectionRevision() {
        return colorRevision;
    }

    /**
     * Lets the caller read results issued earlier in the same frame; it does nothing unless
     * current-frame queries, culling and occlusion are all on.
     */
    void resolveCurrent() {
        if (!ScenarioRendering.currentFrameQueries() || !enabled || !occlusionEnabled) return;
        currentFramePolls++;
        long poll = Telemetry.start();
        collectResults(true);
        Telemetry.time(Telemetry.Stage.CAMERA_GROUP_RESULTS, poll);
    }

    /**
     * Reads results without blocking. For queries of the current generation it records 2 or 3 in
     * state, and it sets visible false when no samples passed. Every finished query frees its
     * slot.
     */
    private void collectResults(boolean currentFrame) {
        boolean stateChanged = false;
        for (Query query : queryPool) {
            if (query == null || query.group == null) continue;
            // Current-frame polls only read queries issued in this frame.
            if (currentFrame && query.frame != frameCount) continue;
            // Unavailable results stay pending for a later poll.
            if (GL15.glGetQueryObjecti(query.id,
                    GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_FALSE) continue;
            int samples = GL15.glGetQueryObjecti(query.id, GL15.GL_QUERY_RESULT);
            // A mismatched generation means invalidate ran after issue, so the result no longer
            // applies and is counted as stale.
            if (query.generation == generation) {
                query.group.state = samples == 0 ? 3 : 2;
                // A passing result leaves visible equal to inView, which invalidate already set,
                // so only zero-sample results change what is drawn.
                query.group.visible = query.group.inView && samples != 0;
                queriesAccepted++;
                if (currentFrame && query.frame == frameCount) currentFrameAccepted++;
                // That is why only a hidden result bumps colorRevision and marks views stale.
                stateChanged |= samples == 0;
            } else queriesStale++;
            // Frees the slot for reuse whether or not the result was applied.
            query.group = null;
        }
        if (stateChanged) {
            colorRevision++;
            markViewsStale();
        }
        // With no new hidden group the counts cannot have changed, so a current-frame poll skips
        // the recount.
        if (currentFrame && !stateChanged) return;
        // Counts each group as selected, rejected by the frustum or rejected by occlusion.
        occlusionRejected = frustumRejected = selectedGroups = hiddenGroups = 0;
        for (Group group : groups) {
            if (group.state == 3) hiddenGroups++;
            if (group.visible) selectedGroups++;
            else if (!group.inView) frustumRejected++;
            else occlusionRejected++;
        }
    }

    /**
     * Bumping generation turns every in-flight query stale. Resetting cursor and state lets each
     * group be queried again, and zeroing stableFrames delays queries by two frames unless
     * current-frame queries are on.
     */
    private void invalidate() {
        generation++;
        colorRevision++;
        hiddenGroups = 0;
        cursor = 0;
        stableFrames = 0;
        for (Group group : groups) {
            group.state = 0;
            group.visible = true;
        }
        markViewsStale();
    }

    /**
     * Clears viewReady on every camera draw copy after the selection changes.
     */
    private void markViewsStale() {
        for (WorldBuffers.Draw draw : cameraDraws.values()) draw.viewReady = false;
    }

    /**
     * complete selects the alternative layout that buildPrepared stores in Prepared.complete.
     */
    private void adoptPrepared(WorldGeometry geometry, WorldBuffers buffers, boolean complete) {
        var prepared = buffers.cameraPrepared;
        if (prepared == null || prepared.geometry != geometry || prepared.walls != buffers.walls) {
            throw new IllegalStateException("Camera commands require the current prepared publication");
        }
        if (complete) prepared = prepared.complete;
        this.geometry = geometry;
        walls = buffers.walls;
        cameraDraws = prepared.draws;
        modelGroups = prepared.models;
        preparedModelGroups = prepared.models;
        groups = prepared.groups;
        weightedGroups = null;
        indexedModels = prepared.indexedModels;
        totalModels = prepared.totalModels;
    }

    /**
     * Returns null if cancelled during either build. For world-coordinate geometry, complete holds
     * a second layout from CameraLayout.prepare with true; otherwise complete is the result
     * itself.
     */
    static Prepared buildPrepared(WorldGeometry geometry, WorldBuffers.Draw walls,
                                  List<WorldBuffers.Draw> overlays,
                                  BooleanSupplier cancelled) {
        Prepared result = buildPreparedLayout(geometry, walls, overlays, cancelled,
                geometry.cameraLayout());
        if (result == null) return null;
        result.complete = geometry.worldCoordinates()
                ? buildPreparedLayout(geometry, walls, overlays, cancelled,
                        CameraLayout.prepare(geometry.furniture(), geometry.models(), true))
                : result;
        return result.complete == null ? null : result;
    }

    private static Prepared buildPreparedLayout(WorldGeometry geometry,
                                                WorldBuffers.Draw walls,
                                                List<WorldBuffers.Draw> overlays,
                                                BooleanSupplier cancelled,
                                                CameraLayout layout) {
        // totalModels counts every placement even when no groups are built.
        Prepared result = new Prepared(geometry, walls);
        for (var group : geometry.models().groups()) result.totalModels += group.size();
        // Without world coordinates there are no groups, draw copies or model selections.
        if (!geometry.worldCoordinates()) return result;

        // Keyed by array identity, so two meshes with equal contents still map to their own owner
        // ids.
        IdentityHashMap<float[], Integer> wallOwners = new IdentityHashMap<>();
        walls.meshOffsets(wallOwners);
        IdentityHashMap<float[], Integer> overlayOwners = new IdentityHashMap<>();
        for (var overlay : overlays) overlay.meshOffsets(overlayOwners);
        List<Group> built = new ArrayList<>(layout.cells.size());
        // Owner id to group; if two cells link the same owner, the later cell wins.
        Map<Integer, Group> wallGroups = new HashMap<>();
        Map<Integer, Group> overlayGroups = new HashMap<>();
        for (var prepared : layout.cells) {
            if (cancelled.getAsBoolean()) return null;
            Group group = new Group();
            group.bounds = prepared.bounds();
            group.queryAllowed = prepared.queryAllowed();
            built.add(group);
            // Opaque meshes link into the wall draw's owners and ground meshes into the overlay
            // owners.
            for (float[] mesh : prepared.opaque()) {
                linkGeometry(group, wallGroups, wallOwners, mesh);
            }
            for (float[] mesh : prepared.ground()) {
                linkGeometry(group, overlayGroups, overlayOwners, mesh);
            }
        }
        // Cell indices point into built, which still includes groups without bounds. A negative
        // index leaves the owner unassigned, so modelVisible treats it as visible.
        for (var prepared : layout.models) {
            Group[] selected = new Group[prepared.cells().length];
            for (int owner = 0; owner < selected.length; owner++) {
                if (prepared.cells()[owner] >= 0) {
                    selected[owner] = built.get(prepared.cells()[owner]);
                    result.indexedModels++;
                }
            }
            result.models.put(prepared.source(), selected);
        }
        result.models = Collections.unmodifiableMap(result.models);
        // Groups without bounds are left out of classification and queries; any model referencing
        // one keeps its initial visible true.
        result.groups = built.stream().filter(group -> group.bounds != null).toList();
        remapDraw(result, walls, wallGroups);
        for (var overlay : overlays) {
            if (cancelled.getAsBoolean()) return null;
            remapDraw(result, overlay, overlayGroups);
        }
        // One last cancellation check, so a build cancelled during the final overlay copy still
        // returns null.
        return cancelled.getAsBoolean() ? null : result;
    }

    /**
     * One build result: draw copies, model selections, the group list and the optional complete
     * variant.
     */
    static final class Prepared {
        final WorldGeometry geometry;
        final WorldBuffers.Draw walls;
        final Map<WorldBuffers.Draw, WorldBuffers.Draw> draws = new IdentityHashMap<>();
        Map<ModelInstances.Group, Group[]> models = new IdentityHashMap<>();
        List<Group> groups = List.of();
        Prepared complete;
        int indexedModels;
        int totalModels;

        Prepared(WorldGeometry geometry, WorldBuffers.Draw walls) {
            this.geometry = geometry;
            this.walls = walls;
        }
    }

    /**
     * Only copies that differ from their source are stored, so the map's absence of a draw means
     * it is used as is.
     */
    private static void remapDraw(Prepared result, WorldBuffers.Draw source,
                                  Map<Integer, Group> meshGroups) {
        var remapped = source.cameraCopy(meshGroups);
        if (remapped != source) result.draws.put(source, remapped);
    }

    /**
     * Empty meshes are ignored, and an unknown mesh is skipped only if WorldGeometry.cable accepts
     * it; any other unknown mesh throws.
     */
    private static void linkGeometry(Group group, Map<Integer, Group> groups,
                                     IdentityHashMap<float[], Integer> owners, float[] mesh) {
        if (mesh.length == 0) return;
        var owner = owners.get(mesh);
        if (owner == null && WorldGeometry.cable(mesh)) return;
        if (owner == null) throw new IllegalStateException(
                "Camera groups require resident geometry");
        groups.put(owner, group);
    }

    /**
     * A null value returns addition unchanged; addition must be non-null.
     */
    static MeshBounds union(MeshBounds value, MeshBounds addition) {
        return value == null ? addition : new MeshBounds(
                Math.min(value.x0(), addition.x0()), Math.min(value.y0(), addition.y0()), Math.min(value.z0(), addition.z0()),
                Math.max(value.x1(), addition.x1()), Math.max(value.y1(), addition.y1()), Math.max(value.z1(), addition.z1()));
    }

    /**
     * Same projection with a zero origin.
     */
    static boolean project(MeshBounds source, Matrix4f view, int width, int height, float[] output) {
        return project(source, view, 0.0f, 0.0f, 0.0f, width, height, output);
    }

    /**
     * Pads the box by 0.03 per side and projects its eight corners. It fails if any corner has
     * clip w at or below 0.0001, lies at or behind the near plane, or gives a non-finite value. On
     * success it writes a padded NDC rectangle and nearest depth and returns whether the clamped
     * rectangle still has area.
     */
    static boolean project(MeshBounds source, Matrix4f view, float origin_x, float origin_y,
                           float origin_z, int width, int height, float[] output) {
        float margin = 0.03f;
        float minX = Float.POSITIVE_INFINITY, minY = minX, minDepth = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX;
        for (int index = 0; index < 8; index++) {
            // Bits 0, 1 and 2 of index pick the min or max corner on x, y and z, so indices 0 to 7
            // cover all eight corners.
            float x = (((index & 1) == 0) ? source.x0() : source.x1()) - origin_x
                    + ((index & 1) == 0 ? -margin : margin);
            float y = (((index & 2) == 0) ? source.y0() : source.y1()) - origin_y
                    + ((index & 2) == 0 ? -margin : margin);
            float z = (((index & 4) == 0) ? source.z0() : source.z1()) - origin_z
                    + ((index & 4) == 0 ? -margin : margin);
            // JOML's mCR is column C, row R, so this is row 3 of the matrix times the point, the
            // clip w.
            float clipW = view.m03() * x + view.m13() * y + view.m23() * z + view.m33();
            float depth = view.m02() * x + view.m12() * y + view.m22() * z + view.m32();
            if (clipW <= 0.0001f || depth <= -clipW + 0.0001f || !Float.isFinite(clipW) || !Float.isFinite(depth)) return false;
            float clipX = view.m00() * x + view.m10() * y + view.m20() * z + view.m30();
            float clipY = view.m01() * x + view.m11() * y + view.m21() * z + view.m31();
            float ndcX = clipX / clipW;
            float ndcY = clipY / clipW;
            if (!Float.isFinite(ndcX) || !Float.isFinite(ndcY)) return false;
            minX = Math.min(minX, ndcX); maxX = Math.max(maxX, ndcX);
            minY = Math.min(minY, ndcY); maxY = Math.max(maxY, ndcY);
            minDepth = Math.min(minDepth, depth / clipW);
        }
        // Adding 4/width in NDC widens the box by two pixels each side; at width 800 that is
        // 0.005. A box wholly right of the screen with minX 1.2 gives 1.195 against a clamped max
        // of 1.0, so it returns false.
        output[0] = Math.max(-1.0f, minX - 4.0f / width);
        output[1] = Math.max(-1.0f, minY - 4.0f / height);
        output[2] = Math.min(1.0f, maxX + 4.0f / width);
        output[3] = Math.min(1.0f, maxY + 4.0f / height);
        // The depth is pulled 0.0002 nearer so that a box lying flush on drawn geometry still
        // passes the LEQUAL test.
        output[4] = Math.max(-1.0f, minDepth - 0.0002f);
        return output[0] < output[2] && output[1] < output[3];
    }

    /**
     * Issues queries in the colour stage.
     */
    void query() throws Exception {
        query(false);
    }

    /**
     * True while groups remain past the cursor in this generation and either two stable frames
     * have passed or current-frame queries are on.
     */
    boolean queryReady() {
        return enabled && occlusionEnabled
                && (stableFrames >= 2 || ScenarioRendering.currentFrameQueries())
                && cursor < groups.size();
    }

    /**
     * Issues up to the current limit of new queries, taking groups in priority order. It skips
     * busy pool slots and restores the program and VAO even if a GL call throws.
     */
    void query(boolean currentFrame) throws Exception {
        if (!queryReady()) return;
        int limit = ScenarioRendering.currentQueryLimit();
        // Doubling the limit leaves room for a full batch while the previous batch is still
        // pending.
        if (queryPool.length < limit * 2) queryPool = Arrays.copyOf(queryPool, limit * 2);
        var stage = currentFrame ? Telemetry.Stage.CAMERA_QUERY_DEPTH
                : Telemetry.Stage.CAMERA_QUERY_COLOR;
        long cpu = Telemetry.start();
        int gpu = Telemetry.Gpu.scope(stage);
        try {
            if (program == 0) {
                program = ShaderPrograms.program("camera_bounds.vert", "camera_bounds.frag", "");
                vao = GL30.glGenVertexArrays();
                rectangleLocation = GL20.glGetUniformLocation(program, "rectangle");
                depthLocation = GL20.glGetUniformLocation(program, "nearestDepth");
            }

            // The program and VAO are saved here and restored explicitly after GraphicsState.pop.
            int oldProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            int oldVao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            GraphicsState.push(GL11.GL_ALL_ATTRIB_BITS);
            try {
                GL20.glUseProgram(program); GL30.glBindVertexArray(vao);
                // With colour and depth writes off, the rectangle only tests against existing
                // depth and leaves the frame unchanged.
                GL11.glColorMask(false, false, false, false);
                GL11.glDepthMask(false);
                GL11.glEnable(GL11.GL_DEPTH_TEST); GL11.glDepthFunc(GL11.GL_LEQUAL);
                GL11.glDisable(GL11.GL_CULL_FACE); GL11.glDisable(GL11.GL_STENCIL_TEST);
                GL11.glDisable(GL11.GL_SCISSOR_TEST); GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
                GL11.glDisable(GL11.GL_BLEND); GraphicsCapabilities.disableAlpha();

                int issued = 0;
                var order = prioritizedGroups();
                for (int slot = 0; slot < queryPool.length && issued < limit
                        && cursor < order.size(); slot++) {
                    Query query = queryPool[slot];
                    // Slots whose query is still pending are skipped.
                    if (query != null && query.group != null) continue;
                    Group group = null;
                    while (cursor < order.size()) {
                        Group candidate = order.get(cursor++);
                        // The cursor passes a rejected candidate for the rest of this generation
                        // too, so a group that failed projection is not retried until the next
                        // invalidate.
                        if (candidate.state == 0 && candidate.inView && candidate.queryAllowed
                                && WorldWarp.unwarped(candidate.bounds)
                                && project(candidate.bounds, viewMatrix, originX, originY,
                                        originZ, width, height, projectedRectangle)) {
                            group = candidate;
                            break;
                        }
                    }
                    // Stops early once no candidates remain.
                    if (group == null) break;
                    if (query == null) {
                        query = new Query();
                        query.id = GL15.glGenQueries();
                        queryPool[slot] = query;
                    }
                    query.group = group;
                    query.generation = generation;
                    query.frame = frameCount;
                    // A pending state keeps the group from being queried twice before its result
                    // arrives.
                    group.state = 1;
                    GL20.glUniform4f(rectangleLocation, projectedRectangle[0],
                            projectedRectangle[1], projectedRectangle[2], projectedRectangle[3]);
                    GL20.glUniform1f(depthLocation, projectedRectangle[4]);
                    GL15.glBeginQuery(GL33.GL_ANY_SAMPLES_PASSED, query.id);
                    GL11.glDrawArrays(GL11.GL_TRIANGLES, 0, 6);
                    GL15.glEndQuery(GL33.GL_ANY_SAMPLES_PASSED);
                    queriesIssued++;
                    issued++;
                }
                // Flushing only when something was issued makes current-frame results available to
                // resolveCurrent sooner.
                if (issued > 0 && ScenarioRendering.flushCurrentQueries()) GL11.glFlush();
            } finally {
                GraphicsState.pop();
                GL20.glUseProgram(oldProgram); GL30.glBindVertexArray(oldVao);
            }
        } finally {
            Telemetry.Gpu.scopeEnd(gpu); Telemetry.time(stage, cpu);
        }
    }

    /**
     * Pending counts pool slots whose query has not yet been collected.
     */
    String diagnostics() {
        int pending = 0;
        for (Query query : queryPool) if (query != null && query.group != null) pending++;
        return " cameraCurrentFramePolls=" + currentFramePolls
                + " cameraCurrentFrameAccepted=" + currentFrameAccepted
                + " cameraColorRevision=" + colorRevision
                + " cameraGroupsEnabled=" + enabled
                + " cameraOcclusion=" + (enabled && occlusionEnabled)
                + " cameraGroups=" + groups.size()
                + " cameraHiddenGroups=" + hiddenGroups
                + " cameraSelectedGroups=" + (enabled ? Integer.toString(selectedGroups) : "N/A")
                + " cameraFrustumRejected=" + (enabled ? Integer.toString(frustumRejected) : "N/A")
                + " cameraOcclusionRejected=" + (enabled ? Integer.toString(occlusionRejected)
                        : "N/A")
                + " cameraQueries=" + queriesIssued
                + " cameraQueryPending=" + pending
                + " cameraQueryAccepted=" + queriesAccepted
                + " cameraQueryStale=" + queriesStale
                + " cameraModelGroups=" + modelGroupsEnabled
                + " cameraGroupedModelPlacements=" + indexedModels
                + " cameraModelPlacements=" + totalModels
                + " cameraGeneration=" + generation
                + " cameraStableFrames=" + stableFrames
                + " cameraWeightedQueryBuilds=" + weightedBuilds
                + " cameraQueryPriority=" + ScenarioRendering.prioritizedModelQueries()
                + " cameraQueryLimit=" + ScenarioRendering.currentQueryLimit()
                + " cameraQueryPool=" + queryPool.length
                + " cameraQueryCursor=" + cursor
                + " cameraViewChanges=" + viewChanges
                + " cameraSceneChanges=" + sceneChanges
                + " cameraViewportChanges=" + viewportChanges
                + " cameraWarpChanges=" + warpChanges
                + " cameraOriginChanges=" + originChanges
                + " cameraGroupRebuilds=" + groupRebuilds;
    }

    /**
     * Deletes every query, the program and the VAO, and drops all adopted state. The final
     * invalidate bumps generation so later results cannot match.
     */
    @Override
    public void close() {
        for (int index = 0; index < queryPool.length; index++) {
            if (queryPool[index] != null) GL15.glDeleteQueries(queryPool[index].id);
            queryPool[index] = null;
        }
        if (program != 0) GL20.glDeleteProgram(program);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        vao = 0;
        program = 0;
        cameraDraws = Map.of();
        modelGroups = Map.of();
        preparedModelGroups = null;
        boundsRevision = Long.MIN_VALUE;
        groups = List.of();
        weightedGroups = null;
        geometry = null;
        walls = null;
        enabled = false;
        invalidate();
    }
}
