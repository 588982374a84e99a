/*
 * Builds immutable instancing tables that group model placements sharing an asset, emission
 * control, shadow owner and motion, with each placement written as a 29-float record plus a
 * world-space bound. Compiler builds a table for each streamed region and caches it, reusing the
 * whole table or single groups when their placements are equal. The pose, replacement and filter
 * paths derive a new table from a previous one by swapping groups slot by slot. When the surfaces
 * still match slot by slot, the new table shares the previous table's texture list, colour source
 * and worker draw root instead of rebuilding them. Shadows, colour layout and worker draws are
 * built lazily under the table's own monitor.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import org.joml.Matrix3f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

import zombie.core.textures.Texture;

/**
 * Immutable chunk-owned instancing tables grouped by mesh and control state.
 */
final class ModelInstances {

    /**
     * Shared mesh data for one asset, with a content hash, triangle count and float byte size
     * computed once when it is built.
     */
    record Template(ModelAsset asset,
                    ModelAsset.Mesh mesh,
                    long hash,
                    int triangles,
                    long bytes) {
        /**
         * Meshes the asset at a neutral placement, with zero offsets and a scale of one, then
         * derives the hash and sizes from that mesh.
         */
        Template(ModelAsset asset) {
            this(asset, asset.place(new ModelAsset.Placement(
                    asset, 0F, 0F, 0F, 0F, 1F)));
        }

        Template(ModelAsset asset, ModelAsset.Mesh mesh) {
            this(asset, mesh, hash(mesh), triangles(mesh), bytes(mesh));
        }

        Template(ModelAsset asset, ModelAsset.Mesh mesh, long hash) {
            this(asset, mesh, hash, triangles(mesh), bytes(mesh));
        }

        /**
         * Folds the opaque array hash and each textured batch hash in batch order, so the same
         * arrays in a different batch order give a different hash.
         */
        private static long hash(ModelAsset.Mesh mesh) {
            long hash = Arrays.hashCode(mesh.opaque());
            for (Ground.Batch batch : mesh.textured()) {
                hash = hash * -7046029254386353131L + Arrays.hashCode(batch.vertices());
            }
            return hash;
        }

        /**
         * Counts four bytes per float across the opaque array and every textured batch.
         */
        private static long bytes(ModelAsset.Mesh mesh) {
            long bytes = 4L * mesh.opaque().length;
            for (Ground.Batch b : mesh.textured()) {
                bytes += 4L * b.vertices().length;
            }
            return bytes;
        }

        /**
         * Opaque geometry uses 27 floats per triangle and textured geometry uses 30, so 54 opaque
         * floats plus 60 textured floats give 2 + 2 = 4 triangles.
         */
        private static int triangles(ModelAsset.Mesh mesh) {
            int triangles = mesh.opaque().length / 27;
            for (Ground.Batch b : mesh.textured()) {
                triangles += b.vertices().length / 30;
            }
            return triangles;
        }
    }

    /**
     * Grouping identity for Compiler: placements differing in any of these four fields land in
     * separate groups.
     */
    private record Key(ModelAsset asset, MaterialEmission.Key control,
                       FixtureShadow.Owner owner, OpeningAnimations.Part motion) {
    }

    /**
     * One instanced draw group. The records array holds STRIDE floats per placement in placement
     * order, bounds holds one box per placement, and extent is their union.
     */
    record Group(Template template, MaterialEmission.Key control,
                 FixtureShadow.Owner owner, List<ModelAsset.Placement> placements,
                 float[] records, List<MeshBounds> bounds,
                 List<Ground.Batch> surfaces, MeshBounds extent) {
        /**
         * Derives surfaces from the template and control, which builds a new list whenever control
         * is non-null.
         */
        Group(Template template, MaterialEmission.Key control,
              FixtureShadow.Owner owner, List<ModelAsset.Placement> placements,
              float[] records, List<MeshBounds> bounds) {
            this(template, control, owner, placements, records, bounds,
                    ModelInstances.surfacesFor(template, control));
        }

        Group(Template template, MaterialEmission.Key control,
              FixtureShadow.Owner owner, List<ModelAsset.Placement> placements,
              float[] records, List<MeshBounds> bounds, List<Ground.Batch> surfaces) {
            this(template, control, owner, placements, records, bounds, surfaces,
                    extent(bounds));
        }

        /**
         * Copies the lists so later changes by the caller cannot reach the group. It then rejects
         * a records array that is not exactly STRIDE floats per placement; the long multiply keeps
         * that check from overflowing.
         */
        Group {
            placements = List.copyOf(placements);
            bounds = List.copyOf(bounds);
            surfaces = List.copyOf(surfaces);
            if (records.length != placements.size() * (long) STRIDE
                    || bounds.size() != placements.size()) {
                throw new IllegalArgumentException("Invalid instance table");
            }
        }

        /**
         * Starts from null, so a group with no bounds has a null extent.
         */
        private static MeshBounds extent(List<MeshBounds> bounds) {
            MeshBounds extent = null;
            for (MeshBounds b : bounds) {
                extent = CameraVisibility.union(extent, b);
            }
            return extent;
        }

        int size() {
            return placements.size();
        }

        /**
         * Counts only the instance records, not the shared template mesh.
         */
        long bytes() {
            return 4L * records.length;
        }
    }

    /**
     * Reuses a region table unless that region's placements changed.
     */
    static final class Compiler {
        private record Cached(List<ModelAsset.Placement> placements, ModelInstances table) {
        }

        /**
         * Keyed by region and holding the placement list that produced each cached table, which
         * the next call compares for equality.
         */
        private final Map<WorldStream.Key, Cached> cache = new HashMap<>();

        ModelInstances region(WorldStream.Key region,
                              List<ModelAsset.Placement> placements) {
            Cached cached = cache.get(region);
            // An equal placement list returns the very same table object, keeping its lazily built
            // shadows and layouts.
            if (cached != null && cached.placements.equals(placements)) {
                return cached.table;
            }
            // LinkedHashMap keeps groups in the order their keys first appear in the placement
            // list, so unchanged input gives a stable slot order.
            LinkedHashMap<Key, List<ModelAsset.Placement>> next = new LinkedHashMap<>();
            for (ModelAsset.Placement placement : placements) {
                next.computeIfAbsent(new Key(placement.asset(),
                        placement.control(), placement.owner(), placement.motion()),
                        key -> new ArrayList<>()).add(placement);
            }
            HashMap<Key, Group> previous = new HashMap<>();
            if (cached != null) {
                // Groups built here are never empty, so getFirst() is always valid; motion is read
                // from the first member because every member shares the key.
                for (Group d : cached.table.groups) {
                    previous.put(new Key(d.template.asset, d.control,
                            d.owner, d.placements.getFirst().motion()), d);
                }
            }
            ArrayList<Group> groups = new ArrayList<>();
            for (Map.Entry<Key, List<ModelAsset.Placement>> e : next.entrySet()) {
                Key key = e.getKey();
                List<ModelAsset.Placement> members = e.getValue();
                Group old = previous.get(key);
                // A group is reused only when its member list is equal in order as well as
                // content; otherwise its records and bounds are rebuilt from scratch.
                if (old != null && old.placements.equals(members)) {
                    groups.add(old);
                    continue;
                }
                Template template = key.asset.template();
                // multiplyExact throws rather than allocating a wrapped, too-small array when the
                // member count is very large.
                float[] records = new float[Math.multiplyExact(members.size(), STRIDE)];
                ArrayList<MeshBounds> bounds = new ArrayList<>(members.size());
                int base = 0;
                for (ModelAsset.Placement placement : members) {
                    writeRecord(placement, records, base);
                    base += STRIDE;
                    bounds.add(ModelInstances.bounds(placement));
                }
                groups.add(new Group(template, key.control, key.owner,
                        members, records, bounds));
            }
            // Shadows are not built eagerly here; shadows() creates them on first use.
            ModelInstances table = new ModelInstances(groups, false);
            // Stores a copy so a caller that later mutates its list cannot make the next equality
            // check pass falsely.
            cache.put(region, new Cached(List.copyOf(placements), table));
            return table;
        }

        /**
         * Drops cached tables for any region no longer in the current set.
         */
        void retain(Set<WorldStream.Key> current) {
            cache.keySet().retainAll(current);
        }

        void clear() {
            cache.clear();
        }
    }

    /**
     * Process-wide counters of tables that reused a previous texture list, and of how many groups
     * those reuses covered.
     */
    private static final LongAdder textureReuses = new LongAdder();
    private static final LongAdder textureMembersProven = new LongAdder();

    static String textureDiagnostics() {
        return " modelPoseTextureReuses=" + textureReuses
                + " modelPoseTextureMembersProven=" + textureMembersProven;
    }

    /**
     * 16 transform floats, 9 normal-matrix floats and 4 boundary floats per instance.
     */
    static final int STRIDE = 29;
    /**
     * Built through the public constructor, so its empty shadows exist up front.
     */
    static final ModelInstances EMPTY =
            new ModelInstances(List.of());
    private final List<Group> groups;
    private final List<ModelTexture> textures;
    private final List<ModelSections.Section> sections;
    private final boolean reusesSurfaces;
    private volatile ModelInstanceShadows shadows;
    private volatile ModelMaterialLayout.Source colorSource;
    private volatile ModelInstanceDraws.WorkerSource workerSource;
    private volatile boolean prepared;
    private volatile List<Integer> animatedSlotCache;
    /**
     * Table whose worker draws and slot numbering this table borrows; null means this table is its
     * own root.
     */
    private ModelInstances workerRoot;
    /**
     * When set, maps this table's slots to slots in workerRoot.
     */
    private int[] workerSlots;

    ModelInstances workerRoot() {
        return workerRoot == null ? this : workerRoot;
    }

    int workerSlot(int slot) {
        return workerSlots == null ? slot : workerSlots[slot];
    }

    String workerDrawStatus() {
        ModelInstances root = workerRoot();
        return "rootGroups=" + root.groups.size() + " subset=" + (workerSlots != null)
                + " prepared=" + root.prepared + " pending=" + (root.workerSource != null);
    }

    ModelInstanceDraws.WorkerSource workerDraws() {
        return (workerRoot == null ? this : workerRoot).workerSource;
    }

    /**
     * Hands the pending worker source to one caller. The check and the clear run under the root's
     * monitor, so a second caller, or one holding a stale source, gets null.
     */
    ModelInstanceDraws.WorkerSource takeWorkerDraws(
            ModelInstanceDraws.WorkerSource expected) {
        ModelInstances root = workerRoot == null ? this : workerRoot;
        synchronized (root) {
            if (root.workerSource != expected) {
                return null;
            }
            root.workerSource = null;
            return expected;
        }
    }

    /**
     * Double-checked creation: the volatile read skips the lock once the source exists, and the
     * second check inside the lock stops two threads from both creating it.
     */
    private ModelMaterialLayout.Source lazyColorSource() {
        ModelMaterialLayout.Source source = colorSource;
        if (source != null) {
            return source;
        }
        synchronized (this) {
            if (colorSource == null) {
                colorSource = new ModelMaterialLayout.Source(groups);
            }
            return colorSource;
        }
    }

    private static final LongAdder poseDeltaFrames = new LongAdder();
    private static final LongAdder poseDeltaMembers = new LongAdder();
    private static final LongAdder poseDeltaFallbacks = new LongAdder();
    private PoseDelta poseDelta;
    /**
     * Plain static counters, updated by PoseMembership and reported alongside the atomic ones.
     */
    private static long membershipBuilds;
    private static long membershipReuses;

    static String poseDeltaDiagnostics() {
        return " modelPoseMembershipBuilds=" + membershipBuilds
                + " modelPoseMembershipReuses=" + membershipReuses
                + " modelPoseDeltaFrames=" + poseDeltaFrames
                + " modelPoseDeltaMembers=" + poseDeltaMembers
                + " modelPoseDeltaFallbacks=" + poseDeltaFallbacks;
    }

    /**
     * Records which slots changed since a base frame, so consumers can update only those slots
     * rather than the whole table.
     */
    static final class PoseDelta {
        private final ModelInstances owner;
        private final ModelInstances baseFrame;
        private final BitSet changedSlots;

        private PoseDelta(ModelInstances owner, ModelInstances baseFrame,
                          BitSet changedSlots) {
            this.owner = owner;
            this.baseFrame = baseFrame;
            // Cloned, so a caller that later edits its BitSet does not change this delta.
            this.changedSlots = (BitSet) changedSlots.clone();
        }

        boolean owns(ModelInstances instances) {
            return owner == instances;
        }

        ModelInstances base() {
            return baseFrame;
        }

        /**
         * Returns the first changed slot at or after the given one, or -1 when none is left.
         */
        int next(int slot) {
            return changedSlots.nextSetBit(slot);
        }

        /**
         * True when any changed slot lies in the inclusive range first..last.
         */
        boolean touches(int first, int last) {
            int slot = changedSlots.nextSetBit(first);
            return slot >= 0 && slot <= last;
        }

        BitSet copy() {
            return (BitSet) changedSlots.clone();
        }
    }

    PoseDelta poseDelta() {
        return poseDelta;
    }

    /**
     * Lists the slots whose groups carry motion, judged by the first placement. The result is
     * cached; two threads racing here both compute the same list.
     */
    List<Integer> animatedSlots() {
        List<Integer> slots = animatedSlotCache;
        if (slots != null) {
            return slots;
        }
        ArrayList<Integer> animated = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            if (!groups.get(i).placements().isEmpty()
                    && groups.get(i).placements().getFirst().motion() != null) {
                animated.add(i);
            }
        }
        List<Integer> copy = List.copyOf(animated);
        animatedSlotCache = copy;
        return copy;
    }

    /**
     * Caches the frame holding a pose's removed slots so animated groups can be applied on top.
     */
    static final class PoseMembership {
        /**
         * Previous table for which frame was built; frame is reused only while the same previous
         * table is passed in.
         */
        private ModelInstances lastSource;
        private ModelInstances frame;
        private BitSet members;
        /**
         * Maps each previous slot to its index in frame, or -1 for a removed slot.
         */
        private int[] slotMap;

        void clear() {
            frame = null;
            lastSource = null;
            members = null;
            slotMap = null;
        }

        ModelInstances pose(ModelInstances previous, int[] slots,
                            List<Group> groups) {
            return frameFor(previous, slots, groups);
        }

        private ModelInstances frameFor(ModelInstances previous, int[] slots,
                                        List<Group> groups) {
            // Each slot must have one group entry: null marks a slot to remove, non-null an
            // animated replacement.
            if (slots.length != groups.size()) {
                throw new IllegalArgumentException(
                        "Pose membership lost source addresses");
            }
            BitSet nextMembers = new BitSet(previous.groups.size());
            BitSet submitted = new BitSet(previous.groups.size());
            int animated = 0;
            for (int changed = 0; changed < slots.length; changed++) {
                int slot = slots[changed];
                // Rejects out-of-range slots and any slot given twice.
                if (slot < 0 || slot >= previous.groups.size() || submitted.get(slot)) {
                    throw new IllegalArgumentException("Invalid pose membership address");
                }
                submitted.set(slot);
                if (groups.get(changed) == null) {
                    nextMembers.set(slot);
                } else {
                    animated++;
                }
            }
            // With nothing removed there is no reduced frame to cache, so the cache is cleared and
            // the groups are applied directly.
            if (nextMembers.isEmpty()) {
                clear();
                return poseFrame(previous, slots, groups);
            }
            // Rebuilds the reduced frame when the source table or the removed set changed. Passing
            // null groups for the removed slots forces the full-frame fallback in poseFrame, which
            // drops those slots.
            if (lastSource != previous || !nextMembers.equals(members)) {
                int[] staticSlots = nextMembers.stream().toArray();
                ModelInstances nextFrame = poseFrame(previous, staticSlots,
                        Collections.nCopies(staticSlots.length, null));
                int[] nextMap = new int[previous.groups.size()];
                int nextSlot = 0;
                for (int slot = 0; slot < nextMap.length; slot++) {
                    // Compacts the slot numbering: with four previous slots and slot 1 removed,
                    // the map becomes [0, -1, 1, 2].
                    nextMap[slot] = nextMembers.get(slot) ? -1 : nextSlot++;
                }
                lastSource = previous;
                members = nextMembers;
                frame = nextFrame;
                slotMap = nextMap;
                membershipBuilds++;
            } else {
                membershipReuses++;
            }
            if (animated == 0) {
                return frame;
            }
            int[] animatedSlots = new int[animated];
            ArrayList<Group> animatedGroups = new ArrayList<>(animated);
            int nextAnimated = 0;
            for (int changed = 0; changed < slots.length; changed++) {
                if (groups.get(changed) != null) {
                    // Animated slots are never in the removed set, since each slot may be given
                    // only once, so the mapped index is never -1.
                    animatedSlots[nextAnimated++] = slotMap[slots[changed]];
                    animatedGroups.add(groups.get(changed));
                }
            }
            return poseFrame(frame, animatedSlots, animatedGroups);
        }
    }

    /**
     * Delta frame: collectionOnly is true, so the texture list is reused from previous without
     * comparing surfaces.
     */
    private ModelInstances(List<Group> groups,
                           List<ModelSections.Section> sections,
                           ModelInstances previous, BitSet changedSlots) {
        this(groups, false, sections, previous, true);
        PoseDelta source = previous.poseDelta;
        // When previous is itself a delta, its base and changed slots carry forward. The delta
        // always measures from the oldest frame in the chain, so a consumer that skipped frames
        // still sees every changed slot.
        ModelInstances base = source == null
                ? previous : source.baseFrame;
        if (source != null) {
            changedSlots = (BitSet) changedSlots.clone();
            changedSlots.or(source.changedSlots);
        }
        poseDelta = new PoseDelta(this, base, changedSlots);
        adoptLayout(previous);
        shadows = new ModelInstanceShadows(this, poseDelta);
        poseDeltaFrames.increment();
        poseDeltaMembers.add(changedSlots.cardinality());
    }

    /**
     * Puts the changed groups into their slots; falls back to a full pose frame
     * when a group is removed or its surfaces change.
     */
    static ModelInstances poseFrame(ModelInstances previous,
                                    int[] changedSlots, List<Group> changedGroups) {
        // Timing is recorded only on the delta path; the fallback returns before Telemetry.part.
        long nanos = Telemetry.start();
        long cpu = Telemetry.cpuNanos();
        if (changedSlots.length != changedGroups.size()) {
            throw new IllegalArgumentException("Pose delta lost source addresses");
        }
        // Starts from the previous slot list and overwrites only the addressed slots, keeping
        // every slot number.
        ArrayList<Group> groups = new ArrayList<>(previous.groups);
        BitSet seen = new BitSet(groups.size());
        BitSet changed = new BitSet(groups.size());
        boolean palettePreserved = true;
        for (int index = 0; index < changedSlots.length; index++) {
            int slot = changedSlots[index];
            if (slot < 0 || slot >= groups.size() || seen.get(slot)) {
                throw new IllegalArgumentException("Invalid pose delta address");
            }
            seen.set(slot);
            Group replacement = changedGroups.get(index);
            // Compares by identity, so a group that pose() returned unchanged does not mark its
            // slot as changed.
            if (replacement != previous.groups.get(slot)) {
                changed.set(slot);
            }
            // A removal, or a surfaces list that is not the same object, means the colour layout
            // cannot be shared, so the full-frame path is taken.
            if (replacement == null || replacement.surfaces()
                    != previous.groups.get(slot).surfaces()) {
                palettePreserved = false;
            }
            groups.set(slot, replacement);
        }
        if (!palettePreserved) {
            poseDeltaFallbacks.increment();
            // groups may contain nulls here, which the list-based poseFrame drops while keeping
            // source addressing.
            return poseFrame(groups, ModelSections.pose(previous, groups), previous);
        }
        ModelInstances frame = new ModelInstances(groups,
                ModelSections.poseChanged(previous, groups, changed),
                previous, changed);
        Telemetry.part(Telemetry.Stage.MODEL_POSE_DELTA, nanos, cpu, -1);
        return frame;
    }

    /**
     * Prepares the color layout and, once, the worker draw source outside the lock.
     */
    void prepareColorLayout() {
        // Prepares colour data on every call; the worker source is built at most once per
        // successful publish.
        lazyColorSource().prepare();
        if (!prepared) {
            // Built outside the lock, so two racing threads may both build one; only the first to
            // enter the lock publishes it.
            ModelInstanceDraws.WorkerSource source =
                    ModelInstanceDraws.prepareWorker(this);
            synchronized (this) {
                if (!prepared) {
                    workerSource = source;
                    prepared = true;
                }
            }
        }
    }

    ModelMaterialLayout colorLayout() {
        ModelMaterialLayout.Source source = colorSource;
        // Null until lazyColorSource has run, for example through prepareColorLayout.
        return source == null ? null : source.layout();
    }

    /**
     * A replacement with the same surfaces shares the previous color source and worker slots.
     */
    private void adoptLayout(ModelInstances previous) {
        ModelMaterialLayout.Source source = previous.colorSource;
        // A change in group count leaves this table with its own layout and worker root.
        if (groups.size() != previous.groups.size()) {
            return;
        }
        if (!reusesSurfaces) {
            // Without texture reuse the surfaces must match slot by slot.
            for (int group = 0; group < groups.size(); group++) {
                if (groups.get(group).surfaces()
                        != previous.groups.get(group).surfaces()) {
                    return;
                }
            }
        }
        colorSource = source;
        // Points at the top root, never at an intermediate table, so workerRoot chains stay one
        // level deep.
        workerRoot = previous.workerRoot == null ? previous : previous.workerRoot;
        workerSlots = previous.workerSlots;
    }

    ModelInstances(List<Group> groups) {
        this(groups, true);
    }

    ModelInstances(List<Group> groups, List<ModelSections.Section> sections) {
        this(groups, true, sections);
    }

    /**
     * No eager shadows; they are derived from previous's shadows, which forces previous to build
     * its own first if it has not yet.
     */
    ModelInstances(List<Group> groups, List<ModelSections.Section> sections,
                   ModelInstances previous) {
        this(groups, false, sections, previous);
        adoptLayout(previous);
        shadows = new ModelInstanceShadows(this, previous.shadows());
    }

    private ModelInstances(List<Group> groups,
                           List<ModelSections.Section> sections,
                           ModelInstances previous, int[] previousSlots) {
        this(groups, false, sections, previous);
        adoptLayout(previous);
        shadows = new ModelInstanceShadows(this, previous.shadows(),
                previousSlots);
    }

    private ModelInstances(List<Group> groups,
                           List<ModelSections.Section> sections,
                           ModelInstances previous, int[] previousSlots,
                           boolean materialChanged) {
        this(groups, false, sections, previous);
        adoptLayout(previous);
        shadows = new ModelInstanceShadows(this, previous.shadows(),
                previousSlots, materialChanged);
    }

    /**
     * Checks a replacement frame's source addressing table.
     */
    static ModelInstances replacementFrame(List<Group> replacements,
                                           List<ModelSections.Section> sections,
                                           ModelInstances previous,
                                           int[] replacedBy) {
        // replacedBy gives, for each new group, the previous slot it replaces, or -1 for a new
        // group.
        if (replacedBy.length != replacements.size()) {
            throw new IllegalArgumentException("Replacement lost source addressing");
        }
        int[] previousSlots = new int[previous.groups.size()];
        Arrays.fill(previousSlots, -1);
        // Inverts the table. For replacedBy [2, -1, 0] over three previous slots, previousSlots
        // becomes [2, -1, 0]: previous slot 0 went to new group 2, and slot 2 to new group 0.
        for (int replacement = 0; replacement < replacedBy.length; replacement++) {
            int previousSlot = replacedBy[replacement];
            // Rejects out-of-range slots and any previous slot claimed by two replacements.
            if (previousSlot < -1 || previousSlot >= previousSlots.length
                    || previousSlot >= 0 && previousSlots[previousSlot] >= 0) {
                throw new IllegalArgumentException("Invalid replacement source addressing");
            }
            if (previousSlot >= 0) {
                previousSlots[previousSlot] = replacement;
            }
        }
        return new ModelInstances(replacements, sections, previous, previousSlots, true);
    }

    /**
     * Builds a frame from a full slot list; null slots drop their groups.
     */
    static ModelInstances poseFrame(List<Group> replacements,
                                    List<ModelSections.Section> sections,
                                    ModelInstances previous) {
        // The list is indexed by previous slot; a null entry drops that slot.
        if (replacements.size() != previous.groups.size()) {
            throw new IllegalArgumentException("Pose changed source slot addressing");
        }
        boolean deactivates = replacements.contains(null);
        int[] submittedSlots = null;
        // Worker slots can be reused only if every surviving group keeps its surfaces object. Each
        // survivor then maps through previous's workerSlot to the root's numbering, and one
        // mismatch abandons reuse.
        if (deactivates) {
            submittedSlots = new int[(int) replacements.stream()
                    .filter(Objects::nonNull).count()];
            int nextSubmitted = 0;
            for (int slot = 0; slot < replacements.size(); slot++) {
                Group replacement = replacements.get(slot);
                if (replacement != null) {
                    if (replacement.surfaces()
                            != previous.groups.get(slot).surfaces()) {
                        submittedSlots = null;
                        break;
                    }
                    submittedSlots[nextSubmitted++] = previous.workerSlot(slot);
                }
            }
        }
        if (!deactivates) {
            // Without nulls this leaves the list unchanged and keeps every slot.
            replacements.removeIf(Objects::isNull);
            return new ModelInstances(replacements, sections, previous);
        }
        int[] replacedBy = new int[replacements.size()];
        ArrayList<Group> active = new ArrayList<>(replacements.size());
        for (int slot = 0; slot < replacements.size(); slot++) {
            Group replacement = replacements.get(slot);
            // With three slots and slot 1 null, replacedBy becomes [0, -1, 1] and active holds the
            // other two groups.
            replacedBy[slot] = replacement == null ? -1 : active.size();
            if (replacement != null) {
                active.add(replacement);
            }
        }
        // The group count now differs, so adoptLayout inside this constructor returns early; the
        // worker root is attached just below instead.
        ModelInstances frame = new ModelInstances(active, sections, previous,
                replacedBy);
        if (submittedSlots != null) {
            frame.workerRoot = previous.workerRoot();
            frame.workerSlots = submittedSlots;
        }
        return frame;
    }

    private ModelInstances(List<Group> groups, boolean buildShadows) {
        this(groups, buildShadows, List.of());
    }

    private ModelInstances(List<Group> groups, boolean buildShadows,
                           List<ModelSections.Section> sections) {
        this(groups, buildShadows, sections, null);
    }

    private ModelInstances(List<Group> groups, boolean buildShadows,
                           List<ModelSections.Section> sections, ModelInstances previous) {
        this(groups, buildShadows, sections, previous, false);
    }

    private ModelInstances(List<Group> groups, boolean buildShadows,
                           List<ModelSections.Section> sections, ModelInstances previous,
                           boolean collectionOnly) {
        this.groups = List.copyOf(groups);
        this.sections = List.copyOf(sections);
        int next = 0;
        for (ModelSections.Section section : sections) {
            // Sections must tile the groups in order from slot 0 with positive counts; for
            // example, counts 2 and 3 must start at 0 and 2 and cover five groups.
            if (section.first() != next || section.count() <= 0) {
                throw new IllegalArgumentException("Invalid model section order");
            }
            next = Math.addExact(next, section.count());
        }
        // An empty section list is allowed whatever the group count.
        if (!sections.isEmpty() && next != groups.size()) {
            throw new IllegalArgumentException("Incomplete model section coverage");
        }
        reusesSurfaces = previous != null
                && (collectionOnly || sameSurfaces(previous));
        if (!reusesSurfaces) {
            // Identity set: textures equal by equals() but distinct objects are still listed
            // separately, in first-seen order.
            Set<ModelTexture> seen =
                    Collections.newSetFromMap(new IdentityHashMap<>());
            ArrayList<ModelTexture> unique = new ArrayList<>();
            for (Group group : groups) {
                for (Ground.Batch b : group.surfaces) {
                    if (b.texture() instanceof ModelTexture texture
                            && seen.add(texture)) {
                        unique.add(texture);
                    }
                }
            }
            textures = List.copyOf(unique);
        } else {
            // Shared with previous, which holds whenever slots keep the very same surfaces lists
            // or the frame is a delta.
            textures = previous.textures;
            textureReuses.increment();
            textureMembersProven.add(groups.size());
        }
        if (buildShadows) {
            shadows = new ModelInstanceShadows(this);
        }
    }

    /**
     * Identity comparison of each slot's surfaces list; equal but distinct lists count as
     * different.
     */
    private boolean sameSurfaces(ModelInstances previous) {
        if (groups.size() != previous.groups.size()) {
            return false;
        }
        for (int group = 0; group < groups.size(); group++) {
            if (groups.get(group).surfaces()
                    != previous.groups.get(group).surfaces()) {
                return false;
            }
        }
        return true;
    }

    List<Group> groups() {
        return groups;
    }

    List<ModelTexture> textures() {
        return textures;
    }

    List<ModelSections.Section> sections() {
        return sections;
    }

    /**
     * Built lazily for tables created with buildShadows false, using the same double-checked
     * locking as the colour source.
     */
    ModelInstanceShadows shadows() {
        ModelInstanceShadows value = shadows;
        if (value != null) {
            return value;
        }
        synchronized (this) {
            if (shadows == null) {
                shadows = new ModelInstanceShadows(this);
            }
            return shadows;
        }
    }

    boolean authored(FurnitureSubsystem.Key key) {
        for (Group group : groups) {
            for (ModelAsset.Placement placement : group.placements()) {
                if (key.equals(placement.author())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps placements that pass the predicate, with their bounds and records, and drops groups
     * that lose every member.
     */
    ModelInstances filter(Predicate<ModelAsset.Placement> keep) {
        ArrayList<Group> next = new ArrayList<>();
        boolean changed = false;
        for (Group group : groups) {
            ArrayList<ModelAsset.Placement> placements = new ArrayList<>();
            ArrayList<MeshBounds> bounds = new ArrayList<>();
            ArrayList<Integer> kept = new ArrayList<>();
            for (int i = 0; i < group.size(); i++) {
                if (keep.test(group.placements().get(i))) {
                    placements.add(group.placements().get(i));
                    bounds.add(group.bounds().get(i));
                    kept.add(i);
                }
            }
            // A group that keeps every placement is reused as the same object.
            if (kept.size() == group.size()) {
                next.add(group);
                continue;
            }
            changed = true;
            if (kept.isEmpty()) {
                continue;
            }
            float[] records = new float[kept.size() * STRIDE];
            for (int i = 0; i < kept.size(); i++) {
                // Copies each kept placement's 29-float block; keeping indices 0 and 2 copies
                // floats 0..28 and 58..86 into slots 0 and 1.
                System.arraycopy(group.records, kept.get(i) * STRIDE,
                        records, i * STRIDE, STRIDE);
            }
            next.add(new Group(group.template(), group.control(),
                    group.owner(), placements, records, bounds,
                    group.surfaces()));
        }
        // Returns this when nothing was removed; otherwise the new table builds its shadows at
        // once through the sections constructor.
        return changed ? new ModelInstances(next,
                ModelSections.replacements(this, next)) : this;
    }

    int count() {
        int count = 0;
        for (Group group : groups) {
            count += group.size();
        }
        return count;
    }

    /**
     * Counts instance record bytes only, excluding template meshes.
     */
    long bytes() {
        long bytes = 0L;
        for (Group group : groups) {
            bytes += group.bytes();
        }
        return bytes;
    }

    /**
     * Each instance draws the full template, so a 12-triangle template used by 5 placements adds
     * 60.
     */
    int triangles() {
        int triangles = 0;
        for (Group group : groups) {
            triangles += group.template().triangles() * group.size();
        }
        return triangles;
    }

    private static List<Ground.Batch> surfacesFor(Template template,
                                                  MaterialEmission.Key control) {
        // Without a control the group shares the template's own batch list.
        if (control == null) {
            return template.mesh.textured();
        }
        ArrayList<Ground.Batch> key = new ArrayList<>();
        for (Ground.Batch b : template.mesh.textured()) {
            Texture texture = b.texture();
            // Emissive model textures are swapped for a variant with the same colour and map but
            // bound to this group's control; other batches keep their texture.
            if (texture instanceof ModelTexture model
                    && model.emission != null) {
                MaterialEmission.State source = model.emission;
                texture = model.emitting(new MaterialEmission.State(
                        source.r(), source.g(), source.b(), source.map(), control));
            }
            key.add(new Ground.Batch(texture, b.vertices(), b.layer(), b.kind(), b.tint()));
        }
        return key;
    }

    private static void writeRecord(ModelAsset.Placement placement,
                                    float[] records, int index) {
        Matrix4fc transform = placement.transform();
        // The normal matrix is computed by JOML as the inverse transpose of the upper-left 3x3, so
        // normals stay correct under non-uniform scale.
        Matrix3f normal = transform.normal(new Matrix3f());
        // Matrix elements are written column by column, in the order JOML's mXY accessors give
        // them.
        records[index++] = transform.m00();
        records[index++] = transform.m01();
        records[index++] = transform.m02();
        records[index++] = transform.m03();
        records[index++] = transform.m10();
        records[index++] = transform.m11();
        records[index++] = transform.m12();
        records[index++] = transform.m13();
        records[index++] = transform.m20();
        records[index++] = transform.m21();
        records[index++] = transform.m22();
        records[index++] = transform.m23();
        records[index++] = transform.m30();
        records[index++] = transform.m31();
        records[index++] = transform.m32();
        records[index++] = transform.m33();
        records[index++] = normal.m00();
        records[index++] = normal.m01();
        records[index++] = normal.m02();
        records[index++] = normal.m10();
        records[index++] = normal.m11();
        records[index++] = normal.m12();
        records[index++] = normal.m20();
        records[index++] = normal.m21();
        records[index++] = normal.m22();
        Geometry.Boundary boundary = placement.boundary();
        // Without a boundary the last four floats keep the array's zero fill, so a flag of 0 means
        // no boundary.
        if (boundary != null) {
            records[index] = boundary.x();
            records[index + 1] = boundary.y();
            records[index + 2] = boundary.z();
            // The flag is 1 for north, 2 for not north, plus 2 when opening, so values 1 to 4 all
            // mean a boundary is present; not north and opening gives 4.
            records[index + 3] = (boundary.north() ? 1F : 2F)
                    + (boundary.opening() ? 2F : 0F);
        }
    }

    /**
     * Builds a fresh group with new records and bounds, deriving surfaces from template and
     * control.
     */
    static Group group(Template template, MaterialEmission.Key key,
                       FixtureShadow.Owner owner,
                       List<ModelAsset.Placement> placements) {
        float[] records = new float[placements.size() * STRIDE];
        ArrayList<MeshBounds> bounds = new ArrayList<>();
        for (int i = 0; i < placements.size(); i++) {
            writeRecord(placements.get(i), records, i * STRIDE);
            bounds.add(bounds(placements.get(i)));
        }
        return new Group(template, key, owner,
                placements, records, bounds);
    }

    /**
     * Replaces one group's records while keeping its surfaces.
     */
    static Group pose(Group source, List<ModelAsset.Placement> placements) {
        float[] records = new float[placements.size() * STRIDE];
        ArrayList<MeshBounds> bounds = new ArrayList<>();
        for (int i = 0; i < placements.size(); i++) {
            writeRecord(placements.get(i), records, i * STRIDE);
            bounds.add(bounds(placements.get(i)));
        }
        // An identical pose returns the source object itself, which poseFrame treats as an
        // unchanged slot.
        if (recordsMatch(source, records, bounds)) {
            return source;
        }
        // Passing the source surfaces keeps that list object, so a posed frame can keep sharing
        // the colour layout.
        return new Group(source.template(), source.control(),
                source.owner(), placements, records,
                bounds, source.surfaces());
    }

    private static boolean recordsMatch(Group source, float[] records,
                                        List<MeshBounds> bounds) {
        float[] existing = source.records();
        if (records.length != existing.length
                || bounds.size() != source.bounds().size()) {
            return false;
        }
        for (int record = 0; record < records.length; record++) {
            /**
             * Compares raw bits, so 0.0 and -0.0 count as different and a NaN matches only the
             * same NaN bits.
             */
            if (Float.floatToRawIntBits(records[record])
                    != Float.floatToRawIntBits(existing[record])) {
                return false;
            }
        }
        for (int member = 0; member < bounds.size(); member++) {
            MeshBounds next = bounds.get(member);
            // A non-finite bound never matches, so such a pose always produces a new group.
            if (!Float.isFinite(next.x0()) || !Float.isFinite(next.y0())
                    || !Float.isFinite(next.z0()) || !Float.isFinite(next.x1())
                    || !Float.isFinite(next.y1()) || !Float.isFinite(next.z1())
                    || !next.equals(source.bounds().get(member))) {
                return false;
            }
        }
        return true;
    }

    static MeshBounds bounds(ModelAsset.Placement placement) {
        Geometry.Box box = placement.asset().bounds;
        Matrix4fc transform = placement.transform();
        // JOML sets PROPERTY_TRANSLATION when the matrix is a pure translation, so shifting the
        // box corners is exact.
        if ((transform.properties() & Matrix4fc.PROPERTY_TRANSLATION) != 0) {
            return new MeshBounds(
                    box.x0() + transform.m30(), box.y0() + transform.m31(),
                    box.z0() + transform.m32(), box.x1() + transform.m30(),
                    box.y1() + transform.m31(), box.z1() + transform.m32());
        }
        Vector3f point = new Vector3f();
        float x0 = Float.POSITIVE_INFINITY;
        float y0 = Float.POSITIVE_INFINITY;
        float z0 = Float.POSITIVE_INFINITY;
        float x1 = Float.NEGATIVE_INFINITY;
        float y1 = Float.NEGATIVE_INFINITY;
        float z1 = Float.NEGATIVE_INFINITY;
        // Corner bits choose an axis bound: bit 0 for x, bit 1 for y and bit 2 for z, so corner 5
        // is (x1, y0, z1). The min and max over all eight transformed corners give the
        // axis-aligned box.
        for (int corner = 0; corner < 8; corner++) {
            placement.transform().transformPosition(point.set(
                    (corner & 1) == 0 ? box.x0() : box.x1(),
                    (corner & 2) == 0 ? box.y0() : box.y1(),
                    (corner & 4) == 0 ? box.z0() : box.z1()));
            x0 = Math.min(x0, point.x);
            y0 = Math.min(y0, point.y);
            z0 = Math.min(z0, point.z);
            x1 = Math.max(x1, point.x);
            y1 = Math.max(y1, point.y);
            z1 = Math.max(z1, point.z);
        }
        return new MeshBounds(x0, y0, z0, x1, y1, z1);
    }
}
