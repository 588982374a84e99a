/*
 * Times one frame at a time per thread and keeps the slowest slow frame of each kind. begin resets
 * the calling thread's State and marks it active. sample adds nanoseconds per Telemetry.Stage
 * while it is active, and end closes it. For frames of at least 33.3 ms, end also emits a
 * Diagnostics event and updates the shared per-kind Peak under a lock. report swaps in empty peaks
 * and formats the old ones. Every entry point except report does nothing while Telemetry.enabled
 * is false.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Records slow frames and keeps the worst one per kind for the report. */
final class FrameTrace {
    /**
     * Kind values index LABELS, SLOW_TAGS and peaks, which must stay in this order.
     */
    static final int HOST = 0;
    static final int RENDER = 1;
    static final int MOD = 2;
    static final int WORLD = 3;
    static final int EXTENSION = 4;
    private static final Telemetry.Stage[] STAGES = Telemetry.Stage.values();
    /**
     * One per thread through the ThreadLocal, so frames on different threads never share stage
     * totals and need no lock; time is indexed by Stage ordinal.
     */
    private static final class State {
        final long[] time = new long[STAGES.length];
        boolean active;
        int kind;
        long started;
        long cpu;
        String label;
    }
    /**
     * count covers slow frames since the last report, and the other fields describe the slowest of
     * them. time stays null until the first slow frame, and report skips count 0 so it never reads
     * that null.
     */
    private static final class Peak {
        long count;
        long elapsed;
        long cpu;
        long[] time;
    }
    private static final ThreadLocal<State> states = ThreadLocal.withInitial(State::new);
    private static final Peak[] peaks = new Peak[] {new Peak(), new Peak(), new Peak(), new Peak(), new Peak()};
    private static final String[] LABELS = new String[] {
            "Game logic",
            "Render work",
            "pz3d tick",
            "World assembly",
            "Extension preparation"
    };
    private static final String[] SLOW_TAGS = new String[] {
            " SLOW_HOST=",
            " SLOW_RENDER=",
            " SLOW_MOD=",
            " SLOW_WORLD=",
            " SLOW_EXTENSION="
    };

    static void begin(int kind, long started, long cpu) {
        begin(kind, started, cpu, LABELS[kind]);
    }

    /**
     * Clears earlier stage totals; a begin while a frame is already active on this thread silently
     * discards that frame.
     */
    static void begin(int kind, long started, long cpu, String label) {
        if (!Telemetry.enabled) return;
        if (kind == RENDER) FrameWaterfall.beginPresented(started);
        State state = states.get();
        Arrays.fill(state.time, 0L);
        state.kind = kind;
        state.started = started;
        state.cpu = cpu;
        state.label = label;
        state.active = true;
    }

    /** True only while a host logic frame is being measured. */
    static boolean host() {
        if (!Telemetry.enabled) return false;
        State state = states.get();
        return state.active && state.kind == HOST;
    }

    static void sample(Telemetry.Stage stage, long nanoseconds) {
        if (!Telemetry.enabled) return;
        State state = states.get();
        if (!state.active) return;
        // Negative durations count as zero.
        state.time[stage.ordinal()] += Math.max(0L, nanoseconds);
    }

    static void end(long now, long cpuNow) {
        if (!Telemetry.enabled) return;
        State state = states.get();
        if (!state.active) return;
        // Cleared first, so samples arriving after end are ignored until the next begin.
        state.active = false;
        long elapsed = now - state.started;
        if (state.kind == RENDER) FrameWaterfall.rendered();
        // A negative CPU reading means it is unavailable; a CPU delta is taken only when both
        // readings are non-negative.
        if (state.kind == RENDER && cpuNow >= 0L && state.cpu >= 0L) {
            Telemetry.cpuSample(Telemetry.Stage.RENDER_CPU, cpuNow - state.cpu);
            ScenarioDiagnostics.renderThreadCpu(state.started, now, cpuNow - state.cpu);
        }
        // Frames of about 33 milliseconds (30 FPS) or longer are reported; only
        // stages of at least 0.1 milliseconds are listed.
        if (!Telemetry.enabled || elapsed < 33_333_333L) return;
        // Keeps stage order, lists only stages of at least 0.1 ms and converts to milliseconds;
        // for example, 2,500,000 ns becomes 2.5 and 50,000 ns is dropped.
        Map<String, Double> stages = new LinkedHashMap<>();
        for (int stage = 0; stage < state.time.length; stage++) {
            if (state.time[stage] < 100_000L) continue;
            stages.put(STAGES[stage].name(), state.time[stage] / 1_000_000D);
        }
        Diagnostics.event(now, state.label, elapsed / 1_000_000D,
                cpuNow >= 0L && state.cpu >= 0L ? (cpuNow - state.cpu) / 1_000_000D : Double.NaN,
                Map.copyOf(stages));
        // Peaks are shared by all threads, so the count and worst-frame fields change only under
        // this lock, which report also takes for its swap.
        synchronized (peaks) {
            Peak peak = peaks[state.kind];
            peak.count++;
            if (elapsed > peak.elapsed) {
                peak.elapsed = elapsed;
                peak.cpu = cpuNow >= 0L && state.cpu >= 0L ? cpuNow - state.cpu : -1L;
                // Cloned because the next begin on this thread refills the same array.
                peak.time = state.time.clone();
            }
        }
    }

    /**
     * Swapping whole arrays under the lock makes each report cover only slow frames since the
     * previous one, while formatting runs outside the lock. Output looks like " SLOW_RENDER=3
     * worstMs:45.20,cpuMs:-1.00,inclusive:[...]", with -1 when CPU time was unavailable.
     */
    static String report() {
        StringBuilder out = new StringBuilder();
        Peak[] copy = new Peak[peaks.length];
        Peak[] fresh = new Peak[peaks.length];
        for (int peak = 0; peak < fresh.length; peak++) fresh[peak] = new Peak();
        synchronized (peaks) {
            System.arraycopy(peaks, 0, copy, 0, peaks.length);
            System.arraycopy(fresh, 0, peaks, 0, peaks.length);
        }
        for (int kind = 0; kind < copy.length; kind++) {
            Peak peak = copy[kind];
            if (peak.count == 0L) continue;
            // Stage durations are the inclusive time observed inside one frame.
            out.append(SLOW_TAGS[kind]).append(peak.count)
                    .append(String.format(Locale.ROOT, " worstMs:%.2f,cpuMs:%.2f,inclusive:[",
                            peak.elapsed / 1_000_000D, peak.cpu < 0L ? -1D : peak.cpu / 1_000_000D));
            ArrayList<Integer> stages = new ArrayList<>();
            for (int stage = 0; stage < peak.time.length; stage++) {
                if (peak.time[stage] < 100_000L) continue;
                // These stages are left out of the inclusive list.
                if (STAGES[stage] == Telemetry.Stage.RENDER_CPU || STAGES[stage] == Telemetry.Stage.HOST_LOGIC
                        || STAGES[stage] == Telemetry.Stage.QUEUE_WAIT || STAGES[stage] == Telemetry.Stage.RENDER_INTERVAL) continue;
                stages.add(stage);
            }
            // Longest stage first; at most 14 are printed, joined by ';'.
            stages.sort(Comparator.comparingLong((Integer stage) -> peak.time[stage]).reversed());
            for (int i = 0; i < Math.min(14, stages.size()); i++) {
                int stage = stages.get(i);
                if (i > 0) out.append(';');
                out.append(STAGES[stage]).append(String.format(Locale.ROOT, ":%.2f",
                        peak.time[stage] / 1_000_000D));
            }
            out.append(']');
        }
        return out.toString();
    }

    private FrameTrace() {
    }
}
