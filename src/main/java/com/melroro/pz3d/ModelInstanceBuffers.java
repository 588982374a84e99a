/*
 * Keeps model mesh vertices and per-instance placement records in three GPU arenas and draws them
 * with instanced calls. Callers register ModelInstances through retain or the stage methods. These
 * reference-count groups and vertex or record arrays by identity, and they free arena space when a
 * count drops to zero. Staging uploads those arrays under an UploadBudget and resumes where an
 * earlier call stopped. Draws go either straight through draw or through a Batch, which writes
 * four-int indirect commands into a staging buffer and submits them with
 * glMultiDrawArraysIndirect. An epoch counter invalidates cached addresses, Prepared handles,
 * CommandPlans and open batches; it rises when an arena generation changes, when a group retires
 * and on close.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.ARBBufferStorage.GL_MAP_COHERENT_BIT;
import static org.lwjgl.opengl.ARBBufferStorage.GL_MAP_PERSISTENT_BIT;
import static org.lwjgl.opengl.ARBBufferStorage.glBufferStorage;
import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glBufferSubData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL15.glUnmapBuffer;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.GL_MAP_WRITE_BIT;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;
import static org.lwjgl.opengl.GL30.glMapBufferRange;
import static org.lwjgl.opengl.GL31.GL_COPY_WRITE_BUFFER;
import static org.lwjgl.opengl.GL32.GL_SYNC_FLUSH_COMMANDS_BIT;
import static org.lwjgl.opengl.GL32.GL_SYNC_GPU_COMMANDS_COMPLETE;
import static org.lwjgl.opengl.GL32.GL_TIMEOUT_EXPIRED;
import static org.lwjgl.opengl.GL32.GL_WAIT_FAILED;
import static org.lwjgl.opengl.GL32.glClientWaitSync;
import static org.lwjgl.opengl.GL32.glDeleteSync;
import static org.lwjgl.opengl.GL32.glFenceSync;
import static org.lwjgl.opengl.GL40.GL_DRAW_INDIRECT_BUFFER;
import static org.lwjgl.opengl.GL40.GL_DRAW_INDIRECT_BUFFER_BINDING;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.system.MemoryUtil;

final class ModelInstanceBuffers implements AutoCloseable {
    /**
     * One draw request: a group, a surface (negative selects the opaque mesh, otherwise an index
     * into the textured batches) and the instances first to first+count-1 within the group.
     */
    record Range(ModelInstances.Group group, int surface, int first, int count) {}

    /**
     * Handle returned by Batch.prepare that carries an already resolved Address; queue accepts it
     * only while owner and epoch still match the buffers.
     */
    record Prepared(
            ModelInstanceBuffers owner,
            ModelInstances.Group group,
            int surface,
            long epoch,
            Address address) {}

    /**
     * Resolved draw position: the vertex array, its first vertex index in its arena, and the index
     * of the group's first placement record in the placement arena.
     */
    private record Address(float[] data, int first, int base) {}

    /**
     * One vertex array object per pair of vertex arena buffer and placement buffer; first is the
     * instance offset the per-instance attributes currently point at, -1 until bindLayout sets it.
     */
    private static final class Layout {
        final int vao;
        int first = -1;

        Layout(int vao) {
            this.vao = vao;
        }
    }

    private static final int INT_BYTES = Integer.BYTES;
    /**
     * The numbers given to the three arenas are the same ones used elsewhere as floats per opaque
     * vertex (9), per textured vertex (10) and per placement record (29, the 116-byte stride in
     * bindLayout).
     */
    private final ShadowBuffers.Arena opaqueArena =
            new ShadowBuffers.Arena(9);
    private final ShadowBuffers.Arena texturedArena =
            new ShadowBuffers.Arena(10);
    private final ShadowBuffers.Arena placementArena =
            new ShadowBuffers.Arena(29);
    /**
     * Program name to "modelInstances" uniform location; cleared whenever
     * ShaderPrograms.generation changes.
     */
    private final Map<Integer, Integer> uniformLocations = new HashMap<>();
    /**
     * Key holds the vertex arena buffer name in the high 32 bits and the placement buffer name in
     * the low 32 bits.
     */
    private final Map<Long, Layout> layouts = new HashMap<>();
    /**
     * Mutable reference count that starts at 1, so creating the entry already counts the first
     * holder.
     */
    private static final class Count {
        int value = 1;
    }

    /**
     * Identity set of retained owners; the Boolean value carries no meaning.
     */
    private final IdentityHashMap<ModelInstances, Boolean> owners = new IdentityHashMap<>();
    /**
     * Number of retained owners that list each group; a group's payloads are acquired only when
     * its count is created.
     */
    private final IdentityHashMap<ModelInstances.Group, Count> ownedGroups = new IdentityHashMap<>();
    /**
     * Per-array reference counts keyed by identity, so two groups sharing one float[] hold it once
     * in the arena and release it only when both are gone.
     */
    private final IdentityHashMap<float[], Count> opaquePayloads = new IdentityHashMap<>();
    private final IdentityHashMap<float[], Count> texturedPayloads = new IdentityHashMap<>();
    private final IdentityHashMap<float[], Count> recordPayloads = new IdentityHashMap<>();
    private long ownershipUpdates;
    private long groupAcquisitions;
    private long groupRetirements;
    private long payloadAcquisitions;
    private long payloadRetirements;

    /**
     * Resumable staging cursor for one owner: the group being staged, the surface within it (-1
     * means the opaque array is still pending) and the next group whose placement records still
     * need staging.
     */
    private static final class Transfer {
        int group;
        int surface = -1;
        int placement;
    }

    private final IdentityHashMap<ModelInstances, Transfer> transfers =
            new IdentityHashMap<>();
    /**
     * Counts groups whose mesh arrays finished staging; stageOwnedGroups adds one for every group
     * on every call, even when nothing had to be uploaded.
     */
    private long stagedGroupCount;

    long stagedGroups() {
        return stagedGroupCount;
    }
    private final ResourceLeases<float[]> opaqueLeases = new ResourceLeases<>();
    private final ResourceLeases<float[]> texturedLeases = new ResourceLeases<>();
    private final ResourceLeases<float[]> recordLeases = new ResourceLeases<>();
    /**
     * Per-group cache of Address values: slot 0 holds the opaque mesh and slot i+1 holds textured
     * surface i. The whole map is cleared whenever any arena generation changes.
     */
    private final IdentityHashMap<ModelInstances.Group, Address[]>
            groupAddresses = new IdentityHashMap<>();
    /**
     * Arena generations that were current when groupAddresses was last known to be valid.
     */
    private long addressOpaqueGeneration = -1;
    private long addressTexturedGeneration = -1;
    private long addressPlacementGeneration = -1;
    /**
     * Global switch: when false, Batch.queue resolves addresses on every call and preparedAllowed
     * refuses plan capture and replay.
     */
    static boolean preparedAddressesAllowed = true;
    /**
     * Bumped on arena generation changes, group retirement and close; Batch, Prepared and
     * CommandPlan all compare against it before using cached positions.
     */
    private long epoch;
    private long preparedHits;
    private long preparedBuilds;

    /**
     * Any arena generation change means cached first-vertex and base-instance values may point at
     * moved data. The cache is dropped and the epoch is bumped, which makes every outstanding
     * Prepared, CommandPlan and open Batch stale.
     */
    private void syncGenerations() {
        if (addressOpaqueGeneration != opaqueArena.generation()
                || addressTexturedGeneration != texturedArena.generation()
                || addressPlacementGeneration != placementArena.generation()) {
            groupAddresses.clear();
            addressOpaqueGeneration = opaqueArena.generation();
            addressTexturedGeneration = texturedArena.generation();
            addressPlacementGeneration = placementArena.generation();
            epoch++;
        }
    }

    /**
     * Returns the cached Address for a group and surface, or builds it from the arenas' current
     * positions. An empty vertex array gets an uncached zero Address without touching the arenas.
     * A payload that is not fully staged throws instead of being cached. Example: surface 2 uses
     * slot 3.
     */
    private Address addressOf(ModelInstances.Group group, int surface) {
        syncGenerations();
        var addresses = groupAddresses.computeIfAbsent(
                group, key -> new Address[key.surfaces().size() + 1]);
        int slot = surface + 1;
        if (addresses != null && addresses[slot] != null) return addresses[slot];
        var mesh = group.template().mesh();
        var data = surface < 0 ? mesh.opaque()
                : mesh.textured().get(surface).vertices();
        var arena = surface < 0 ? opaqueArena : texturedArena;
        // Empty arrays are never acquired or placed in an arena, so there is no arena position to
        // look up; queue callers return 0 for them.
        if (data.length == 0) return new Address(data, 0, 0);
        if (!arena.ready(data) || !placementArena.ready(group.records()))
            throw new IllegalStateException("Grouped draw before complete transfer");
        var address = new Address(data, arena.first(data),
                placementArena.first(group.records()));
        if (addresses != null) addresses[slot] = address;
        return address;
    }

    /**
     * Wait time is accumulated in nanoseconds and reported in microseconds.
     */
    String commandDiagnostics() {
        return " modelCommandSubmissions=" + commandSubmissions
                + " modelSingleCommandSubmissions=" + singleCommandSubmissions
                + " modelPreparedCommandHits=" + preparedHits
                + " modelPreparedCommandBuilds=" + preparedBuilds
                + " modelCommandWaits=" + commandWaits
                + " modelCommandWaitUs=" + commandWaitNanos / 1_000
                + " modelCommandRanges=" + commandRanges
                + ownershipDiagnostics();
    }
    /**
     * ShaderPrograms generation under which uniformLocations was filled.
     */
    private long generation = -1;
    /**
     * Arena generations the current VAOs were built against; a mismatch means their buffer
     * bindings may be outdated.
     */
    private long layoutOpaqueGeneration = -1;
    private long layoutTexturedGeneration = -1;
    private long layoutPlacementGeneration = -1;

    ModelInstanceBuffers() {
        this(true);
    }

    ModelInstanceBuffers(boolean indirectEnabled) {
        this(indirectEnabled, true);
    }

    ModelInstanceBuffers(boolean indirectEnabled, boolean persistentMappingEnabled) {
        this(indirectEnabled, persistentMappingEnabled, 64);
    }

    /**
     * commandSlots is the number of 64 KiB slots in the persistently mapped command ring, each
     * guarded by its own fence entry.
     */
    ModelInstanceBuffers(
            boolean indirectEnabled, boolean persistentMappingEnabled, int commandSlots) {
        if (commandSlots < 2) throw new IllegalArgumentException(
                "At least two indirect command slots are required");
        this.indirectEnabled = indirectEnabled;
        this.persistentMappingEnabled = persistentMappingEnabled;
        commandFences = new long[commandSlots];
    }

    /**
     * Reports arena storage plus the command buffer: 64 KiB for the plain buffer, or 64 KiB per
     * slot when mapped. With the default 64 slots, the mapped ring adds 4 MiB.
     */
    long bytes() {
        return opaqueArena.bytes() + texturedArena.bytes()
                + placementArena.bytes()
                + (commandBuffer == 0 ? 0
                : mappedCommands == null ? 64 * 1024
                : 64 * 1024 * commandFences.length);
    }

    long placementBytes() {
        return placementArena.bytes();
    }

    /**
     * Counts the GL buffers currently allocated, from 0 to 4.
     */
    int bufferCount() {
        return (opaqueArena.buffer() == 0 ? 0 : 1)
                + (texturedArena.buffer() == 0 ? 0 : 1)
                + (placementArena.buffer() == 0 ? 0 : 1)
                + (commandBuffer == 0 ? 0 : 1);
    }

    long transferred() {
        return transferred;
    }

    /**
     * Registers the owner if needed, then uploads its mesh arrays followed by its placement
     * records. Returns false when the budget runs out; calling again resumes from the stored
     * cursor.
     */
    boolean stage(ModelInstances instances, UploadBudget budget) {
        return stageInstances(instances, budget, true);
    }

    /**
     * Same as stage but stops after the mesh arrays, leaving placement records unstaged.
     */
    boolean stageResources(ModelInstances instances, UploadBudget budget) {
        return stageInstances(instances, budget, false);
    }

    /**
     * Uploads the arrays of groups that are already owned, without a cursor: every call walks from
     * the first group. Arrays that are already ready cost nothing in stageArena. An unowned group
     * throws, because its arrays would have no reference counts.
     */
    boolean stageOwnedGroups(List<ModelInstances.Group> groups, UploadBudget budget) {
        for (var group : groups) {
            if (!ownedGroups.containsKey(group))
                throw new IllegalStateException("Pose upload requires a current model owner");
            var mesh = group.template().mesh();
            if (!budget.timeAvailable() || !stageArena(opaqueArena, mesh.opaque(), budget))
                return false;
            for (var batch : mesh.textured())
                if (!budget.timeAvailable() || !stageArena(texturedArena, batch.vertices(), budget))
                    return false;
            if (!budget.timeAvailable() || !stageArena(placementArena, group.records(), budget))
                return false;
            stagedGroupCount++;
        }
        return true;
    }

    /**
     * The first visit retains the existing owners plus this one, so earlier owners stay
     * registered. All mesh arrays of each group are staged first (opaque, then each textured
     * surface), and placement records only after that. The cursor advances only past arrays that
     * are fully ready, so a false return resumes on the same array.
     */
    private boolean stageInstances(
            ModelInstances instances, UploadBudget budget, boolean withPlacements) {
        if (!owners.containsKey(instances)) {
            var updated = new ArrayList<>(owners.keySet());
            updated.add(instances);
            retain(updated);
        }
        var transfer = transfers.computeIfAbsent(instances, key -> new Transfer());
        while (transfer.group < instances.groups().size()) {
            if (!budget.timeAvailable()) return false;
            var mesh = instances.groups().get(transfer.group).template().mesh();
            if (transfer.surface < 0) {
                if (!stageArena(opaqueArena, mesh.opaque(), budget)) return false;
                transfer.surface = 0;
            }
            while (transfer.surface < mesh.textured().size()) {
                if (!budget.timeAvailable()
                        || !stageArena(texturedArena, mesh.textured().get(transfer.surface)
                                .vertices(), budget)) return false;
                transfer.surface++;
            }
            transfer.group++;
            // Resetting to -1 makes the next group start with its opaque array.
            transfer.surface = -1;
            stagedGroupCount++;
        }
        // When placements are skipped, transfer.placement stays where it was, so a later stage
        // call still uploads every group's records.
        if (!withPlacements) return true;
        while (transfer.placement < instances.groups().size()) {
            if (!budget.timeAvailable()
                    || !stageArena(placementArena,
                    instances.groups().get(transfer.placement).records(), budget))
                return false;
            transfer.placement++;
        }
        return true;
    }

    /**
     * Stages chunks until the array is ready or the budget is exhausted, and adds each chunk's
     * size to transferred. The finally block runs syncGenerations even if staging throws, so a
     * reallocation inside the arena invalidates cached addresses at once.
     */
    private boolean stageArena(
            ShadowBuffers.Arena arena, float[] data, UploadBudget budget) {
        try {
            while (!arena.ready(data) && budget.available())
                transferred += arena.stage(data, budget);
            return arena.ready(data);
        } finally {
            syncGenerations();
        }
    }

    /**
     * Draws the whole mesh: vertex count is the array length divided by 9 floats for opaque or 10
     * for textured. For example, 270 opaque floats give 30 vertices.
     */
    int draw(ModelInstances.Group group, int surface, int program, int first, int count) {
        var mesh = group.template().mesh();
        return draw(group, surface, program, first, count, 0,
                (surface < 0 ? mesh.opaque() : mesh.textured().get(surface).vertices()).length
                        / (surface < 0 ? 9 : 10));
    }

    /**
     * Validates both ranges before any GL call. The long casts stop group.size() - count from
     * overflowing. Vertex ranges must cover whole triangles. Example: with 30 vertices, start 3
     * and count 27 pass (3 <= 30 - 27), while start 6 and count 27 throw.
     */
    int draw(ModelInstances.Group group, int surface, int program,
            int first, int count, int vertexStart, int vertexCount) {
        if (first < 0 || count < 0 || first > (long) group.size() - count)
            throw new IllegalArgumentException("Invalid instance draw range");
        var mesh = group.template().mesh();
        var data = surface < 0 ? mesh.opaque() : mesh.textured().get(surface).vertices();
        if (vertexStart < 0 || vertexCount < 0 || vertexStart % 3 != 0 || vertexCount % 3 != 0
                || vertexStart > data.length / (surface < 0 ? 9 : 10) - vertexCount)
            throw new IllegalArgumentException("Invalid model triangle range");
        // Empty draws return before the readiness check, so they are allowed even before anything
        // is staged.
        if (count == 0 || data.length == 0) return 0;
        var arena = surface < 0 ? opaqueArena : texturedArena;
        if (!arena.ready(data) || !placementArena.ready(group.records()))
            throw new IllegalStateException("Instance draw before complete transfer");
        // Converts the group-relative instance index to an absolute placement record index.
        int base = placementArena.first(group.records()) + first;
        // With base-instance support the offset goes into the draw call and the attributes point
        // at record 0. Without it, bindLayout shifts the attribute pointers by base records
        // instead.
        boolean indirect = indirectEnabled && GraphicsCapabilities.current().baseInstance();
        bindLayout(arena, surface, indirect ? 0 : base);
        int location = modelInstancesLocation(program);
        // The modelInstances uniform stays 1 only for this draw; the finally block restores 0 even
        // if the draw throws.
        glUniform1i(location, 1);
        int vertex = arena.first(data) + vertexStart;
        try {
            if (indirect)
                org.lwjgl.opengl.GL42.glDrawArraysInstancedBaseInstance(
                        GL_TRIANGLES, vertex, vertexCount, count, base);
            else
                org.lwjgl.opengl.GL31.glDrawArraysInstanced(
                        GL_TRIANGLES, vertex, vertexCount, count);
        } finally {
            glUniform1i(location, 0);
        }
        // Example: 36 vertices drawn for 5 instances give 12 * 5 = 60 triangles.
        return vertexCount / 3 * count;
    }

    /**
     * The surface kind of the first range decides the batch. In the multi-draw path,
     * checkedVertices rejects any later range of the other kind. The try block closes the batch,
     * which flushes commands and restores bindings.
     */
    int drawBatch(List<Range> ranges, int program) {
        if (ranges.isEmpty()) return 0;
        try (var batch = batch(
                program, ranges.getFirst().surface >= 0)) {
            return batch.draw(ranges);
        }
    }

    Batch batch(int program, boolean textured) {
        return new Batch(program, textured);
    }

    /**
     * Scope for many draws that share one program and one surface kind. It records the epoch at
     * creation, and prepare, queue and replay throw once that epoch is outdated. Commands queued
     * through queue or replay stay in staging until flush or close submits them.
     */
    final class Batch implements AutoCloseable {
        private final int program;
        private final int previousBuffer;
        private final int uniformLocation;
        private final int floatsPerVertex;
        private final boolean multiDrawEnabled;
        private final boolean textured;
        private final ShadowBuffers.Arena arena;
        private boolean closed;
        private boolean bound;
        private boolean pending;
        private PlanCapture planCapture;
        private final long epoch;

        Batch(int program, boolean textured) {
            syncGenerations();
            epoch = ModelInstanceBuffers.this.epoch;
            this.program = program;
            this.textured = textured;
            arena = textured ? texturedArena : opaqueArena;
            floatsPerVertex = textured ? 10 : 9;
            // Without multi-draw support every path falls back to one ModelInstanceBuffers.draw
            // call per range.
            multiDrawEnabled = indirectEnabled
                    && GraphicsCapabilities.current().multiDraw();
            // Saved so close can restore the indirect buffer binding that was active before the
            // batch.
            previousBuffer = multiDrawEnabled
                    ? glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING) : 0;
            uniformLocation = multiDrawEnabled
                    ? modelInstancesLocation(program) : -1;
        }

        boolean preparedAllowed() {
            return multiDrawEnabled
                    && preparedAddressesAllowed
                    && ScenarioRendering.preparedModelAddresses();
        }

        /**
         * Starts recording every command that queueRanges writes. The capacity is in bytes and
         * PlanCapture rounds it down to whole 16-byte commands. Only one capture may run at a
         * time.
         */
        void capturePlan(int commandCapacity) {
            if (closed || !preparedAllowed() || planCapture != null)
                throw new IllegalStateException("Invalid command plan capture");
            planCapture = new PlanCapture(commandCapacity);
        }

        /**
         * Returns null when nothing was recorded or the capacity overflowed; otherwise it copies
         * just the used part of the array. The plan carries the batch's epoch, so it goes stale
         * together with the addresses it recorded.
         */
        CommandPlan endPlan() {
            var captured = planCapture;
            planCapture = null;
            return captured == null || captured.commands == null
                    || captured.used == 0 ? null
                    : new CommandPlan(ModelInstanceBuffers.this, epoch,
                    textured, java.util.Arrays.copyOf(
                    captured.commands, captured.used), captured.triangles);
        }

        /**
         * A plan is reusable only from the same buffers, at the same epoch as this batch and the
         * buffers, and for the same surface kind; only then are its recorded positions still
         * valid.
         */
        boolean accepts(CommandPlan plan) {
            return !closed && preparedAllowed() && plan != null
                    && plan.owner == ModelInstanceBuffers.this
                    && plan.epoch == epoch && epoch == ModelInstanceBuffers.this.epoch
                    && plan.textured == textured;
        }

        /**
         * Copies the recorded commands into staging without revalidating them, because a matching
         * epoch means no arena moved. Staging holds 16384 ints and every copy is a multiple of 4,
         * so no command is split across a flush. Replaying while a capture is open throws.
         */
        int replay(CommandPlan plan) {
            if (!accepts(plan) || planCapture != null)
                throw new IllegalStateException("Stale or foreign model command plan");
            bindArena();
            // pending marks an open staging session; the command buffer is bound and staging
            // cleared only once per session.
            if (!pending) {
                bindCommandBuffer();
                commandStaging.clear();
                pending = true;
            }
            for (int offset = 0; offset < plan.commands.length;) {
                if (commandStaging.remaining() < 4) flushCommands();
                int copied = Math.min(
                        commandStaging.remaining(), plan.commands.length - offset);
                commandStaging.put(plan.commands, offset, copied);
                offset += copied;
            }
            return plan.triangleCount;
        }

        /**
         * Returns the given handle unchanged when it already matches these buffers, the current
         * epoch, the group and the surface, and counts a hit. Otherwise it builds a fresh handle
         * through addressOf and counts a build.
         */
        Prepared prepare(Prepared prepared, ModelInstances.Group group, int surface) {
            if (closed || epoch != ModelInstanceBuffers.this.epoch)
                throw new IllegalStateException("Model buffers changed during a command batch");
            if ((surface >= 0) != textured)
                throw new IllegalArgumentException("Invalid prepared model surface");
            if (prepared != null && prepared.owner == ModelInstanceBuffers.this
                    && prepared.epoch == epoch && prepared.group == group
                    && prepared.surface == surface) {
                preparedHits++;
                return prepared;
            }
            preparedBuilds++;
            return new Prepared(ModelInstanceBuffers.this, group, surface, epoch,
                    addressOf(group, surface));
        }

        /**
         * ranges holds pairs of (first instance, instance count), and count is the number of ints
         * used. Example: {0, 4, 10, 2} with count 4 queues two commands. Unlike the group
         * overload, this one requires multi-draw.
         */
        int queue(Prepared prepared, int[] ranges, int count) {
            if (closed || prepared.owner != ModelInstanceBuffers.this
                    || prepared.epoch != epoch || epoch != ModelInstanceBuffers.this.epoch)
                throw new IllegalStateException("Stale prepared model command");
            if (!multiDrawEnabled || (prepared.surface >= 0) != textured)
                throw new IllegalArgumentException("Invalid prepared model batch");
            var address = prepared.address;
            if (address.data.length == 0 || count == 0) return 0;
            return queueRanges(prepared.group, ranges, count, address.first,
                    address.base, address.data.length / floatsPerVertex);
        }

        /**
         * The layout is bound with instance offset 0, because every indirect command carries its
         * own base instance. Only the sign of the surface argument matters here, choosing the
         * opaque or textured vertex setup.
         */
        private void bindArena() {
            if (bound) return;
            bindLayout(arena, textured ? 0 : -1, 0);
            glUniform1i(uniformLocation, 1);
            bound = true;
        }

        /**
         * A single range is drawn directly with a base instance and needs no command buffer.
         * Several ranges are written and submitted in one go: each command holds vertex count,
         * instance count, first vertex and base instance, in the order glMultiDrawArraysIndirect
         * reads them.
         */
        int draw(List<Range> ranges) {
            if (closed) throw new IllegalStateException("Closed instance batch");
            if (!multiDrawEnabled) {
                int triangles = 0;
                for (var range : ranges)
                    triangles += ModelInstanceBuffers.this.draw(range.group,
                            range.surface, program, range.first, range.count);
                return triangles;
            }
            if (ranges.isEmpty()) return 0;
            bindArena();
            if (ranges.size() == 1) {
                var range = ranges.getFirst();
                var data = verticesOf(range);
                if (data.length == 0 || range.count == 0) return 0;
                org.lwjgl.opengl.GL42.glDrawArraysInstancedBaseInstance(
                        GL_TRIANGLES, arena.first(data), data.length
                                / floatsPerVertex, range.count,
                        placementArena.first(range.group.records()) + range.first);
                return data.length / floatsPerVertex / 3 * range.count;
            }
            // Submits commands already queued through queue, because clearing staging next would
            // otherwise drop them; this also keeps their draw order.
            flush();
            bindCommandBuffer();
            commandStaging.clear();
            int triangles = 0;
            for (var range : ranges) {
                var group = range.group;
                var data = verticesOf(range);
                if (data.length == 0 || range.count == 0) continue;
                if (commandStaging.remaining() < 4) flushCommands();
                commandStaging
                        .put(data.length / floatsPerVertex)
                        .put(range.count)
                        .put(arena.first(data))
                        .put(placementArena.first(group.records()) + range.first);
                triangles += data.length / floatsPerVertex / 3 * range.count;
            }
            flushCommands();
            return triangles;
        }

        /**
         * The prepared path reads cached addresses; the other path resolves positions from the
         * arenas on each call. In both paths queueRanges checks every range against the group
         * size.
         */
        int queue(ModelInstances.Group group, int surface, int[] ranges, int count) {
            if (closed) throw new IllegalStateException("Closed instance batch");
            if (count == 0) return 0;
            if (!multiDrawEnabled) {
                int triangles = 0;
                for (int range = 0; range < count; range += 2)
                    triangles += ModelInstanceBuffers.this.draw(group, surface,
                            program, ranges[range], ranges[range + 1]);
                return triangles;
            }
            int firstVertex;
            int baseInstance;
            int vertexCount;
            if (preparedAddressesAllowed && ScenarioRendering.preparedModelAddresses()) {
                if ((surface >= 0) != textured)
                    throw new IllegalArgumentException("Invalid grouped instance surface");
                var address = addressOf(group, surface);
                if (address.data.length == 0) return 0;
                firstVertex = address.first;
                baseInstance = address.base;
                vertexCount = address.data.length / floatsPerVertex;
            } else {
                // Checks the whole group here only to confirm the kind and that the data is
                // staged; each range is validated later in queueRanges.
                var data = checkedVertices(group, surface, 0, group.size());
                if (data.length == 0) return 0;
                firstVertex = arena.first(data);
                baseInstance = placementArena.first(group.records());
                vertexCount = data.length / floatsPerVertex;
            }
            return queueRanges(group, ranges, count, firstVertex,
                    baseInstance, vertexCount);
        }

        /**
         * Opens a staging session if none is pending and appends one command per range. Example:
         * 36 vertices with the pair (5, 3) write {36, 3, first, base + 5} and add 36.
         */
        private int queueRanges(ModelInstances.Group group, int[] ranges, int count,
                int firstVertex, int baseInstance, int vertexCount) {
            bindArena();
            if (!pending) {
                bindCommandBuffer();
                commandStaging.clear();
                pending = true;
            }
            int triangles = 0;
            for (int range = 0; range < count; range += 2) {
                if (ranges[range] < 0 || ranges[range + 1] < 0
                        || ranges[range] > (long) group.size() - ranges[range + 1])
                    throw new IllegalArgumentException("Invalid camera instance range");
                // When staging cannot hold another four-int command, what is queued so far is
                // submitted and the session continues with empty staging.
                if (commandStaging.remaining() < 4) flushCommands();
                commandStaging
                        .put(vertexCount)
                        .put(ranges[range + 1])
                        .put(firstVertex)
                        .put(baseInstance + ranges[range]);
                triangles += vertexCount / 3 * ranges[range + 1];
                if (planCapture != null)
                    planCapture.add(
                            vertexCount, ranges[range + 1], firstVertex,
                            baseInstance + ranges[range]);
            }
            return triangles;
        }

        /**
         * Submits pending commands and closes the session, so the next queue call rebinds the
         * command buffer first.
         */
        void flush() {
            if (!pending) return;
            flushCommands();
            pending = false;
        }

        private float[] verticesOf(Range range) {
            return checkedVertices(range.group, range.surface, range.first, range.count);
        }

        /**
         * Throws on a kind mismatch or on a range outside the group. The staging check runs only
         * when there is something to draw, so empty arrays and zero counts pass before upload.
         */
        private float[] checkedVertices(
                ModelInstances.Group group, int surface, int first, int count) {
            if ((surface >= 0) != textured || first < 0 || count < 0
                    || first > (long) group.size() - count)
                throw new IllegalArgumentException("Invalid grouped instance range");
            var mesh = group.template().mesh();
            var data = textured
                    ? mesh.textured().get(surface).vertices()
                    : mesh.opaque();
            if (data.length != 0 && count != 0
                    && (!arena.ready(data)
                    || !placementArena.ready(group.records())))
                throw new IllegalStateException(
                        "Grouped draw before complete transfer");
            return data;
        }

        /**
         * Closing twice does nothing. The uniform and the indirect binding are reset only if
         * bindArena ran, because only then were they changed.
         */
        @Override
        public void close() {
            if (closed) return;
            flush();
            closed = true;
            if (bound) {
                glUniform1i(uniformLocation, 0);
                glBindBuffer(GL_DRAW_INDIRECT_BUFFER, previousBuffer);
            }
        }
    }

    /**
     * The staging buffer holds 16384 ints, which is 64 KiB and fills exactly one ring slot. A
     * persistent ring gets 64 KiB per slot. Otherwise one 64 KiB stream buffer is rewritten at
     * offset 0 on each flush. If mapping fails, the new buffer is deleted and an error is thrown.
     */
    private void bindCommandBuffer() {
        if (commandStaging == null)
            commandStaging = MemoryUtil.memAllocInt(16 * 1024);
        if (commandBuffer == 0) {
            commandBuffer = glGenBuffers();
            glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commandBuffer);
            if (persistentMappingEnabled && BufferTransfers.persistentSupported()) {
                int flags = GL_MAP_WRITE_BIT | GL_MAP_PERSISTENT_BIT
                        | GL_MAP_COHERENT_BIT;
                glBufferStorage(GL_DRAW_INDIRECT_BUFFER,
                        64L * 1024 * commandFences.length, flags);
                mappedCommands = glMapBufferRange(GL_DRAW_INDIRECT_BUFFER,
                        0, 64L * 1024 * commandFences.length, flags);
                if (mappedCommands == null) {
                    glDeleteBuffers(commandBuffer);
                    commandBuffer = 0;
                    throw new IllegalStateException(
                            "Cannot map instance command ring");
                }
            } else {
                glBufferData(GL_DRAW_INDIRECT_BUFFER, 64 * 1024, GL_STREAM_DRAW);
            }
        } else {
            glBindBuffer(GL_DRAW_INDIRECT_BUFFER, commandBuffer);
        }
    }

    /**
     * Turns the staged ints into ranges/4 commands. In mapped mode they are copied into the
     * current ring slot, moving to the next slot when they do not fit. Example: with mappedOffset
     * 60000 and 8192 bytes, 8192 > 65536 - 60000, so slot 1 is used at offset 65536. Staging is
     * cleared afterwards for the next batch of commands.
     */
    private void flushCommands() {
        if (commandStaging.position() == 0) return;
        commandStaging.flip();
        int ranges = commandStaging.remaining() / 4;
        commandRanges += ranges;
        commandSubmissions++;
        if (ranges == 1) singleCommandSubmissions++;
        long offset = 0;
        if (mappedCommands != null) {
            int bytes = commandStaging.remaining() * INT_BYTES;
            // When the current ring slot is full, fence it and wait until the next slot is retired.
            if (bytes > 64 * 1024 - mappedOffset) {
                commandFences[fenceIndex] =
                        glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
                fenceIndex = (fenceIndex + 1) % commandFences.length;
                mappedOffset = 0;
                long fence = commandFences[fenceIndex];
                if (fence != 0) {
                    // A zero-timeout poll first, so a slot the GPU has already finished with costs
                    // no counted wait.
                    int status = glClientWaitSync(fence, 0, 0);
                    if (status == GL_TIMEOUT_EXPIRED) {
                        long started = System.nanoTime();
                        commandWaits++;
                        // Waits in 1 ms steps, flushing commands so the fence can signal, and adds
                        // the total time to the wait statistics.
                        do {
                            status = glClientWaitSync(fence,
                                    GL_SYNC_FLUSH_COMMANDS_BIT, 1_000_000L);
                            if (status == GL_WAIT_FAILED)
                                throw new IllegalStateException(
                                        "Cannot wait for instance command retirement");
                        } while (status == GL_TIMEOUT_EXPIRED);
                        commandWaitNanos += System.nanoTime() - started;
                    }
                    if (status == GL_WAIT_FAILED)
                        throw new IllegalStateException(
                                "Cannot query instance command retirement");
                    // The fence is deleted once the slot is free, and the entry is zeroed so the
                    // next pass through this slot does not wait on it again.
                    glDeleteSync(fence);
                    commandFences[fenceIndex] = 0;
                }
            }
            offset = fenceIndex * 64L * 1024 + mappedOffset;
            MemoryUtil.memCopy(MemoryUtil.memAddress(commandStaging),
                    MemoryUtil.memAddress(mappedCommands) + offset, bytes);
            mappedOffset += bytes;
        } else {
            glBufferSubData(GL_DRAW_INDIRECT_BUFFER, 0, commandStaging);
        }
        // The stride of 16 bytes matches one four-int command.
        org.lwjgl.opengl.GL43.glMultiDrawArraysIndirect(
                GL_TRIANGLES, offset, ranges, 16);
        commandStaging.clear();
    }

    /**
     * All VAOs are deleted when any arena generation changes, because their bindings may name
     * replaced buffers. A new VAO gets its vertex format from VertexLayouts. The per-instance
     * attribute pointers are reset only when the instance offset differs from what the layout last
     * used.
     */
    private void bindLayout(ShadowBuffers.Arena arena, int surface, int first) {
        if (layoutOpaqueGeneration != opaqueArena.generation()
                || layoutTexturedGeneration != texturedArena.generation()
                || layoutPlacementGeneration != placementArena.generation()) {
            deleteLayouts();
            layoutOpaqueGeneration = opaqueArena.generation();
            layoutTexturedGeneration = texturedArena.generation();
            layoutPlacementGeneration = placementArena.generation();
        }
        long key = ((long) arena.buffer() << 32)
                | (placementArena.buffer() & 0xffff_ffffL);
        var layout = layouts.get(key);
        if (layout == null) {
            int vao = glGenVertexArrays();
            layout = new Layout(vao);
            layouts.put(key, layout);
            if (surface < 0) VertexLayouts.scene(vao, arena.buffer(), 9);
            else VertexLayouts.ground(vao, arena.buffer(), 10);
        } else {
            glBindVertexArray(layout.vao);
        }
        // The attributes already point at the requested first record, so re-pointing them is
        // skipped.
        if (layout.first == first) return;
        glBindBuffer(GL_ARRAY_BUFFER, placementArena.buffer());
        // Per-instance attributes at locations 5..12, read from 29-float placement records.
        long base = (long) first * 29 * Float.BYTES;
        // Example: first = 10 gives a base of 10 * 29 * 4 = 1160 bytes into the placement buffer.
        for (int component = 0; component < 8; component++) {
            int location = 5 + component;
            // Components 0-3 are four floats at offsets 0, 4, 8 and 12; components 4-6 are three
            // floats at 16, 19 and 22; component 7 is four floats at 25, ending at 29.
            int size = component < 4 || component == 7 ? 4 : 3;
            int offset = component < 4 ? component * 4
                    : component < 7 ? 16 + (component - 4) * 3
                    : 25;
            glEnableVertexAttribArray(location);
            glVertexAttribPointer(location, size, GL_FLOAT, false,
                    116, base + offset * (long) Float.BYTES);
            // Divisor 1 advances these attributes once per instance rather than once per vertex.
            org.lwjgl.opengl.GL33.glVertexAttribDivisor(location, 1);
        }
        layout.first = first;
    }

    /**
     * Looks up the uniform once per program and caches it. The cache is dropped whenever
     * ShaderPrograms reports a new generation. A program without the uniform is cached as negative
     * and throws on every call.
     */
    private int modelInstancesLocation(int program) {
        long currentGeneration = ShaderPrograms.generation();
        if (generation != currentGeneration) {
            uniformLocations.clear();
            generation = currentGeneration;
        }
        int location = uniformLocations.computeIfAbsent(
                program, p -> glGetUniformLocation(p, "modelInstances"));
        if (location < 0)
            throw new IllegalArgumentException("Draw program does not support model instances");
        return location;
    }

    /**
     * Makes the owner set exactly the given collection, with duplicates collapsed by identity. New
     * owners raise the counts of their groups. Owners left out lose their transfer cursor and
     * lower their groups' counts, and a group reaching zero releases its payloads. The arenas then
     * free released arrays, and the command buffer is freed once nothing is owned.
     */
    void retain(Collection<ModelInstances> collection) {
        ownershipUpdates++;
        var retained = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (var instances : collection) {
            // Skips duplicates in the collection and owners already retained, whose groups were
            // counted when they first arrived.
            if (!retained.add(instances) || owners.putIfAbsent(instances, true) != null)
                continue;
            for (var group : instances.groups()) {
                var count = ownedGroups.get(group);
                if (count != null) count.value++;
                else {
                    ownedGroups.put(group, new Count());
                    groupAcquisitions++;
                    var mesh = group.template().mesh();
                    acquirePayload(opaquePayloads, mesh.opaque());
                    for (var batch : mesh.textured())
                        acquirePayload(texturedPayloads, batch.vertices());
                    acquirePayload(recordPayloads, group.records());
                }
            }
        }
        var opaqueReleased = new ArrayList<float[]>();
        var texturedReleased = new ArrayList<float[]>();
        var recordsReleased = new ArrayList<float[]>();
        var iterator = owners.keySet().iterator();
        while (iterator.hasNext()) {
            var instances = iterator.next();
            if (retained.contains(instances)) continue;
            iterator.remove();
            transfers.remove(instances);
            for (var group : instances.groups()) {
                var count = ownedGroups.get(group);
                if (--count.value == 0) {
                    ownedGroups.remove(group);
                    groupAddresses.remove(group);
                    groupRetirements++;
                    // The retired group's Prepared handles and plans must not be reused, so the
                    // epoch moves even if no arena generation changes.
                    epoch++;
                    var mesh = group.template().mesh();
                    releasePayload(opaquePayloads, mesh.opaque(), opaqueReleased);
                    for (var batch : mesh.textured())
                        releasePayload(texturedPayloads, batch.vertices(), texturedReleased);
                    releasePayload(recordPayloads, group.records(), recordsReleased);
                }
            }
        }
        retireArena(opaqueArena, opaquePayloads, opaqueReleased);
        retireArena(texturedArena, texturedPayloads, texturedReleased);
        retireArena(placementArena, recordPayloads, recordsReleased);
        // Runs after retireArena because releasing or closing an arena can change its generation.
        syncGenerations();
        if (opaquePayloads.isEmpty() && texturedPayloads.isEmpty()
                && recordPayloads.isEmpty()) releaseCommandBuffer();
        // The same generation check bindLayout performs, run here so VAOs naming freed buffers are
        // deleted right away.
        if (layoutOpaqueGeneration != opaqueArena.generation()
                || layoutTexturedGeneration != texturedArena.generation()
                || layoutPlacementGeneration != placementArena.generation())
            deleteLayouts();
    }

    /**
     * Arrays are tracked by identity, not contents; empty arrays are never counted.
     */
    private void acquirePayload(IdentityHashMap<float[], Count> map, float[] data) {
        if (data.length == 0) return;
        var count = map.get(data);
        if (count == null) {
            map.put(data, new Count());
            payloadAcquisitions++;
        } else {
            count.value++;
        }
    }

    /**
     * An array reaching zero goes on the released list for retireArena; an untracked non-empty
     * array throws.
     */
    private void releasePayload(
            IdentityHashMap<float[], Count> map,
            float[] data,
            List<float[]> released) {
        if (data.length == 0) return;
        var count = map.get(data);
        if (count == null) throw new IllegalStateException("Unowned model payload");
        if (--count.value == 0) {
            map.remove(data);
            released.add(data);
            payloadRetirements++;
        }
    }

    /**
     * If the arena still holds data but nothing is retained, the whole arena is closed. Otherwise
     * the released arrays are handed to the arena, and retainStep is repeated with a very large
     * budget until it reports completion, so the release finishes within this call.
     */
    private static void retireArena(
            ShadowBuffers.Arena arena,
            IdentityHashMap<float[], Count> retained,
            List<float[]> released) {
        if (retained.isEmpty()) {
            if (arena.bytes() != 0) arena.close();
            return;
        }
        arena.beginRelease(released);
        var unlimited = new UploadBudget(4611686018427387903L, Integer.MAX_VALUE);
        while (!arena.retainStep(unlimited));
    }

    String ownershipDiagnostics() {
        return " modelGpuOwners=" + owners.size()
                + " modelGpuOwnedGroups=" + ownedGroups.size()
                + " modelGpuOwnershipUpdates=" + ownershipUpdates
                + " modelGpuGroupAcquisitions=" + groupAcquisitions
                + " modelGpuGroupRetirements=" + groupRetirements
                + " modelGpuPayloadAcquisitions=" + payloadAcquisitions
                + " modelGpuPayloadRetirements=" + payloadRetirements;
    }

    private void deleteLayouts() {
        for (var layout : layouts.values()) glDeleteVertexArrays(layout.vao);
        layouts.clear();
    }

    /**
     * Deletes outstanding fences and unmaps the ring through the copy-write target, then restores
     * that binding. It then frees the buffer and the native staging memory and resets the ring
     * position, so the next bindCommandBuffer starts fresh.
     */
    private void releaseCommandBuffer() {
        for (int fence = 0; fence < commandFences.length; fence++) {
            if (commandFences[fence] != 0) glDeleteSync(commandFences[fence]);
            commandFences[fence] = 0;
        }
        if (mappedCommands != null) {
            int previousBuffer = glGetInteger(GL_COPY_WRITE_BUFFER);
            glBindBuffer(GL_COPY_WRITE_BUFFER, commandBuffer);
            glUnmapBuffer(GL_COPY_WRITE_BUFFER);
            glBindBuffer(GL_COPY_WRITE_BUFFER, previousBuffer);
            mappedCommands = null;
        }
        if (commandBuffer != 0) glDeleteBuffers(commandBuffer);
        mappedOffset = 0;
        fenceIndex = 0;
        commandBuffer = 0;
        if (commandStaging != null) MemoryUtil.memFree(commandStaging);
        commandStaging = null;
    }

    /**
     * Bumping the epoch first makes every open batch, Prepared handle and plan stale. retain with
     * an empty list releases all owners before the arenas, layouts, uniform cache and command
     * buffer are freed.
     */
    @Override
    public void close() {
        epoch++;
        retain(List.of());
        deleteLayouts();
        opaqueArena.close();
        texturedArena.close();
        placementArena.close();
        uniformLocations.clear();
        releaseCommandBuffer();
    }

    /**
     * Immutable list of recorded indirect commands, four ints each, valid only for its owner,
     * epoch and surface kind; bytes reports the size those commands occupy.
     */
    static final class CommandPlan {
        private final ModelInstanceBuffers owner;
        private final long epoch;
        private final boolean textured;
        private final int[] commands;

        private final int triangleCount;

        private CommandPlan(ModelInstanceBuffers buffers, long epoch, boolean textured,
                            int[] commands, int triangleCount) {
            owner = buffers;
            this.epoch = epoch;
            this.textured = textured;
            this.commands = commands;
            this.triangleCount = triangleCount;
        }

        int bytes() {
            return commands.length * INT_BYTES;
        }
    }

    /**
     * Collects commands for a plan up to a fixed capacity. Going over the capacity discards the
     * capture rather than truncating it.
     */
    private static final class PlanCapture {
        private int[] commands;
        private int used;
        private int triangles;
        private final int commandCapacity;

        PlanCapture(int capacity) {
            // Capacity in bytes becomes whole commands in ints. Example: 100 bytes gives 6
            // commands, which is 24 ints, and an initial array of min(64, 24) = 24. A capacity of
            // zero or less makes the first add discard the capture.
            commandCapacity = Math.max(0, capacity / (4 * INT_BYTES)) * 4;
            commands = new int[Math.min(64, commandCapacity)];
        }

        /**
         * The array doubles as needed up to the capacity. Example: with capacity 400 ints it grows
         * from 64 to 128, 256 and then 400. Once commands is null it stays null, so endPlan
         * returns null.
         */
        void add(int vertexCount, int instanceCount, int first, int baseInstance) {
            if (commands == null) return;
            if (used > commandCapacity - 4) {
                commands = null;
                return;
            }
            if (used > commands.length - 4)
                commands = java.util.Arrays.copyOf(
                        commands,
                        Math.min(commandCapacity, Math.max(4, commands.length * 2)));
            commands[used++] = vertexCount;
            commands[used++] = instanceCount;
            commands[used++] = first;
            commands[used++] = baseInstance;
            triangles += vertexCount / 3 * instanceCount;
        }
    }
    private long commandWaits;
    private long commandWaitNanos;
    private long commandRanges;
    private long commandSubmissions;
    private long singleCommandSubmissions;
    /**
     * 0 means no indirect buffer exists.
     */
    private int commandBuffer;

    /**
     * Native memory from MemoryUtil, freed in releaseCommandBuffer; null until the first batch
     * needs it.
     */
    private IntBuffer commandStaging;

    /**
     * Non-null only while the persistent ring is mapped; selects ring writes in flushCommands.
     */
    private ByteBuffer mappedCommands;
    private final long[] commandFences;
    /**
     * Ring slot currently being filled.
     */
    private int fenceIndex;
    /**
     * Bytes already written into the current slot.
     */
    private int mappedOffset;
    private final boolean indirectEnabled;
    private final boolean persistentMappingEnabled;
    /**
     * Sum of the amounts returned by every arena.stage call.
     */
    private long transferred;
}
