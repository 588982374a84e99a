/*
 * Gives the game thread a nanosecond budget for world capture in each frame. begin() marks the
 * frame start, and capture() computes the budget from time already spent, a forecast of
 * post-capture tail time and any pending deferred loot. captured() stamps when capture finished,
 * and end() measures the tail and feeds it back into the forecast. Calls from other threads, or
 * before begin(), get a fixed 2 ms or are ignored. Totals kept while telemetry is on feed
 * diagnostics().
 */
package com.melroro.pz3d;

/** Budgets per-frame world capture time against the game-work target. */
final class WorldCaptureBudget {
    /**
     * Read from a property in milliseconds and clamped to 12–14 ms.
     */
    static final long TARGET = target(Integer.getInteger("pz3d.gameWorkMs", 12));
    private static final long maxBudget = 6_000_000L;
    private static final long minimumBudget = minimum(Integer.getInteger(
            "pz3d.captureMinimumUs", 250));

    /**
     * For example, 100 µs becomes 250 µs and 3000 µs becomes 2 ms.
     */
    static long minimum(int micros) { return Math.clamp(micros, 250, 2000) * 1_000L; }
    static long target(int milliseconds) { return Math.clamp(milliseconds, 12, 14) * 1_000_000L; }

    private static Thread gameThread;
    private static long frameStart;
    private static long capturedAt;
    private static long tailReserve = 1_000_000L;
    private static long budget = 2_000_000L;
    private static long limitedFrames, elapsed;
    private static boolean measuring;
    private static long measuredFrames, budgetTotal, preTotal, workTotal;
    private static long tailReservedTotal, tailActualTotal;
    private static long lootReservedFrames, periodicFrames;
    private static boolean periodic;
    /** Forecasts post-capture tail time separately for periodic and other captures. */
    static final class TailForecast {
        private final long[] reserves = {1_000_000L, 1_000_000L};
        long reserve(boolean periodic) { return reserves[periodic ? 1 : 0]; }
        void sample(boolean periodic, long actual) {
            int index = periodic ? 1 : 0;
            // A running average weighting the old reserve 3:1 against the new sample, with sample
            // and result held within 1–8 ms; e.g. a 2 ms reserve and a 6 ms tail give (6 + 6) / 4
            // = 3 ms.
            reserves[index] = Math.clamp((reserves[index] * 3L
                    + Math.clamp(actual, 0L, 8_000_000L)) / 4L, 1_000_000L, 8_000_000L);
        }
    }
    private static final TailForecast tailForecast = new TailForecast();

    static void begin(long nanos) {
        gameThread = Thread.currentThread();
        frameStart = nanos;
        capturedAt = 0L;
        measuring = false;
    }

    static long allowance(long elapsed, long tail, boolean loot) {
        return allowance(elapsed, tail, loot, minimumBudget);
    }

    static long allowance(long elapsed, long tail, boolean loot, long minimum) {
        return allowance(elapsed, tail, loot, minimum, TARGET);
    }

    /** Time left of the target after elapsed work, the tail reserve and any pending loot. */
    static long allowance(long elapsed, long tail, boolean loot,
            long minimum, long target) {
        // For example, a 12 ms target with 7 ms elapsed, a 1 ms tail and pending loot gives 12 - 7
        // - 1 - 2 = 2 ms. A negative remainder yields the minimum, and anything above 6 ms is cut
        // to 6 ms.
        return Math.clamp(target - elapsed - tail - (loot ? 2_000_000L : 0L),
                minimum, maxBudget);
    }

    static long policyMinimum(int mode) {
        // Mode 2 has no minimum, mode 1 raises it to at least 1 ms, and other modes use the
        // configured minimum.
        return mode == 2 ? 0L
                : (mode == 1
                ? Math.max(minimumBudget, 1_000_000L) : minimumBudget);
    }

    /** Service mode 2 leaves the capture effectively unlimited. */
    static long policy(int mode, long elapsed, long tail, boolean loot) {
        return mode == 2 ? 2305843009213693951L
                : allowance(elapsed, tail, loot, policyMinimum(mode));
    }

    static long capture(boolean periodic) {
        if (Thread.currentThread() != gameThread || frameStart == 0L) return 2_000_000L;
        // Remembered so that end() samples the same forecast slot that supplied the reserve.
        WorldCaptureBudget.periodic = periodic;
        tailReserve = tailForecast.reserve(periodic);
        elapsed = System.nanoTime() - frameStart;
        boolean pendingLoot = DeferredLoot.pending() > 0;
        budget = policy(ScenarioRendering.captureServiceMode(), elapsed, tailReserve, pendingLoot);
        measuring = Telemetry.enabled;
        if (measuring) {
            measuredFrames++;
            // Unlimited mode-2 budgets exceed maxBudget and are left out of the total.
            if (budget <= maxBudget) {
                budgetTotal += budget;
            }
            preTotal += elapsed;
            tailReservedTotal += tailReserve;
            if (pendingLoot) lootReservedFrames++;
            if (periodic) periodicFrames++;
        }
        // A budget equal to the minimum means the time left was at or below the floor, so the
        // frame counts as limited.
        if (budget == policyMinimum(ScenarioRendering.captureServiceMode())) {
            limitedFrames++;
        }
        return budget;
    }

    static void captured() {
        if (Thread.currentThread() == gameThread) capturedAt = System.nanoTime();
    }

    static void end() {
        // end() does nothing unless captured() ran since the last begin() or end().
        if (Thread.currentThread() != gameThread || capturedAt == 0L) return;
        long tail = System.nanoTime() - capturedAt;
        if (measuring) {
            // Capture work runs from the moment capture() computed the budget until captured().
            workTotal += capturedAt - (frameStart + elapsed);
            tailActualTotal += tail;
            measuring = false;
        }
        tailForecast.sample(periodic, tail);
        // Reset so a repeated end() without a new capture is ignored.
        capturedAt = 0L;
    }

    static String diagnostics() {
        return " gameWorkTargetUs=" + (TARGET / 1_000L)
                + " captureBudgetUs="
                + (budget > maxBudget ? "N/A" : budget / 1_000L)
                + " captureServiceMode=" + ScenarioRendering.captureServiceMode()
                + " captureMinimumUs="
                + (ScenarioRendering.captureServiceMode() == 2 ? "N/A"
                : policyMinimum(ScenarioRendering.captureServiceMode()) / 1_000L)
                + " captureElapsedUs=" + (elapsed / 1_000L)
                + " captureTailUs=" + (tailReserve / 1_000L)
                + " captureLimited=" + limitedFrames
                + " captureMeasuredFrames=" + measuredFrames
                + " captureBudgetTotalUs="
                + (ScenarioRendering.captureServiceMode() == 2 ? "N/A"
                : budgetTotal / 1_000L)
                + " capturePreTotalUs=" + (preTotal / 1_000L)
                + " captureWorkTotalUs=" + (workTotal / 1_000L)
                + " captureTailReservedTotalUs="
                + (tailReservedTotal / 1_000L)
                + " captureTailActualTotalUs=" + (tailActualTotal / 1_000L)
                + " captureLootReservedFrames=" + lootReservedFrames
                + " captureTailPolicy=periodic"
                + " capturePeriodicFrames=" + periodicFrames;
    }
}
