/*
 * Times render phases per thread: each begin hook stores a Telemetry.start() stamp and CPU nanos
 * in a slot pair, and the matching end hook zeroes the stamp and passes both to Telemetry.part for
 * its stage. The frame, draw, UI and world hooks also record the current Diagnostics.epoch, which
 * the availability queries compare against. World sub-parts are timed only while the world timer
 * runs, and each sets a bit in a mask that is cleared once per epoch. An end hook must run on the
 * thread that ran its begin, since the slots are thread-local.
 */
package com.melroro.pz3d;

public final class NativeRenderTiming {
    /**
     * These start at Long.MIN_VALUE and are set only while telemetry is enabled, so each query
     * reports whether its phase ran in the current epoch.
     */
    private static volatile long frameActive = Long.MIN_VALUE;
    private static volatile long uiActive = Long.MIN_VALUE;
    private static volatile long worldActive = Long.MIN_VALUE;
    /**
     * Bit i of partMask is set when the part at slot 2i began during partMaskEpoch; for example,
     * water at slot 16 sets bit 8.
     */
    private static volatile long partMaskEpoch = Long.MIN_VALUE;
    private static volatile int partMask;
    // Per-thread pairs of start timestamps: even slot from Telemetry.start(), odd slot CPU nanos.
    private static final ThreadLocal<long[]> timings = ThreadLocal.withInitial(() -> new long[22]);

    static boolean uiAvailable() {
        return uiActive == Diagnostics.epoch;
    }

    static boolean worldAvailable() {
        return worldActive == Diagnostics.epoch;
    }

    static boolean available() {
        return frameActive == Diagnostics.epoch;
    }

    static boolean partAvailable(Telemetry.Stage stage) {
        int bit = switch (stage) {
            case HOST_RENDER_MAP -> 8;
            case HOST_RENDER_BUILD -> 10;
            case HOST_RENDER_SUBMIT -> 12;
            case HOST_RENDER_SKY -> 14;
            case HOST_RENDER_WATER -> 16;
            case HOST_RENDER_PUDDLES -> 18;
            case HOST_RENDER_PARTICLES -> 20;
            default -> -1;
        };
        // Division binds tighter than the shift, so a slot maps to bit slot/2, as in
        // beginTrackedPart: SKY at 14 tests 1 << 7. Bits from an older epoch count as absent.
        return bit >= 0 && partMaskEpoch == Diagnostics.epoch && (partMask & 1 << bit / 2) != 0;
    }

    public static void begin() {
        if (!Telemetry.enabled) return;
        frameActive = Diagnostics.epoch;
        long[] timers = timings.get();
        timers[0] = Telemetry.start();
        timers[1] = Telemetry.cpuNanos();
    }

    public static void end() {
        if (!Telemetry.enabled) return;
        long[] timers = timings.get();
        long start = timers[0];
        // Zeroing the stamp marks the slot as idle; for slot 6 that zero is what inWorld and
        // beginTrackedPart test.
        timers[0] = 0L;
        Telemetry.part(Telemetry.Stage.HOST_RENDER_ACQUIRE, start, timers[1], -1);
    }

    public static void drawBegin() {
        NativeFrameGpu.begin();
        if (!Telemetry.enabled) return;
        frameActive = Diagnostics.epoch;
        long[] timers = timings.get();
        timers[2] = Telemetry.start();
        timers[3] = Telemetry.cpuNanos();
    }

    public static void drawEnd() {
        if (!Telemetry.enabled) return;
        long[] timers = timings.get();
        long start = timers[2];
        timers[2] = 0L;
        Telemetry.part(Telemetry.Stage.HOST_RENDER_DRAW, start, timers[3], -1);
    }

    public static void uiBegin() {
        NativeFrameGpu.uiBegin();
        if (Telemetry.enabled) uiActive = Diagnostics.epoch;
        // startTimer repeats the enabled check, so when telemetry is off no slot is written.
        startTimer(4);
    }

    public static void uiEnd() {
        NativeFrameGpu.uiEnd();
        endPart(4, Telemetry.Stage.HOST_RENDER_UI);
    }

    static boolean inWorld() {
        // Slot 6 is nonzero only between worldBegin and worldEnd while telemetry is enabled.
        return timings.get()[6] != 0L;
    }

    public static void worldBegin() {
        NativeFrameGpu.worldBegin();
        // Command timing is bracketed by the world hooks: frame() here and finish() in worldEnd,
        // before the world part is reported.
        if (Telemetry.enabled) NativeCommandTiming.frame();
        if (Telemetry.enabled) worldActive = Diagnostics.epoch;
        startTimer(6);
    }

    public static void worldEnd() {
        NativeFrameGpu.worldEnd();
        if (Telemetry.enabled) NativeCommandTiming.finish();
        endPart(6, Telemetry.Stage.HOST_RENDER_WORLD);
    }

    public static void mapBegin() { beginTrackedPart(8); }
    public static void mapEnd() { endPart(8, Telemetry.Stage.HOST_RENDER_MAP); }
    public static void buildBegin() { beginTrackedPart(10); }
    public static void buildEnd() { endPart(10, Telemetry.Stage.HOST_RENDER_BUILD); }
    public static void submitBegin() { beginTrackedPart(12); }
    public static void submitEnd() { endPart(12, Telemetry.Stage.HOST_RENDER_SUBMIT); }
    public static void skyBegin() { beginTrackedPart(14); }
    public static void skyEnd() { endPart(14, Telemetry.Stage.HOST_RENDER_SKY); }
    public static void waterBegin() { beginTrackedPart(16); }
    public static void waterEnd() { endPart(16, Telemetry.Stage.HOST_RENDER_WATER); }
    public static void puddlesBegin() { beginTrackedPart(18); }
    public static void puddlesEnd() { endPart(18, Telemetry.Stage.HOST_RENDER_PUDDLES); }
    public static void particlesBegin() { beginTrackedPart(20); }
    public static void particlesEnd() { endPart(20, Telemetry.Stage.HOST_RENDER_PARTICLES); }

    private static void beginTrackedPart(int slot) {
        // A sub-part begun outside a running world timer is skipped entirely and sets no mask bit.
        if (!Telemetry.enabled || timings.get()[6] == 0L) return;
        // The first tracked part in a new epoch clears the bits left from the previous epoch.
        if (partMaskEpoch != Diagnostics.epoch) {
            partMask = 0;
            partMaskEpoch = Diagnostics.epoch;
        }
        partMask |= 1 << slot / 2;
        startTimer(slot);
    }

    private static void startTimer(int slot) {
        if (!Telemetry.enabled) return;
        long[] timers = timings.get();
        timers[slot] = Telemetry.start();
        timers[slot + 1] = Telemetry.cpuNanos();
    }

    private static void endPart(int slot, Telemetry.Stage stage) {
        if (!Telemetry.enabled) return;
        long[] timers = timings.get();
        long start = timers[slot];
        timers[slot] = 0L;
        Telemetry.part(stage, start, timers[slot + 1], -1);
    }

    private NativeRenderTiming() {
    }
}
