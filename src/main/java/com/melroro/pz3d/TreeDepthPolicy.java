/*
 * Decides per frame whether the tree pass runs with the depth prepass by timing the pass itself
 * with GPU timestamp queries. Each begin call resolves finished queries and resets the trial when
 * the workload, viewport, render mode or transform moves. When conditions are steady, it starts
 * one timed sample whose slot parity picks the prepass off or on, and end must follow the timed
 * draw to close that sample. Once all six samples resolve, the shared policy chooses from the
 * alternating timings and a 15 second cooldown holds that choice.
 */
package com.melroro.pz3d;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/** Times the tree pass with and without the depth prepass and lets the policy choose between them. */
final class TreeDepthPolicy {
    /**
     * One timed run of the tree pass: a pair of timestamp query names created on first use,
     * whether its end result is still outstanding, and the resolved duration in milliseconds.
     */
    private static final class Sample {
        int start;
        int end;
        boolean pending;
        double ms;
    }

    /**
     * Six slots filled in order; even slots run with the prepass off and odd slots with it on,
     * giving three timings of each.
     */
    private static final Sample[] samples = {
        new Sample(), new Sample(), new Sample(), new Sample(), new Sample(), new Sample()
    };
    private static final DepthPrepass.Policy policy = new DepthPrepass.Policy();
    private static final Matrix4f matrix = new Matrix4f();
    private static int triangles;
    private static int instances;
    private static int width;
    private static int height;
    private static int lastMode;
    private static int submitted;
    /**
     * Slot whose start timestamp was issued by the last begin, or -1 when begin chose not to time;
     * end uses it to close the right slot.
     */
    private static int active = -1;
    private static int trials;
    /**
     * Workload baseline updated only on a forecast discontinuity, so slow drift accumulates until
     * it leaves the 30% band.
     */
    private static int lastTriangles;
    private static int lastInstances;
    private static long changedAt;
    private static long cooldownUntil;
    private static long lastSeen;
    private static boolean initialized;
    private static boolean cancelled;

    private TreeDepthPolicy() {
    }

    static boolean begin(int triangleCount, int instanceCount, int width, int height,
            Matrix4f transform, int renderMode) {
        return begin(triangleCount, instanceCount, width, height, transform, renderMode, System.nanoTime());
    }

    static boolean begin(int triangleCount, int instanceCount, int width, int height,
            Matrix4f transform, int renderMode, long now) {
        active = -1;
        // Calls more than half a second apart count as a break in the stream and force the change
        // path below.
        boolean continuous = now - lastSeen <= 500_000_000L;
        lastSeen = now;
        for (Sample sample : samples) {
            // Only results reported as available are read, so begin does not wait on the GPU; the
            // nanosecond difference is divided by 1e6 to get milliseconds.
            if (sample.pending && GL15.glGetQueryObjecti(sample.end, GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                sample.ms = (GL33.glGetQueryObjectui64(sample.end, GL15.GL_QUERY_RESULT)
                        - GL33.glGetQueryObjectui64(sample.start, GL15.GL_QUERY_RESULT)) / 1.0e6;
                sample.pending = false;
            }
        }
        // The transform is compared with a tolerance of 0.002 per element, so tiny camera jitter
        // does not count as a change.
        boolean changed = !initialized || !continuous || renderMode != lastMode
                || triangleCount != triangles || instanceCount != instances || width != TreeDepthPolicy.width
                || height != TreeDepthPolicy.height || !matrix.equals(transform, 0.002f);
        if (changed) {
            // With lastTriangles = 10000, a count of 13500 exceeds 13000 and resets the decision,
            // while 12000 only restarts the settle delay.
            boolean forecastDiscontinuity = !initialized || renderMode != lastMode || width != TreeDepthPolicy.width
                    || height != TreeDepthPolicy.height || triangleCount < lastTriangles * 0.7
                    || triangleCount > lastTriangles * 1.3
                    || instanceCount < lastInstances * 0.7
                    || instanceCount > lastInstances * 1.3;
            if (forecastDiscontinuity) {
                // Large workload or mode changes invalidate the previous decision.
                policy.enabled = false;
                cooldownUntil = 0;
                lastTriangles = triangleCount;
                lastInstances = instanceCount;
            }
            initialized = true;
            TreeDepthPolicy.triangles = triangleCount;
            TreeDepthPolicy.instances = instanceCount;
            TreeDepthPolicy.width = width;
            TreeDepthPolicy.height = height;
            lastMode = renderMode;
            matrix.set(transform);
            changedAt = now;
            // Samples already in flight were taken under the old conditions, so they are discarded
            // once their queries drain.
            if (submitted > 0) {
                cancelled = true;
            }
        }
        boolean pending = false;
        for (int i = 0; i < submitted; i++) {
            pending |= samples[i].pending;
        }
        // While cancelled, no new sample starts; slots are reused only after every outstanding
        // query resolves, so a stale result never enters a fresh trial.
        if (cancelled) {
            if (!pending) {
                submitted = 0;
                cancelled = false;
            }
            return policy.enabled;
        }
        // All six timings are in: the policy chooses and the choice is held for 15 seconds.
        if (submitted == samples.length && !pending) {
            double[] measured = new double[samples.length];
            for (int i = 0; i < measured.length; i++) {
                measured[i] = samples[i].ms;
            }
            policy.choose(measured);
            trials++;
            submitted = 0;
            cooldownUntil = now + 15_000_000_000L;
        }
        // No timing below 1000 triangles, within 0.6 s of a change, during cooldown, or while all
        // slots are queued but unresolved; the current decision stands.
        if (triangleCount < 1_000 || now - changedAt < 600_000_000L || now < cooldownUntil
                || submitted == samples.length) {
            return policy.enabled;
        }
        Sample sample = samples[submitted];
        // OpenGL never issues query name 0, so a zero start marks a slot whose queries have not
        // been generated yet.
        if (sample.start == 0) {
            sample.start = GL15.glGenQueries();
            sample.end = GL15.glGenQueries();
        }
        active = submitted++;
        GL33.glQueryCounter(sample.start, GL33.GL_TIMESTAMP);
        // Odd slots run with the prepass: slot 0 off, slot 1 on, and so on.
        return (active & 1) != 0;
    }

    /**
     * Closes the sample opened by the preceding begin and does nothing when begin did not start
     * one.
     */
    static void end() {
        if (active >= 0) {
            Sample sample = samples[active];
            GL33.glQueryCounter(sample.end, GL33.GL_TIMESTAMP);
            sample.pending = true;
            active = -1;
        }
    }

    static String diagnostics() {
        return " treeDepthAuto=" + policy.enabled + " treeDepthTrials=" + trials
                + " treeDepthOffMs=" + Diagnostics.fmt(policy.offMs)
                + " treeDepthOnMs=" + Diagnostics.fmt(policy.onMs);
    }
}
