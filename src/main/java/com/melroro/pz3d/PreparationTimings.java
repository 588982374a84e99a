/*
 * Totals elapsed nanoseconds per step name when the profile property is true at class load;
 * otherwise start returns 0 and end does nothing. Callers pair start with end, and take reports
 * each total in milliseconds, sorted by name, and resets it.
 */
package com.melroro.pz3d;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Optional profiling totals per named preparation step, reported in milliseconds.
 */
final class PreparationTimings {
    private static final boolean profilingEnabled =
            Boolean.getBoolean("pz3d.preparation.profile");
    private static final Map<String, LongAdder> timingTotals = new ConcurrentHashMap<>();

    static long start() {
        return profilingEnabled ? System.nanoTime() : 0L;
    }

    static void end(String name, long started) {
        if (!profilingEnabled) return;
        timingTotals
                .computeIfAbsent(name, ignored -> new LongAdder())
                .add(System.nanoTime() - started);
    }

    static Map<String, Double> take() {
        var values = new TreeMap<String, Double>();
        timingTotals.forEach((name, value) -> values.put(name,
                value.sumThenReset() / 1_000_000.0));
        return values;
    }

    private PreparationTimings() {
    }
}
