/*
 * Samples GPU frame timing on the render thread with GL timestamp queries on every eighth frame.
 * Four `Slot`s hold query names, so a sampled frame can wait for its results while later frames
 * are sampled. `begin` publishes any slot whose issued queries are all available, then may claim a
 * free slot. Index 0 marks frame start, 1/2 the UI span, 3/4 the world span and 5 the frame end.
 * `end` marks the slot pending, and `afterSwap` logs query readiness around the buffer swap.
 * Everything resets whenever `Diagnostics.epoch` changes or telemetry is off.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/** Render-thread GPU timestamp queries feeding asynchronous frame waterfalls. */
final class NativeFrameGpu {
    private static final class Slot {
        /**
         * Query names are generated lazily per index and reused by later samples in the same slot;
         * `issued` tracks only the current sample.
         */
        final int[] ids = new int[6];
        final boolean[] issued = new boolean[6];
        boolean pending;
        /**
         * Holds a sequence number while recording; `end` replaces it with the render token, or
         * with the negated sequence when no render token exists.
         */
        long token;
        ScenarioDiagnostics.GpuStamp stamp;

        void clear() {
            pending = false;
            stamp = null;
            Arrays.fill(issued, false);
        }
    }

    private static final Slot[] slots = {new Slot(), new Slot(), new Slot(), new Slot()};
    private static Slot current, pending;
    private static boolean lastReady;
    private static long nextLogNanos, epoch = -1, sequence;
    private static int frames;
    private static volatile FrameWaterfall.View lastView;
    private static int phaseMask;
    private static boolean recording;

    static FrameWaterfall.View view() {
        return epoch == Diagnostics.epoch ? lastView : null;
    }

    /** View only when the last published sample measured the given stage. */
    static FrameWaterfall.View phaseView(Telemetry.Stage stage) {
        // Bit 1 records a UI span and bit 2 a world span in the last published sample.
        return (phaseMask & (stage == Telemetry.Stage.GPU_NATIVE_UI ? 1 : 2))
                == 0 ? null : view();
    }

    /** -1 disabled, 0 recording without a sampled slot, 1 sampled. */
    static int worldSampleGate() {
        if (!recording) return -1;
        return current == null ? 0 : 1;
    }

    static void begin() {
        if (epoch != Diagnostics.epoch || !Telemetry.enabled) {
            for (Slot slot : slots) slot.clear();
            pending = null;
            current = null;
            lastView = null;
            phaseMask = 0;
            recording = false;
            epoch = Diagnostics.epoch;
        }
        if (!Telemetry.enabled) return;
        recording = true;
        // A slot claimed in a frame that never reached `end` is abandoned.
        if (current != null) {
            current.clear();
            current = null;
        }
        // The loop breaks straight away, so it acts as an if; slots whose results are not yet
        // available stay pending until a later `begin`.
        for (Slot slot : slots) while (slot.pending && allIssuedReady(slot)) {
            publish(slot);
            break;
        }
        // Frames 8, 16, 24 and so on are sampled; if all four slots are still pending, that frame
        // goes unsampled.
        if (++frames % 8 != 0) return;
        for (Slot slot : slots) {
            if (slot.pending) continue;
            current = slot;
            slot.clear();
            slot.token = ++sequence;
            slot.stamp = ScenarioDiagnostics.frameGpuIssue();
            issueQuery(0);
            break;
        }
    }

    static void uiBegin() {
        issueQuery(1);
    }

    static void uiEnd() {
        issueQuery(2);
    }

    static void worldBegin() {
        issueQuery(3);
    }

    static void worldEnd() {
        issueQuery(4);
    }

    static void end() {
        recording = false;
        pending = null;
        if (current == null) return;
        issueQuery(5);
        long render = FrameWaterfall.renderToken();
        // A negative token marks a sample with no render token.
        current.token = render < 0 ? -current.token : render;
        current.stamp = ScenarioDiagnostics.frameGpuBind(current.stamp);
        current.pending = true;
        pending = current;
        // Readiness right after the final query is kept so `afterSwap` can compare it with
        // readiness after the swap.
        lastReady = GL15.glGetQueryObjecti(current.ids[5], GL15.GL_QUERY_RESULT_AVAILABLE) != 0;
        current = null;
    }

    /** Logs, at most every 250 ms, whether the frame's last query was ready before and after the swap. */
    static void afterSwap() {
        var sampled = pending;
        pending = null;
        if (sampled == null || !Telemetry.enabled || epoch != Diagnostics.epoch) return;
        boolean ready = GL15.glGetQueryObjecti(sampled.ids[5], GL15.GL_QUERY_RESULT_AVAILABLE) != 0;
        long now = System.nanoTime();
        if (now < nextLogNanos) return;
        nextLogNanos = now + 250_000_000L;
        ScenarioDiagnostics.event("native-gpu-swap", "frame="
                + (sampled.stamp == null ? -1L : sampled.stamp.frame())
                + " render=" + sampled.token
                + " ready_before=" + lastReady
                + " ready_after=" + ready);
    }

    private static void issueQuery(int index) {
        if (current == null || !Telemetry.enabled) return;
        // Issuing the same marker twice in one frame, for example two `uiBegin` calls, discards
        // the whole sample rather than overwriting a timestamp.
        if (current.issued[index]) {
            current.clear();
            current = null;
            return;
        }
        if (current.ids[index] == 0) current.ids[index] = GL15.glGenQueries();
        GL33.glQueryCounter(current.ids[index], GL33.GL_TIMESTAMP);
        current.issued[index] = true;
    }

    private static boolean allIssuedReady(Slot sampled) {
        for (int i = 0; i < sampled.ids.length; i++) {
            if (sampled.issued[i]
                    && GL15.glGetQueryObjecti(sampled.ids[i], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) {
                return false;
            }
        }
        return true;
    }

    private static void publish(Slot sampled) {
        long[] times = new long[6];
        for (int i = 0; i < times.length; i++) {
            if (sampled.issued[i]) times[i] = GL33.glGetQueryObjectui64(sampled.ids[i], GL15.GL_QUERY_RESULT);
        }
        long start = times[0], total = times[5];
        ArrayList<FrameWaterfall.Span> spans = new ArrayList<>(2);
        // The end stamp must not precede the start, and each span pair must be issued together,
        // ordered and inside [start, total], or the sample is dropped; with start 1000, UI 1200 to
        // 1500 and total 3000, the UI span is 200 to 500 ns of a 2000 ns frame.
        if (total < start) {
            sampled.clear();
            return;
        }
        for (int i = 1; i <= 3; i += 2) {
            if (sampled.issued[i] != sampled.issued[i + 1]
                    || sampled.issued[i] && (times[i] < start || times[i + 1] < times[i]
                    || times[i + 1] > total)) {
                sampled.clear();
                return;
            }
            if (sampled.issued[i]) spans.add(new FrameWaterfall.Span(
                    i == 1 ? Telemetry.Stage.GPU_NATIVE_UI : Telemetry.Stage.GPU_NATIVE_WORLD,
                    times[i] - start, times[i + 1] - start));
        }
        var view = FrameWaterfall.partition(new FrameWaterfall.Frame(
                sampled.token, 0L, total - start, List.copyOf(spans), false), System.nanoTime());
        phaseMask = (sampled.issued[1] ? 1 : 0) | (sampled.issued[3] ? 2 : 0);
        lastView = view;
        Telemetry.gpuSample(Telemetry.Stage.GPU_FRAME, total - start);
        ScenarioDiagnostics.gpu(sampled.stamp, Telemetry.Stage.GPU_FRAME, total - start);
        for (var span : spans) {
            long duration = span.end() - span.start();
            Telemetry.gpuSample(span.stage(), duration);
            ScenarioDiagnostics.gpu(sampled.stamp, span.stage(), duration, span.start());
        }
        sampled.clear();
    }

    private NativeFrameGpu() {
    }
}
