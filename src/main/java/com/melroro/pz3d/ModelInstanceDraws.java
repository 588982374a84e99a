/*
 * Turns model instance groups into draw calls for the color, depth and shadow passes. Each frame,
 * prepare bumps revision counters. When the instances or the solid-depth mode change, it adopts
 * worker-built metadata, applies a worker subset, rebinds reused group wrappers or rebuilds them;
 * each wrapper then resets its cached ranges, cells and material state lazily in refreshGroup once
 * it sees a moved revision. countSelectedRanges turns frustum, cell and authored-placement tests
 * into runs of visible placements, cached separately for the color and depth slots, and
 * selectVisible uses it to narrow the groups and material lists for the camera when depth ranges
 * are cached. opaque and ground queue those runs through ModelInstanceBuffers; ground groups
 * surfaces by material, skips repeated GL state, and captures or replays command plans within a
 * fixed byte budget. The static shadow methods draw caster geometry on their own, resuming from a
 * Cursor under vertex and time limits.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.joml.FrustumIntersection;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;

/**
 * Selects and submits cached model groups without changing source placement.
 */
final class ModelInstanceDraws {

    /**
     * Global switch read by batchingEnabled together with ScenarioRendering.batchedModels(). When
     * either is false, opaque and ground draw every visible run with its own buffers.draw call
     * through drawRanges instead of indirect batches, and countSelectedRanges takes its unbatched
     * path.
     */
    static boolean batchingAllowed = true;

    /**
     * One of the conditions prepare needs before it sets cachedDepthRanges. Without it, camera
     * selection in selectVisible and command plans are both off for the frame.
     */
    static boolean depthRangeCacheAllowed = true;

    /**
     * Current source groups.
     */
    private List<Group> groups = List.of();
    /**
     * One surface of one render Group, addressed by its index into the source's surfaces list. The
     * group is read through this record for its order and materials, so entries must point at the
     * live wrapper objects, not copies.
     */
    private record SurfaceEntry(Group group, int index) {}

    /**
     * Surface order shared by color and depth passes.
     */
    private List<SurfaceEntry> surfaceEntries = List.of();

    /**
     * Two entries merge into one material only when texture key, layer and kind are all equal. The
     * texture slot holds a ModelTexture's colorKey or depthStorage, a raw texture object, or
     * SOLID_DEPTH_KEY.
     */
    private record MaterialKey(Object texture, int layer, int kind) {}
    /**
     * A set of surface entries drawn with one material setup. selectedEpoch and selectedEntries
     * count how many entries belong to groups selected in the current selection epoch. plans holds
     * a captured plan per pass (slot 0 color, slot 1 depth), and filtered caches the last
     * selected-only copy built by filterSelected.
     */
    private static final class MaterialGroup {
        final SurfaceEntry[] entries;
        final boolean solid;
        long selectedEpoch;
        int selectedEntries;
        /**
         * Zero means not yet checked, 1 means every texture passed, -1 means one failed; the
         * entries array is final, so the scan runs at most once per material group.
         */
        private int planState;
        MaterialPlan[] plans;
        MaterialGroup filtered;
        MaterialGroup(SurfaceEntry[] entries, boolean solid) {
            this.entries = entries;
            this.solid = solid;
        }

        /**
         * Plans are only safe when every texture is absent or a model texture.
         */
        boolean planSafe() {
            if (planState == 0) {
                planState = 1;
                for (SurfaceEntry entry : entries) {
                    var texture = entry.group.source.surfaces().get(entry.index).texture();
                    if (texture != null && !(texture instanceof ModelTexture)) {
                        planState = -1;
                        break;
                    }
                }
            }
            return planState > 0;
        }
    }
    /**
     * A captured indirect command stream for one material group. It carries the entry whose
     * material state was set when it was recorded, the availabilityChanges value at capture, and a
     * proof of the range selection it drew. checkedView records the viewChanges value at which
     * that proof last matched.
     */
    private static final class MaterialPlan {
        final ModelInstanceBuffers.CommandPlan commands;
        final SurfaceEntry[] binding;
        final long epoch;
        final int[] proof;
        long checkedView;
        MaterialPlan(ModelInstanceBuffers.CommandPlan commands, SurfaceEntry binding, long epoch,
                     int[] proof, long checkedView) {
            this.commands = commands;
            // Wrapped in a one-element array so ground can iterate it in place of the full
            // entries: with a plan, only this entry sets material state before the whole plan is
            // replayed.
            this.binding = new SurfaceEntry[] {binding};
            this.epoch = epoch;
            this.proof = proof;
            this.checkedView = checkedView;
        }
        /**
         * The amount charged against PLAN_BUDGET: command bytes plus four bytes per proof int. For
         * example, 100 command bytes with a 7-int proof count as 128.
         */
        int bytes() {
            return commands.bytes() + (proof == null ? 0 : proof.length * Integer.BYTES);
        }
    }

    /**
     * Orders entries by layer, then group order, then surface index.
     */
    private static final Comparator<SurfaceEntry> ENTRY_ORDER = Comparator
        .comparingInt((SurfaceEntry entry) ->
            entry.group.source.surfaces().get(entry.index).layer())
        .thenComparingInt(entry -> entry.group.order)
        .thenComparingInt(entry -> entry.index);

    /**
     * Grouped color and depth materials in surface entry order.
     */
    private List<MaterialGroup> opaqueMaterials = List.of();
    /**
     * Holds the solid-merged grouping when solidDepth is on, otherwise the plain depth grouping
     * keyed by depthStorage.
     */
    private List<MaterialGroup> depthMaterials = List.of();

    /**
     * Uniform locations for the color and depth programs.
     */
    private DrawUniforms colorUniforms;
    private DrawUniforms depthUniforms;

    /**
     * Per-surface draw state owned by one Group: a retained prepared command, the texture ID, and
     * emission and material bindings filled by prepareSurfaces.
     */
    private static final class Surface {
        ModelInstanceBuffers.Prepared command;
        int texture;
        final MaterialEmission.Binding emission = new MaterialEmission.Binding();
        final MaterialSurface.Binding material = new MaterialSurface.Binding();
    }

    /**
     * Render-side wrapper of one source group that survives across frames while its source
     * matches. ranges holds (start, count) int pairs for the color and depth slots. rangeCounts is
     * -1 until computed, and rangeSlots lets one pass read the other pass's array when the two
     * selections are shared.
     */
    private static final class Group {
        ModelInstances.Group source;
        final Surface[] surfaces;
        final boolean singleBound;
        int order;
        ModelInstanceBuffers.Prepared opaqueCommand;
        /**
         * Each array is allocated on first use with room for two ints per placement.
         */
        final int[][] ranges = new int[2][];
        /**
         * Minus one marks a slot as not computed; refreshGroup and countSelectedRanges write
         * these.
         */
        final int[] rangeCounts = new int[] {-1, -1};
        /**
         * Starts as the identity mapping; countSelectedRanges may point slot 0 at slot 1, and
         * refreshGroup restores the mapping on a reset.
         */
        final int[] rangeSlots = new int[] {0, 1};
        /**
         * After color reused the depth ranges, rangeSlots[0] is 1, so both passes read ranges[1]
         * with no copy.
         */
        int[] selected(boolean depth) {
            return ranges[rangeSlots[depth ? 1 : 0]];
        }
        boolean materialsReady;
        /**
         * Integer.MIN_VALUE means unclassified, -2 means wholly inside the frustum, -1 means
         * visible but not proven contained, and a non-negative value names the rejecting plane.
         */
        int classification = Integer.MIN_VALUE;
        /**
         * The plane that last rejected this group, passed as the first plane to test when coherent
         * planes are on; -1 when the group was not rejected.
         */
        int lastRejectPlane = -1;
        boolean selectionReady;
        boolean sourceReused;
        /**
         * Per-placement visibility cells from visibility.modelSelection, valid while
         * selectionReady is true; null when there is no visibility or no mapping.
         */
        CameraVisibility.Group[] cells;
        /**
         * The last mapping seen by matchDepthMapping, compared by identity, and its distinct
         * non-null cells.
         */
        CameraVisibility.Group[] depthMapping;
        CameraVisibility.Group[] depthCells;
        /**
         * Compared with the owner's selectionEpoch; equality means selectVisible picked this group
         * in the current selection.
         */
        long selectedEpoch;
        /**
         * Equal to the owner's stateStamp once refreshGroup has applied every revision change to
         * this group.
         */
        long stateStamp;
        long rangeEpoch;
        long colorEpoch;
        long cellEpoch;
        long materialEpoch;
        final List<MaterialGroup> materials = new ArrayList<>();
        Group(ModelInstances.Group source) {
            this.source = source;
            // A group counts as single-bound when it has one placement and its extent is the very
            // same object as that placement's bounds, so the extent test alone decides its
            // visibility.
            singleBound = source.size() == 1
                && source.extent() == source.bounds().getFirst();
            surfaces = new Surface[source.surfaces().size()];
            for (int i = 0; i < surfaces.length; i++) {
                surfaces[i] = new Surface();
            }
        }
    }

    /**
     * Starts as EMPTY, so the first prepare with real instances sees a change and builds metadata.
     */
    private ModelInstances currentInstances = ModelInstances.EMPTY;

    /**
     * Color prepass is safe only while no current texture carries a depth map.
     */
    private boolean prepassSafe;
    /**
     * Long.MIN_VALUE never equals metadataChanges, which starts at zero, so the first call always
     * scans.
     */
    private long prepassStamp = Long.MIN_VALUE;
    /**
     * Rescans the current textures only when metadataChanges has moved since the last scan; a
     * single texture whose surface carries a depth map makes the answer false.
     */
    boolean prepassedColorSafe() {
        if (prepassStamp != metadataChanges) {
            prepassStamp = metadataChanges;
            prepassSafe = true;
            for (var texture : currentInstances.textures()) {
                if (texture.surface != null && texture.surface.depthMap() != null) {
                    prepassSafe = false;
                    break;
                }
            }
        }
        return prepassSafe;
    }

    /**
     * Per-group state is lazily reset when these revisions move.
     */
    private long stateStamp = 1L;
    private long rangeRevision = 1L;
    private long colorRevision = 1L;
    private long cellRevision = 1L;
    private long materialRevision = 1L;

    /**
     * Diagnostic counts of lazy resets, one for each revision kind handled in refreshGroup.
     */
    private long rangeResets;
    private long colorResets;
    private long cellResets;
    private long materialResets;

    /**
     * Applies all moved revisions to one group at most once per stamp. A material change clears
     * material readiness, a range change clears both range slots and the classification, a color
     * change clears only the color slot, and a cell change drops the cell mapping. The material
     * branch runs first, so its reuse counters see the range and cell state from before this
     * refresh.
     */
    private void refreshGroup(Group group) {
        if (group.stateStamp == stateStamp) {
            return;
        }
        group.stateStamp = stateStamp;
        if (group.materialEpoch != materialRevision) {
            group.materialEpoch = materialRevision;
            group.materialsReady = false;
            materialResets++;
            // prepare adds groups.size() to skippedResetGroups, and each group refreshed here
            // takes one back, so the diagnostic counts groups left untouched since the last bump.
            preparedGroups++;
            skippedResetGroups--;
            // Counts depth ranges that survive this refresh because rangeRevision has not moved.
            if (group.rangeEpoch == rangeRevision && group.rangeCounts[1] >= 0) {
                depthRangeHits++;
            }
            if (group.cellEpoch == cellRevision && group.selectionReady) {
                cellMappingReuses++;
            }
        }
        if (group.rangeEpoch != rangeRevision) {
            group.rangeEpoch = rangeRevision;
            // Both slots become uncomputed and point back at their own arrays, so neither pass
            // keeps reading the other's selection.
            group.rangeCounts[0] = group.rangeCounts[1] = -1;
            group.rangeSlots[0] = 0;
            group.rangeSlots[1] = 1;
            group.classification = Integer.MIN_VALUE;
            rangeResets++;
        }
        if (group.colorEpoch != colorRevision) {
            group.colorEpoch = colorRevision;
            // Only the color selection is dropped; the depth ranges and the classification stay
            // valid.
            group.rangeCounts[0] = -1;
            group.rangeSlots[0] = 0;
            colorResets++;
        }
        if (group.cellEpoch != cellRevision) {
            group.cellEpoch = cellRevision;
            // Forces updateCells to reread the mapping on next use.
            group.selectionReady = false;
            group.cells = null;
            cellResets++;
        }
    }

    /**
     * Global opt-in for tree-based camera selection; prepare also accepts
     * ScenarioRendering.treeCameraSelection() and requires the shadows to report cameraTreeSafe.
     */
    static boolean cameraTreeAllowed;
    private boolean cameraTree;

    /**
     * Per-frame camera state shared by color and preparation passes.
     */
    private Object selectionToken;
    private CameraVisibility selectionVisibility;
    /**
     * Enabled only by cellProof and cleared in every prepare, so cellProof must run after prepare
     * in each frame that wants coarse cell proofs.
     */
    private boolean coarseCells;
    private long cellMappingReads;
    private long cellMappingReuses;
    private long cellInsideProofs;
    private long cellOutsideProofs;

    private long cameraSelectNanos;
    private long singleBoundsTests;
    private long classifiedBoundsTests;
    private int cameraNodes;
    private int singleBoundsEligible;
    private long planeStarts;
    private long planeRejects;
    private long sectionChecks;
    private long sectionInsideGroups;
    private long sectionOutsideGroups;

    /**
     * The camera visibility for the frame; visibilityFlag hides placements that have an author.
     */
    private CameraVisibility visibility;
    private boolean visibilityFlag;
    /**
     * Snapshot taken by containedDepthProof, checked in containedDepthValid; visibility and
     * prepare both clear it.
     */
    private boolean containedDepthActive;
    private Object containedDepthToken;
    private long containedDepthRevision;
    private long containedDepthBoundsGeneration;
    private long containedDepthRanges;
    private long containedDepthInstances;
    private long containedDepthCellChecks;
    private long containedDepthMapBuilds;
    /**
     * The token passed to the last prepare; together with the visibility object and mode flags, it
     * decides whether depth ranges and camera lists can be kept.
     */
    private long depthRangeKey = Long.MIN_VALUE;
    private long depthRangeHits;
    private long depthRangeBuilds;
    private long colorDepthRangeReuses;
    private CameraVisibility depthRangeVisibility;
    private CameraVisibility colorVisibility;
    /**
     * Long.MIN_VALUE ensures the first color pass with frame queries on treats its selection as
     * changed.
     */
    private long colorSelectionRevision = Long.MIN_VALUE;
    /**
     * Set in prepare; turns on camera selection in selectVisible, the camera-narrowed lists in
     * opaque and ground, and command plans when multi-draw is available.
     */
    private boolean cachedDepthRanges;
    /**
     * Per-frame results of selectVisible; null means not yet computed since the last reset in
     * prepare.
     */
    private List<Group> cameraGroups;
    private List<MaterialGroup> cameraOpaque;
    private List<MaterialGroup> cameraDepth;
    /**
     * With retained materials, selectVisible hands over the full material lists, and ground skips
     * groups and entries by selection epoch instead of building filtered copies.
     */
    private boolean retainedMaterials;
    private boolean solidDepth;
    private boolean cachedFilters;
    /**
     * The last filterSelected result and the source lists it came from; reused while the lists and
     * the selected groups are identical.
     */
    private List<Group> filteredGroups;
    private List<MaterialGroup> filteredOpaque;
    private List<MaterialGroup> filteredDepth;
    private List<MaterialGroup> filteredSourceOpaque;
    private List<MaterialGroup> filteredSourceDepth;
    private long filteredReuses;

    /**
     * Clears any contained-depth proof, so containedDepthProof must be called after this setter
     * for the proof to apply.
     */
    void visibility(CameraVisibility value, boolean hideAuthored) {
        visibility = value;
        visibilityFlag = hideAuthored;
        containedDepthActive = false;
        containedDepthToken = null;
    }
    /**
     * Records the selection token, depth revision and bounds generation under which contained
     * groups may draw all placements in the depth pass without per-placement tests.
     */
    void containedDepthProof(boolean enabled) {
        containedDepthActive = enabled
            && ScenarioRendering.containedModelDepth()
            && visibility != null && !visibilityFlag;
        containedDepthToken = containedDepthActive
            ? visibility.modelSelectionToken()
            : null;
        containedDepthRevision = containedDepthActive
            ? visibility.depthSelectionRevision() : Long.MIN_VALUE;
        containedDepthBoundsGeneration = WorldWarp.boundsGeneration();
    }
    /**
     * The proof holds only while all three recorded values still match, so any change of camera
     * selection, depth revision or bounds generation turns it off.
     */
    private boolean containedDepthValid() {
        return containedDepthActive && containedDepthToken != null
            && visibility != null
            && containedDepthToken == visibility.modelSelectionToken()
            && containedDepthRevision == visibility.depthSelectionRevision()
            && containedDepthBoundsGeneration == WorldWarp.boundsGeneration();
    }
    /**
     * Returns true only when the mapping has one entry per placement and every distinct non-null
     * cell is in view. Distinct cells are cached per mapping identity; for example, a mapping [A,
     * A, B] is reduced once to [A, B], and each later call checks two cells.
     */
    private boolean matchDepthMapping(
        Group group, CameraVisibility.Group[] mapping
    ) {
        // A mapping for a different placement count cannot prove anything about this group.
        if (mapping.length != group.source.size()) {
            return false;
        }
        if (group.depthMapping != mapping) {
            group.depthMapping = mapping;
            containedDepthMapBuilds++;
            // A one-cell mapping is used as is; a null entry in it is skipped by the check below.
            if (mapping.length > 1) {
                var seen = Collections.newSetFromMap(new IdentityHashMap<>());
                var unique = new ArrayList<CameraVisibility.Group>();
                for (var cell : mapping) {
                    if (cell != null && seen.add(cell)) {
                        unique.add(cell);
                    }
                }
                group.depthCells = unique.toArray(CameraVisibility.Group[]::new);
            } else {
                group.depthCells = mapping;
            }
        }
        // Null cells are not counted against the proof; only a present cell out of view fails it.
        for (var cell : group.depthCells) {
            containedDepthCellChecks++;
            if (cell != null && !cell.inView) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only takes effect when the scenario also allows coarse model cells; prepare resets it every
     * frame.
     */
    void cellProof(boolean enabled) {
        coarseCells = enabled && ScenarioRendering.coarseModelCells();
    }

    /**
     * Refreshes first, so a cell revision bump has already cleared selectionReady, then reads the
     * mapping at most once until the next reset.
     */
    private void updateCells(Group group) {
        refreshGroup(group);
        if (!group.selectionReady) {
            group.cells = visibility == null ? null : visibility.modelSelection(group.source);
            group.selectionReady = true;
            cellMappingReads++;
        }
    }

    /**
     * Draw metadata built on a worker for later adoption.
     */
    static final class WorkerSource {
        private final ModelInstances sourceInstances;
        private final List<Group> sourceGroups;
        private final List<SurfaceEntry> sourceEntries;
        private final List<MaterialGroup> sourceOpaque;
        private final List<MaterialGroup> sourceDepth;
        private final List<MaterialGroup> sourceSolidDepth;
        private final int sourceSingleBoundCount;
        private WorkerSource(
            ModelInstances instances,
            List<Group> groups,
            List<SurfaceEntry> entries,
            List<MaterialGroup> opaque,
            List<MaterialGroup> depth,
            List<MaterialGroup> solidDepth,
            int singleBoundCount
        ) {
            sourceInstances = instances;
            sourceGroups = groups;
            sourceEntries = entries;
            sourceOpaque = opaque;
            sourceDepth = depth;
            sourceSolidDepth = solidDepth;
            sourceSingleBoundCount = singleBoundCount;
        }
        /**
         * Accepts identical instances, or a pose delta based on the snapshot whose changed groups
         * still match. Otherwise, it needs a worker slot mapping that is strictly increasing and
         * in range, with each mapped source matching on template, owner, control, size, surface
         * list and single-bound shape. For example, slots 0, 2, 5 over six source groups pass,
         * while 0, 2, 2 fail.
         */
        private boolean matchesWorkerSubset(ModelInstances instances,
                                            boolean diffuse) {
            if (instances == sourceInstances) {
                return true;
            }
            // Only the groups marked in the delta can differ from the snapshot, so only they are
            // compared.
            var delta = workerPoseDelta(instances);
            if (delta != null) {
                for (var index = delta.next(0); index >= 0;
                     index = delta.next(index + 1)) {
                    if (!sameSource(sourceGroups.get(index),
                        instances.groups().get(index))) {
                        return false;
                    }
                }
                return true;
            }
            // applyWorkerDraws passes true here, so a differing group count alone never rejects
            // there; the slot walk below still must succeed.
            if (sourceGroups.size() != instances.groups().size() && !diffuse) {
                return false;
            }
            // Strictly increasing slots also mean that with equal counts every slot i must equal
            // i.
            int previous = -1;
            for (int i = 0; i < instances.groups().size(); i++) {
                int slot = instances.workerSlot(i);
                if (slot <= previous || slot >= sourceGroups.size()) {
                    return false;
                }
                previous = slot;
                var source = sourceGroups.get(slot).source;
                var expected = instances.groups().get(i);
                if (source != expected &&
                    (source.template() != expected.template()
                        || !Objects.equals(source.owner(), expected.owner())
                        || !Objects.equals(source.control(), expected.control())
                        || source.size() != expected.size()
                        || source.surfaces() != expected.surfaces()
                        || sourceGroups.get(slot).singleBound
                            != (expected.size() == 1
                                && expected.extent() == expected.bounds().getFirst()))) {
                    return false;
                }
            }
            return true;
        }
        /**
         * The delta is usable only when it belongs to these instances, is based on the snapshot's
         * instances, and the group count is unchanged.
         */
        private ModelInstances.PoseDelta workerPoseDelta(
            ModelInstances instances
        ) {
            var delta = instances.poseDelta();
            return sourceInstances != null && delta != null
                && delta.owns(instances)
                && delta.base() == sourceInstances
                && instances.groups().size() == sourceGroups.size() ? delta : null;
        }
    }

    /**
     * Builds wrappers in source order and returns null as soon as any surface has a texture that
     * is not a ModelTexture. Color order comes from the worker color layout when it is supported
     * and its entry count matches; otherwise, entries are stably sorted by layer, which keeps
     * group and surface order within a layer.
     */
    static WorkerSource prepareWorker(ModelInstances instances) {
        var groups = new ArrayList<Group>(instances.groups().size());
        var entries = new ArrayList<SurfaceEntry>();
        int singleBoundCount = 0;
        // order is the index in source order; ENTRY_ORDER and the subset paths rely on it.
        for (var source : instances.groups()) {
            var group = new Group(source);
            group.order = groups.size();
            groups.add(group);
            if (group.singleBound) {
                singleBoundCount++;
            }
            for (int i = 0; i < source.surfaces().size(); i++) {
                var texture = source.surfaces().get(i).texture();
                if (texture != null && !(texture instanceof ModelTexture)) {
                    return null;
                }
                entries.add(new SurfaceEntry(group, i));
            }
        }
        List<SurfaceEntry> surfaces;
        List<MaterialGroup> opaque;
        var layout = instances.colorLayout();
        if (layout == null || !layout.colorSupported()
            || layout.entries() != entries.size()) {
            entries.sort(Comparator.comparingInt(entry ->
                entry.group.source.surfaces()
                    .get(entry.index).layer()));
            surfaces = List.copyOf(entries);
            opaque = groupMaterials(surfaces, false, false);
        } else {
            // layout.original(i) gives the index, in group-and-surface order, of the entry at
            // color position i.
            var ordered = new ArrayList<SurfaceEntry>(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                ordered.add(entries.get(layout.original(i)));
            }
            surfaces = List.copyOf(ordered);
            var materials = new ArrayList<MaterialGroup>(layout.rows());
            // Each layout row becomes one non-solid material group, holding the entries the layout
            // lists for that row.
            for (int i = 0; i < layout.rows(); i++) {
                var materialEntries = new SurfaceEntry[layout.size(i)];
                for (int j = 0; j < materialEntries.length; j++) {
                    materialEntries[j] = surfaces.get(layout.entry(i, j));
                }
                materials.add(new MaterialGroup(materialEntries, false));
            }
            opaque = List.copyOf(materials);
        }
        // Both depth groupings are built, so adoption can pick either without regrouping.
        var depth = groupMaterials(surfaces, true, false);
        var solidDepth = groupMaterials(surfaces, true, true);
        // Only opaque and solid-depth materials are attached here; applyWorkerDraws reattaches
        // when it adopts the plain depth grouping instead.
        attachMaterials(opaque);
        attachMaterials(solidDepth);
        return new WorkerSource(instances, List.copyOf(groups), surfaces,
            opaque, depth, solidDepth, singleBoundCount);
    }

    /**
     * Appends the material once per member entry, so a material with two surfaces of one group is
     * listed twice there; markSelected relies on this to count selected entries.
     */
    private static void attachMaterials(List<MaterialGroup> materials) {
        for (var material : materials) {
            for (var entry : material.entries) {
                entry.group.materials.add(material);
            }
        }
    }

    /**
     * Groups entries by material key without attaching them to their groups.
     */
    private static List<MaterialGroup> groupMaterials(
        List<SurfaceEntry> entries, boolean depthOnly, boolean solidRule
    ) {
        var grouped = new ArrayList<List<SurfaceEntry>>();
        var current = new LinkedHashMap<MaterialKey, List<SurfaceEntry>>();
        int layer = Integer.MIN_VALUE;
        // Caches solid eligibility by batch identity, so each batch is tested once even when many
        // entries share it.
        var solid = new IdentityHashMap<Ground.Batch, Boolean>();
        for (var entry : entries) {
            var batch = entry.group.source.surfaces().get(entry.index);
            // Entries arrive sorted by layer, so clearing here ends merging between layers.
            if (layer != batch.layer()) {
                current.clear();
                layer = batch.layer();
            }
            if (batch.kind() == 1 || batch.kind() == 4 || batch.kind() == 8) {
                grouped.add(List.of(entry));
                continue;
            }
            Object texture = batch.texture();
            // Depth grouping keys by depth storage and color grouping by color key, so textures
            // sharing storage or key can share one draw setup.
            if (texture instanceof ModelTexture modelTexture) {
                texture = depthOnly ? modelTexture.depthStorage() : modelTexture.colorKey();
            }
            // Surfaces eligible for solid depth all share SOLID_DEPTH_KEY, so they merge across
            // textures within a layer and kind.
            if (depthOnly && solidRule && solid.computeIfAbsent(batch, candidate ->
                depthSelection(candidate, 3)
                    && candidate.texture() instanceof ModelTexture candidateTexture
                    && candidateTexture.opaqueSourcePixels()
                    && hasValidVertices(candidate, candidateTexture))) {
                texture = SOLID_DEPTH_KEY;
            }
            var key = new MaterialKey(texture, batch.layer(), batch.kind());
            var group = current.get(key);
            if (group == null) {
                group = new ArrayList<>();
                current.put(key, group);
                grouped.add(group);
            }
            group.add(entry);
        }
        var materials = new ArrayList<MaterialGroup>(grouped.size());
        for (var members : grouped) {
            var first = members.getFirst();
            // Members of one group share its key, and eligible batches always get the solid key,
            // so the first member's flag stands for the whole group.
            materials.add(new MaterialGroup(members.toArray(SurfaceEntry[]::new),
                depthOnly && solidRule && solid.getOrDefault(
                    first.group.source.surfaces().get(first.index), false)));
        }
        return List.copyOf(materials);
    }

    /**
     * Adopts draw metadata prepared by a worker, if it still matches.
     */
    private boolean applyWorkerDraws(
        ModelInstances instances, boolean depth
    ) {
        var source = instances.workerDraws();
        if (source == null) {
            drawMissing++;
            return false;
        }
        if (!source.matchesWorkerSubset(instances, true)) {
            drawMismatch++;
            return false;
        }
        if (!texturesReady(instances.textures())) {
            drawUnready++;
            return false;
        }
        if (instances.takeWorkerDraws(source) == null) {
            drawMissing++;
            return false;
        }
        // The filter caches point at material lists about to be replaced, so they are dropped
        // before the swap.
        clearFilteredCaches();
        this.groups = source.sourceGroups;
        surfaceEntries = source.sourceEntries;
        opaqueMaterials = source.sourceOpaque;
        // The depth argument selects the solid-merged depth grouping.
        depthMaterials = depth ? source.sourceSolidDepth : source.sourceDepth;
        singleBoundsEligible = source.sourceSingleBoundCount;
        // Fewer live groups than the snapshot holds means only a subset is active; strictly
        // increasing slots rule out more.
        boolean diffuse = source.sourceGroups.size() != instances.groups().size();
        if (diffuse) {
            // Every wrapper is first marked dead with order -1; the live ones then get their new
            // positions, and keepLiveEntries and mergeMaterialGroups drop entries whose group
            // stayed at -1.
            for (var group : groups) {
                group.order = -1;
                group.materials.clear();
            }
            var active = new ArrayList<Group>(instances.groups().size());
            singleBoundsEligible = 0;
            for (int i = 0; i < instances.groups().size(); i++) {
                var group = groups.get(instances.workerSlot(i));
                group.order = i;
                active.add(group);
                if (group.singleBound) {
                    singleBoundsEligible++;
                }
            }
            groups = List.copyOf(active);
            surfaceEntries = keepLiveEntries(surfaceEntries);
            opaqueMaterials = mergeMaterialGroups(opaqueMaterials);
            depthMaterials = mergeMaterialGroups(depthMaterials);
            subsetAdoptions++;
        }
        boolean sameSource = source.sourceInstances == instances;
        var delta = diffuse ? null : source.workerPoseDelta(instances);
        // With a usable pose delta, only the changed groups get new source objects; the others
        // already point at matching sources.
        if (!sameSource && delta != null) {
            for (var index = delta.next(0); index >= 0;
                 index = delta.next(index + 1)) {
                groups.get(index).source = instances.groups().get(index);
                poseOwnerMembers++;
            }
            poseOwnerAdoptions++;
        } else if (!sameSource) {
            for (int i = 0; i < groups.size(); i++) {
                groups.get(i).source = instances.groups().get(i);
            }
        }
        // Outside solid-depth mode, the attachments made by prepareWorker (opaque plus solid
        // depth) are wrong for the plain depth list adopted here, so they are cleared.
        if (!depth) {
            for (var group : groups) {
                group.materials.clear();
            }
        }
        if (sameSource) {
            drawOwnerAdoptions++;
        }
        // In solid mode without a subset, the attachments from prepareWorker already match the
        // adopted lists and are kept.
        if (diffuse || !depth) {
            attachMaterials(opaqueMaterials);
            attachMaterials(depthMaterials);
        }
        // readyTextures and sourceTexturesReady reflect the texture check just passed, which later
        // incremental adoptions require.
        currentInstances = instances;
        solidDepth = depth;
        readyTextures = instances.textures();
        sourceTexturesReady = true;
        metadataChanges++;
        metadataBuilds++;
        drawAdoptions++;
        return true;
    }
    /**
     * Keeps only entries whose group is live, in their existing order.
     */
    private static List<SurfaceEntry> keepLiveEntries(
        List<SurfaceEntry> entries
    ) {
        var kept = new ArrayList<SurfaceEntry>();
        for (var entry : entries) {
            if (entry.group.order >= 0) {
                kept.add(entry);
            }
        }
        return List.copyOf(kept);
    }

    /**
     * Drops entries of dead groups and rebuilds any material that lost entries, keeping the solid
     * flag. Groups whose first entry survived stay in input order; the others are sorted by
     * ENTRY_ORDER on their new first entry and merged in, with ties going to the retained list.
     */
    private static List<MaterialGroup> mergeMaterialGroups(
        List<MaterialGroup> groups
    ) {
        var retained = new ArrayList<MaterialGroup>();
        var recalculated = new ArrayList<MaterialGroup>();
        for (var group : groups) {
            int active = 0;
            for (var entry : group.entries) {
                if (entry.group.order >= 0) {
                    active++;
                }
            }
            // A material with no live entries vanishes entirely.
            if (active == 0) {
                continue;
            }
            var filtered = group;
            // The trimmed copy is a new object, so it starts without plans or a filtered cache.
            if (active != group.entries.length) {
                var entries = new SurfaceEntry[active];
                int next = 0;
                for (var entry : group.entries) {
                    if (entry.group.order >= 0) {
                        entries[next++] = entry;
                    }
                }
                filtered = new MaterialGroup(entries, group.solid);
            }
            // A changed first entry can move the material's position, so such groups are placed
            // again by sort and merge.
            if (filtered.entries[0] == group.entries[0]) {
                retained.add(filtered);
            } else {
                recalculated.add(filtered);
            }
        }
        recalculated.sort((a, b) -> ENTRY_ORDER.compare(
            a.entries[0], b.entries[0]));
        if (recalculated.isEmpty()) {
            return List.copyOf(retained);
        }
        var merged = new ArrayList<MaterialGroup>(
            retained.size() + recalculated.size());
        int left = 0;
        int right = 0;
        // A standard two-way merge. For example, retained firsts at layers 0 and 2 and a
        // recalculated first at layer 1 give 0, 1, 2.
        while (left < retained.size() && right < recalculated.size()) {
            merged.add(ENTRY_ORDER.compare(retained.get(left).entries[0],
                recalculated.get(right).entries[0]) <= 0
                ? retained.get(left++) : recalculated.get(right++));
        }
        while (left < retained.size()) {
            merged.add(retained.get(left++));
        }
        while (right < recalculated.size()) {
            merged.add(recalculated.get(right++));
        }
        return List.copyOf(merged);
    }

    /**
     * Compares source members without render state or draw ranges.
     */
    private static boolean sameSource(
        Group renderer,
        ModelInstances.Group source
    ) {
        var expected = renderer.source;
        return expected.template() == source.template()
            && Objects.equals(expected.owner(), source.owner())
            && Objects.equals(expected.control(), source.control())
            && expected.size() == source.size()
            && expected.surfaces() == source.surfaces()
            && renderer.singleBound == (source.size() == 1
                && source.extent() == source.bounds().getFirst());
    }

    /**
     * Drops everything tied to the old source object: prepared commands, cell and depth mappings,
     * and material readiness. The epochs are zeroed so the next stamp change resets them again;
     * cached ranges are left to the revision resets.
     */
    private static void rebindGroup(
        Group renderer,
        ModelInstances.Group source
    ) {
        if (renderer.source == source) {
            return;
        }
        renderer.source = source;
        renderer.opaqueCommand = null;
        for (var surface : renderer.surfaces) {
            surface.command = null;
        }
        renderer.selectionReady = false;
        renderer.depthCells = null;
        renderer.depthMapping = null;
        renderer.cells = null;
        renderer.cellEpoch = 0L;
        renderer.materialsReady = false;
        renderer.materialEpoch = 0L;
    }

    /**
     * Resume point for shadow drawing. surface -1 means the template's opaque mesh and 0 or more a
     * textured surface; vertex is the offset inside a partly drawn instance, and done marks
     * completion.
     */
    static final class Cursor {
        int group;
        int surface = -1;
        int instance;
        int vertex;
        boolean done;
    }

    /**
     * On a fresh cursor, collects all visible placement runs at once: opaque-mesh runs go in one
     * list, and textured runs go in a TreeMap by texture ID, so textures bind once each in
     * ascending ID order, with 0 for untextured. A cursor already under way is finished through
     * shadow with no time or vertex limit.
     */
    static int shadowAll(
        List<ModelInstances.Group> groups,
        ModelInstanceBuffers buffers,
        Cursor cursor,
        int opaqueProgram,
        int texturedProgram,
        FrustumIntersection frustum,
        FixtureShadow.Owner controller,
        MaterialEmission.Key source
    ) {
        if (cursor.done) {
            return 0;
        }
        // Any progress recorded in the cursor means a budgeted pass already started, so the rest
        // must continue from the same point.
        if (cursor.group != 0 || cursor.surface != -1
            || cursor.instance != 0 || cursor.vertex != 0) {
            return shadow(groups, buffers, cursor, opaqueProgram, texturedProgram,
                frustum, controller, source, Long.MAX_VALUE, Integer.MAX_VALUE);
        }
        var simple = new ArrayList<ModelInstanceBuffers.Range>();
        var textured = new TreeMap<Integer, List<ModelInstanceBuffers.Range>>();
        for (var group : groups) {
            // A group that does not cast for this controller, or whose extent misses the frustum,
            // contributes nothing.
            if (!FixtureShadow.casts(group.owner(), controller)
                || !boundsVisible(frustum, group.extent())) {
                continue;
            }
            for (int surface = -1;
                 surface < group.surfaces().size();
                 surface++) {
                var batch = surface < 0 ? null
                    : group.surfaces().get(surface);
                var opaque = group.template().mesh();
                if ((surface < 0 ? opaque.opaque().length
                    : batch.vertices().length) == 0) {
                    continue;
                }
                // A surface with an emissive model texture is skipped when its group's control
                // equals the given source key.
                if (surface >= 0
                    && batch.texture() instanceof ModelTexture texture
                    && texture.emission != null
                    && source != null && source.equals(group.control())) {
                    continue;
                }
                // Surface -1 goes to the opaque list; textured surfaces group by the texture's ID.
                var ranges = surface < 0 ? simple
                    : textured.computeIfAbsent(
                        batch == null || batch.texture() == null ? 0
                            : batch.texture().getID(),
                        ignored -> new ArrayList<>());
                // Splits placements into runs of consecutive visible bounds. For example,
                // visibility [no, yes, yes, no, yes] adds ranges (1, 2) and (4, 1).
                int instance = 0;
                while (instance < group.size()) {
                    while (instance < group.size()
                        && !boundsVisible(frustum, group.bounds().get(instance))) {
                        instance++;
                    }
                    int first = instance;
                    while (instance < group.size()
                        && boundsVisible(frustum, group.bounds().get(instance))) {
                        instance++;
                    }
                    if (instance > first) {
                        ranges.add(new ModelInstanceBuffers.Range(
                            group, surface, first, instance - first));
                    }
                }
            }
        }
        int drawn = 0;
        if (!simple.isEmpty()) {
            GL20.glUseProgram(opaqueProgram);
            drawn += buffers.drawBatch(simple, opaqueProgram);
        }
        if (!textured.isEmpty()) {
            GL20.glUseProgram(texturedProgram);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // The sampler uses unit 0, and the textured flag is 0 only for the untextured key 0.
            GL20.glUniform1i(GL20.glGetUniformLocation(texturedProgram, "tex"), 0);
            int mode = GL20.glGetUniformLocation(
                texturedProgram, "textured");
            try (var indirect = buffers.batch(texturedProgram, true)) {
                for (var surface : textured.entrySet()) {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, surface.getKey());
                    GL20.glUniform1i(
                        mode, surface.getKey() == 0 ? 0 : 1);
                    drawn += indirect.draw(surface.getValue());
                }
            }
        }
        // Moving group past the end keeps a later shadow call with this cursor from drawing
        // anything.
        cursor.done = true;
        cursor.group = groups.size();
        return drawn;
    }
    static int shadow(
        ModelInstances instances,
        ModelInstanceBuffers buffers,
        Cursor cursor,
        int opaqueProgram,
        int texturedProgram,
        FrustumIntersection frustum,
        FixtureShadow.Owner controller,
        MaterialEmission.Key source,
        long deadlineNanos,
        int maxVertices
    ) {
        return shadow(instances.groups(), buffers, cursor, opaqueProgram,
            texturedProgram, frustum, controller, source, deadlineNanos,
            maxVertices);
    }
    /**
     * Draws shadow casters from the cursor position until done, the vertex budget is spent or the
     * deadline passes, and returns the amount drawn. Each whole instance is charged vertices / 3
     * budget units, and a partial draw spends three vertices per unit. Calling again with the same
     * cursor continues exactly where it stopped.
     */
    static int shadow(
        List<ModelInstances.Group> groups,
        ModelInstanceBuffers buffers,
        Cursor cursor,
        int opaqueProgram,
        int texturedProgram,
        FrustumIntersection frustum,
        FixtureShadow.Owner controller,
        MaterialEmission.Key source,
        long deadlineNanos,
        int maxVertices
    ) {
        int drawn = 0;
        int probe = 0;
        while (cursor.group < groups.size()) {
            // Checked at every group start, so an exhausted budget stops before any GL work for
            // the next group.
            if (drawn >= maxVertices || System.nanoTime() >= deadlineNanos) {
                return drawn;
            }
            var group = groups.get(cursor.group);
            var opaque = group.template().mesh();
            if (!FixtureShadow.casts(group.owner(), controller)
                || !boundsVisible(frustum, group.extent())) {
                cursor.group++;
                cursor.surface = -1;
                cursor.vertex = 0;
                cursor.instance = 0;
                continue;
            }
            while (cursor.surface < group.surfaces().size()) {
                int surface = cursor.surface;
                var batch = surface < 0 ? null
                    : group.surfaces().get(surface);
                // Opaque mesh vertices take 9 floats and textured surface vertices 10, so these
                // give vertex counts.
                int vertices = surface < 0 ? opaque.opaque().length / 9
                    : batch.vertices().length / 10;
                boolean emitter = batch != null
                    && batch.texture() instanceof ModelTexture texture
                    && texture.emission != null;
                // Empty surfaces and the source's own emitters are skipped without changing the
                // budget.
                if (vertices == 0
                    || emitter && source != null && source.equals(group.control())) {
                    cursor.surface++;
                    cursor.vertex = 0;
                    cursor.instance = 0;
                    continue;
                }
                int program = surface < 0 ? opaqueProgram : texturedProgram;
                boolean bound = false;
                // The time check runs once every 32 probes to keep clock reads cheap; the vertex
                // budget is checked on every probe.
                while (cursor.instance < group.size()) {
                    // The clock is read once every 32 probes.
                    if (drawn >= maxVertices
                        || (probe++ & 31) == 0
                        && System.nanoTime() >= deadlineNanos) {
                        return drawn;
                    }
                    // Culled instances advance the cursor without any draw.
                    if (!boundsVisible(frustum, group.bounds().get(cursor.instance))) {
                        cursor.instance++;
                        cursor.vertex = 0;
                        continue;
                    }
                    // Program and texture are bound only when the first visible instance of this
                    // surface is found, so fully culled surfaces issue no GL calls.
                    if (!bound) {
                        GL20.glUseProgram(program);
                        if (batch != null) {
                            int texture = batch.texture() == null ? 0
                                : batch.texture().getID();
                            GL13.glActiveTexture(GL13.GL_TEXTURE0);
                            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
                            GL20.glUniform1i(
                                GL20.glGetUniformLocation(program, "tex"), 0);
                            GL20.glUniform1i(
                                GL20.glGetUniformLocation(program, "textured"),
                                texture == 0 ? 0 : 1);
                        }
                        bound = true;
                    }
                    // Whole instances are drawn in runs only from an instance start, and only
                    // while at least one full instance fits the remaining budget. For example, 300
                    // vertices cost 100 units, so 250 remaining units allow at most 2 instances.
                    if (cursor.vertex == 0 && vertices / 3 <= maxVertices - drawn) {
                        int first = cursor.instance;
                        // The run is capped by the instances that fit, then cut short at the first
                        // culled instance or an expired clock check.
                        int count = Math.min(group.size() - first,
                            (maxVertices - drawn) / (vertices / 3));
                        cursor.instance++;
                        while (cursor.instance - first < count
                            && boundsVisible(frustum, group.bounds().get(cursor.instance))
                            && ((probe++ & 31) != 0
                                || System.nanoTime() < deadlineNanos)) {
                            cursor.instance++;
                        }
                        drawn += buffers.draw(
                            group, surface, program, first, cursor.instance - first);
                        continue;
                    }
                    // The remaining budget is multiplied in long so a large budget times three
                    // cannot overflow int; the count is then capped to the vertices left in this
                    // instance.
                    int count = Math.min(vertices - cursor.vertex,
                        (int) Math.min(Integer.MAX_VALUE,
                            (maxVertices - drawn) * 3L));
                    // Rounded down to whole triangles. For example, 50 units allow 150 vertices,
                    // while a cap of 152 becomes 150.
                    count -= count % 3;
                    // No room for even one triangle: return now and resume at this same vertex
                    // next time.
                    if (count == 0) {
                        return drawn;
                    }
                    drawn += buffers.draw(group, surface, program,
                        cursor.instance, 1, cursor.vertex, count);
                    cursor.vertex += count;
                    // Only a finished instance moves the cursor to the next one; otherwise the
                    // next call continues inside it.
                    if (cursor.vertex == vertices) {
                        cursor.instance++;
                        cursor.vertex = 0;
                    }
                }
                // Leaving the surface loop resets instance and vertex, so the next surface starts
                // clean.
                cursor.surface++;
                cursor.vertex = 0;
                cursor.instance = 0;
            }
            // The group is finished; instance and vertex are already zero from the surface loop.
            cursor.group++;
            cursor.surface = -1;
        }
        cursor.done = true;
        return drawn;
    }

    /**
     * Null bounds are never visible, and a null frustum disables culling.
     */
    private static boolean boundsVisible(FrustumIntersection frustum, MeshBounds bounds) {
        return bounds != null && (frustum == null
            || frustum.testAab(bounds.x0(), bounds.y0(), bounds.z0(),
                bounds.x1(), bounds.y1(), bounds.z1()));
    }

    /**
     * Textures used by the current metadata and whether all were ready.
     */
    private boolean sourceTexturesReady;
    private Collection<ModelTexture> readyTextures = Set.of();

    /**
     * Shared material key that merges solid depth surfaces.
     */
    private static final Object SOLID_DEPTH_KEY = new Object();
    private long solidDepthFlushes;
    private long texturedDepthFlushes;

    /**
     * Bumped whenever the group or material metadata or the bound instances change;
     * prepassedColorSafe rescans when this moves.
     */
    private long metadataChanges;
    private long metadataBuilds;

    private long metadataSourcesReused;
    private long metadataGroupsBuilt;
    private long metadataGroupsReused;
    private long metadataNanos;
    private long metadataSamples;
    private long metadataAllocBytes;
    private long allocSamples;

    private long materialStateCalls;
    private long materialStateSkips;
    private long selectionEpoch;

    private long materialFilterBuilds;
    private long incrementalFilterReuses;
    private long incrementalFilterBuilds;

    private long subsetAdoptions;
    private long incrementalDraws;
    private long drawAdoptions;
    private long drawOwnerAdoptions;
    private long drawUnready;
    private long drawMissing;
    private long drawMismatch;
    private long poseOwnerAdoptions;
    private long poseOwnerMembers;
    private long colorUses;
    private long colorFallbacks;
    private long orderUses;
    private long readyProofs;
    private long colorMissing;
    private long colorUnready;
    private long colorForeign;
    private long colorMismatch;

    private long preparedGroups;
    private long skippedResetGroups;
    /**
     * Whether ground may capture and replay plans this frame; prepare turns it on only with cached
     * depth ranges and multi-draw support.
     */
    private boolean commandPlans;
    /**
     * The total bytes allowed across all retained plans and their proofs.
     */
    private static final int PLAN_BUDGET = 16 * 1024 * 1024;
    private int planBytes;
    /**
     * The availabilityChanges value the current plans belong to; -1 forces the next ground to
     * clear plans and record the epoch.
     */
    private long planEpochSeen = -1L;
    /**
     * Moved by texture availability, input or mode changes, or toggling plans; a plan replays only
     * while its stored epoch equals this.
     */
    private long availabilityChanges;
    private long availabilityRevisionSeen = -1L;
    /**
     * Moved when the color selection revision changes or depth ranges are not retained; a plan
     * whose checkedView differs must prove its ranges again before replay.
     */
    private long viewChanges;
    private long colorRevisionSeen = -1L;
    private long planHits;
    private long planBuilds;
    private long rangePlanChecks;
    private long rangePlanRejects;
    private long rangePlanHits;
    /**
     * Reused as the selection buffer when retained materials or cached filters hold on to it;
     * prepare clears it whenever camera lists reset.
     */
    private final ArrayList<Group> scratchGroups = new ArrayList<>();

    /**
     * Drops plans from every material list, including filtered copies, so planBytes can restart
     * from zero without double counting.
     */
    private void clearPlans() {
        for (var groups : Arrays.asList(opaqueMaterials, depthMaterials, cameraOpaque, cameraDepth,
            filteredOpaque, filteredDepth)) {
            if (groups == null) {
                continue;
            }
            for (var group : groups) {
                group.plans = null;
                if (group.filtered != null) {
                    group.filtered.plans = null;
                }
            }
        }
        planBytes = 0;
        planEpochSeen = -1L;
    }

    /**
     * Tracks only while plans are enabled: a moved color revision invalidates plan proofs through
     * viewChanges, and a moved texture availability invalidates plans through availabilityChanges.
     */
    private void updateViewRevisions() {
        if (!commandPlans) {
            return;
        }
        long materials = ModelTexture.availabilityRevision();
        long colors = visibility == null ? Long.MIN_VALUE
            : visibility.colorSelectionRevision();
        if (colors != colorRevisionSeen) {
            viewChanges++;
        }
        if (materials != availabilityRevisionSeen) {
            availabilityRevisionSeen = materials;
            availabilityChanges++;
        }
        colorRevisionSeen = colors;
    }

    /**
     * Counters for the worker color layout path and the lazy resets, appended to diagnostics.
     */
    private String workerColorDiagnostics() {
        return " modelWorkerColorMissing=" + colorMissing
            + " modelWorkerColorUnready=" + colorUnready
            + " modelWorkerColorForeign=" + colorForeign
            + " modelWorkerColorMismatch=" + colorMismatch
            + " modelWorkerColorUses=" + colorUses
            + " modelWorkerColorFallbacks=" + colorFallbacks
            + " modelWorkerOrderUses=" + orderUses
            + " modelWorkerReadyProofs=" + readyProofs
            + " modelMetadataInputChecks=" + textureReadyChecks
            + " modelMetadataInputProofHits=" + textureReadyHits
            + " modelLazyRangeResets=" + rangeResets
            + " modelLazyColorResets=" + colorResets
            + " modelLazyCellResets=" + cellResets
            + " modelLazyMaterialResets=" + materialResets;
    }

    private String poseOwnerDiagnostics() {
        return " modelWorkerDrawPoseOwnerAdoptions=" + poseOwnerAdoptions
            + " modelWorkerDrawPoseOwnerMembers=" + poseOwnerMembers
            + " modelSourceSections=" + currentInstances.sections().size()
            + " modelSectionChecks=" + sectionChecks
            + " modelSectionInsideGroups=" + sectionInsideGroups
            + " modelSectionOutsideGroups=" + sectionOutsideGroups;
    }

    private String poseDeltaDiagnostics() {
        return " modelPoseDeltaRestorations=" + poseDeltaRestorations
            + " modelPoseDeltaMetadataReuses=" + poseDeltaMetadataReuses
            + " modelPoseDeltaMetadataMembers=" + poseDeltaMetadataMembers
            + " modelWorkerSubsetAdoptions=" + subsetAdoptions
            + " modelWorkerSubsetTransitions=" + incrementalDraws
            + " modelWorkerDrawAdoptions=" + drawAdoptions
            + " modelWorkerDrawOwnerAdoptions=" + drawOwnerAdoptions
            + " modelWorkerDrawUnready=" + drawUnready
            + " modelWorkerDrawMissing=" + drawMissing
            + " modelWorkerDrawMismatch=" + drawMismatch
            + " modelPreparedGroups=" + preparedGroups
            + " modelSkippedResetGroups=" + skippedResetGroups
            + " modelMaterialPlanBytes=" + planBytes
            + " modelMaterialPlanHits=" + planHits
            + " modelMaterialPlanBuilds=" + planBuilds
            + " modelIncrementalFilterReuses=" + incrementalFilterReuses
            + " modelIncrementalFilterBuilds=" + incrementalFilterBuilds
            + " modelRangePlanChecks=" + rangePlanChecks
            + " modelRangePlanRejects=" + rangePlanRejects
            + " modelRangePlanHits=" + rangePlanHits;
    }

    /**
     * One line of counters; metadata time and allocation print N/A until at least one sample was
     * taken.
     */
    String diagnostics() {
        return " modelCpuSelection=true"
            + " modelContainedDepthCellChecks=" + containedDepthCellChecks
            + " modelContainedDepthMapBuilds=" + containedDepthMapBuilds
            + " modelContainedDepthRanges=" + containedDepthRanges
            + " modelContainedDepthInstances=" + containedDepthInstances
            + " modelPlaneStarts=" + planeStarts
            + " modelPlaneRejects=" + planeRejects
            + " modelSingleBoundsTests=" + singleBoundsTests
            + " modelClassifiedBoundsTests=" + classifiedBoundsTests
            + " modelSingleBoundsEligible=" + singleBoundsEligible
            + " modelColorDepthRangeReuses=" + colorDepthRangeReuses
            + " modelMetadataChanges=" + metadataChanges
            + " modelMetadataBuilds=" + metadataBuilds
            + " modelMetadataSourcesReused=" + metadataSourcesReused
            + " modelMetadataGroupsBuilt=" + metadataGroupsBuilt
            + " modelMetadataGroupsReused=" + metadataGroupsReused
            + " modelMetadataUs=" + (metadataSamples == 0L ? "N/A" : metadataNanos / 1_000L)
            + " modelMetadataAllocBytes=" + (allocSamples == 0L ? "N/A" : metadataAllocBytes)
            + " modelCellMappingReads=" + cellMappingReads
            + " modelCellMappingReuses=" + cellMappingReuses
            + " modelCellInsideProofs=" + cellInsideProofs
            + " modelCellOutsideProofs=" + cellOutsideProofs
            + " modelMaterialStateCalls=" + materialStateCalls
            + " modelMaterialStateSkips=" + materialStateSkips
            + " modelDepthRangeHits=" + depthRangeHits
            + " modelDepthRangeBuilds=" + depthRangeBuilds
            + " modelCameraGroups=" + (cameraGroups == null ? groups.size()
                : cameraGroups.size()) + " modelAllGroups=" + groups.size()
            + " modelCameraMaterials=" + (cameraOpaque == null ? opaqueMaterials.size()
                : cameraOpaque.size()) + " modelAllMaterials=" + opaqueMaterials.size()
            + " modelFilteredCache=" + cachedFilters
            + " modelFilteredReuses=" + filteredReuses
            + " modelSolidDepth=" + solidDepth
            + " modelSolidDepthGroups=" + depthMaterials.stream().filter(group -> group.solid).count()
            + " modelSolidDepthFlushes=" + solidDepthFlushes
            + " modelTexturedDepthFlushes=" + texturedDepthFlushes
            + " modelRetainedMaterials=" + retainedMaterials
            + " modelMaterialFilterBuilds=" + materialFilterBuilds
            + " modelCameraTree=" + cameraTree
            + " modelCameraNodes=" + cameraNodes
            + " modelCameraSelectUs=" + (cameraSelectNanos / 1_000L)
            + poseDeltaDiagnostics()
            + poseOwnerDiagnostics()
            + ModelInstanceShadows.diagnostics()
            + workerColorDiagnostics()
            + OpeningFrames.diagnostics()
            + ModelInstances.textureDiagnostics();
    }

    /**
     * Binds one owner for the frame.
     */
    void prepare(ModelInstances instances) {
        // Long.MIN_VALUE as token turns off cached depth ranges, and with them camera selection
        // and plans, for this frame.
        prepare(instances, Long.MIN_VALUE);
    }
    /**
     * Runs once per frame before opaque or ground. It settles the frame's mode flags, moves the
     * revisions that lazily reset group state, decides which camera and range caches survive, and
     * updates metadata if the instances or solid mode changed.
     */
    void prepare(ModelInstances instances, long token) {
        // Depth ranges are cached only for batched drawing with a real token and without hidden
        // authored placements.
        cachedDepthRanges = depthRangeCacheAllowed
            && ScenarioRendering.cachedDepthRanges()
            && batchingEnabled() && !visibilityFlag && token != Long.MIN_VALUE;
        boolean nextCameraTree = (cameraTreeAllowed
            || ScenarioRendering.treeCameraSelection())
            && instances.shadows().cameraTreeSafe();
        boolean nextMaterials = ScenarioRendering.retainedModelMaterials();
        boolean nextSolidDepth = ScenarioRendering.solidModelDepth();
        boolean nextFilters = ScenarioRendering.cachedModelFilters();
        // Turning the filter cache off drops its stored lists at once.
        if (!nextFilters && filteredGroups != null) {
            clearFilteredCaches();
        }
        // Per-frame counters start again from zero.
        materialStateCalls = 0L;
        materialStateSkips = 0L;
        solidDepthFlushes = 0L;
        texturedDepthFlushes = 0L;
        // Contained depth and coarse cells must be enabled anew each frame through
        // containedDepthProof and cellProof after this call.
        containedDepthActive = false;
        containedDepthToken = null;
        coarseCells = false;
        boolean cellsEnabled = ScenarioRendering.retainedModelCells();
        // The selection token is tracked only with retained cells, a visibility and at least one
        // group.
        Object nextToken = cellsEnabled && visibility != null
            && !instances.groups().isEmpty()
            ? visibility.modelSelectionToken() : null;
        // True when both the token and the visibility object are the ones seen last frame, so cell
        // mappings may stay.
        boolean sameCells = nextToken != null && nextToken == selectionToken
            && visibility == selectionVisibility;
        // Any token change, including to or from null, forces a cell reset while cells are
        // enabled.
        boolean cellReset = cellsEnabled && nextToken != selectionToken;
        selectionToken = nextToken;
        selectionVisibility = nextToken == null ? null : visibility;
        // Depth ranges and camera lists survive only when caching is on and instances, visibility,
        // token and every mode flag equal last frame's; these comparisons read the old fields
        // before they are overwritten below.
        boolean retainedDepth = cachedDepthRanges
            && currentInstances == instances
            && depthRangeVisibility == visibility && depthRangeKey == token
            && cameraTree == nextCameraTree
            && retainedMaterials == nextMaterials
            && solidDepth == nextSolidDepth && cachedFilters == nextFilters;
        // Color and material state are always redone each frame; ranges are kept only when depth
        // is retained.
        stateStamp++;
        colorRevision++;
        materialRevision++;
        if (!retainedDepth) {
            rangeRevision++;
        }
        // Cells reset when depth is not retained unless the same cells apply, or whenever the
        // token changed.
        if (!retainedDepth && !sameCells || cellReset) {
            cellRevision++;
        }
        // Plans need cached depth ranges and multi-draw support.
        boolean nextDrawQueries = cachedDepthRanges
            && GraphicsCapabilities.current().multiDraw();
        if (!retainedDepth) {
            viewChanges++;
        }
        // Turning plans off drops them and their byte count.
        if (commandPlans && !nextDrawQueries) {
            clearPlans();
        }
        // Any input change invalidates every stored plan through availabilityChanges.
        boolean inputsChanged = currentInstances != instances
            || cameraTree != nextCameraTree
            || retainedMaterials != nextMaterials
            || solidDepth != nextSolidDepth
            || cachedFilters != nextFilters;
        if (inputsChanged || nextDrawQueries != commandPlans) {
            availabilityChanges++;
        }
        commandPlans = nextDrawQueries;
        updateViewRevisions();
        retainedMaterials = nextMaterials;
        cachedFilters = nextFilters;
        cameraTree = nextCameraTree;
        // Camera lists are rebuilt by the next selectVisible unless depth ranges were retained.
        if (!retainedDepth) {
            cameraGroups = null;
            cameraOpaque = null;
            cameraDepth = null;
            scratchGroups.clear();
        }
        depthRangeVisibility = cachedDepthRanges ? visibility : null;
        depthRangeKey = cachedDepthRanges ? token : Long.MIN_VALUE;
        // solidDepth still holds last frame's mode here; updateSources writes the new one.
        if (currentInstances != instances
            || solidDepth != nextSolidDepth) {
            updateSources(instances, nextSolidDepth);
        }
        // Paired with the decrement in refreshGroup; see the counter's note there.
        skippedResetGroups += groups.size();
    }

    /**
     * True when every group keeps its source.
     */
    private boolean sameGroupSources(ModelInstances instances) {
        var previous = currentInstances.groups();
        if (previous == instances.groups()) {
            return true;
        }
        if (groups.size() != instances.groups().size()) {
            return false;
        }
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).source != instances.groups().get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies a checked transferred worker subset.
     */
    private boolean applyIncrementalDraws(
        ModelInstances instances,
        boolean nextSolidDepth
    ) {
        var previous = currentInstances.workerRoot();
        var next = instances.workerRoot();
        // Needs the same worker root, strictly fewer groups, the same solid mode, and metadata
        // built with ready textures.
        if (previous != next || groups.size() <= instances.groups().size()
            || solidDepth != nextSolidDepth || !sourceTexturesReady) {
            return false;
        }
        if (!texturesReady(instances.textures())) {
            return false;
        }
        // Merge-walks both slot lists, which both must ascend; each new slot must exist in the
        // current list with a structurally matching source.
        int cursor = 0;
        for (int i = 0; i < instances.groups().size(); i++) {
            int slot = instances.workerSlot(i);
            while (cursor < groups.size()
                && currentInstances.workerSlot(cursor) < slot) {
                cursor++;
            }
            if (cursor == groups.size()
                || currentInstances.workerSlot(cursor) != slot
                || !sameSource(groups.get(cursor),
                    instances.groups().get(i))) {
                return false;
            }
            cursor++;
        }
        // Filter caches refer to the material lists about to be replaced.
        clearFilteredCaches();
        // Marks every wrapper dead first; keepLiveEntries and mergeMaterialGroups then drop those
        // not revived below.
        for (var group : groups) {
            group.order = -1;
            group.materials.clear();
        }
        var active = new ArrayList<Group>(instances.groups().size());
        cursor = 0;
        singleBoundsEligible = 0;
        for (int i = 0; i < instances.groups().size(); i++) {
            int slot = instances.workerSlot(i);
            // No bounds check is needed here, since the first pass proved every slot exists.
            while (currentInstances.workerSlot(cursor) < slot) {
                cursor++;
            }
            var group = groups.get(cursor++);
            rebindGroup(group, instances.groups().get(i));
            group.order = i;
            active.add(group);
            if (group.singleBound) {
                singleBoundsEligible++;
            }
        }
        // Entries and materials are pruned in place of regrouping, so surviving material groups
        // keep their plans and filtered copies.
        groups = List.copyOf(active);
        surfaceEntries = keepLiveEntries(surfaceEntries);
        opaqueMaterials = mergeMaterialGroups(opaqueMaterials);
        depthMaterials = mergeMaterialGroups(depthMaterials);
        attachMaterials(opaqueMaterials);
        attachMaterials(depthMaterials);
        currentInstances = instances;
        readyTextures = instances.textures();
        sourceTexturesReady = true;
        metadataChanges++;
        metadataBuilds++;
        incrementalDraws++;
        return true;
    }

    /**
     * Reuses wrappers position by position when each changed source still matches structurally.
     * All positions are checked before any wrapper changes, so a failure leaves every wrapper
     * untouched.
     */
    private boolean tryReuseSources(ModelInstances instances) {
        if (groups.size() != instances.groups().size()) {
            return false;
        }
        for (int i = 0; i < groups.size(); i++) {
            var renderer = groups.get(i);
            var source = renderer.source;
            var next = instances.groups().get(i);
            if (source == next) {
                continue;
            }
            boolean singleBound = next.size() == 1
                && next.extent() == next.bounds().getFirst();
            if (source.template() != next.template()
                || !Objects.equals(source.control(), next.control())
                || !Objects.equals(source.owner(), next.owner())
                || source.size() != next.size()
                || source.surfaces() != next.surfaces()
                || singleBound != renderer.singleBound) {
                return false;
            }
        }
        // Same resets as rebindGroup, applied only to positions whose source object changed.
        for (int i = 0; i < groups.size(); i++) {
            var renderer = groups.get(i);
            var next = instances.groups().get(i);
            if (renderer.source == next) {
                continue;
            }
            renderer.source = next;
            renderer.opaqueCommand = null;
            for (var surface : renderer.surfaces) {
                surface.command = null;
            }
            renderer.selectionReady = false;
            renderer.depthCells = null;
            renderer.depthMapping = null;
            renderer.cells = null;
            renderer.cellEpoch = 0L;
            renderer.materialsReady = false;
            renderer.materialEpoch = 0L;
        }
        return true;
    }

    /**
     * Rebinds only the groups changed by pose deltas.
     */
    private boolean tryPoseDeltaReuse(ModelInstances instances) {
        if (groups.size() != instances.groups().size()) {
            return false;
        }
        var delta = instances.poseDelta();
        var current = currentInstances.poseDelta();
        BitSet changed;
        // New instances without a delta are accepted only as a return to the base of the current
        // delta, so the groups to rebind are those that delta changed.
        if (delta == null) {
            if (current == null || current.base() != instances) {
                return false;
            }
            changed = current.copy();
        } else {
            if (currentInstances != delta.base()
                && (current == null || current.base() != delta.base())) {
                return false;
            }
            changed = delta.copy();
            if (current != null) {
                changed.or(current.copy());
            }
        }
        // Timing starts after the base checks; a failed match below returns without recording a
        // telemetry part.
        long start = Telemetry.start();
        long cpuStart = Telemetry.cpuNanos();
        for (var index = changed.nextSetBit(0); index >= 0;
             index = changed.nextSetBit(index + 1)) {
            if (!sameSource(groups.get(index),
                instances.groups().get(index))) {
                return false;
            }
        }
        // Validation above passed for every marked index, so rebinding cannot stop halfway.
        for (var index = changed.nextSetBit(0); index >= 0;
             index = changed.nextSetBit(index + 1)) {
            rebindGroup(groups.get(index), instances.groups().get(index));
        }
        if (delta == null) {
            poseDeltaRestorations++;
        }
        poseDeltaMetadataReuses++;
        poseDeltaMetadataMembers += changed.cardinality();
        Telemetry.part(Telemetry.Stage.MODEL_POSE_REUSE,
            start, cpuStart, -1);
        return true;
    }
    private long poseDeltaMetadataReuses;
    private long poseDeltaMetadataMembers;
    private long poseDeltaRestorations;

    /**
     * Caches readiness per texture collection and availability revision.
     */
    private boolean texturesReady(Collection<ModelTexture> textures) {
        long revision = ModelTexture.availabilityRevision();
        if (textures == this.readyCacheTextures
            && revision == this.readyCacheRevision) {
            textureReadyHits++;
            return this.readyCacheResult;
        }
        boolean ready = true;
        for (var texture : textures) {
            textureReadyChecks++;
            if (!texture.isReady()) {
                ready = false;
                break;
            }
        }
        // The result is cached only if the revision did not move during the scan, so an answer
        // computed while availability changed is not stored under the old revision.
        if (revision == ModelTexture.availabilityRevision()) {
            this.readyCacheTextures = textures;
            this.readyCacheRevision = revision;
            this.readyCacheResult = ready;
        }
        return ready;
    }
    private Collection<ModelTexture> readyCacheTextures;
    private long readyCacheRevision;
    private long textureReadyChecks;
    private long textureReadyHits;
    private boolean readyCacheResult;

    /**
     * An empty texture set is replaced by Set.of(), and readiness is recorded for later
     * incremental adoption.
     */
    private void updateTextures(ModelInstances instances) {
        readyTextures = instances.textures().isEmpty() ? Set.of() : instances.textures();
        sourceTexturesReady = texturesAvailable();
    }
    private boolean texturesAvailable() {
        return texturesReady(readyTextures);
    }

    /**
     * Reuses or rebuilds group and material metadata for new instances.
     */
    private void updateSources(
        ModelInstances instances,
        boolean nextSolidDepth
    ) {
        long start = Telemetry.start();
        long cpuStart = Telemetry.cpuNanos();
        long allocationStart = Telemetry.allocatedBytes();
        try {
            // Either adoption sets the instances, materials and texture state itself, so nothing
            // below runs.
            if (applyIncrementalDraws(instances, nextSolidDepth)
                || applyWorkerDraws(instances, nextSolidDepth)) {
                return;
            }
            // Reuse is tried in order: the same object, a pose delta, identical sources, then a
            // structural match; evaluation stops at the first that succeeds.
            boolean sourceReuse = ScenarioRendering.retainedModelSources();
            boolean retained = sourceReuse
                && (currentInstances == instances
                    || tryPoseDeltaReuse(instances)
                    || sameGroupSources(instances)
                    || tryReuseSources(instances));
            // Retained wrappers still need new materials if textures were not ready before or are
            // not ready now, since unready textures are keyed differently in groupMaterialsStream.
            boolean rebuild = !retained || !sourceTexturesReady || !texturesAvailable()
                || solidDepth != nextSolidDepth;
            // Only a new instances object changes wrappers; a solid-mode change alone skips this
            // block but still rebuilds materials.
            if (currentInstances != instances) {
                metadataChanges++;
                if (retained) {
                    metadataSourcesReused++;
                    metadataGroupsReused += groups.size();
                } else {
                    // With delta sources, wrappers of unchanged source objects are carried into
                    // the new list, keeping their caches.
                    Map<ModelInstances.Group, Group> previous =
                        ScenarioRendering.deltaModelSources()
                            ? new IdentityHashMap<>() : null;
                    if (previous != null) {
                        for (var group : groups) {
                            group.sourceReused = false;
                            previous.put(group.source, group);
                        }
                    }
                    var built = new ArrayList<Group>(instances.groups().size());
                    singleBoundsEligible = 0;
                    for (var source : instances.groups()) {
                        // Removing from the map lets each old wrapper be reused at most once, even
                        // if a source appears twice.
                        var group = previous == null
                            ? null : previous.remove(source);
                        if (group == null) {
                            group = new Group(source);
                            metadataGroupsBuilt++;
                        } else {
                            group.sourceReused = true;
                            metadataGroupsReused++;
                        }
                        group.order = built.size();
                        built.add(group);
                        if (group.singleBound) {
                            singleBoundsEligible++;
                        }
                    }
                    groups = List.copyOf(built);
                    // Entries start in group-then-surface order before orderEntries applies the
                    // layout or the layer sort.
                    var ordered = new ArrayList<SurfaceEntry>();
                    for (var group : groups) {
                        for (int surface = 0;
                             surface < group.surfaces.length;
                             surface++) {
                            ordered.add(new SurfaceEntry(group, surface));
                        }
                    }
                    surfaceEntries = orderEntries(instances, ordered);
                }
            }
            currentInstances = instances;
            solidDepth = nextSolidDepth;
            if (!rebuild) {
                return;
            }
            // Every path that reaches here rebuilds materials on this thread, and the event
            // records the worker's draw status for that case.
            ScenarioDiagnostics.event("worker-draw-fallback",
                "groups=" + instances.groups().size()
                    + " " + instances.workerDrawStatus());
            metadataBuilds++;
            // Rebuild filter dependencies from the new group identities.
            clearFilteredCaches();
            for (var group : groups) {
                group.materials.clear();
            }
            // The worker color layout is used only when it matches the entry count and every
            // texture is ready; otherwise, color materials are grouped here.
            if (workerColorReady(instances)) {
                opaqueMaterials = buildLayoutMaterials(instances.colorLayout());
            } else {
                colorFallbacks++;
                opaqueMaterials = groupMaterialsStream(surfaceEntries, false, false);
            }
            // Depth materials are always grouped here, with the solid rule following the new mode.
            depthMaterials = groupMaterialsStream(surfaceEntries, true, nextSolidDepth);
            // Without source reuse, readiness is not recorded, which also keeps
            // applyIncrementalDraws from running on the next change.
            if (!sourceReuse) {
                readyTextures = Set.of();
                sourceTexturesReady = false;
                return;
            }
            updateTextures(instances);
        } finally {
            // A zero start means no timing sample was taken.
            if (start != 0L) {
                metadataNanos += System.nanoTime() - start;
                metadataSamples++;
            }
            long allocationEnd = Telemetry.allocatedBytes();
            // Allocation is counted only when the counter is available and did not go backwards.
            if (allocationStart >= 0L && allocationEnd >= allocationStart) {
                metadataAllocBytes += allocationEnd - allocationStart;
                allocSamples++;
            }
            Telemetry.part(Telemetry.Stage.MODEL_METADATA,
                start, cpuStart, -1);
        }
    }

    /**
     * Groups entries by material key and attaches each group to its members.
     */
    private static List<MaterialGroup> groupMaterialsStream(
        List<SurfaceEntry> entries, boolean depthOnly, boolean solidRule
    ) {
        var grouped = new ArrayList<List<SurfaceEntry>>();
        var current = new LinkedHashMap<MaterialKey, List<SurfaceEntry>>();
        int layer = Integer.MIN_VALUE;
        var solid = new IdentityHashMap<Ground.Batch, Boolean>();
        for (var entry : entries) {
            var batch = entry.group.source.surfaces().get(entry.index);
            if (layer != batch.layer()) {
                current.clear();
                layer = batch.layer();
            }
            if (batch.kind() == 1 || batch.kind() == 4 || batch.kind() == 8) {
                grouped.add(List.of(entry));
                continue;
            }
            Object texture = batch.texture();
            // An unready model texture keys by its own object, so it merges only with entries
            // using that same texture.
            if (texture instanceof ModelTexture modelTexture && modelTexture.isReady()) {
                texture = depthOnly ? modelTexture.depthStorage() : modelTexture.colorKey();
            }
            // Eligibility is cached per batch identity, as in groupMaterials.
            if (depthOnly && solidRule && solid.computeIfAbsent(batch,
                ModelInstanceDraws::solidDepthEligible)) {
                texture = SOLID_DEPTH_KEY;
            }
            var key = new MaterialKey(texture, batch.layer(), batch.kind());
            var group = current.get(key);
            if (group == null) {
                group = new ArrayList<>();
                current.put(key, group);
                grouped.add(group);
            }
            group.add(entry);
        }
        return grouped.stream().map(members -> {
            var group = new MaterialGroup(members.toArray(SurfaceEntry[]::new),
                depthOnly && solidRule && solid.getOrDefault(
                members.getFirst().group.source.surfaces()
                        .get(members.getFirst().index), false));
            for (var entry : group.entries) {
                entry.group.materials.add(group);
            }
            return group;
        }).toList();
    }

    /**
     * Solid depth needs an eligible surface, an opaque model texture and well-formed vertices.
     */
    static boolean solidDepthEligible(Ground.Batch batch) {
        return depthSelection(batch, 3)
            && batch.texture() instanceof ModelTexture modelTexture
            && modelTexture.opaquePixels()
            && hasValidVertices(batch, modelTexture);
    }

    /**
     * Accepts only whole triangles of 10-float vertices with finite values. For each vertex, the
     * ninth-index float modulo 10 must equal the batch kind, and floats 3 and 4 must stay within
     * ±65536. When float 8 is non-negative, floats 5 to 8 must lie in [0, 1] and span at least 2
     * texels in each direction.
     */
    private static boolean hasValidVertices(
        Ground.Batch batch,
        ModelTexture texture
    ) {
        float[] vertices = batch.vertices();
        // 30 floats make one triangle of three 10-float vertices, so any other length is rejected.
        if (vertices.length == 0 || vertices.length % 30 != 0) {
            return false;
        }
        for (int i = 0; i < vertices.length; i += 10) {
            for (int j = 0; j < 10; j++) {
                if (!Float.isFinite(vertices[i + j])) {
                    return false;
                }
            }
            // For example, 2003.0 % 10 is 3.0, which passes only for kind 3.
            if (vertices[i + 9] % 10.0f != batch.kind()) {
                return false;
            }
            if (Math.abs(vertices[i + 3]) > 65536.0f
                || Math.abs(vertices[i + 4]) > 65536.0f) {
                return false;
            }
            // For example, with a width of 256, a span of 0.1 to 0.105 covers 1.28 texels, which
            // is under 2, so the batch is rejected.
            if (vertices[i + 8] >= 0.0f
                && !(vertices[i + 5] >= 0.0f
                    && vertices[i + 6] >= 0.0f
                    && vertices[i + 7] <= 1.0f
                    && vertices[i + 8] <= 1.0f
                    && (vertices[i + 7] - vertices[i + 5])
                        * texture.getWidth() >= 2.0f
                    && (vertices[i + 8] - vertices[i + 6])
                        * texture.getHeight() >= 2.0f)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the worker layout's order when its entry count matches. Otherwise, it sorts the given
     * list in place by layer; the sort is stable, so group and surface order hold within each
     * layer.
     */
    private List<SurfaceEntry> orderEntries(
        ModelInstances instances,
        List<SurfaceEntry> entries
    ) {
        var layout = instances.colorLayout();
        if (layout != null && layout.entries() == entries.size()) {
            var ordered = new ArrayList<SurfaceEntry>(entries.size());
            for (int i = 0; i < entries.size(); i++) {
                ordered.add(entries.get(layout.original(i)));
            }
            orderUses++;
            return List.copyOf(ordered);
        }
        entries.sort(Comparator.comparingInt(entry ->
            entry.group.source.surfaces()
                .get(entry.index).layer()));
        return List.copyOf(entries);
    }

    /**
     * Each failed condition bumps its own counter, and the first failure ends the check.
     */
    private boolean workerColorReady(ModelInstances instances) {
        var layout = instances.colorLayout();
        if (layout == null) {
            colorMissing++;
            return false;
        }
        if (!layout.colorSupported()) {
            colorForeign++;
            return false;
        }
        if (layout.entries() != surfaceEntries.size()) {
            colorMismatch++;
            return false;
        }
        for (var texture : instances.textures()) {
            readyProofs++;
            if (!texture.isReady()) {
                colorUnready++;
                return false;
            }
        }
        return true;
    }

    /**
     * Each layout row becomes one non-solid material attached to its member groups; row entries
     * index into the current surfaceEntries order.
     */
    private List<MaterialGroup> buildLayoutMaterials(
        ModelMaterialLayout layout
    ) {
        var groups = new ArrayList<MaterialGroup>(layout.rows());
        for (int row = 0; row < layout.rows(); row++) {
            var entries = new SurfaceEntry[layout.size(row)];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = surfaceEntries.get(layout.entry(row, i));
            }
            var group = new MaterialGroup(entries, false);
            for (var entry : entries) {
                entry.group.materials.add(group);
            }
            groups.add(group);
        }
        colorUses++;
        return List.copyOf(groups);
    }

    private static boolean batchingEnabled() {
        return batchingAllowed && ScenarioRendering.batchedModels();
    }

    /**
     * Refreshes first, so a material revision bump clears materialsReady, then fills every
     * surface's texture ID and bindings once per material revision.
     */
    private void prepareSurfaces(Group group) {
        refreshGroup(group);
        if (group.materialsReady) {
            return;
        }
        for (int i = 0; i < group.surfaces.length; i++) {
            var texture = group.source.surfaces().get(i).texture();
            var surface = group.surfaces[i];
            surface.texture = texture == null ? 0 : texture.getID();
            MaterialEmission.prepare(surface.emission, texture);
            MaterialSurface.prepare(surface.material, texture);
        }
        group.materialsReady = true;
    }

    /**
     * The proof lists, for each entry in order, its range count followed by that many ints of the
     * selection. For example, [2, 0, 5, 0] means entry one draws placements 0 to 4 and entry two
     * draws nothing. The plan matches only if the current ranges reproduce the proof exactly and
     * use all of it.
     */
    private boolean planMatches(
        MaterialPlan plan,
        MaterialGroup group,
        FrustumIntersection frustum,
        boolean depth
    ) {
        if (plan.proof == null) {
            return false;
        }
        int cursor = 0;
        for (var entry : group.entries) {
            var source = entry.group;
            int count = countSelectedRanges(source, frustum, depth);
            // A shorter proof or a different count means the selection changed since capture.
            if (cursor >= plan.proof.length
                || plan.proof[cursor++] != count) {
                return false;
            }
            if (count == 0) {
                continue;
            }
            var selection = source.selected(depth);
            // Guards against reading past the proof when a count is larger than what remains.
            if (count > plan.proof.length - cursor) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                if (plan.proof[cursor++] != selection[i]) {
                    return false;
                }
            }
        }
        return cursor == plan.proof.length;
    }

    /**
     * Returns null when the proof would not fit the given bytes, counted as four bytes per int.
     */
    private int[] buildRangePlan(
        MaterialGroup group,
        FrustumIntersection frustum,
        boolean depth,
        int bytes
    ) {
        long total = 0L;
        for (var entry : group.entries) {
            total += 1L + countSelectedRanges(entry.group, frustum, depth);
            // Checked after each entry, so the total stops growing early. For example, with 40
            // bytes (10 ints) and counts 2, 4, 2, the totals are 3, 8 and 11, and the third fails.
            if (total > bytes / 4) {
                return null;
            }
        }
        var proof = new int[(int) total];
        int cursor = 0;
        for (var entry : group.entries) {
            var source = entry.group;
            int count = countSelectedRanges(source, frustum, depth);
            proof[cursor++] = count;
            if (count > 0) {
                System.arraycopy(source.selected(depth), 0, proof, cursor, count);
                cursor += count;
            }
        }
        return proof;
    }

    /**
     * Invalidates color selections when the camera or its color revision changes.
     */
    private void updateSelectionRevision() {
        if (!ScenarioRendering.currentFrameQueries()) {
            return;
        }
        long colors = visibility == null ? Long.MIN_VALUE
            : visibility.colorSelectionRevision();
        if (colorVisibility == visibility
            && colorSelectionRevision == colors) {
            return;
        }
        colorVisibility = visibility;
        colorSelectionRevision = colors;
        colorRevision++;
        stateStamp++;
    }

    /**
     * Batches opaque or depth geometry from groups in source order.
     */
    int opaque(
        ModelInstanceBuffers buffers,
        int textured,
        FrustumIntersection frustum,
        boolean depth
    ) {
        if (!depth) {
            updateSelectionRevision();
        }
        selectVisible(frustum);
        if (batchingEnabled()) {
            int drawn = 0;
            try (var indirect = buffers.batch(textured, false)) {
                // With cached depth ranges, selectVisible has just filled cameraGroups, so only
                // camera-selected groups are walked.
                for (var group : cachedDepthRanges ? cameraGroups : groups) {
                    if (group.source.template().mesh().opaque().length > 0) {
                        int count = countSelectedRanges(group, frustum, depth);
                        if (count == 0) {
                            continue;
                        }
                        // A retained prepared command is passed back in, to be reused or replaced,
                        // and the returned one is stored on the group for the next frame.
                        if (ScenarioRendering.retainedModelCommands()
                            && indirect.preparedAllowed()) {
                            group.opaqueCommand = indirect.prepare(
                                group.opaqueCommand, group.source, -1);
                            drawn += indirect.queue(
                                group.opaqueCommand,
                                group.selected(depth), count);
                        } else {
                            drawn += indirect.queue(
                                group.source, -1, group.selected(depth), count);
                        }
                    }
                }
            }
            return drawn;
        }
        // The unbatched path issues one draw per visible run for every group.
        int drawn = 0;
        for (var group : groups) {
            if (group.source.template().mesh().opaque().length > 0) {
                drawn += drawRanges(buffers, group, -1, textured, frustum, depth);
            }
        }
        return drawn;
    }

    /**
     * Draws source materials in recorded accumulation order.
     */
    int ground(
        ModelInstanceBuffers buffers,
        int textured,
        FrustumIntersection frustum,
        boolean alpha,
        boolean depth
    ) {
        // Depth mode 0 lets depthSelection accept every batch.
        return ground(buffers, textured, frustum, alpha, depth, 0);
    }

    /**
     * {@code 1} skips kind 1 surfaces and {@code 2} keeps only them;
     * {@code 3} keeps and {@code 4} drops surfaces eligible for depth selection.
     */
    int ground(
        ModelInstanceBuffers buffers,
        int textured,
        FrustumIntersection frustum,
        boolean alpha,
        boolean depth,
        int depthMode
    ) {
        // Sets shared GL state and walks material groups, or single entries when unbatched,
        // drawing their visible runs. The finally block restores blending, depth writes, polygon
        // offset, front face and cleared material uploads, even when a draw fails.
        if (!depth) {
            updateSelectionRevision();
        }
        updateViewRevisions();
        selectVisible(frustum);
        int drawn = 0;
        if (!depth) {
            MaterialSurface.begin();
        }
        // Uniform locations are cached per program for each pass.
        var uniforms = depth
            ? (depthUniforms = DrawUniforms.prepare(depthUniforms, textured))
            : (colorUniforms = DrawUniforms.prepare(colorUniforms, textured));
        // The front face is saved here and restored in the finally block.
        int frontFace = GL11.glGetInteger(GL11.GL_FRONT_FACE);
        GL11.glFrontFace(GL11.GL_CW);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL20.glUniform1i(uniforms.at(DrawUniforms.Slot.TEX), 0);
        GL20.glUniform1i(uniforms.at(DrawUniforms.Slot.AUTHOR_SELECTED), 0);
        GL20.glUniform3f(uniforms.at(DrawUniforms.Slot.OBJECT_TINT),
            1.0F, 1.0F, 1.0F);
        // A base offset for the pass; each material later sets its own slope and units.
        GL11.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
        GL11.glPolygonOffset(Ground.depthSlope(3), -2.0F);
        // The alpha pass blends with separate alpha factors and stops depth writes.
        if (alpha) {
            GL11.glEnable(GL11.GL_BLEND);
            GL14.glBlendFuncSeparate(
                GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDepthMask(false);
        } else {
            GL11.glDisable(GL11.GL_BLEND);
        }
        try {
            if (batchingEnabled()) {
                // With retained state, a GL call is skipped when its last value matches; -1
                // sentinels force the first call of each kind.
                boolean state = ScenarioRendering.retainedModelState();
                int blend = -1;
                int polygon = -1;
                int layer = -1;
                int relief = -1;
                int binding = -1;
                int mode = -1;
                int solidMode = -1;
                try (var indirect = buffers.batch(textured, true)) {
                    // Plans need both the frame setting and a batch that allows prepared commands.
                    boolean prepared = commandPlans && indirect.preparedAllowed();
                    // Plans recorded under an older availability epoch are dropped all at once
                    // here, rather than one at a time.
                    if (prepared && planEpochSeen != availabilityChanges) {
                        clearPlans();
                        planEpochSeen = availabilityChanges;
                    }
                    // With cached ranges, the camera lists are used; with retained materials,
                    // those are the full lists, filtered below by epoch.
                    for (var group : depth
                        ? (cachedDepthRanges ? cameraDepth : depthMaterials)
                        : (cachedDepthRanges ? cameraOpaque : opaqueMaterials)) {
                    // Retained full lists still hold materials with no selected member this epoch;
                    // these are skipped.
                    if (cachedDepthRanges && retainedMaterials
                        && group.selectedEpoch != selectionEpoch) {
                        continue;
                    }
                    var binding0 = group.entries[0];
                    var first = binding0.group.source
                            .surfaces().get(binding0.index);
                    // The first entry's batch decides for the group. Kinds 4 and 8 draw only in
                    // the alpha pass and the rest only outside it, kind 1 never draws in depth,
                    // and depthMode and depthSelection filter further.
                    int kind = first.kind();
                    if ((kind == 4 || kind == 8) != alpha
                        || depth && kind == 1
                        || depthMode == 1 && kind == 1
                        || depthMode == 2 && kind != 1
                        || !depthSelection(first, depthMode)) {
                        continue;
                    }
                    boolean materialReady = false;
                    int planSlot = depth ? 1 : 0;
                    // Each pass keeps its own plan slot on the material.
                    var commandPlan = prepared && group.plans != null
                        ? group.plans[planSlot] : null;
                    // A plan replays only if it belongs to the current availability epoch and the
                    // batch accepts its commands.
                    boolean usePlan = commandPlan != null
                        && commandPlan.epoch == availabilityChanges
                        && indirect.accepts(commandPlan.commands);
                    // After a view change, the stored proof is compared once; a match stamps the
                    // current view so later calls this view skip the check.
                    if (usePlan && commandPlan.checkedView != viewChanges) {
                        rangePlanChecks++;
                        if (!planMatches(commandPlan, group, frustum, depth)) {
                            usePlan = false;
                            rangePlanRejects++;
                        } else {
                            commandPlan.checkedView = viewChanges;
                        }
                    }
                    // A plan that cannot be used is removed and its bytes are returned to the
                    // budget.
                    if (commandPlan != null && !usePlan) {
                        planBytes -= commandPlan.bytes();
                        group.plans[planSlot] = null;
                    }
                    // Capture needs prepared commands, no replay, a group whose textures all pass
                    // planSafe, and at least 16 bytes of budget left.
                    boolean capture = prepared
                        && !usePlan
                        && group.planSafe()
                        && planBytes <= PLAN_BUDGET - 16;
                    if (capture) {
                        indirect.capturePlan(
                            PLAN_BUDGET - planBytes);
                    }
                    // The entry that set material state; only a capture that drew something keeps
                    // its plan.
                    SurfaceEntry planEntry = null;
                    // In solid depth mode, each material switches the solid-depth uniform, skipped
                    // when unchanged under retained state.
                    if (depth && solidDepth) {
                        int next = group.solid ? 1 : 0;
                        if (state && solidMode == next) {
                            materialStateSkips++;
                        } else {
                            GL20.glUniform1i(uniforms.at(
                                DrawUniforms.Slot.OPAQUE_MODEL_DEPTH), next);
                            solidMode = next;
                            materialStateCalls++;
                        }
                    }
                    // With a plan, only the binding entry is visited: it sets the material state,
                    // then the plan is replayed and the loop ends.
                    var active = usePlan
                        ? commandPlan.binding : group.entries;
                    for (var entry : active) {
                        var groupEntry = entry.group;
                        int index = entry.index;
                        var batch = groupEntry.source.surfaces().get(index);
                        // Solid groups hold only model textures, since eligibility requires one,
                        // so the cast holds; surfaces whose texture lacks opaque pixels are left
                        // out.
                        if (group.solid && !((ModelTexture) batch.texture())
                            .opaquePixels()) {
                            continue;
                        }
                        // With retained materials, entries whose group was not selected this epoch
                        // are skipped.
                        if (cachedDepthRanges && retainedMaterials
                            && groupEntry.selectedEpoch != selectionEpoch) {
                            continue;
                        }
                        // Ranges are not needed when replaying, because the plan already holds its
                        // commands.
                        int count = usePlan ? 0
                            : countSelectedRanges(groupEntry, frustum, depth);
                        if (!usePlan && count == 0) {
                            continue;
                        }
                        // Material state is set once per group, from its first drawn entry; solid
                        // groups skip surface preparation, texture binding and the textured flag.
                        if (!materialReady) {
                            if (!group.solid) {
                                prepareSurfaces(groupEntry);
                            }
                            var surface = groupEntry.surfaces[index];
                            if (!alpha) {
                                // Outside the alpha pass, kind 1 surfaces draw blended and every
                                // other kind unblended.
                                int next = kind == 1 ? 1 : 0;
                                if (state && blend == next) {
                                    materialStateSkips++;
                                } else {
                                    if (next == 1) {
                                        GL11.glEnable(GL11.GL_BLEND);
                                        GL14.glBlendFuncSeparate(
                                            GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                                            GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                                        materialStateCalls++;
                                    } else {
                                        GL11.glDisable(GL11.GL_BLEND);
                                    }
                                    blend = next;
                                    materialStateCalls++;
                                }
                            }
                            // The polygon offset depends on kind, layer and whether the texture
                            // carries relief, and is skipped only when all three match the last
                            // setting.
                            boolean opaqueCarrier = MaterialSurface
                                .reliefCarrier(kind, first.texture());
                            int sign = opaqueCarrier ? 1 : 0;
                            if (state && polygon == kind
                                && layer == first.layer()
                                && relief == sign) {
                                materialStateSkips++;
                            } else {
                                GL11.glPolygonOffset(
                                    MaterialSurface.depthSlope(kind, opaqueCarrier),
                                    MaterialSurface.depthUnits(
                                        first.layer(), opaqueCarrier));
                                polygon = kind;
                                layer = first.layer();
                                relief = sign;
                                materialStateCalls++;
                            }
                            // Texture binding and the textured flag are skipped when unchanged; ID
                            // 0 marks an untextured surface.
                            if (!group.solid) {
                                if (state && binding == surface.texture) {
                                    materialStateSkips++;
                                } else {
                                    GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                                        surface.texture);
                                    binding = surface.texture;
                                    materialStateCalls++;
                                }
                                int binary = surface.texture == 0 ? 0 : 1;
                                if (state && mode == binary) {
                                    materialStateSkips++;
                                } else {
                                    GL20.glUniform1i(uniforms.at(
                                        DrawUniforms.Slot.TEXTURED), binary);
                                    mode = binary;
                                    materialStateCalls++;
                                }
                            }
                            // Emission and surface material are uploaded in color passes only,
                            // with no skip check.
                            if (!depth) {
                                MaterialEmission.uploadPrepared(
                                    textured, surface.emission);
                                MaterialSurface.uploadPrepared(
                                    textured, surface.material);
                            }
                            materialReady = true;
                            planEntry = entry;
                        }
                        // One replay covers every entry of the group, so the loop stops here.
                        if (usePlan) {
                            drawn += indirect.replay(commandPlan.commands);
                            planHits++;
                            rangePlanHits++;
                            break;
                        } else if (ScenarioRendering.retainedModelCommands()
                            && indirect.preparedAllowed()) {
                            // The per-surface prepared command persists across frames, like the
                            // per-group opaque command.
                            var surface = groupEntry.surfaces[index];
                            surface.command = indirect.prepare(
                                surface.command, groupEntry.source, index);
                            drawn += indirect.queue(surface.command,
                                groupEntry.selected(depth), count);
                        } else {
                            drawn += indirect.queue(groupEntry.source, index,
                                groupEntry.selected(depth), count);
                        }
                    }
                    // Flushing after each material keeps queued draws under that material's GL
                    // state and bounds each capture to one group.
                    indirect.flush();
                    // Counts depth flushes that drew something, split by solid and textured
                    // groups.
                    if (depth && materialReady) {
                        if (group.solid) {
                            solidDepthFlushes++;
                        } else {
                            texturedDepthFlushes++;
                        }
                    }
                    // A captured plan is kept only when something was drawn and its range proof
                    // fits the budget left after the plan's own bytes.
                    if (capture) {
                        var plan = indirect.endPlan();
                        if (plan != null && planEntry != null) {
                            var plannedRanges = buildRangePlan(group, frustum,
                                depth, PLAN_BUDGET - planBytes - plan.bytes());
                            if (plannedRanges != null) {
                                if (group.plans == null) {
                                    group.plans = new MaterialPlan[2];
                                }
                                var retained = new MaterialPlan(plan, planEntry,
                                    availabilityChanges, plannedRanges,
                                    viewChanges);
                                group.plans[planSlot] = retained;
                                planBytes += retained.bytes();
                                planBuilds++;
                            }
                        }
                    }
                    }
                }
            } else {
                // Without batching, each entry sets its full state and draws its runs, in surface
                // entry order.
                for (var entry : surfaceEntries) {
                var group = entry.group;
                int index = entry.index;
                var batch = group.source.surfaces().get(index);
                int kind = batch.kind();
                // The same pass filters as the batched path, plus skipping entries with no visible
                // runs.
                if ((kind == 4 || kind == 8) != alpha
                    || depth && kind == 1
                    || depthMode == 1 && kind == 1
                    || depthMode == 2 && kind != 1
                    || !depthSelection(batch, depthMode)
                    || countSelectedRanges(group, frustum, depth) == 0) {
                    continue;
                }
                prepareSurfaces(group);
                var surface = group.surfaces[index];
                if (!alpha) {
                    if (kind == 1) {
                        GL11.glEnable(GL11.GL_BLEND);
                        GL14.glBlendFuncSeparate(
                            GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA,
                            GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
                    } else {
                        GL11.glDisable(GL11.GL_BLEND);
                    }
                }
                boolean opaqueCarrier =
                    MaterialSurface.reliefCarrier(kind, batch.texture());
                GL11.glPolygonOffset(
                    MaterialSurface.depthSlope(kind, opaqueCarrier),
                    MaterialSurface.depthUnits(batch.layer(), opaqueCarrier));
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, surface.texture);
                GL20.glUniform1i(uniforms.at(
                    DrawUniforms.Slot.TEXTURED), surface.texture == 0 ? 0 : 1);
                MaterialEmission.uploadPrepared(textured, surface.emission);
                if (!depth) {
                    MaterialSurface.uploadPrepared(textured, surface.material);
                }
                drawn += drawRanges(buffers, group, index, textured, frustum, depth);
                }
            }
        } finally {
            // Runs even after a failure, so GL state is not left changed for later passes.
            if (depth) {
                GL20.glUniform1i(uniforms.at(
                    DrawUniforms.Slot.OPAQUE_MODEL_DEPTH), 0);
            }
            MaterialEmission.uploadPrepared(textured, null);
            if (!depth) {
                MaterialSurface.uploadPrepared(textured, null);
            }
            GL11.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glDepthMask(true);
            GL11.glFrontFace(frontFace);
        }
        return drawn;
    }
    /**
     * A batch is ordinary when its first vertex's ninth-index float lies outside [2000, 4000) and
     * does not end in 6 or 7 modulo 10. Its kind must also be at least 2 and not 4, 6, 7 or 8, and
     * its layer between -1 and 64. For example, kind 3 at layer 0 with 13.0 there is ordinary.
     */
    static boolean depthSelection(
        Ground.Batch batch, int mode
    ) {
        // An empty batch reads 0.0 here, which passes the float tests.
        float controller = batch.vertices().length >= 10
            ? batch.vertices()[9] : 0.0f;
        boolean ordinary = !(controller >= 2000.0f && controller < 4000.0f
                || controller % 10.0f == 6.0f
                || controller % 10.0f == 7.0f)
            && batch.kind() >= 2
            && batch.kind() != 4
            && batch.kind() != 6
            && batch.kind() != 7
            && batch.kind() != 8
            && batch.layer() >= -1
            && batch.layer() <= 64;
        // Mode 3 keeps ordinary batches, mode 4 keeps the others, and any other mode keeps all.
        return mode == 3 ? ordinary
            : mode != 4 || !ordinary;
    }

    /**
     * Hides authored placements when requested, then applies the color visibility mask.
     */
    private boolean isPlacementVisible(ModelInstances.Group group, int placement, boolean depth) {
        // Used only on the unbatched path; the color visibility mask is not applied in depth
        // passes.
        return (!visibilityFlag
            || group.placements().get(placement).author() == null)
            && (depth || visibility == null || visibility.modelVisible(group, placement));
    }

    /**
     * Bounds stay conservative, so a rejected group has no visible placement.
     */
    private int countSelectedRanges(
        Group group, FrustumIntersection frustum, boolean depth
    ) {
        // Returns the number of ints in group.selected(depth), two per visible run, and caches it
        // per slot until a reset. Refreshing first means a count from an older revision is never
        // returned.
        refreshGroup(group);
        int depthSlot = depth ? 1 : 0;
        if (group.rangeCounts[depthSlot] >= 0) {
            return group.rangeCounts[depthSlot];
        }
        var source = group.source;
        int count = 0;
        int start = -1;
        boolean batched = batchingEnabled();
        boolean contained = false;
        // Without a cell mapping, color and depth selections are computed the same way, so one
        // slot aliases the other. This is not done for depth when depth ranges are cached.
        if (batched && (!cachedDepthRanges || !depth)
            && group.selectionReady
            && group.cells == null && group.rangeCounts[1 - depthSlot] >= 0) {
            group.rangeSlots[depthSlot] = group.rangeSlots[1 - depthSlot];
            return group.rangeCounts[depthSlot] = group.rangeCounts[1 - depthSlot];
        }
        // Color reuses depth ranges only when the visibility reports that color selection matches
        // depth, for this source or as a whole, depending on the setting.
        if (batched && cachedDepthRanges && !depth
            && ScenarioRendering.sharedModelRanges()
            && visibility != null
            && (ScenarioRendering.selectiveModelRangeProofs()
                ? visibility.modelColorMatchesDepth(source)
                : visibility.modelColorMatchesDepth())
            && group.rangeCounts[1] >= 0) {
            group.rangeSlots[0] = group.rangeSlots[1];
            colorDepthRangeReuses++;
            return group.rangeCounts[0] = group.rangeCounts[1];
        }
        if (depth) {
            depthRangeBuilds++;
        }
        // Coarse cells can prove a group wholly out of view, returning 0 for both slots, or wholly
        // inside, which skips all bounds tests.
        if (batched && cachedDepthRanges && coarseCells) {
            updateCells(group);
            var cells = group.cells;
            if (cells != null && cells.length == source.size()) {
                boolean outside = true;
                boolean inside = true;
                // A null cell defeats both proofs; the scan stops once neither proof can still
                // hold.
                for (var cell : cells) {
                    if (cell == null) {
                        inside = outside = false;
                        break;
                    }
                    outside &= !cell.inView;
                    inside &= cell.inside;
                    if (!outside && !inside) {
                        break;
                    }
                }
                if (outside) {
                    group.rangeCounts[depthSlot] =
                        group.rangeCounts[1 - depthSlot] = 0;
                    cellOutsideProofs++;
                    return 0;
                }
                if (inside) {
                    contained = true;
                    group.classification = -2;
                    cellInsideProofs++;
                }
            }
        }
        // Contained groups and groups without an extent skip the extent test.
        if (!contained && source.extent() != null) {
            if (batched) {
                boolean single = group.singleBound
                    && ScenarioRendering.singleModelBounds();
                // The classification is reused across both passes until a range reset or
                // selectVisible changes it.
                if (group.classification == Integer.MIN_VALUE) {
                    if (single) {
                        singleBoundsTests++;
                        group.classification = source.extent()
                            .visible(frustum) ? -1 : 0;
                    } else {
                        classifiedBoundsTests++;
                        if (ScenarioRendering.coherentModelPlanes()) {
                            // The plane that rejected the group last time is tested first;
                            // planeRejects counts the times it rejects again.
                            int hint = group.lastRejectPlane;
                            if (hint >= 0) {
                                planeStarts++;
                            }
                            group.classification =
                                source.extent().classify(frustum, hint);
                            if (hint >= 0
                                && group.classification == hint) {
                                planeRejects++;
                            }
                            // Only a rejection updates the hint; a visible group clears it.
                            group.lastRejectPlane = group.classification >= 0
                                ? group.classification : -1;
                        } else {
                            group.classification =
                                source.extent().classify(frustum);
                        }
                    }
                }
                // Non-negative classifications name the rejecting plane.
                if (group.classification >= 0) {
                    group.rangeCounts[depthSlot] =
                        group.rangeCounts[1 - depthSlot] = 0;
                    return 0;
                }
                // A visible single-bound group needs no per-placement test, since its only
                // placement's bounds are its extent.
                contained = single || group.classification == -2;
            } else if (!source.extent().visible(frustum)) {
                group.rangeCounts[depthSlot] = 0;
                return 0;
            }
        }
        if (batched) {
            updateCells(group);
        }
        var cells = batched ? group.cells : null;
        // Sized at two ints per placement, which holds the worst case of alternating visibility;
        // the rebinding paths here check that the placement count is unchanged.
        var selection = group.ranges[depthSlot];
        if (selection == null) {
            group.ranges[depthSlot] = selection = new int[source.size() * 2];
        }
        // A contained group draws every placement as one run when authored hiding is off, and
        // either no cells apply or a valid contained-depth proof shows all its cells in view.
        if (batched && contained && !visibilityFlag
            && (cells == null
                || depth && containedDepthValid()
                    && matchDepthMapping(group, cells))) {
            // Zero placements give no run at all.
            if (source.size() == 0) {
                group.rangeCounts[depthSlot] = 0;
                return 0;
            }
            if (depth && cells != null) {
                containedDepthRanges++;
                containedDepthInstances += source.size();
            }
            selection[0] = 0;
            selection[1] = source.size();
            group.rangeCounts[depthSlot] = 2;
            return 2;
        }
        // Builds runs of consecutive visible placements. For example, five placements visible as
        // [T, T, F, T, T] give [0, 2, 3, 2] and a count of 4.
        for (int i = 0; i < source.size(); i++) {
            var cell = cells == null ? null : cells[i];
            // In batched mode a placement is hidden by authored hiding, or by its cell (in view
            // for depth, visible for color), or when not proven contained by the group or its
            // cell, by a failed bounds test.
            boolean visible = batched
                ? !(visibilityFlag
                    && source.placements().get(i)
                        .author() != null
                    || cell != null && (depth ? !cell.inView : !cell.visible)
                    || !contained && (cell == null || !cell.inside)
                        && !source.bounds().get(i).visible(frustum))
                : isPlacementVisible(source, i, depth) && source.bounds().get(i).visible(frustum);
            if (visible) {
                if (start < 0) {
                    start = i;
                }
            } else if (start >= 0)  {
                selection[count++] = start;
                selection[count++] = i - start;
                start = -1;
            }
        }
        // A run still open at the end reaches the last placement.
        if (start >= 0) {
            selection[count++] = start;
            selection[count++] = source.size() - start;
        }
        group.rangeCounts[depthSlot] = count;
        return count;
    }
    /**
     * Issues one draw per run, stepping through start and count pairs.
     */
    private int drawRanges(
        ModelInstanceBuffers buffers,
        Group group,
        int surface,
        int textured,
        FrustumIntersection frustum,
        boolean depth
    ) {
        int count = countSelectedRanges(group, frustum, depth);
        int drawn = 0;
        var selected = group.selected(depth);
        for (int i = 0; i < count; i += 2) {
            drawn += buffers.draw(group.source, surface, textured, selected[i], selected[i + 1]);
        }
        return drawn;
    }
    /**
     * Runs once per frame with cached depth ranges: cameraGroups stays set until prepare clears
     * it. It picks groups with any depth-visible placement, marks them and their materials for
     * this epoch, and then builds or reuses the camera material lists.
     */
    private void selectVisible(FrustumIntersection frustum) {
        if (!cachedDepthRanges || cameraGroups != null) {
            return;
        }
        long start = System.nanoTime();
        long cpuStart = Telemetry.cpuNanos();
        // The scratch list can be kept only when retained materials or the filter cache hold on to
        // it; otherwise a fresh list is used.
        var selected = retainedMaterials || cachedFilters
            ? scratchGroups : new ArrayList<Group>();
        selected.clear();
        // A new epoch makes every earlier selection mark stale at once.
        selectionEpoch++;
        if (!cameraTree) {
            // Sections let whole ranges of consecutive groups be accepted or rejected by one
            // bounds test.
            if (!currentInstances.sections().isEmpty()) {
                cameraNodes = 0;
                for (var section : currentInstances.sections()) {
                    // A section without bounds stays at -1 and its groups are tested one by one.
                    int state = -1;
                    if (section.bounds() != null) {
                        state = section.bounds().classify(frustum);
                        sectionChecks++;
                        cameraNodes++;
                    }
                    int last = section.first() + section.count();
                    // A non-negative state names a rejecting plane, so every group in the section
                    // is skipped.
                    if (state >= 0) {
                        sectionOutsideGroups += section.count();
                        continue;
                    }
                    boolean inside = state == -2;
                    if (inside) {
                        sectionInsideGroups += section.count();
                    }
                    for (int i = section.first(); i < last; i++) {
                        var group = groups.get(i);
                        // The refresh must happen before the classification is written, or a
                        // pending range reset would wipe it.
                        refreshGroup(group);
                        // Inside sections mark groups contained; otherwise, the classification is
                        // cleared so the group's own extent test runs.
                        group.classification = inside ? -2
                            : Integer.MIN_VALUE;
                        if (!inside) {
                            cameraNodes++;
                        }
                        if (countSelectedRanges(group, frustum, true) > 0) {
                            selected.add(group);
                            markSelected(group);
                        }
                    }
                }
            } else {
                // Without sections, every group is tested.
                cameraNodes = groups.size();
                for (var group : groups) {
                    if (countSelectedRanges(group, frustum, true) > 0) {
                        selected.add(group);
                        markSelected(group);
                    }
                }
            }
        } else {
            // The tree reports visible groups with their classification; the returned node count
            // is recorded for diagnostics.
            cameraNodes = currentInstances.shadows().cameraVisible(
                frustum, (index, classification) -> {
                    var group = groups.get(index);
                    refreshGroup(group);
                    group.classification = classification;
                    if (countSelectedRanges(group, frustum, true) > 0) {
                        selected.add(group);
                        markSelected(group);
                    }
                });
            // The tree may report groups out of order, so they are sorted back into source order.
            selected.sort(Comparator.comparingInt(group -> group.order));
        }
        long filterStart = Telemetry.start();
        long filterCpuStart = Telemetry.cpuNanos();
        // The full material lists are kept, and ground filters them by epoch.
        if (retainedMaterials) {
            cameraGroups = selected;
            cameraOpaque = opaqueMaterials;
            cameraDepth = depthMaterials;
        } else if (cachedFilters && filteredGroups != null
            && filteredSourceOpaque == opaqueMaterials && filteredSourceDepth == depthMaterials
            && filteredGroups.equals(selected)) {
            // The cached filter result is reused when the source lists are the same objects and
            // the selected groups are the same wrappers in the same order.
            cameraGroups = filteredGroups;
            cameraOpaque = filteredOpaque;
            cameraDepth = filteredDepth;
            filteredReuses++;
        } else {
            // The copy is needed because the selection list may be the reused scratch list.
            cameraGroups = List.copyOf(selected);
            cameraOpaque = filterSelected(opaqueMaterials);
            cameraDepth = filterSelected(depthMaterials);
            materialFilterBuilds += 2;
            // Stores the new result and the source lists it came from, for reuse on the next
            // frame.
            if (cachedFilters) {
                filteredGroups = cameraGroups;
                filteredOpaque = cameraOpaque;
                filteredDepth = cameraDepth;
                filteredSourceOpaque = opaqueMaterials;
                filteredSourceDepth = depthMaterials;
            }
        }
        Telemetry.part(Telemetry.Stage.MODEL_MATERIAL_FILTER,
            filterStart, filterCpuStart, -1);
        cameraSelectNanos = System.nanoTime() - start;
        Telemetry.part(Telemetry.Stage.MODEL_CAMERA_SELECT,
            start, cpuStart, -1);
    }
    private void clearFilteredCaches() {
        filteredGroups = null;
        filteredSourceDepth = null;
        filteredSourceOpaque = null;
        filteredDepth = null;
        filteredOpaque = null;
    }

    /**
     * Counts one selected entry per attachment of the material, resetting the counter when it is
     * first touched in this epoch.
     */
    private void markSelected(Group group) {
        group.selectedEpoch = selectionEpoch;
        for (var material : group.materials) {
            if (material.selectedEpoch != selectionEpoch) {
                material.selectedEpoch = selectionEpoch;
                material.selectedEntries = 0;
            }
            material.selectedEntries++;
        }
    }
    private boolean isSelectedThisFrame(Group group) {
        return group.selectedEpoch == selectionEpoch;
    }

    /**
     * Keeps material groups with selected members, reusing earlier filtered copies.
     */
    private List<MaterialGroup> filterSelected(List<MaterialGroup> materials) {
        var result = new ArrayList<MaterialGroup>(materials.size());
        for (var material : materials) {
            if (material.selectedEpoch != selectionEpoch) {
                continue;
            }
            // When all entries are selected, the material itself is used, keeping its plans.
            if (material.selectedEntries == material.entries.length) {
                result.add(material);
                incrementalFilterReuses++;
                continue;
            }
            var reusable = material.filtered;
            int selected = material.selectedEntries;
            // The cached subset matches when it has the same size as the selection and every
            // member group is selected; since it is a subset of the same entries, it is then
            // exactly the selected set.
            boolean ready = reusable != null
                && reusable.entries.length == selected;
            if (ready) {
                for (var entry : reusable.entries) {
                    if (!isSelectedThisFrame(entry.group)) {
                        ready = false;
                        break;
                    }
                }
            }
            // No selected entry means the material is dropped.
            if (selected == 0) {
                continue;
            }
            if (selected == material.entries.length) {
                result.add(material);
                incrementalFilterReuses++;
                continue;
            }
            // Reusing the cached subset also keeps its captured plans.
            if (ready && selected == reusable.entries.length) {
                result.add(reusable);
                incrementalFilterReuses++;
                continue;
            }
            var entries = new SurfaceEntry[selected];
            int next = 0;
            for (var entry : material.entries) {
                if (isSelectedThisFrame(entry.group)) {
                    entries[next++] = entry;
                }
            }
            // The old subset is replaced, so its plans' bytes go back to the budget before it is
            // dropped.
            if (reusable != null && reusable.plans != null) {
                for (var plan : reusable.plans) {
                    if (plan != null) {
                        planBytes -= plan.bytes();
                    }
                }
                reusable.plans = null;
            }
            // The new subset is cached on the material for the next frame.
            reusable = new MaterialGroup(entries, material.solid);
            material.filtered = reusable;
            result.add(reusable);
            incrementalFilterBuilds++;
        }
        return List.copyOf(result);
    }
}
