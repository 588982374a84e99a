/*
 * Measures GPU fragment work every 128th frame when telemetry is on and pipeline statistics are
 * supported. mark() and farTrees() start fragment-shader-invocation queries at chosen stages and
 * far-tree passes, and the far-tree colour pass can add a samples-passed query. finish() ends open
 * queries and marks their slots pending. The next begin() reads only results already available, so
 * it never waits on the GPU. Spare slots let results arrive frames later, and diagnostics()
 * formats the latest values.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL46;

final class FragmentWork {
    private static final int fragmentInvocationsTarget = GL46.GL_FRAGMENT_SHADER_INVOCATIONS;

    /**
     * stage picks where a result lands: 0 prepass, 1 opaque, 2 far-tree depth, 3 far-tree colour.
     * Query ids are generated on first use.
     */
    private static final class Slot {
        int id;
        boolean pending;
        int stage;
    }

    private static final Slot[] fragmentSlots = {new Slot(), new Slot(), new Slot(), new Slot()};
    private static final Slot[] farSlots = {new Slot(), new Slot()};
    private static boolean farTreeEarlyTests;
    private static Slot activeFarSlot;
    private static long farPassedSamples;
    private static boolean farPassedValid;
    private static Slot activeSlot;
    private static boolean statisticsEnabled;
    private static boolean sampling;
    private static boolean farTreeColorValid;
    private static boolean farTreeDepthValid;
    private static long frameCounter;
    private static long count;
    private static long opaqueFragments;
    private static long surfaceFragments;
    private static long farColorFragments;
    private static long farDepthFragments;

    static void begin() {
        // Ends any query left open from the previous frame before results are polled.
        abort();
        sampling = false;
        if (!Telemetry.enabled) return;
        statisticsEnabled = GraphicsCapabilities.current().statistics();
        if (!statisticsEnabled) return;
        for (Slot slot : fragmentSlots) {
            if (!slot.pending || GL15.glGetQueryObjecti(slot.id, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
            long result = GL33.glGetQueryObjectui64(slot.id, GL15.GL_QUERY_RESULT);
            switch (slot.stage) {
                case 0 -> opaqueFragments = result;
                case 1 -> surfaceFragments = result;
                case 2 -> {
                    farDepthFragments = result;
                    farTreeDepthValid = true;
                }
                case 3 -> {
                    farColorFragments = result;
                    farTreeColorValid = true;
                }
            }
            slot.pending = false;
            count++;
        }
        for (Slot slot : farSlots) {
            if (slot.pending && GL15.glGetQueryObjecti(slot.id, GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                farPassedSamples = GL33.glGetQueryObjectui64(slot.id, GL15.GL_QUERY_RESULT);
                farPassedValid = true;
                slot.pending = false;
            }
        }
        // Counts only frames with statistics on, so sampling happens on the 128th, 256th and so
        // on.
        sampling = ++frameCounter % 128 == 0;
    }

    static int farTrees(boolean depthPass) {
        return farTrees(depthPass, false);
    }

    /**
     * Returns -1 when not sampling, when a query is already open on the invocation target, or when
     * all four slots await results. The early-test flag is kept for colour passes even when
     * nothing is sampled.
     */
    static int farTrees(boolean depthPass, boolean earlyTests) {
        if (!depthPass) farTreeEarlyTests = earlyTests;
        if (!sampling || activeSlot != null || GL15.glGetQueryi(fragmentInvocationsTarget,
                GL15.GL_CURRENT_QUERY) != 0) {
            return -1;
        }
        for (Slot slot : fragmentSlots) {
            if (slot.pending) continue;
            if (slot.id == 0) slot.id = GL15.glGenQueries();
            slot.stage = depthPass ? 2 : 3;
            GL15.glBeginQuery(fragmentInvocationsTarget, slot.id);
            activeSlot = slot;
            // Adds a samples-passed query only for a colour pass without early tests and when no
            // occlusion query of either kind is already open.
            if (!depthPass
                    && !earlyTests
                    && activeFarSlot == null
                    && GL15.glGetQueryi(GL15.GL_SAMPLES_PASSED,
                    GL15.GL_CURRENT_QUERY) == 0
                    && GL15.glGetQueryi(GL33.GL_ANY_SAMPLES_PASSED,
                    GL15.GL_CURRENT_QUERY) == 0) {
                for (Slot far : farSlots) {
                    if (far.pending) continue;
                    if (far.id == 0) far.id = GL15.glGenQueries();
                    GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, far.id);
                    activeFarSlot = far;
                    break;
                }
            }
            return slot.id;
        }
        return -1;
    }

    static void farTreesEnd(int query) {
        // Ends queries only if the id matches the open slot, so -1 or a stale id does nothing.
        if (query >= 0 && activeSlot != null && activeSlot.id == query) finish();
    }

    /**
     * The opaque and surface marks close the current query, so a prepass query runs until the
     * opaque mark, and an opaque query until the surface mark.
     */
    static void mark(Telemetry.Stage stage) {
        if (stage == Telemetry.Stage.WORLD_OPAQUE || stage == Telemetry.Stage.WORLD_SURFACES) {
            finish();
        }
        if (!sampling || stage != Telemetry.Stage.DEPTH_PREPASS
                && stage != Telemetry.Stage.WORLD_OPAQUE) return;
        if (GL15.glGetQueryi(fragmentInvocationsTarget, GL15.GL_CURRENT_QUERY) != 0) return;
        for (Slot slot : fragmentSlots) {
            if (slot.pending) continue;
            if (slot.id == 0) slot.id = GL15.glGenQueries();
            slot.stage = stage == Telemetry.Stage.DEPTH_PREPASS ? 0 : 1;
            GL15.glBeginQuery(fragmentInvocationsTarget, slot.id);
            activeSlot = slot;
            return;
        }
    }

    private static void finish() {
        if (activeFarSlot != null) {
            GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
            activeFarSlot.pending = true;
            activeFarSlot = null;
        }
        if (activeSlot != null) {
            GL15.glEndQuery(fragmentInvocationsTarget);
            activeSlot.pending = true;
            activeSlot = null;
        }
    }

    static void abort() {
        finish();
        sampling = false;
    }

    /**
     * Shows N/A for a value not yet read back. Far-tree passed samples are N/A when early tests
     * were used, and far-tree depth shows 0 when neither scenario flag is set.
     */
    static String diagnostics() {
        return " fragmentCounters=" + statisticsEnabled
                + " fragmentSamples=" + count
                + " opaqueFragments=" + opaqueFragments
                + " surfaceFragments=" + surfaceFragments
                + " farTreeColorFragments=" + (statisticsEnabled && farTreeColorValid
                ? Long.toString(farColorFragments) : "N/A")
                + " farTreeEarlyTests=" + farTreeEarlyTests
                + " farTreePassedSamples=" + (farTreeEarlyTests || !statisticsEnabled || !farPassedValid
                ? "N/A" : Long.toString(farPassedSamples))
                + " farTreeDepthFragments=" + (ScenarioRendering.farTreeDepth()
                || ScenarioRendering.earlyForestMaterial()
                ? statisticsEnabled && farTreeDepthValid
                ? Long.toString(farDepthFragments) : "N/A" : "0");
    }

    private FragmentWork() {}
}
