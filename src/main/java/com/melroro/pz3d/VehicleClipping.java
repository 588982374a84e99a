/*
 * Turns vehicle enclosure meshes into clip shapes and feeds them to shaders. Each frame, prepare
 * reads the enclosure vertices once per mesh and mask texture and builds the shape on a worker
 * thread. Ready shapes become Instances with world matrices. bind then stores them in one of two
 * places: a single instance goes into a 24-float header kept on the CPU, while several instances
 * are packed into a texture buffer on unit 9, after a copy of the light records found there.
 * upload, vehicle, occupant, anchor, exempt and upward then set per-program uniforms, caching
 * locations and the values last sent, so they must follow bind.
 */
package com.melroro.pz3d;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;

import se.krka.kahlua.vm.KahluaTable;

import zombie.Lua.LuaManager;
import zombie.core.skinnedmodel.model.ModelMesh;
import zombie.core.textures.Texture;

import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform3f;
import static org.lwjgl.opengl.GL20.glUniform4fv;
import static org.lwjgl.opengl.GL20.glUseProgram;

final class VehicleClipping {
    /**
     * Key for the last full upload to a program; an equal key means the program's stored uniforms
     * are still current.
     */
    private record Upload(long revision, int prefix, int focus) {}

    /**
     * Cache key for open planes: the anchor position plus the open-window mask.
     */
    private record Opening(float x, float y, float z, int mask) {}

    /**
     * Snapshot of one vehicle's enclosure status, read from Lua through state.
     */
    private record Observation(boolean ready, String error, int triangles, int portals, int openWindows) {}

    record Instance(VehicleClipGeometry.Shape shape, Matrix4f world, int openWindows) {
        Instance(VehicleClipGeometry.Shape shape, Matrix4f world) {
            this(shape, world, 0);
        }

        /**
         * Copies the matrix so a caller that reuses its own Matrix4f cannot change an instance
         * already compared or uploaded.
         */
        Instance(VehicleClipGeometry.Shape shape, Matrix4f world, int openWindows) {
            world = new Matrix4f(world);
            this.shape = shape;
            this.world = world;
            this.openWindows = openWindows;
        }

    }

    /**
     * One enclosure build per mesh and mask texture. The worker thread writes shape or error, and
     * prepare reads them without a lock, hence volatile. seen is the nanoTime of the last frame
     * that used it, for pruning.
     */
    private static final class Entry {
        final WeakReference<Texture> mask;
        volatile VehicleClipGeometry.Shape shape;
        volatile String error;
        long seen;

        Entry(Texture mask) {
            this.mask = new WeakReference<>(mask);
        }

    }

    /**
     * Replaced as a whole unmodifiable map each prepare, so readers in state see one consistent
     * frame.
     */
    private static volatile Map<Object, Observation> observations = Map.of();

    /**
     * Always reports that capture is available.
     */
    static boolean capture() {
        return true;
    }

    /**
     * Missing observations give ready false, an empty error and zero counts. Counts are stored as
     * double because Lua numbers are doubles in Kahlua.
     */
    static KahluaTable state(Object key) {
        KahluaTable table = LuaManager.platform.newTable();
        Observation observation = observations.get(key);
        table.rawset("ready", observation != null && observation.ready);
        table.rawset("error", observation == null ? "" : observation.error);
        table.rawset("triangles", (double) (observation == null ? 0 : observation.triangles));
        table.rawset("portals", (double) (observation == null ? 0 : observation.portals));
        table.rawset("openWindows", (double) (observation == null ? 0 : observation.openWindows));
        table.rawset("enabled", enabled);
        return table;
    }

    /**
     * Entries are keyed weakly by mesh, then by mask texture, so they go away when either key is
     * no longer reachable.
     */
    private static final Map<ModelMesh, Map<Texture, Entry>> entriesByMesh = new WeakHashMap<>();
    private static final ExecutorService enclosureExecutor = WorkPool.lane(
            "vehicle-enclosure", 0, 1, 16_777_216L, 4);
    /**
     * Number of builds queued or running; prepare starts no new readback once this reaches 4.
     */
    private static final AtomicInteger inFlight = new AtomicInteger();
    private static final Map<Integer, int[]> programUniforms = new HashMap<>();
    private static final Set<Integer> litPrograms = new HashSet<>();
    private static final Set<Integer> uploadedPrograms = new HashSet<>();
    private static final Map<Integer, int[]> exemptUniforms = new HashMap<>();
    /**
     * Stays -1 until the first upload records the shader generation, which clears all per-program
     * caches.
     */
    private static long programGeneration = -1L;
    // Shared vec4 buffer: copied light prefix, then the instance grid, then shape records.
    private static int buffer;
    /**
     * Buffer texture that views buffer as RGBA32F texels; it is bound to texture unit 9 by bind.
     */
    private static int texture;
    /**
     * Byte sizes reserved for the light prefix and the grid. Both are powers of two of at least
     * 4096 and only grow until releaseBuffers.
     */
    private static int prefixCapacity;
    private static int recordCapacity;
    /**
     * Identity set of the shapes whose records are currently in the GPU buffer; shapeOffsets holds
     * each one's texel index.
     */
    private static Set<VehicleClipGeometry.Shape> resident = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<VehicleClipGeometry.Shape, Integer> shapeOffsets = new IdentityHashMap<>();
    private static List<Instance> instances = List.of();
    /**
     * Holds either the 24-float single-instance block or the full grid from buildRecords. In both
     * layouts, float 0 is the cell mask and instance blocks start at texel 2 plus that mask.
     */
    private static float[] headerData = new float[4];
    private static final float[] occupantData = new float[20];
    private static final float[] uniformData = new float[40];
    /**
     * Room for 6 open planes of 5 vec4 each; applyOpenPlanes copies each result out of it before
     * caching.
     */
    private static final float[] openPlaneScratch = new float[30 * 4];
    /**
     * Index of the instance the shader treats as the focus, or -1 when there is none.
     */
    private static int focusIndex = -1;
    /**
     * Per-program values last sent by occupant, anchor and applyOpenPlanes, used to skip repeated
     * GL calls.
     */
    private static final Map<Integer, Integer> occupantIndices = new HashMap<>();
    private static final Map<Integer, Vector3f> anchors = new HashMap<>();
    private static final Map<Integer, Instance> occupantInstances = new HashMap<>();
    /**
     * Computed open planes per shape, at most 16 per shape. The oldest entry is evicted first.
     */
    private static final Map<VehicleClipGeometry.Shape, Map<Opening, float[]>> openPlaneCache =
            new WeakHashMap<>();
    private static final Map<Integer, float[]> appliedOpenPlanes = new HashMap<>();
    private static final Map<Integer, Upload> uploads = new HashMap<>();
    private static final Vector3f boundsMin = new Vector3f();
    private static final Vector3f boundsMax = new Vector3f();
    private static volatile boolean enabled;
    private static int recordCount;
    private static boolean dirty;
    private static long instanceRevision;
    private static long preparations;
    private static volatile long readNanos;
    private static volatile long buildNanos;
    private static long nextPruneNanos;

    static long revision() {
        return instanceRevision;
    }

    static String diagnostics() {
        // GPU bytes are recordCount texels of 16 bytes each.
        return " vehicleClipEnabled=" + enabled + " vehicleClipInstances=" + instances.size()
                + " vehicleClipShapes=" + resident.size()
                + " vehicleClipPreparations=" + preparations
                + " vehicleClipReadMs=" + readNanos / 1_000_000.0
                + " vehicleClipBuildMs=" + buildNanos / 1_000_000.0
                + " vehicleClipGpuBytes=" + recordCount * 16L;
    }

    static void prepare(List<VehicleRenderer.Draw> draws, WorldMirror.Scene scene, boolean allowCapture) {
        // With no draws, the observations are cleared and an empty instance list disables clipping
        // at the next bind.
        if (draws.isEmpty()) {
            observations = Map.of();
            prepare(List.of());
            return;
        }
        // At most one new enclosure readback is started per call.
        var result = new ArrayList<Instance>();
        var observed = new IdentityHashMap<Object, Observation>();
        int focus = -1;
        boolean scheduled = false;
        for (var draw : draws) {
            // Reset first so that any draw skipped below reports no enclosure instance.
            draw.enclosureIndex = -1;
            if (!draw.ready || draw.parts.isEmpty()) {
                continue;
            }
            // Draws that are not capturing keep their last error and counts but are reported not
            // ready, with the current window count.
            if (!draw.enclosureCapture) {
                var previous = observations.get(draw.pose.key());
                if (previous != null) {
                    observed.put(draw.pose.key(), new Observation(
                            false, previous.error, previous.triangles, previous.portals, draw.openWindows));
                }
                continue;
            }
            var first = draw.parts.getFirst();
            var mesh = first.data.model.mesh;
            if (mesh.vb == null) {
                continue;
            }
            // Only parts flagged as enclosure contribute vertices; the first non-empty error among
            // them is reported instead of building.
            var owners = draw.parts.stream().filter(part -> part.enclosure).toList();
            var partError = owners.stream()
                    .map(part -> part.enclosureError)
                    .filter(error -> !error.isEmpty())
                    .findFirst()
                    .orElse("");
            if (!partError.isEmpty()) {
                observed.put(draw.pose.key(), new Observation(false, partError, 0, 0, draw.openWindows));
                continue;
            }
            if (owners.stream().anyMatch(part -> part.data.model.mesh.vb == null)) {
                continue;
            }
            var masks = entriesByMesh.computeIfAbsent(mesh, key -> new WeakHashMap<>());
            var entry = masks.get(draw.material.textures[1]);
            if (entry == null) {
                // A missing entry is created only when capture is allowed, nothing else was
                // scheduled in this call and fewer than 4 builds are in flight. Otherwise the draw
                // waits for a later frame.
                if (!allowCapture || scheduled || inFlight.get() >= 4) {
                    continue;
                }
                entry = new Entry(draw.material.textures[1]);
                // Registered before the build runs, so later frames find the entry and do not
                // schedule the same mesh and mask again.
                masks.put(draw.material.textures[1], entry);
                scheduled = true;
                long read = System.nanoTime();
                try {
                    var vertexBlocks = new ArrayList<float[]>();
                    var openingBlocks = new ArrayList<float[]>();
                    int vertexCount = 0;
                    for (var owner : owners) {
                        var vertices = VehicleSeatDebug.read(owner.data.model.mesh.vb,
                                owner.enclosureLocal, 0, owner.enclosurePalette);
                        vertexBlocks.add(vertices);
                        // addExact turns a count overflow into an exception that the outer catch
                        // records as the entry's error.
                        vertexCount = Math.addExact(vertexCount, vertices.length);
                        if (owner.windowZone >= 0) {
                            // Prefix each 9-float vertex with its window zone.
                            var opening = new float[vertices.length / 9 * 10];
                            int source = 0;
                            int destination = 0;
                            while (source < vertices.length) {
                                // Example: a 27-float block of three vertices becomes 30 floats,
                                // each vertex preceded by the owner's window zone.
                                opening[destination] = owner.windowZone;
                                System.arraycopy(vertices, source, opening, destination + 1, 9);
                                source += 9;
                                destination += 10;
                            }
                            openingBlocks.add(opening);
                        }
                    }
                    // The window readback runs on the calling thread, like the vertex reads,
                    // because it needs the mesh buffer and texture IDs; only the result is handed
                    // to the worker.
                    var readback = draw.material.textures[1] == null ? null : VehicleSeatDebug.windows(
                            first.data.model.mesh.vb, first.enclosureLocal,
                            draw.material.textures[1].getID(), first.enclosurePalette);
                    var vertices = new float[vertexCount];
                    int cursor = 0;
                    for (var block : vertexBlocks) {
                        System.arraycopy(block, 0, vertices, cursor, block.length);
                        cursor += block.length;
                    }
                    readNanos = System.nanoTime() - read;
                    var built = entry;
                    // Counted before execute so that the limit check in a later prepare call
                    // already sees this build.
                    inFlight.incrementAndGet();
                    preparations++;
                    try {
                        enclosureExecutor.execute(() -> {
                            long started = System.nanoTime();
                            try {
                                if (readback != null) {
                                    openingBlocks.add(readback.proxy());
                                }
                                var existing = new float[openingBlocks.stream().mapToInt(array -> array.length).sum()];
                                int writePosition = 0;
                                for (var block : openingBlocks) {
                                    System.arraycopy(block, 0, existing, writePosition, block.length);
                                    writePosition += block.length;
                                }
                                // Opening data is the zone-tagged blocks followed by the proxy
                                // from the window readback, joined in that order.
                                built.shape = VehicleClipGeometry.portals(VehicleClipGeometry.build(vertices), existing);
                            } catch (Exception ex) {
                                built.error = ex.toString();
                                System.err.println("[pz3d] Vehicle enclosure: " + ex);
                            } finally {
                                buildNanos = System.nanoTime() - started;
                                // The counter is released in finally, so a failed build still
                                // frees its slot.
                                inFlight.decrementAndGet();
                            }
                        });
                    } catch (RejectedExecutionException rejected) {
                        inFlight.decrementAndGet();
                        // A rejected task removes its entry, so a later frame can try again; a
                        // readback exception instead leaves the entry holding its error.
                        masks.remove(draw.material.textures[1]);
                    }
                } catch (Exception ex) {
                    entry.error = ex.toString();
                    System.err.println("[pz3d] Vehicle enclosure readback: " + ex);
                }
            }
            entry.seen = System.nanoTime();
            // The portals field is filled from the shape's height().
            observed.put(draw.pose.key(), new Observation(
                    entry.shape != null, entry.error == null ? "" : entry.error,
                    entry.shape == null ? 0 : entry.shape.triangles(),
                    entry.shape == null ? 0 : entry.shape.height(),
                    draw.openWindows));
            if (entry.shape != null) {
                // Index into the instance list; occupant and vehicle later use it to address this
                // draw's instance.
                draw.enclosureIndex = result.size();
                if (draw.occupied) {
                    // The last occupied draw wins the focus.
                    focus = result.size();
                }
                result.add(new Instance(
                        entry.shape, VehicleSeats.frame(draw, scene), draw.openWindows));
            }
        }
        // Drop entries unseen for 60 seconds, checked every 5 seconds.
        long now = System.nanoTime();
        if (now >= nextPruneNanos) {
            for (var entries : entriesByMesh.values()) {
                // A pruned entry is read back and built again if its mesh and mask are drawn
                // later.
                entries.values().removeIf(entry -> now - entry.seen > 60_000_000_000L);
            }
            nextPruneNanos = now + 5_000_000_000L;
        }
        observations = Collections.unmodifiableMap(observed);
        prepare(result);
        // Runs after prepare(result), overriding that method's focus so that an occupied vehicle
        // keeps the focus even among several instances.
        focusIndex = focus >= 0 ? focus : result.size() == 1 ? 0 : -1;
    }

    static void prepare(List<Instance> next) {
        // Instances compare by shape, matrix value and open windows; only a real change bumps the
        // revision and marks the grid dirty for bind.
        if (!instances.equals(next)) {
            instanceRevision++;
            instances = List.copyOf(next);
            dirty = true;
        }
        focusIndex = next.size() == 1 ? 0 : -1;
    }

    private static int capacityFor(int needed) {
        // Example: 5000 bytes needs 8192, 4096 needs exactly 4096, and 0 still gets 4096.
        if (needed < 0 || needed > 512 * 1024 * 1024) {
            throw new IllegalArgumentException("Vehicle enclosure storage exceeds supported size");
        }
        // Round up to a power of two, at least 4096.
        return Math.max(4096, Integer.highestOneBit(Math.max(1, needed - 1)) << 1);
    }

    private static int cellHash(int x, int y, int mask) {
        // The result is masked to the power-of-two cell count, so it always indexes a valid
        // bucket.
        return (x * 73856093 ^ y * 19349663) & mask;
    }

    // Builds the instance grid: a header, hashed cell buckets, per-instance inverse transforms,
    // then the cell references.
    private static float[] buildRecords(Map<VehicleClipGeometry.Shape, Integer> offsets) {
        // Also refreshes the scene bounds that upload sends as vehicleClipLow and vehicleClipHigh.
        boundsMin.set(Float.POSITIVE_INFINITY);
        boundsMax.set(Float.NEGATIVE_INFINITY);
        var candidates = new LinkedHashMap<Long, ArrayList<Integer>>();
        for (int i = 0; i < instances.size(); i++) {
            var instance = instances.get(i);
            var instanceMin = new Vector3f(Float.POSITIVE_INFINITY);
            var instanceMax = new Vector3f(Float.NEGATIVE_INFINITY);
            // The bits of corner choose min or max on each axis, so all 8 corners of the local box
            // are transformed.
            for (int corner = 0; corner < 8; corner++) {
                var point = new Vector3f(
                        (corner & 1) == 0 ? instance.shape.min().x : instance.shape.max().x,
                        (corner & 2) == 0 ? instance.shape.min().y : instance.shape.max().y,
                        (corner & 4) == 0 ? instance.shape.min().z : instance.shape.max().z);
                instance.world.transformPosition(point);
                instanceMin.min(point);
                instanceMax.max(point);
            }
            // Cells are 4 world units on x and y. Example: an instance spanning x from -1 to 5
            // covers cells -1 through 1.
            int minX = (int) Math.floor(instanceMin.x / 4.0F);
            int maxX = (int) Math.floor(instanceMax.x / 4.0F);
            int minY = (int) Math.floor(instanceMin.y / 4.0F);
            int maxY = (int) Math.floor(instanceMax.y / 4.0F);
            boundsMin.min(instanceMin);
            boundsMax.max(instanceMax);
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    // Packs x into the high 32 bits and y, unsigned, into the low 32 bits; the
                    // loop below unpacks them with a shift and an int cast.
                    long key = ((long) x << 32) | (y & 0xffff_ffffL);
                    candidates.computeIfAbsent(key, value -> new ArrayList<>()).add(i);
                }
            }
        }
        int cells = 1;
        // The smallest power of two at least twice the number of occupied cells. Example: 3 cells
        // gives 8 buckets and a mask of 7.
        while (cells < candidates.size() * 2) {
            cells <<= 1;
        }
        var buckets = new ArrayList<ArrayList<float[]>>(cells);
        for (int i = 0; i < cells; i++) {
            buckets.add(new ArrayList<>());
        }
        // Texel 0 is the header, texels 1 to cells are the buckets, then 4 texels per instance,
        // then one reference texel per instance per cell.
        int instanceTexel = 1 + cells;
        int recordTexel = instanceTexel + instances.size() * 4;
        int references = 0;
        for (var cell : candidates.entrySet()) {
            int x = (int) (cell.getKey() >> 32);
            int y = (int) (long) cell.getKey();
            for (int index : cell.getValue()) {
                // Each reference stores the cell coordinates, so the shader can reject other cells
                // that share the same hash bucket.
                buckets.get(cellHash(x, y, cells - 1)).add(new float[]{x, y, instanceTexel + index * 4, 0});
                references++;
            }
        }
        var data = new float[(recordTexel + references) * 4];
        data[0] = cells - 1;
        for (int i = 0; i < instances.size(); i++) {
            var instance = instances.get(i);
            int texel = (instanceTexel + i * 4) * 4;
            // Shapes without an offset record 0; bind passes an empty map only to measure the
            // array length.
            data[texel] = offsets.getOrDefault(instance.shape, 0);
            data[texel + 1] = instance.openWindows;
            var axis = instance.world;
            // The flag is 0 only when the matrix's second column, the world image of local Y, is
            // (0, 0, positive) within 1e-6; otherwise it is 1.
            data[texel + 3] = Math.abs(axis.m10()) > 1e-6f || Math.abs(axis.m11()) > 1e-6f
                    || axis.m12() <= 0f ? 1 : 0;
            var inverse = new Matrix4f(instance.world).invert();
            // The inverse is written as its first three rows, a 3x4 affine that maps world points
            // into the shape's local space.
            float[] matrix = {
                    inverse.m00(), inverse.m10(), inverse.m20(), inverse.m30(),
                    inverse.m01(), inverse.m11(), inverse.m21(), inverse.m31(),
                    inverse.m02(), inverse.m12(), inverse.m22(), inverse.m32()
            };
            System.arraycopy(matrix, 0, data, texel + 4, 12);
        }
        int offset = recordTexel;
        for (int i = 0; i < cells; i++) {
            // Each bucket stores its first reference texel and count; references are laid out
            // bucket by bucket in bucket order.
            int texel = (1 + i) * 4;
            data[texel] = offset;
            data[texel + 1] = buckets.get(i).size();
            for (float[] reference : buckets.get(i)) {
                System.arraycopy(reference, 0, data, offset * 4, 4);
                offset++;
            }
        }
        return data;
    }

    private static boolean residencyChanged(Set<VehicleClipGeometry.Shape> next) {
        // A released buffer counts as changed, so returning from single-instance mode always
        // rebuilds.
        return buffer == 0 || !resident.equals(next);
    }

    static void bind() {
        // Cleared on every bind, so each program gets at most one full upload per bind and
        // occupant data is sent again.
        uploadedPrograms.clear();
        occupantIndices.clear();
        enabled = !instances.isEmpty();
        if (!enabled) {
            releaseBuffers();
            return;
        }
        if (instances.size() == 1) {
            // Single-instance mode needs no GPU buffer, so any buffer from an earlier
            // multi-instance frame is freed.
            if (buffer != 0) {
                releaseBuffers();
            }
            // The cached block stays valid only if it is already in single-instance form and the
            // instance list did not change.
            if (!dirty && headerData.length == 24) {
                return;
            }
            headerData = new float[24];
            // A single enclosure needs no cell grid, so its transform stays in compact uniforms.
            var instance = instances.getFirst();
            var world = instance.world;
            var inverse = new Matrix4f(world).invert();
            boundsMin.set(Float.POSITIVE_INFINITY);
            boundsMax.set(Float.NEGATIVE_INFINITY);
            for (int corner = 0; corner < 8; corner++) {
                var point = new Vector3f(
                        (corner & 1) == 0 ? instance.shape.min().x : instance.shape.max().x,
                        (corner & 2) == 0 ? instance.shape.min().y : instance.shape.max().y,
                        (corner & 4) == 0 ? instance.shape.min().z : instance.shape.max().z);
                world.transformPosition(point);
                boundsMin.min(point);
                boundsMax.max(point);
            }
            float[] matrix = {
                    inverse.m00(), inverse.m10(), inverse.m20(), inverse.m30(),
                    inverse.m01(), inverse.m11(), inverse.m21(), inverse.m31(),
                    inverse.m02(), inverse.m12(), inverse.m22(), inverse.m32()
            };
            System.arraycopy(matrix, 0, headerData, 12, 12);
            // Uses the grid's instance layout with one cell: mask 0 in float 0, then the instance
            // block at texel 2, so the focus addressing in upload works unchanged.
            headerData[9] = instance.openWindows;
            headerData[11] = Math.abs(world.m10()) > 1e-6f || Math.abs(world.m11()) > 1e-6f
                    || world.m12() <= 0f ? 1 : 0;
            dirty = false;
            return;
        }
        // The GL bindings changed below are saved here and restored in finally, so the caller's
        // state survives even if bind throws.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        int oldBuffer = GL11.glGetInteger(GL31.GL_TEXTURE_BUFFER);
        int oldCopyRead = GL11.glGetInteger(GL31.GL_COPY_READ_BUFFER);
        int oldCopyWrite = GL11.glGetInteger(GL31.GL_COPY_WRITE_BUFFER);
        GL13.glActiveTexture(GL13.GL_TEXTURE9);
        // Reads the buffer behind the texture buffer on unit 9, which holds the caller's light
        // records. They must sit in another buffer, because they are copied into the start of
        // ours.
        int oldTexture = GL11.glGetTexLevelParameteri(GL31.GL_TEXTURE_BUFFER, 0,
                GL31.GL_TEXTURE_BUFFER_DATA_STORE_BINDING);
        if (buffer != 0 && oldTexture == buffer) {
            throw new IllegalStateException("Vehicle enclosure light prefix was not rebound");
        }
        try {
            int oldCapacity = 0;
            if (oldTexture != 0) {
                GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, oldTexture);
                oldCapacity = GL15.glGetBufferParameteri(
                        GL31.GL_COPY_READ_BUFFER, GL15.GL_BUFFER_SIZE);
            }
            var nextResident = Collections.newSetFromMap(new IdentityHashMap<VehicleClipGeometry.Shape, Boolean>());
            for (var instance : instances) {
                nextResident.add(instance.shape);
            }
            int maxTexels = Math.min(
                    GL11.glGetInteger(GL31.GL_MAX_TEXTURE_BUFFER_SIZE), 16_777_216);
            int pendingPrefix = capacityFor(oldCapacity);
            // The grid is rebuilt only to measure its size; if nothing changed, the grid already
            // uploaded gives the size.
            int pendingRecords = capacityFor(Math.multiplyExact((dirty || residencyChanged(nextResident)
                    ? buildRecords(Map.of()) : headerData).length, Float.BYTES));
            // Capacities only grow, so a smaller frame reuses the allocation unless the set of
            // resident shapes changes.
            boolean rebuild = buffer == 0 || !resident.equals(nextResident)
                    || pendingPrefix > prefixCapacity || pendingRecords > recordCapacity;
            if (buffer == 0) {
                buffer = GL15.glGenBuffers();
                texture = GL11.glGenTextures();
            }
            if (rebuild) {
                prefixCapacity = Math.max(prefixCapacity, pendingPrefix);
                recordCapacity = Math.max(recordCapacity, pendingRecords);
                shapeOffsets.clear();
                // Shape records start after both reserved regions, in texels. Example: 8192 prefix
                // bytes plus 4096 grid bytes puts the first shape at texel 768.
                int offset = (prefixCapacity + recordCapacity) / 16;
                for (var shape : nextResident) {
                    shapeOffsets.put(shape, offset);
                    offset = Math.addExact(offset, shape.records().length / 4);
                }
                recordCount = offset;
                if (recordCount > maxTexels) {
                    throw new IllegalStateException(
                            "Vehicle enclosure exceeds GPU record addressing");
                }
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
                // glBufferData discards the old contents, so every resident shape is written again
                // and the grid is marked dirty below.
                GL15.glBufferData(GL31.GL_TEXTURE_BUFFER,
                        recordCount * 4L * Float.BYTES, GL15.GL_DYNAMIC_DRAW);
                for (var shape : nextResident) {
                    GL15.glBufferSubData(GL31.GL_TEXTURE_BUFFER,
                            shapeOffsets.get(shape) * 4L * Float.BYTES, shape.records());
                }
                GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
                GL31.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, buffer);
                resident = nextResident;
                dirty = true;
            }
            // The light prefix is copied on every multi-instance bind, rebuilt or not. It always
            // fits, because prefixCapacity is at least capacityFor(oldCapacity).
            if (oldCapacity > 0) {
                GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, oldTexture);
                GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, buffer);
                GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER,
                        0, 0, oldCapacity);
            }
            if (dirty) {
                headerData = buildRecords(shapeOffsets);
                GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
                // The grid starts at byte prefixCapacity, which matches vehicleClipBase, and fits
                // within recordCapacity by the size check above.
                GL15.glBufferSubData(GL31.GL_TEXTURE_BUFFER, prefixCapacity, headerData);
                dirty = false;
            }
            // Leaves our buffer texture bound on unit 9 in place of the light texture; the shader
            // then reads the copied lights from its start.
            GL11.glBindTexture(GL31.GL_TEXTURE_BUFFER, texture);
        } finally {
            GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, oldCopyRead);
            GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, oldCopyWrite);
            GL15.glBindBuffer(GL31.GL_TEXTURE_BUFFER, oldBuffer);
            GL13.glActiveTexture(activeUnit);
        }
    }

    static void upload(int program) {
        long generation = ShaderPrograms.generation();
        // Location IDs and stored uniform values belong to the old programs, so every per-program
        // cache is dropped.
        if (programGeneration != generation) {
            // A shader generation owns new location IDs and no previously verified program state.
            programUniforms.clear();
            exemptUniforms.clear();
            litPrograms.clear();
            uploadedPrograms.clear();
            occupantIndices.clear();
            uploads.clear();
            anchors.clear();
            occupantInstances.clear();
            appliedOpenPlanes.clear();
            programGeneration = generation;
        }
        // When disabled, a program is sent the disabling uniform only if it was last left enabled;
        // otherwise nothing is sent.
        if (!enabled) {
            uploads.remove(program);
            if (!litPrograms.remove(program)) {
                return;
            }
        }
        // Locations are stable per program and uniform values remain in the program object.
        if (enabled && !uploadedPrograms.add(program)) {
            return;
        }
        var current = new Upload(instanceRevision, prefixCapacity, focusIndex);
        // Skips the GL calls when revision, prefix size and focus match the last upload, because
        // the values are still stored in the program.
        if (enabled && current.equals(uploads.get(program))) {
            return;
        }
        if (enabled) {
            uploads.put(program, current);
        }
        // Uniform locations are cached per program.
        int[] locations = programUniforms.computeIfAbsent(program, value -> new int[]{
                glGetUniformLocation(value, "vehicleClipEnabled"),
                glGetUniformLocation(value, "vehicleClipBase"),
                glGetUniformLocation(value, "lightRecords"),
                glGetUniformLocation(value, "vehicleClipLow"),
                glGetUniformLocation(value, "vehicleClipHigh"),
                glGetUniformLocation(value, "vehicleClipFocus"),
                glGetUniformLocation(value, "vehicleClipFocusIndex")
        });
        glUseProgram(program);
        glUniform1i(locations[0], enabled ? 1 : 0);
        if (!enabled) {
            return;
        }
        // Marked so that a later disabled upload resets this program.
        litPrograms.add(program);
        glUniform3f(locations[3], boundsMin.x, boundsMin.y, boundsMin.z);
        glUniform3f(locations[4], boundsMax.x, boundsMax.y, boundsMax.z);
        // Converts the prefix byte size to the texel index where the grid begins; it is 0 in
        // single-instance mode.
        glUniform1i(locations[1], prefixCapacity / 16);
        // Sampler unit 9, the unit where bind leaves the buffer texture.
        glUniform1i(locations[2], 9);
        // Texel of the focused instance block within the grid: 1 + cells + 4 × focus. Example: a
        // mask of 7 and focus 1 gives 13.
        int focusBase = focusIndex < 0 ? -1 : 2 + (int) headerData[0] + focusIndex * 4;
        glUniform1i(locations[6], focusBase);
        Arrays.fill(uniformData, 0f);
        // The uniform array is 10 vec4. It holds the focus inverse rows in floats 0–11, shape
        // record floats 0–7 in 12–19, the flag in 20, the instance count in 21, and shape record
        // floats 64–79 in 24–39.
        uniformData[21] = instances.size();
        if (focusIndex >= 0) {
            System.arraycopy(headerData, focusBase * 4 + 4, uniformData, 0, 12);
            System.arraycopy(instances.get(focusIndex).shape.records(), 0, uniformData, 12, 8);
            uniformData[20] = headerData[focusBase * 4 + 3];
            System.arraycopy(instances.get(focusIndex).shape.records(), 64, uniformData, 24, 16);
        }
        glUniform4fv(locations[5], uniformData);
    }

    private static int[] exemptLocations(int program) {
        return exemptUniforms.computeIfAbsent(program, value -> new int[]{
                glGetUniformLocation(value, "vehicleClipIgnore"),
                glGetUniformLocation(value, "vehicleClipExempt"),
                glGetUniformLocation(value, "vehicleClipOccupant"),
                glGetUniformLocation(value, "vehicleClipUpward"),
                glGetUniformLocation(value, "vehicleClipAnchor"),
                glGetUniformLocation(value, "vehicleClipActor"),
                glGetUniformLocation(value, "vehicleClipActorWindows"),
                glGetUniformLocation(value, "vehicleClipOpenPlanes")
        });
    }

    static void exempt(int program, boolean value) {
        if (enabled) {
            // The exemptLocations initializer memoizes locations without issuing redundant GL calls.
            glUniform1i(exemptLocations(program)[1], value ? 1 : 0);
        }
    }

    static void character(int program, int characterInstance, Vector3f characterOrigin, boolean facingUp) {
        // A character facing up is sent no occupant, and its anchor is left unchanged.
        int occupied = facingUp ? -1 : characterInstance;
        occupant(program, occupied);
        if (occupied >= 0) {
            anchor(program, characterOrigin);
        }
    }

    static void occupant(int program, int vehicleInstance) {
        if (!enabled) {
            return;
        }
        var locations = exemptLocations(program);
        // Sent on every call, including -1; the matrix and planes below are sent only when the
        // occupant index changes since the last bind.
        glUniform1i(locations[2], vehicleInstance);
        if (vehicleInstance < 0 || Objects.equals(occupantIndices.get(program), vehicleInstance)) {
            return;
        }
        occupantIndices.put(program, vehicleInstance);
        var instance = instances.get(vehicleInstance);
        // The same instance in a new bind needs only its open planes checked, since the matrix
        // data is still in the program.
        if (instance.equals(occupantInstances.get(program))) {
            applyOpenPlanes(program, vehicleInstance);
            return;
        }
        // Same texel formula as the focus base in upload, converted to a float index.
        int base = (2 + (int) headerData[0] + vehicleInstance * 4) * 4;
        System.arraycopy(headerData, base + 4, occupantData, 0, 12);
        System.arraycopy(instance.shape.records(), 8, occupantData, 12, 8);
        glUniform4fv(locations[5], occupantData);
        occupantInstances.put(program, instance);
        applyOpenPlanes(program, vehicleInstance);
    }

    static void anchor(int program, Vector3f anchor) {
        // Vectors are compared by value and copied, so a caller can reuse its own mutable
        // Vector3f.
        if (!enabled || anchor.equals(anchors.get(program))) {
            return;
        }
        anchors.put(program, new Vector3f(anchor));
        var index = occupantIndices.get(program);
        // Planes follow the anchor only once occupant has set an index in this bind.
        if (index != null && index >= 0) {
            applyOpenPlanes(program, index);
        }
    }

    private static void applyOpenPlanes(int program, int vehicleInstance) {
        var instance = instances.get(vehicleInstance);
        // A program without an anchor uses (0, 0.9, 0) and keeps it until anchor sets another.
        var anchor = anchors.computeIfAbsent(program, key -> new Vector3f(0f, 0.9f, 0f));
        var perShape = openPlaneCache.computeIfAbsent(instance.shape, ignored -> new LinkedHashMap<>());
        var key = new Opening(anchor.x, anchor.y, anchor.z, instance.openWindows);
        var planes = perShape.get(key);
        if (planes == null) {
            int planeCount = VehicleClipGeometry.openPlanes(instance.shape, anchor,
                    instance.openWindows, openPlaneScratch);
            // Each plane is 5 vec4, or 20 floats; the copy trims the scratch array to the returned
            // count.
            planes = Arrays.copyOf(openPlaneScratch, planeCount * 5 * 4);
            if (perShape.size() >= 16) {
                perShape.remove(perShape.keySet().iterator().next());
            }
            perShape.put(key, planes);
        }
        // Cached arrays are reused, so an identity match means these planes were already sent to
        // this program.
        if (appliedOpenPlanes.get(program) == planes) {
            return;
        }
        var locations = exemptLocations(program);
        // The count sent is planes.length / 20; the array upload is skipped when there are no
        // planes.
        glUniform1i(locations[6], planes.length / 20);
        if (planes.length > 0) {
            glUniform4fv(locations[7], planes);
        }
        appliedOpenPlanes.put(program, planes);
    }

    static void upward(int program, boolean value) {
        if (enabled) {
            glUniform1i(exemptLocations(program)[3], value ? 1 : 0);
        }
    }

    static void vehicle(int program, int vehicleInstance) {
        // Brings the program up to date first, because the block address below depends on the grid
        // mask in headerData.
        upload(program);
        if (!enabled) {
            return;
        }
        // -1 selects no instance; otherwise this is the same texel address that upload uses for
        // the focus.
        int focusBase = vehicleInstance < 0 ? -1 : 2 + (int) headerData[0] + vehicleInstance * 4;
        glUniform1i(exemptLocations(program)[0], focusBase);
    }

    private static void releaseBuffers() {
        boolean hadGpuResources = buffer != 0 || texture != 0;
        if (!hadGpuResources) {
            return;
        }
        if (buffer != 0) {
            GL15.glDeleteBuffers(buffer);
        }
        if (texture != 0) {
            GL11.glDeleteTextures(texture);
        }
        // Capacities go back to zero, so the next multi-instance bind allocates from scratch.
        recordCount = 0;
        recordCapacity = 0;
        prefixCapacity = 0;
        texture = 0;
        buffer = 0;
        resident.clear();
        shapeOffsets.clear();
    }

    static void close() {
        releaseBuffers();
        instances = List.of();
        observations = Map.of();
        enabled = false;
        // Bumped so that anyone comparing revision sees that the instance set changed.
        instanceRevision++;
        entriesByMesh.clear();
        programUniforms.clear();
        exemptUniforms.clear();
        litPrograms.clear();
        uploadedPrograms.clear();
        occupantIndices.clear();
        uploads.clear();
        anchors.clear();
        occupantInstances.clear();
        appliedOpenPlanes.clear();
        openPlaneCache.clear();
    }

    private VehicleClipping() {}

}
