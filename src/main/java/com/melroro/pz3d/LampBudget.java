/*
 * Adapts per-frame time budgets for lamp work and uploads from GPU timestamp queries. On every
 * eighth frame, begin issues a frame-start timestamp into a free slot of four. lampsBegin and
 * lampsEnd bracket the lamp work, and end issues the final timestamp, marking the slot pending
 * only if the lamp window was timed. A later begin reads pending slots whose results are ready and
 * feeds them to adjust and adjustUpload. Both budgets stay between MIN and MAX. Calls must run
 * begin, lampsBegin, lampsEnd, end within a frame.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

final class LampBudget {
    static final long MIN = 2_000_000, MAX = 4_000_000, SHARED = 6_000_000;
    /**
     * Each slot holds four timestamps: frame start, lamp start, lamp end, frame end. pending marks
     * slots awaiting results.
     */
    private static final int[][] queries = new int[4][4]; private static final boolean[] pending = new boolean[4];
    private static final long[] lampNanos = new long[4], sharedNanos = new long[4], lampWindowNanos = new long[4];
    private static final double[] baseMs = new double[4], frameMs = new double[4];
    /**
     * active is the slot timed this frame, or -1. frame counts begin calls for the
     * every-eighth-frame sampling.
     */
    private static int active = -1, frame;
    private static boolean lampsTimed;
    private static long lampBudgetNanos = MIN, started, lampsStartNanos, lampsCpuNanos, uploadBudgetNanos = MIN,
            uploadedNanos;
    static double gpuBaseMs, gpuLampMs;
    /**
     * Headroom is 14 ms minus the larger base time. With 4 ms headroom, a 2 ms lamp budget and 4
     * ms of measured GPU lamp time, scaled is 4*2/4 = 2 ms. No headroom halves the budget, down to
     * MIN.
     */
    static long adjust(long current, double base, double baseMs, double lampMs, long lampNanos) {
        double target = Math.min(14 - base, 14 - baseMs);
        if (target <= 0) return Math.max(MIN, current / 2);
        // Shrinking takes effect at once; growth is limited to 0.125 ms per adjustment.
        long scaled = (long) (Math.min(target, target * (lampNanos / 1_000_000.0) / Math.max(0.25, lampMs))
                * 1_000_000);
        if (scaled < current) return Math.max(MIN, scaled);
        return Math.min(MAX, Math.min(scaled, current + 125_000));
    }
    /**
     * Headroom is frame-time slack plus lamp budget above MIN, capped by GPU base slack. With
     * shared 1 ms, frameMs 12, sharedLamp 2.5 ms and base 10, it is min(2.5, 4), so 3.5 ms. Growth
     * is limited to 0.125 ms per step.
     */
    static long adjustUpload(long current, double frameMs, double base, long shared, long sharedLamp) {
        long scaled = Math.clamp(shared + (long) (Math.min(14 - frameMs + Math.max(0, sharedLamp - MIN) / 1_000_000.0,
                14 - base) * 1_000_000), MIN, MAX);
        return scaled <= current ? scaled : Math.min(scaled, current + 125_000);
    }
    /**
     * Lamp time shrinks as uploads use the SHARED pool. A 4 ms lamp budget with 3 ms uploaded
     * gives 3 ms, never below MIN.
     */
    static long sharedLamp(long lampBudgetNanos, long uploadedNanos) {
        return Math.max(MIN, Math.min(lampBudgetNanos, SHARED - uploadedNanos));
    }
    static long nanos() {
        return LampService.time(sharedLamp(lampBudgetNanos, uploadedNanos));
    }
    static long uploadNanos() {
        return uploadBudgetNanos;
    }
    /**
     * Each upload is counted at no more than its limit, so an overrun does not shrink the lamp
     * share beyond that.
     */
    static void uploaded(long nanos, long limit) {
        uploadedNanos += Math.min(nanos, limit);
    }
    static void begin() {
        active = -1; started = System.nanoTime(); lampsCpuNanos = 0; lampsTimed = false; uploadedNanos = 0;
        // Polling availability of the final timestamp avoids blocking. Slots whose results are not
        // ready stay pending for a later frame.
        for (int index = 0; index < queries.length; index++) if (pending[index] && GL15.glGetQueryObjecti(queries[index][3],
                GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
            var query = queries[index]; long frame = GL33.glGetQueryObjectui64(query[0], GL15.GL_QUERY_RESULT);
            long lampStart = GL33.glGetQueryObjectui64(query[1], GL15.GL_QUERY_RESULT);
            long lampEnd = GL33.glGetQueryObjectui64(query[2], GL15.GL_QUERY_RESULT);
            long end = GL33.glGetQueryObjectui64(query[3], GL15.GL_QUERY_RESULT);
            // Base GPU time is the whole frame span minus the lamp span.
            gpuLampMs = (lampEnd - lampStart) / 1e6; gpuBaseMs = (end - frame - lampEnd + lampStart) / 1e6;
            uploadBudgetNanos = adjustUpload(uploadBudgetNanos, frameMs[index],
                    (end - frame) / 1e6, sharedNanos[index], lampWindowNanos[index]);
            lampBudgetNanos = adjust(lampBudgetNanos, baseMs[index], gpuBaseMs, gpuLampMs, lampNanos[index]);
            pending[index] = false;
        }
        // Timing is sampled only every eighth frame. If all four slots are pending, active stays
        // -1 and nothing is timed.
        if (++frame % 8 != 0) return;
        for (int index = 0; index < queries.length; index++) if (!pending[index]) {
            active = index; var query = queries[index];
            // The four query objects of a slot are created on its first use.
            if (query[0] == 0) for (int timestamp = 0; timestamp < 4; timestamp++) query[timestamp] = GL15.glGenQueries();
            GL33.glQueryCounter(query[0], GL33.GL_TIMESTAMP); break;
        }
    }
    /**
     * lampNanos records the budget granted this frame, so adjust can compare it with the measured
     * GPU lamp time.
     */
    static void lampsBegin() { lampsStartNanos = System.nanoTime(); if (active >= 0) { lampNanos[active] = nanos(); GL33.glQueryCounter(queries[active][1], GL33.GL_TIMESTAMP); } }
    static void lampsEnd() { lampsCpuNanos = System.nanoTime() - lampsStartNanos; lampsTimed = true;
        if (active >= 0) GL33.glQueryCounter(queries[active][2], GL33.GL_TIMESTAMP); }
    /**
     * Without a lamp window the slot is left unpending, so its started query is simply reused. The
     * CPU base excludes the lamp window, capped at the granted budget.
     */
    static void end() { if (active >= 0) { if (lampsTimed) { GL33.glQueryCounter(queries[active][3], GL33.GL_TIMESTAMP);
        frameMs[active] = (System.nanoTime() - started) / 1e6;
        lampWindowNanos[active] = Math.min(lampsCpuNanos, lampNanos[active]); sharedNanos[active] = uploadedNanos;
        baseMs[active] = Math.max(0, frameMs[active] - lampWindowNanos[active] / 1e6);
        pending[active] = true; } active = -1; }
    }
    static String diagnostics() {
        return " lampServiceMode=" + ScenarioRendering.lampServiceMode() + " lampBudgetMs=" + nanos() / 1e6
                + " uploadBudgetMs=" + uploadBudgetNanos / 1e6 + " lampGpuBaseMs=" + gpuBaseMs
                + " lampGpuWorkMs=" + gpuLampMs;
    }
    private LampBudget() {}
}
