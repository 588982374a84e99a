/*
 * Tracks the vehicle the player is focused on, copies its seat geometry back from the GPU, and
 * turns that geometry into per-seat masks that a ray can be tested against. observe chooses the
 * active vehicle and its cached Entry. Each frame, prepare first polls pending GPU transfers and
 * then may start a new one for the active vehicle's chassis and installed seat parts. A finished
 * transfer is decoded and recognized on one daemon thread, which writes the Result into the Entry,
 * where hit and pick cast rays through it. reset bumps an epoch so that transfers begun earlier
 * are dropped on the next poll.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.melroro.pz3d.VehicleSeatGeometry.Mask;
import com.melroro.pz3d.VehicleSeatGeometry.Result;
import com.melroro.pz3d.VehicleSeatGeometry.Seat;

import zombie.core.skinnedmodel.model.VertexBufferObject;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.BaseVehicle;

/** Seat-mask state for the active vehicle, with bounded background readback. */
final class VehicleSeats {
    record Target(BaseVehicle vehicle, Mask mask, Vector3f point) {}

    /**
     * One mesh to read back: its vertex buffer, its transform into chassis space, a texture ID (0
     * when there is none) and its seat, where -1 marks geometry shared by all seats.
     */
    record Source(VertexBufferObject buffer, Matrix4f local, int texture, int seat) {
        Source(VertexBufferObject buffer, Matrix4f local, int texture) {
            this(buffer, local, texture, -1);
        }
    }

    record Pick(int seat, boolean exit, float distance) {}

    /**
     * Casts a ray that skips the current seat's masks, with exit as the farthest allowed distance.
     * A miss reports exit only when exit is finite. Any hit blocks the exit, and a hit on a seat
     * that valid rejects still gives seat -1 along with its distance.
     */
    static Pick pick(Result result, int current, Vector3f origin, Vector3f dir, float exit,
            java.util.function.IntPredicate valid) {
        Hit hit = hit(result, origin, dir, exit, current);
        if (hit == null) return new Pick(-1, Float.isFinite(exit), Float.NaN);
        int seat = hit.seat() == current || !valid.test(hit.seat()) ? -1 : hit.seat();
        return new Pick(seat, false, hit.distance());
    }

    record Request(BaseVehicle vehicle, Entry entry) {}

    /**
     * Entries are keyed weakly, so a vehicle that nothing else holds drops its cached masks too.
     */
    private static final Map<BaseVehicle, Entry> entries = new WeakHashMap<>();
    /**
     * Each user reads this once into a local, so a concurrent observe or reset cannot change it
     * partway through.
     */
    private static volatile Request activeRequest;
    /**
     * At most one decode thread, started on demand and retired after 10 idle seconds. Its queue
     * holds two tasks, and callers check remainingCapacity first, so a full queue only defers
     * work.
     */
    private static final ThreadPoolExecutor readbackExecutor = new ThreadPoolExecutor(0, 1,
            10, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2), r -> {
        Thread t = new Thread(r, "pz3d vehicle seats");
        t.setDaemon(true);
        return t;
    });
    /**
     * epoch is the reset counter's value when the transfer began. started is the nanoTime from
     * which readNanos and totalNanos are measured.
     */
    private record Pending(VehicleSeatReadback transfer, long started, long epoch) {}

    /**
     * GPU transfers not yet handed to the decoder, keyed by Entry identity. prepare keeps this at
     * two or fewer.
     */
    private static final java.util.IdentityHashMap<Entry, Pending> pendingReadbacks = new java.util.IdentityHashMap<>();
    private static volatile long epoch;
    private static volatile int pendingCount;
    private static volatile long submittedCount, completedCount, cancelledCount;
    /**
     * copiedBytes accumulates over every poll, while decodeNanos holds only the most recent decode
     * time.
     */
    private static volatile long copiedBytes, decodeNanos;

    /** Returns diagnostics for the asynchronous GPU readback pipeline. */
    static String diagnostics() {
        return " seatReadbackPending=" + pendingCount
                + " seatReadbackSubmitted=" + submittedCount
                + " seatReadbackCompleted=" + completedCount
                + " seatReadbackCancelled=" + cancelledCount
                + " seatReadbackCopiedBytes=" + copiedBytes
                + " seatDecodeMs=" + decodeNanos / 1_000_000.0;
    }

    /**
     * Closes every transfer still waiting on the GPU and counts each one as cancelled. Cached
     * entries and the active request are left as they are.
     */
    static void clearReadbacks() {
        for (var pending : pendingReadbacks.values()) {
            pending.transfer().close();
            ++cancelledCount;
        }
        pendingReadbacks.clear();
        pendingCount = 0;
    }

    /** Drops all cached entries and queued work; pending readbacks from before the reset are discarded on the next poll. */
    static synchronized void reset() {
        ++epoch;
        activeRequest = null;
        entries.clear();
        // Only queued decode tasks are dropped. A task already running still finishes and writes
        // into its Entry, which is no longer cached.
        readbackExecutor.getQueue().clear();
    }

    /**
     * Transform from chassis space to scene space: the chassis pose is applied first, then the
     * draw's delta, then a shift by the scene origin. prepare inverts it so that part world
     * matrices become chassis-relative.
     */
    static Matrix4f frame(VehicleRenderer.Draw draw, WorldMirror.Scene scene) {
        return new Matrix4f().translation(-scene.ox(), -scene.oy(), -scene.oz())
                .mul(draw.delta).mul(VehicleMotion.chassis(draw.pose));
    }

    /** Starts background readback for the active vehicle in the current snapshot. */
    static void prepare(List<VehicleRenderer.Draw> draws, WorldMirror.Scene scene) {
        prepare(draws, scene, true);
    }

    /** Polls pending readback and conditionally samples the active vehicle. */
    static void prepare(List<VehicleRenderer.Draw> draws, WorldMirror.Scene scene, boolean enabled) {
        // Polling comes first, so a finished or stale transfer frees its pending slot before a new
        // one is considered.
        pollReadbacks();
        Request request = activeRequest;
        if (!enabled || request == null) return;
        for (VehicleRenderer.Draw draw : draws)
            if (draw.pose.key() == request.vehicle()) {
                prepare(request.entry(), draw, scene);
                break;
            }
    }

    static void prepare(Entry entry, VehicleRenderer.Draw draw, WorldMirror.Scene scene) {
        // Returns, to retry on a later frame, while work for this entry is started or pending, the
        // draw or its seats are not ready, there are no parts, or the decode queue is full.
        if (entry.started || pendingReadbacks.containsKey(entry) || !draw.ready || !draw.seatsReady
                || draw.parts.isEmpty() || readbackExecutor.getQueue().remainingCapacity() == 0) return;
        Matrix4f inverse = frame(draw, scene).invert();
        List<Source> sources = new ArrayList<>();
        // The first part is taken as the chassis and is always read. Other parts are read only
        // when tagged with an installed seat.
        VehicleRenderer.Part chassis = draw.parts.getFirst();
        for (VehicleRenderer.Part part : draw.parts)
            if (part != chassis && (part.seat < 0 || !entry.installed.get(part.seat))) continue;
            else if (part.data.model.mesh.vb != null) {
                // Only the chassis carries a texture, taken from material slot 1 when present.
                // Seat parts get 0 and keep their seat index, so their geometry stays separate.
                if (part.data.model.isStatic) sources.add(new Source(part.data.model.mesh.vb,
                        new Matrix4f(inverse).mul(part.world),
                        part == chassis && draw.material.textures[1] != null ? draw.material.textures[1].getID() : 0,
                        part == chassis ? -1 : part.seat));
                else {
                    // Skinned meshes are not read. The entry is marked started with an error,
                    // which stops all later attempts.
                    entry.started = true;
                    entry.error = "Skinned vehicle seat source unsupported";
                    return;
                }
            } else return;
        prepare(entry, sources);
    }

    /** Starts background readback for a single chassis source. */
    static void prepare(Entry entry, VertexBufferObject buffer, Matrix4f inverseToChassis) {
        prepare(entry, buffer, inverseToChassis, 0);
    }

    static void prepare(Entry entry, VertexBufferObject buffer, Matrix4f inverseToChassis, int texture) {
        prepare(entry, List.of(new Source(buffer, inverseToChassis, texture)));
    }

    /**
     * Returns the triangles of all sources in one array, in source order.
     */
    static float[] read(List<Source> sources) throws IllegalAccessException {
        return concatTriangles(readMeshes(sources).stream().map(Mesh::triangles).toList());
    }

    private static List<Mesh> readMeshes(List<Source> sources) throws IllegalAccessException {
        List<Mesh> meshes = new ArrayList<>(sources.size());
        for (Source source : sources) {
            // Keep each source's UVs paired with its own triangle list.
            VehicleSeatDebug.Surface surface = VehicleSeatDebug.readSurface(
                    source.buffer(), source.local(), source.texture(), null);
            meshes.add(new Mesh(source.seat(), surface.triangles(), surface.uv()));
        }
        return List.copyOf(meshes);
    }

    /**
     * Joins arrays end to end; for example, lengths 9 and 18 give 27 floats, with the second array
     * copied at offset 9. addExact throws on int overflow of the total. A single input is returned
     * without copying, and no input gives an empty array.
     */
    private static float[] concatTriangles(List<float[]> arrays) {
        if (arrays.size() == 1) return arrays.getFirst();
        int size = 0;
        for (float[] array : arrays) size = Math.addExact(size, array.length);
        float[] triangles = new float[size];
        int offset = 0;
        for (float[] array : arrays) {
            System.arraycopy(array, 0, triangles, offset, array.length);
            offset += array.length;
        }
        return triangles;
    }

    /**
     * With UVs, VehicleSeatVolume recognizes the surface using them; without UVs,
     * VehicleSeatGeometry works from positions alone.
     */
    private static Result recognizeSurface(float[] triangles, float[] uv, List<Seat> seats) {
        return uv == null ? VehicleSeatGeometry.recognize(triangles, seats)
                : VehicleSeatVolume.recognize(triangles, uv, seats);
    }

    /**
     * A seat with its own tagged meshes is recognized from those alone. Every other seat takes its
     * masks from one shared recognition of the untagged meshes, which runs at most once. For
     * example, 10 untagged triangles plus 4 tagged for seat 2 give a count of 14.
     */
    static Result recognize(List<Mesh> meshes, List<Seat> seats) {
        List<float[]> untagged = new ArrayList<>();
        List<float[]> untaggedUv = new ArrayList<>();
        // UVs are used only if every untagged mesh has them; a single mesh without UVs drops them
        // for the whole shared surface.
        boolean uv = true;
        Map<Integer, List<float[]>> tagged = new HashMap<>();
        int count = 0;
        for (Mesh mesh : meshes) {
            // Each triangle is 9 floats. Tagged meshes for seats missing from the list are counted
            // but never recognized.
            count = Math.addExact(count, mesh.triangles().length / 9);
            if (mesh.seat() < 0) {
                untagged.add(mesh.triangles());
                uv &= mesh.uv() != null;
                if (mesh.uv() != null) untaggedUv.add(mesh.uv());
            } else tagged.computeIfAbsent(mesh.seat(), index -> new ArrayList<>()).add(mesh.triangles());
        }
        // Untagged meshes serve every seat that has no geometry of its own.
        float[] sharedTriangles = concatTriangles(untagged);
        float[] sharedUv = uv ? concatTriangles(untaggedUv) : null;
        // With no tagged geometry, the shared recognizer's own Result, including its count and
        // timing, is returned as it is.
        if (tagged.isEmpty()) return recognizeSurface(sharedTriangles, sharedUv, seats);

        // The time recorded covers only the per-seat recognition below, not the concatenation
        // above.
        long started = System.nanoTime();
        List<Mask> masks = new ArrayList<>();
        Result shared = null;
        for (Seat seat : seats) {
            List<float[]> seatData = tagged.get(seat.index());
            if (seatData != null) {
                masks.addAll(VehicleSeatGeometry.recognize(
                        concatTriangles(seatData), seats, seat.index()).masks());
            } else {
                if (shared == null) shared = recognizeSurface(sharedTriangles, sharedUv, seats);
                for (Mask mask : shared.masks()) if (mask.seat().index() == seat.index()) masks.add(mask);
            }
        }
        return new Result(List.copyOf(masks), count, System.nanoTime() - started);
    }

    static void prepare(Entry entry, List<Source> sources) {
        // At most two GPU transfers run at once, and at most one per entry. When any limit is hit,
        // this returns quietly and the next frame tries again.
        if (entry.started || readbackExecutor.getQueue().remainingCapacity() == 0) return;
        if (pendingReadbacks.containsKey(entry) || pendingReadbacks.size() >= 2) return;

        long start = Telemetry.start();
        long cpuNanos = Telemetry.cpuNanos();
        long started = System.nanoTime();
        // Captured before begin, so a reset during setup still marks this transfer as stale.
        long scheduledEpoch = epoch;
        try {
            pendingReadbacks.put(entry, new Pending(
                VehicleSeatReadback.begin(sources), started, scheduledEpoch));
            pendingCount = pendingReadbacks.size();
            ++submittedCount;
        } catch (Exception exception) {
            // A failure to begin is final for this entry: started blocks retries and the message
            // is kept in error.
            entry.started = true;
            entry.error = exception.toString();
        } finally {
            Telemetry.part(Telemetry.Stage.SEAT_GPU_QUEUE, start, cpuNanos, -1);
        }
    }

    /** Polls pending readbacks and hands completed ones to the decode executor. */
    static void pollReadbacks() {
        for (var iterator = pendingReadbacks.entrySet().iterator(); iterator.hasNext();) {
            var pendingEntry = iterator.next();
            Entry entry = pendingEntry.getKey();
            Pending pending = pendingEntry.getValue();
            VehicleSeatReadback transfer = pending.transfer();
            // Readbacks scheduled before the last reset are discarded without polling.
            if (pending.epoch() != epoch) {
                transfer.close();
                iterator.remove(); ++cancelledCount; continue;
            }
            long start = Telemetry.start();
            long cpuNanos = Telemetry.cpuNanos();
            boolean done;
            // copiedBytes is credited with this poll's delta even when poll throws.
            long copiedBefore = transfer.copiedBytes();
            try { done = transfer.poll(); } catch (Exception exception) {
                // A failed poll closes the transfer and ends the entry with an error. The
                // remaining transfers are still polled.
                transfer.close(); entry.started = true;
                entry.error = exception.toString();
                iterator.remove();
                continue;
            } finally {
                copiedBytes += transfer.copiedBytes() - copiedBefore;
                Telemetry.part(Telemetry.Stage.SEAT_GPU_COPY, start, cpuNanos, -1);
            }
            // An unfinished transfer, or a finished one facing a full decode queue, stays pending
            // for the next poll.
            if (!done || readbackExecutor.getQueue().remainingCapacity() == 0) continue;
            List<VehicleSeatReadback.Snapshot> snapshots = transfer.snapshots();
            long started = pending.started();
            try {
                // Decoding and recognition run on the decode thread and publish through Entry's
                // volatile fields. result is written after totalNanos, so a reader that sees the
                // result also sees its timing.
                readbackExecutor.execute(() -> {
                    try {
                        long decodeStarted = System.nanoTime();
                        long decodeCpuNanos = Telemetry.cpuNanos();
                        List<Mesh> meshes;
                        try {
                            meshes = snapshots.stream()
                                    .map(VehicleSeatReadback.Snapshot::decode).toList();
                        } finally {
                            decodeNanos = System.nanoTime() - decodeStarted;
                            Telemetry.part(Telemetry.Stage.SEAT_CPU_DECODE, decodeStarted, decodeCpuNanos, -1);
                        }
                        Result result = recognize(meshes, entry.seats);
                        entry.totalNanos = System.nanoTime() - started;
                        entry.result = result;
                    } catch (Exception exception) {
                        // A failure in decode or recognition leaves result null and stores the
                        // message instead.
                        entry.error = exception.toString();
                    }
                });
                // Bookkeeping happens only after execute accepts the task. If the task is
                // rejected, the transfer stays pending and is offered again on the next poll.
                entry.started = true;
                entry.readNanos = System.nanoTime() - pending.started();
                ++completedCount;
                iterator.remove();
            } catch (java.util.concurrent.RejectedExecutionException ignored) {
            }
        }
        pendingCount = pendingReadbacks.size();
    }

    /**
     * Rebuilds the seat list on every call. Each installed seat sets its bit, but only seats with
     * an inside position get a Seat, named by passenger id or else by index. For example, seats 0
     * and 2 installed with seat 1 removed give bits {0, 2}.
     */
    static synchronized Entry entry(BaseVehicle vehicle) {
        List<Seat> seats = new ArrayList<>();
        BitSet installed = new BitSet();
        for (int i = 0; i < vehicle.getMaxPassengers(); ++i) {
            if (!vehicle.isSeatInstalled(i)) continue;
            installed.set(i);
            VehicleScript.Position position = vehicle.getPassengerPosition(i, "inside");
            if (position == null) continue;
            VehicleScript.Passenger passenger = vehicle.getScript().getPassenger(i);
            seats.add(new Seat(i, passenger == null ? Integer.toString(i) : passenger.id,
                    VehicleSeatGeometry.anchor(vehicle.getScript().getModel().getOffset(), position.offset)));
        }
        Entry cached = entries.get(vehicle);
        // A cached entry, with any result it already holds, is reused only if the seat list and
        // installed seats are equal. Otherwise a fresh entry replaces it and starts over.
        if (cached != null && cached.seats.equals(seats) && cached.installed.equals(installed)) return cached;
        Entry entry = new Entry(seats, installed);
        entries.put(vehicle, entry);
        return entry;
    }

    /** Reacts to active-vehicle and installed-seat changes without invalidating unrelated vehicles. */
    static void observe(BaseVehicle vehicle) {
        // The request changes when the vehicle changes or is null, or when any installed-seat flag
        // differs from the active entry's bits. Otherwise it is kept, so work in progress is not
        // thrown away.
        Request request = activeRequest;
        boolean changed = vehicle == null || request == null || request.vehicle() != vehicle;
        if (!changed) {
            int maxSeats = vehicle.getMaxPassengers();
            for (int index = 0; index < maxSeats; ++index)
                if (vehicle.isSeatInstalled(index) != request.entry().installed.get(index)) {
                    changed = true;
                    break;
                }
        }
        // entry may return the cached Entry, so returning to an earlier vehicle with unchanged
        // seats reuses its finished result.
        if (changed) activeRequest = vehicle == null ? null : new Request(vehicle, entry(vehicle));
    }

    static Entry activeEntry(BaseVehicle vehicle) {
        Request active = activeRequest;
        // For a vehicle that is not active, this goes through entry, which may create and cache a
        // new Entry.
        return active != null && active.vehicle() == vehicle ? active.entry() : entry(vehicle);
    }

    static Result result(BaseVehicle vehicle) {
        Request active = activeRequest;
        // Only the active vehicle has a result here, and it stays null until its decode task
        // finishes.
        return active != null && active.vehicle() == vehicle ? active.entry().result : null;
    }

    record Hit(int seat, float distance) {}

    static Hit hit(Result result, Vector3f origin, Vector3f direction, float vehicleDistance) {
        return hit(result, origin, direction, vehicleDistance, -1);
    }

    /**
     * Möller–Trumbore ray test over every mask triangle except those of seat except, keeping the
     * nearest hit. The search is capped at min(vehicleDistance, 12): with vehicleDistance 5 only
     * hits nearer than 5 count, and with infinity the cap is 12. Distances are in multiples of
     * direction's length.
     */
    static Hit hit(Result result, Vector3f origin, Vector3f direction, float vehicleDistance, int except) {
        if (result == null) return null;
        float scene = 12f, epsilon = 1e-8f;
        float best = Math.min(vehicleDistance, scene);
        int bestSeat = -1;
        for (Mask mask : result.masks()) {
            if (mask.seat().index() == except) continue;
            float[] triangles = mask.triangles();
            for (int i = 0; i < triangles.length; i += 9) {
                float bx = triangles[i + 3] - triangles[i], by = triangles[i + 4] - triangles[i + 1],
                        bz = triangles[i + 5] - triangles[i + 2], cx = triangles[i + 6] - triangles[i],
                        cy = triangles[i + 7] - triangles[i + 1], cz = triangles[i + 8] - triangles[i + 2];
                // p = direction × c. A determinant near zero means the ray is parallel to the
                // triangle's plane.
                float px = direction.y * cz - direction.z * cy, py = direction.z * cx - direction.x * cz,
                        pz = direction.x * cy - direction.y * cx;
                float determinant = bx * px + by * py + bz * pz;
                if (Math.abs(determinant) < epsilon) continue;
                float tx = origin.x - triangles[i], ty = origin.y - triangles[i + 1], tz = origin.z - triangles[i + 2];
                // u and v are barycentric coordinates; the hit lies inside the triangle only when
                // both are non-negative and their sum is at most 1.
                float u = (tx * px + ty * py + tz * pz) / determinant;
                if (u < 0f || u > 1f) continue;
                float qx = ty * bz - tz * by, qy = tz * bx - tx * bz, qz = tx * by - ty * bx;
                float v = (direction.x * qx + direction.y * qy + direction.z * qz) / determinant;
                if (v < 0f || u + v > 1f) continue;
                float distance = (cx * qx + cy * qy + cz * qz) / determinant;
                // Hits within 0.001 of the origin, or behind it, are ignored.
                if (distance > 0.001f && distance < best) { best = distance; bestSeat = mask.seat().index(); }
            }
        }
        return bestSeat < 0 ? null : new Hit(bestSeat, best);
    }

    private VehicleSeats() {}

    /**
     * Triangles from one source with their UVs, or with null UVs. Seat -1 marks untagged geometry.
     */
    record Mesh(int seat, float[] triangles, float[] uv) {
        Mesh(int seat, float[] triangles) { this(seat, triangles, null); }
    }

    /**
     * Per-vehicle recognition state. result, error and the timings are volatile because the decode
     * thread writes them. started is set only by prepare and pollReadbacks, and once it is true no
     * new readback begins for this entry.
     */
    static final class Entry {
        final List<Seat> seats;
        final BitSet installed;
        volatile Result result;
        volatile String error;
        volatile long readNanos, totalNanos;
        boolean started;

        Entry(List<Seat> seats, BitSet installed) {
            this.seats = List.copyOf(seats);
            this.installed = installed;
        }
    }
}
