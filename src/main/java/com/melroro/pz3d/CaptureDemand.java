/*
 * Accumulates pending capture counts and oldest ages, split into core and outer, and keeps the
 * eight oldest rows for listing. observe feeds all of these, and gauges and rows format them as
 * text.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;

/** Tracks pending capture demand and keeps the eight oldest rows for diagnostics. */
final class CaptureDemand {
    private record Row(WorldStream.Key key, long age, boolean core, boolean cone, boolean corridor,
                       boolean retained, int priority) {}

    /** Min-heap by age holding at most the eight oldest rows. */
    private final PriorityQueue<Row> pending =
            new PriorityQueue<>(Comparator.comparingLong(Row::age));
    /**
     * The counts include rows with a negative age.
     */
    private int corePending;
    private int outerPending;
    /**
     * The largest age seen, in nanoseconds; it stays 0 until a positive age arrives.
     */
    private long coreOldestNanos;
    private long outerOldestNanos;
    /**
     * Set when any row in that group arrives with a negative age.
     */
    private boolean coreUnknown;
    private boolean outerUnknown;

    void observe(WorldStream.Key key, long age, boolean core, boolean cone, boolean corridor,
                 boolean retained, int priority) {
        if (core) {
            corePending++;
            coreOldestNanos = Math.max(coreOldestNanos, age);
        } else {
            outerPending++;
            outerOldestNanos = Math.max(outerOldestNanos, age);
        }
        if (age < 0) {
            if (core) coreUnknown = true;
            else outerUnknown = true;
            return;
        }
        // The heap root is the youngest row kept, so a new row enters only when it is older than
        // the root. Example: with ages 1 to 8 ms held, a 5 ms row evicts the 1 ms row, while a 0.5
        // ms row, or one tying the root, is dropped.
        if (pending.size() < 8 || age > pending.peek().age) {
            if (pending.size() == 8) pending.poll();
            pending.add(new Row(key, age, core, cone, corridor, retained, priority));
        }
    }

    /**
     * Integer division truncates, so 2,999,999 ns shows as 2 ms.
     */
    String gauges() {
        /* A negative age reports the oldest age as N/A. */
        return " captureCorePending=" + corePending
                + " captureOuterPending=" + outerPending
                + " captureCoreOldestMs=" + (coreUnknown ? "N/A" : coreOldestNanos / 1_000_000L)
                + " captureOuterOldestMs=" + (outerUnknown ? "N/A" : outerOldestNanos / 1_000_000L);
    }

    String rows() {
        ArrayList<Row> rows = new ArrayList<>(pending);
        // Sorts a copy oldest first and leaves the heap unchanged.
        rows.sort(Comparator.comparingLong(Row::age).reversed());
        StringBuilder out = new StringBuilder(1024);
        for (Row row : rows) out.append(" key=").append(row.key.x()).append(',')
                .append(row.key.y()).append(" age_ms=").append(row.age / 1_000_000L)
                .append(" priority=").append(row.priority)
                .append(" core=").append(row.core ? 1 : 0)
                .append(" cone=").append(row.cone ? 1 : 0)
                .append(" corridor=").append(row.corridor ? 1 : 0)
                .append(" retained=").append(row.retained ? 1 : 0);
        return out.toString();
    }
}
