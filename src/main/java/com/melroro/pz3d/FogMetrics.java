/*
 * Measures the CPU time between begin() and end() and, every eighth frame, the GPU time between
 * two timestamp queries, smoothing both as running averages for table(). Measuring happens only
 * within two seconds of the last observe() call. Four query pairs rotate so results are read once
 * available without waiting on the GPU. A change of settings revision clears both averages and
 * drops results from queries issued under the older revision.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

import se.krka.kahlua.vm.KahluaTable;

final class FogMetrics {
    /**
     * Set by observe(). begin() does nothing after this time, which also makes end() skip.
     */
    private static volatile long deadline;
    private static volatile double cpu = -1;
    private static volatile double gpuTime = -1;
    /**
     * Start and end query ids for each of four slots.
     */
    private static final int[][] queries = new int[4][2];
    private static final boolean[] queryPending = new boolean[4];
    private static final long[] queryRevision = new long[4];
    private static int active = -1;
    private static int frames;
    private static long started;
    private static long revision = -1;

    static void observe() {
        deadline = System.nanoTime() + 2_000_000_000L;
    }

    static void begin() {
        active = -1;
        started = 0;
        // started stays 0 here, so a matching end() records nothing.
        if (System.nanoTime() > deadline) return;

        long currentRevision = com.melroro.pz3d.FogSettings.snapshot().revision();
        // New settings start fresh averages.
        if (currentRevision != revision) {
            revision = currentRevision;
            gpuTime = cpu = -1;
        }
        for (int i = 0; i < queries.length; i++) {
            // Checks the end query for availability first, so reading the result does not stall.
            if (queryPending[i] && GL15.glGetQueryObjecti(queries[i][1], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                long elapsed = GL33.glGetQueryObjectui64(queries[i][1], GL15.GL_QUERY_RESULT)
                        - GL33.glGetQueryObjectui64(queries[i][0], GL15.GL_QUERY_RESULT);
                // Results from queries issued before the settings changed are discarded. The new
                // reading has weight 0.15.
                if (queryRevision[i] == revision && elapsed >= 0)
                    gpuTime = gpuTime < 0 ? elapsed / 1e6 : gpuTime * 0.85 + elapsed / 1e6 * 0.15;
                queryPending[i] = false;
            }
        }

        started = System.nanoTime();
        // GPU timestamps are only sampled every eighth frame
        if (++frames % 8 != 0) return;
        // Uses the first free slot. If all four are still pending, no query is issued this frame.
        for (int i = 0; i < queries.length; i++) {
            if (queryPending[i]) continue;
            active = i;
            if (queries[i][0] == 0) {
                queries[i][0] = GL15.glGenQueries();
                queries[i][1] = GL15.glGenQueries();
            }
            queryRevision[i] = revision;
            GL33.glQueryCounter(queries[i][0], GL33.GL_TIMESTAMP);
            return;
        }
    }

    static void end() {
        if (started == 0) return;
        double ms = (System.nanoTime() - started) / 1e6;
        // The new reading has weight 0.05, so the average moves slowly.
        cpu = cpu < 0 ? ms : cpu * 0.95 + ms * 0.05;
        if (active >= 0) {
            GL33.glQueryCounter(queries[active][1], GL33.GL_TIMESTAMP);
            queryPending[active] = true;
        }
        active = -1;
    }

    static void table(KahluaTable table) {
        table.rawset("cpuMs", cpu);
        table.rawset("gpuMs", gpuTime);
    }

    /**
     * Deletes every query and clears the averages. It must run where GL calls are valid.
     */
    static void reset() {
        for (int i = 0; i < queries.length; i++) {
            for (int j = 0; j < 2; j++) {
                if (queries[i][j] != 0) GL15.glDeleteQueries(queries[i][j]);
                queries[i][j] = 0;
            }
            queryPending[i] = false;
        }
        gpuTime = cpu = -1;
        active = -1;
        started = 0;
    }
}
