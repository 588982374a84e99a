/*
 * Simulates a 64×64×4 fog density grid on a background thread that drifts with the wind, flows
 * around sheltered cells, and is handed to a shader as a 3D texture. Callers on the game side call
 * request() with the player position. It snapshots settings and wind, throttles, and queues the
 * newest Request. The single worker calls step() on the current frame and publishes the result
 * only if invalidate() has not bumped the epoch since the request was made. On the GL thread,
 * upload() packs the published Frame into a texture and sets uniforms, and table() reports status
 * to Lua.
 */
package com.melroro.pz3d;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import se.krka.kahlua.vm.KahluaTable;

final class FogFlow {
    /**
     * Grid size: N cells per side and L layers. Every array is indexed as (z * N + y) * N + x.
     */
    static final int N = 64;
    static final int L = 4;
    static final int SIZE = N * N * L;

    /**
     * The epoch captured at creation lets the worker drop results computed for a request that was
     * made before the last invalidate().
     */
    record Request(Enclosure.Field field, int x, int y, int z, FogSettings.State settings, FogBanks.Wind wind,
                   long epoch) {
    }

    /**
     * `previous` holds the prior density resampled at this frame's own cells, and `density` holds
     * the new values. The shader blends between the two. `step` is the time a step is expected to
     * span, `ms` is how long the step took to compute, and `blocked` counts sheltered cells.
     */
    record Frame(int x, int y, int z, float[] previous, float[] density, double time, float step, float ms,
                 int blocked) {
    }

    /**
     * A single daemon thread, so queued steps run one at a time and the thread never keeps the JVM
     * alive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        var thread = new Thread(r, "pz3d-fog-flow");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Holds at most one request. A newer request replaces an unprocessed older one, so bursts
     * collapse into the latest.
     */
    private static final AtomicReference<Request> pendingRequest = new AtomicReference<>();
    private static final AtomicBoolean running = new AtomicBoolean();
    private static volatile Frame frame;
    /**
     * Bumped by invalidate(). A finished step is published only when its request carries the same
     * value.
     */
    private static volatile long epoch;
    private static volatile String error = "";
    /**
     * Throttle state for request(). Minus one forces the first request through.
     */
    private static double lastWindTime = -1;
    private static long lastRevision = -1;

    /**
     * GL-thread state. The texture is re-uploaded only when the published Frame object differs
     * from this one.
     */
    private static Frame uploadedFrame;
    private static int texture;
    private static final FloatBuffer uploadBuffer = BufferUtils.createFloatBuffer(SIZE * 2);
    /**
     * Velocity cache. velocity() reruns only when the shelter mask, the wind or the spread
     * changes.
     */
    private static boolean[] lastShelter;
    private static float[] velocities;
    private static float lastWindX, lastWindY, lastSpread;

    static Frame current() {
        return frame;
    }

    /**
     * Synchronized together with the publish block in start(), so a step already running cannot
     * install its frame after this clears it.
     */
    static synchronized void invalidate() {
        epoch++;
        pendingRequest.set(null);
        frame = null;
    }

    static void request(Enclosure.Field field, float px, float py, float pz) {
        var settings = FogSettings.snapshot();
        // Simulation is off when the mode is 0 or settings value 1 is zero.
        if (settings.mode() == 0 || settings.values()[1] == 0) return;
        var wind = FogBanks.windState();
        // Skips the request while the settings are unchanged and less than one step interval has
        // passed. For example, with values[9] = 10, at most one request goes through per 0.1 units
        // of wind time.
        if (settings.revision() == lastRevision
            && wind.time() - lastWindTime < 1.0 / settings.values()[9]) return;

        lastWindTime = wind.time();
        lastRevision = settings.revision();
        // Grid origin snapped to 8 cells and centred on the position
        int x0 = Math.floorDiv((int) Math.floor(px), N / 8) * N / 8 - N / 2;
        int y0 = Math.floorDiv((int) Math.floor(py), N / 8) * N / 8 - N / 2;
        // One layer below the position's level. The same factor scales the origin back up in
        // flowOrigin.
        int z0 = (int) Math.floor(pz / 2.44949f) - 1;
        pendingRequest.set(new Request(field, x0, y0, z0, settings, wind, epoch));
        start();
    }

    private static void start() {
        // Only the first caller submits a task. Later callers rely on the running loop picking up
        // their request.
        if (!running.compareAndSet(false, true)) return;
        executor.execute(() -> {
            try {
                Request request;
                // getAndSet takes the newest request and empties the slot, so each loop iteration
                // works on the latest state.
                while ((request = pendingRequest.getAndSet(null)) != null) {
                    var next = step(frame, request);
                    // Reads epoch under the same lock invalidate() uses, so the check and the
                    // publish cannot interleave with it.
                    synchronized (FogFlow.class) {
                        if (request.epoch == epoch) {
                            frame = next;
                            error = "";
                        }
                    }
                }
            } catch (RuntimeException e) {
                // The exception ends the loop. Its class name is shown by table() until a later
                // step succeeds.
                error = e.getClass().getSimpleName();
                System.err.println("[pz3d] Fog flow: " + e);
            } finally {
                running.set(false);
                // A request set after the loop saw an empty slot, but before running was cleared,
                // would otherwise wait until the next request() call.
                if (pendingRequest.get() != null) start();
            }
        });
    }

    // Relaxes a wind potential around sheltered cells and returns interleaved (x, y) velocities per cell
    static float[] velocity(boolean[] shelter, float wx, float wy, float spread) {
        // Two buffers are swapped after each relaxation pass.
        float[] field = new float[SIZE], output = new float[SIZE];
        float[] result = new float[SIZE * 2];
        // Starting potential whose gradient is exactly the wind, so open areas keep the plain wind
        // direction.
        for (int z = 0; z < L; z++) {
            for (int y = 0; y < N; y++) {
                for (int x = 0; x < N; x++) {
                    field[(z * N + y) * N + x] = wx * x + wy * y;
                }
            }
        }
        // Eighty Jacobi passes that average the open neighbours within each layer. Layers do not
        // exchange values.
        for (int pass = 0; pass < 80; pass++) {
            for (int z = 0; z < L; z++) {
                for (int y = 0; y < N; y++) {
                    for (int x = 0; x < N; x++) {
                        int idx = (z * N + y) * N + x;
                        // Sheltered cells and the grid border keep their values as fixed
                        // boundaries.
                        if (shelter[idx] || x == 0 || y == 0 || x == N - 1 || y == N - 1) {
                            output[idx] = field[idx];
                            continue;
                        }
                        float sum = 0;
                        int n = 0;
                        if (!shelter[idx - 1]) {
                            sum += field[idx - 1];
                            n++;
                        }
                        if (!shelter[idx + 1]) {
                            sum += field[idx + 1];
                            n++;
                        }
                        if (!shelter[idx - N]) {
                            sum += field[idx - N];
                            n++;
                        }
                        if (!shelter[idx + N]) {
                            sum += field[idx + N];
                            n++;
                        }
                        // A cell boxed in by shelter on all four sides keeps its value.
                        output[idx] = n == 0 ? field[idx] : sum / n;
                    }
                }
            }
            // After the swap, `field` holds the newest pass, which the gradient loop below reads.
            float[] next = field;
            field = output;
            output = next;
        }
        for (int z = 0; z < L; z++) {
            for (int y = 0; y < N; y++) {
                for (int x = 0; x < N; x++) {
                    int idx = (z * N + y) * N + x;
                    if (shelter[idx]) continue;
                    // A sheltered or out-of-grid neighbour is replaced by the cell itself, giving
                    // a one-sided difference.
                    var left = (x > 0 && !shelter[idx - 1] ? field[idx - 1] : field[idx]);
                    var right = (x < N - 1 && !shelter[idx + 1] ? field[idx + 1] : field[idx]);
                    var up = (y > 0 && !shelter[idx - N] ? field[idx - N] : field[idx]);
                    var down = (y < N - 1 && !shelter[idx + N] ? field[idx + N] : field[idx]);
                    // `spread` blends plain wind (0) with the potential's gradient (1). In open
                    // ground (right − left) × 0.5 equals wx, so both ends agree away from shelter.
                    float vx = wx * (1 - spread) + ((right - left) * 0.5f) * spread;
                    float vy = wy * (1 - spread) + ((down - up) * 0.5f) * spread;
                    // No flow into a sheltered neighbour
                    if ((x > 0 && shelter[idx - 1] && vx < 0) || (x < N - 1 && shelter[idx + 1] && vx > 0)) vx = 0;
                    if ((y > 0 && shelter[idx - N] && vy < 0) || (y < N - 1 && shelter[idx + N] && vy > 0)) vy = 0;
                    // Speeds are capped at 3 cells per time unit. Sheltered cells are skipped, so
                    // their velocity stays 0.
                    result[idx * 2] = Math.clamp(vx, -3, 3);
                    result[idx * 2 + 1] = Math.clamp(vy, -3, 3);
                }
            }
        }
        return result;
    }

    /**
     * Builds the shelter mask for the request's grid, refreshes the velocities if needed, and
     * advects the previous frame with a MacCormack-style correction that is kept within the source
     * values. It then relaxes the result toward fresh noise. With no previous frame, the result is
     * the noise itself.
     */
    static Frame step(Frame previous, Request request) {
        long started = System.nanoTime();
        var values = request.settings.values();
        // A new array every call. It is kept as lastShelter, so it must not be modified
        // afterwards.
        var shelter = new boolean[SIZE];
        int blocked = 0;
        for (int z = 0; z < L; z++) {
            for (int y = 0; y < N; y++) {
                for (int x = 0; x < N; x++) {
                    int idx = (z * N + y) * N + x;
                    shelter[idx] = sheltered(request.field, request.x + x, request.y + y, request.z + z);
                    if (shelter[idx]) blocked++;
                }
            }
        }
        // Settings value 4 scales the wind speed.
        float wx = request.wind.x() * values[4];
        float wy = request.wind.y() * values[4];
        // The wind is compared by summed absolute change. For example, moving from (1, 0) to
        // (1.02, 0) is below 0.025 and reuses the cached field.
        if (lastShelter == null || !Arrays.equals(lastShelter, shelter)
            || Math.abs(lastWindX - wx) + Math.abs(lastWindY - wy) > 0.025 || lastSpread != values[8]) {
            velocities = velocity(shelter, wx, wy, values[8]);
            lastShelter = shelter;
            lastWindX = wx;
            lastWindY = wy;
            lastSpread = values[8];
        }
        // Zero on the first frame, and capped at 0.25 so a long pause cannot move fog several
        // cells at once.
        float dt = previous == null ? 0 : (float) Math.clamp(request.wind.time() - previous.time, 0, 0.25);
        var advectedPrevious = new float[SIZE];
        var seed = new float[SIZE];
        var minimum = new float[SIZE];
        var maximum = new float[SIZE];
        // Semi-Lagrangian pass: trace each cell back along the velocity and sample the previous frame
        for (int z = 0; z < L; z++) {
            for (int y = 0; y < N; y++) {
                for (int x = 0; x < N; x++) {
                    int idx = (z * N + y) * N + x;
                    if (shelter[idx]) continue;
                    // Fresh noise serves as the fallback wherever the previous frame has no data.
                    float s = seed(request.x + x + 0.5f, request.y + y + 0.5f, request.z + z, request.wind.time(), wx, wy, values[2]);
                    // Previous density at this same world position, without displacement. It is
                    // stored as the frame's `previous` and is the reference for the correction
                    // below.
                    advectedPrevious[idx] = sample(previous, request.x + x + 0.5f, request.y + y + 0.5f, request.z + z, s);
                    float dx = velocities[idx * 2] * dt, dy = velocities[idx * 2 + 1] * dt;
                    // Shortens the back-trace so values are never pulled from behind shelter.
                    float fraction = traceOcclusion(shelter, x, y, z, dx, dy);
                    seed[idx] = sample(previous, request.x + x + 0.5f - dx * fraction, request.y + y + 0.5f - dy * fraction, request.z + z, s);
                    // Bounds for the correction: the extremes of the 2×2 previous cells that the
                    // back-traced sample interpolates, or the noise for cells outside the old
                    // grid.
                    if (previous == null) {
                        maximum[idx] = minimum[idx] = s;
                    } else {
                        int px = (int) Math.floor(request.x + x + 0.5f - dx * fraction - previous.x - 0.5f);
                        int py = (int) Math.floor(request.y + y + 0.5f - dy * fraction - previous.y - 0.5f);
                        int pz = request.z + z - previous.z;
                        minimum[idx] = 1;
                        maximum[idx] = 0;
                        for (int cx = 0; cx < 2; cx++) {
                            for (int cy = 0; cy < 2; cy++) {
                                float value = px + cx < 0 || py + cy < 0 || px + cx >= N || py + cy >= N || pz < 0 || pz >= L
                                    ? s : previous.density[(pz * N + py + cy) * N + px + cx];
                                minimum[idx] = Math.min(minimum[idx], value);
                                maximum[idx] = Math.max(maximum[idx], value);
                            }
                        }
                    }
                }
            }
        }
        // Wraps the first-pass result so sample() can read it for the forward trace.
        var advected = new Frame(request.x, request.y, request.z, null, seed, request.wind.time(),
            1 / values[9], 0, blocked);
        var output = new float[SIZE];
        // Error-correction pass: trace forward, correct by half the round-trip error and clamp to the source neighbourhood
        for (int z = 0; z < L; z++) {
            for (int y = 0; y < N; y++) {
                for (int x = 0; x < N; x++) {
                    int idx = (z * N + y) * N + x;
                    if (shelter[idx]) continue;
                    float dx = velocities[idx * 2] * dt, dy = velocities[idx * 2 + 1] * dt;
                    float fraction = traceOcclusion(shelter, x, y, z, -dx, -dy);
                    // Traces forward by the same displacement (hence −dx, −dy into traceOcclusion)
                    // to estimate where this value would land.
                    float backward = sample(advected, request.x + x + 0.5f + dx * fraction,
                        request.y + y + 0.5f + dy * fraction, request.z + z, seed[idx]);
                    // Adds half the round-trip error, then clamps to the source bounds so the
                    // sharpening cannot overshoot. For example, seed 0.4, original 0.5 and
                    // round-trip 0.3 give 0.5, which is then clamped to the range of the 2×2
                    // cells.
                    float corrected = Math.clamp(seed[idx] + (advectedPrevious[idx] - backward) * 0.5f, minimum[idx], maximum[idx]);
                    float source = seed(request.x + x + 0.5f, request.y + y + 0.5f, request.z + z, request.wind.time(), wx, wy, values[2]);
                    // Eases toward fresh noise by dt × 0.08 per step. At dt = 0.25 that is 2%.
                    output[idx] = Math.clamp(corrected + (source - corrected) * dt * 0.08f, 0, 1);
                }
            }
        }
        // Sheltered cells stay at 0 in `output`.
        return new Frame(request.x, request.y, request.z, advectedPrevious, output, request.wind.time(),
            1f / values[9], (System.nanoTime() - started) / 1e6f, blocked);
    }

    // Fraction of the displacement that can be travelled before hitting a sheltered cell
    private static float traceOcclusion(boolean[] shelter, int x, int y, int z, float dx, float dy) {
        // Samples every quarter cell along the longest axis. For example, (dx, dy) = (1, 0.3)
        // gives 4 steps.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) * 4));
        for (int step = 1; step <= steps; step++) {
            float fraction = step / (float) steps;
            var cx = (int) Math.floor(x + 0.5f - dx * fraction);
            var cy = (int) Math.floor(y + 0.5f - dy * fraction);
            // Also checks the two axis-aligned neighbours, so a diagonal trace cannot slip between
            // two sheltered corners. Samples outside the grid never block.
            if (cx >= 0 && cy >= 0 && cx < N && cy < N && (shelter[(z * N + cy) * N + cx]
                || shelter[(z * N + y) * N + cx] || shelter[(z * N + cy) * N + x])) {
                // Returns the last fraction that was clear. For example, a hit on step 3 of 4
                // gives 0.5.
                return (step - 1) / (float) steps;
            }
        }
        return 1;
    }

    static boolean sheltered(Enclosure.Field field, int x, int y, int z) {
        // Without a field nothing is sheltered. Positions outside the field's bounds are also
        // open, and a cell is sheltered where its exterior value is 0.
        if (field == null) return false;
        int fx = x - field.x(), fy = y - field.y(), fz = z - field.z();
        return fx >= 0 && fy >= 0 && fz >= 0 && fx < field.width() && fy < field.height()
            && fz < field.levels() && field.exterior()[(fz * field.height() + fy) * field.width() + fx] == 0;
    }

    static float sample(Frame frame, float x, float y, int z, float fallback) {
        if (frame == null) return fallback;
        // Cell centres lie at origin + i + 0.5. For example, with frame.x = 64, x = 70.75 gives fx
        // = 6.25, so cells 6 and 7 are mixed 3:1.
        float fx = x - (frame.x + 0.5f), fy = y - (frame.y + 0.5f);
        int fz = z - frame.z;
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy);
        if (ix < 0 || iy < 0 || ix >= N || iy >= N || fz < 0 || fz >= L) return fallback;
        fx -= ix;
        fy -= iy;
        int index = (fz * N + iy) * N + ix;
        // On the last row or column the offset is 0, so the edge value is repeated instead of
        // reading past the row.
        int ox = ix < N - 1 ? 1 : 0, oy = iy < N - 1 ? N : 0;
        return (frame.density[index] * (1 - fx) + frame.density[index + ox] * fx) * (1 - fy)
            + (frame.density[index + oy] * (1 - fx) + frame.density[index + oy + ox] * fx) * fy;
    }

    static float seed(float x, float y, float z, double time, float wx, float wy, float scale) {
        // Shifting the coordinates by time × wind makes the pattern drift with the wind. Settings
        // value 2 sets the feature size in units of 7 cells.
        float u = (x - (float) time * wx) / (7 * scale), v = (y - (float) time * wy) / (7 * scale);
        // Two octaves weighted 0.75 and 0.25. Each noise value lies in [0, 1], so the seed does
        // too.
        return noise(u, v, z * 0.7f) * 0.75f + noise(u * 2.1f + 7, v * 2.1f + 13, z * 0.9f) * 0.25f;
    }

    // Hashed value noise with smoothstep interpolation
    static float noise(float x, float y, float z) {
        // Smoothstep weights make the interpolation smooth across lattice corners.
        int ix = (int) Math.floor(x), iy = (int) Math.floor(y), iz = (int) Math.floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        var value = 0f;
        for (int x0 = 0; x0 < 2; x0++) {
            for (int y0 = 0; y0 < 2; y0++) {
                for (int z0 = 0; z0 < 2; z0++) {
                    // Integer multiplication wraps. The low 16 bits of the mixed hash become a
                    // corner value in [0, 1].
                    int h = (ix + x0) * 73856093 ^ (iy + y0) * 19349663 ^ (iz + z0) * 83492791;
                    h = (h ^ h >>> 16) * 0x7feb352d;
                    var sample = ((h ^ h >>> 15) & 0xffff) / 65535f;
                    value += sample * (x0 == 0 ? 1 - fx : fx) * (y0 == 0 ? 1 - fy : fy) * (z0 == 0 ? 1 - fz : fz);
                }
            }
        }
        return value;
    }

    static void upload(int program) {
        // The shader input is enabled only in mode 1, using the latest published frame.
        upload(program, frame, FogSettings.snapshot().mode() == 1, FogBanks.windState().time());
    }

    static void upload(int program, Frame frame, boolean active, double time) {
        boolean on = active && frame != null;
        // Both uniforms are always set, so the shader sees the flow disabled when there is no
        // frame. Uniforms apply to the program currently in use.
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "flowDensity"), 8);
        GL20.glUniform1i(GL20.glGetUniformLocation(program, "flowEnabled"), on ? 1 : 0);
        if (!on) return;
        // Saves the active unit and restores it at the end, so other texture bindings are left as
        // they were.
        int unit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        GL13.glActiveTexture(GL13.GL_TEXTURE8);
        // Created once: an N×N×L two-channel float texture with linear filtering and clamped
        // edges, so the shader can blend between cells.
        if (texture == 0) {
            texture = GL11.glGenTextures();
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
            GL12.glTexImage3D(GL12.GL_TEXTURE_3D, 0, GL30.GL_RG32F, N, N, L, 0, GL30.GL_RG, GL11.GL_FLOAT, 0L);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL12.GL_TEXTURE_3D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
            for (int parameter : new int[]{GL11.GL_TEXTURE_WRAP_S, GL11.GL_TEXTURE_WRAP_T, GL12.GL_TEXTURE_WRAP_R}) {
                GL11.glTexParameteri(GL12.GL_TEXTURE_3D, parameter, GL12.GL_CLAMP_TO_EDGE);
            }
        } else {
            GL11.glBindTexture(GL12.GL_TEXTURE_3D, texture);
        }
        // Channel R holds `previous` and channel G holds `density` for each cell. An unchanged
        // frame is not sent again.
        if (uploadedFrame != frame) {
            uploadBuffer.clear();
            for (int i = 0; i < SIZE; i++) uploadBuffer.put(frame.previous[i]).put(frame.density[i]);
            uploadBuffer.flip();
            GL12.glTexSubImage3D(GL12.GL_TEXTURE_3D, 0, 0, 0, 0, N, N, L, GL30.GL_RG, GL11.GL_FLOAT, uploadBuffer);
            uploadedFrame = frame;
        }
        // Converts the layer index back to world height with the same factor request() divides by.
        GL20.glUniform3f(GL20.glGetUniformLocation(program, "flowOrigin"), frame.x, frame.y, frame.z * 2.44949f);
        // Progress through the step. For example, a step of 0.1 with 0.05 elapsed since the frame
        // gives 0.5.
        GL20.glUniform1f(GL20.glGetUniformLocation(program, "flowBlend"),
            (float) Math.clamp((time - frame.time) / frame.step, 0, 1));
        GL13.glActiveTexture(unit);
    }

    static void table(KahluaTable table) {
        // Reads the frame once so all three fields describe the same frame.
        var snapshot = frame;
        table.rawset("flowMs", snapshot == null ? -1.0 : (double) snapshot.ms);
        table.rawset("cells", (double) SIZE);
        table.rawset("blocked", snapshot == null ? 0.0 : (double) snapshot.blocked);
        // An error takes priority. Otherwise the status is "Warming up" until the first frame is
        // published.
        table.rawset("flowStatus", !error.isEmpty() ? error : snapshot == null ? "Warming up" : "Ready");
    }

    static void reset() {
        invalidate();
        lastWindTime = -1;
        lastRevision = -1;
        uploadedFrame = null;
        // Must run on the GL thread. The next upload() then creates the texture again.
        if (texture != 0) GL11.glDeleteTextures(texture);
        texture = 0;
    }
}
