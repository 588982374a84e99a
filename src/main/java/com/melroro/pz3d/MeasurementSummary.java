package com.melroro.pz3d;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Duration histogram with summary statistics.
 *
 * <p>Durations below 1024 nanoseconds are binned exactly; above that each
 * power-of-two interval has 1024 equal divisions, giving a relative upper
 * bound error of 2^-10 for any quantile.
 * Sparse pages make the complete nanosecond range representable without
 * materialising ranges that normal frame-time samples never touch.
 */
final class MeasurementSummary {
    static final int MAX_GROUPS = 4096;
    static final int MAX_PAGES = 65536;
    private final Budget pages;
    /** Page allowance charged by the summaries that share it. */
    static final class Budget {
        int pages;
        final int limit;
        Budget() { this(MAX_PAGES); }
        Budget(int limit) { this.limit = limit; }
    }

    /** Note: missing entries represent sixty-four zero counts each. */
    private final long[][] bins = new long[864][];
    private long count, worstNanos;
    // Overruns of the 60, 30 and 20 fps frame budgets. These are exact counts,
    // not estimated from histogram percentiles.
    private long over16Count, over33Count, over50Count;
    private double sumMs;

    MeasurementSummary(Budget pages) { this.pages = pages; }

    /** Charge the shared allowance for newly touched pages; false when it is spent. */
    boolean add(long nanos) {
        if (nanos < 0) throw new IllegalArgumentException("Negative duration");
        int bin = bin(nanos), group = bin >>> 6;
        if (bins[group] == null) {
            // Once the shared allowance is spent, a sample that needs a new page is dropped
            // entirely and not counted.
            if (pages.pages >= pages.limit) return false;
            bins[group] = new long[64];
            pages.pages += 1;
        }
        bins[group][bin & 63] += 1;
        count += 1;
        sumMs += nanos / 1_000_000.0;
        worstNanos = Math.max(worstNanos, nanos);
        // Thresholds are strict, so a frame of exactly 50 ms is not counted as over 50.
        if (nanos > 16_666_666) over16Count += 1;
        if (nanos > 33_333_333) over33Count += 1;
        if (nanos > 50_000_000) over50Count += 1;
        return true;
    }

    static int bin(long nanos) {
        if (nanos < 1024) return (int) nanos;
        int exponent = 63 - Long.numberOfLeadingZeros(nanos);
        // 3000 ns has exponent 11 and falls in bin 2048 + 1500 - 1024 = 2524; Long.MAX_VALUE falls
        // in bin 55295, page 863, the last of the 864 pages.
        return (exponent - 9) * 1024 + (int) (nanos >>> (exponent - 10)) - 1024;
    }

    static long upper(int bin) {
        if (bin < 1024) return bin;
        int exponent = bin / 1024 - 1;
        // For this bin the shift would overflow past 2^63, so the top bin is capped at
        // Long.MAX_VALUE.
        if (exponent == 52 && (bin & 1023) == 1023) return Long.MAX_VALUE;
        return ((1025L + (bin & 1023)) << exponent) - 1;
    }

    long count() { return count; }

    double percentile(double value) {
        // The rank is at least 1, so percentile(0) returns the smallest bin, and an empty summary
        // returns NaN.
        long rank = Math.max(1L, (long) Math.ceil(value * count));
        long seen = 0;
        for (int page = 0; page < bins.length; page++) {
            if (bins[page] == null) continue;
            for (int offset = 0; offset < 64; offset++) {
                seen += bins[page][offset];
                // Bin upper bounds are capped at the worst observed sample, so no quantile exceeds
                // the maximum.
                if (seen >= rank) return Math.min(worstNanos, upper(page * 64 + offset)) / 1_000_000.0;
            }
        }
        return Double.NaN;
    }

    /** Summary statistics in milliseconds, or only the count when empty. */
    Map<String, Object> statistics() {
        if (count == 0) return Map.of("n", 0L);
        var result = new LinkedHashMap<String, Object>();
        result.put("n", count);
        result.put("mean_ms", sumMs / count);
        result.put("p50_ms", percentile(0.50));
        result.put("p95_ms", percentile(0.95));
        result.put("p99_ms", percentile(0.99));
        result.put("worst_ms", worstNanos / 1_000_000.0);
        result.put("over16_67", over16Count);
        result.put("over33_33", over33Count);
        result.put("over50", over50Count);
        result.put("sum_ms", sumMs);
        return result;
    }
}
