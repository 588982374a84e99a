package com.melroro.pz3d;

/** Scales lamp service budgets by the lamp service mode. */
final class LampService {
    static long time(long steadyNs) {
        return time(ScenarioRendering.lampServiceMode(), steadyNs);
    }

    static int count(int steadyCount) {
        return count(ScenarioRendering.lampServiceMode(), steadyCount);
    }

    /** Mode 2 gives an effectively unlimited time, mode 1 four times the budget. */
    static long time(int mode, long steadyNs) {
        // multiplyExact throws ArithmeticException instead of wrapping when four times the budget
        // overflows.
        return mode == 2 ? Long.MAX_VALUE / 2
                : mode == 1
                        ? Math.multiplyExact(steadyNs, 4L) : steadyNs;
    }

    /** Mode 2 gives an effectively unlimited count, mode 1 four times the count. */
    static int count(int mode, int steadyCount) {
        // Same scaling as time(), with multiplyExact guarding the fourfold count.
        return mode == 2 ? Integer.MAX_VALUE / 3
                : mode == 1
                        ? Math.multiplyExact(steadyCount, 4) : steadyCount;
    }

    private LampService() { }
}
