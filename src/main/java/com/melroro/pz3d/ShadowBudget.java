package com.melroro.pz3d;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 * The triangle budget of one shadow slice, fitted to measured GPU time: each slice is timed with
 * a pair of GPU timestamps, read back a few frames later, and limit is scaled so a slice takes
 * about TARGET_MS. Shrinking applies at once; growth is at most a quarter per reading.
 */
final class ShadowBudget {
    private static final double TARGET_MS = 1.0;
    private static final int MIN = 10_000, MAX = 1_000_000;
    /** Triangles the next slice may draw. */
    int limit = 100_000;
    /** GPU milliseconds of the last slice read back. */
    double lastMs;
    private final int[][] queries = new int[4][2];
    private final int[] produced = new int[4];
    private final boolean[] pending = new boolean[4];
    private int active = -1;

    /** Reads finished slices, then starts timing this one in a free slot, if any. */
    void begin() {
        for (int slot = 0; slot < queries.length; slot++) {
            if (!pending[slot] || GL15.glGetQueryObjecti(queries[slot][1], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
            pending[slot] = false;
            lastMs = (GL33.glGetQueryObjectui64(queries[slot][1], GL15.GL_QUERY_RESULT)
                    - GL33.glGetQueryObjectui64(queries[slot][0], GL15.GL_QUERY_RESULT)) / 1e6;
            // Slices cut short by the CPU deadline or by the end of the geometry say little.
            if (produced[slot] < limit / 2) continue;
            int fitted = (int) Math.min(MAX, produced[slot] * TARGET_MS / Math.max(lastMs, 0.01));
            limit = Math.clamp(Math.min(fitted, limit + limit / 4), MIN, MAX);
        }
        active = -1;
        for (int slot = 0; slot < queries.length; slot++) if (!pending[slot]) {
            if (queries[slot][0] == 0) for (int end = 0; end < 2; end++) queries[slot][end] = GL15.glGenQueries();
            GL33.glQueryCounter(queries[slot][0], GL33.GL_TIMESTAMP);
            active = slot;
            break;
        }
    }

    /** Ends the timing begun by begin, recording the triangles the slice drew. */
    void end(int triangles) {
        if (active < 0) return;
        GL33.glQueryCounter(queries[active][1], GL33.GL_TIMESTAMP);
        produced[active] = triangles;
        pending[active] = true;
        active = -1;
    }

    /** Frees the queries; the budget keeps its limit. */
    void close() {
        for (int slot = 0; slot < queries.length; slot++) {
            for (int end = 0; end < 2; end++) {
                if (queries[slot][end] != 0) GL15.glDeleteQueries(queries[slot][end]);
                queries[slot][end] = 0;
            }
            pending[slot] = false;
        }
        active = -1;
    }
}
