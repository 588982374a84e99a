package com.melroro.pz3d;

import java.util.concurrent.atomic.AtomicInteger;

/** Times the host's chunk streaming work and counts the chunks it is working on. */
public final class NativeStreamTelemetry {
    private static final AtomicInteger active = new AtomicInteger();
    /** Start of the current chunk on each streaming thread; 0 while telemetry is off. */
    private static final ThreadLocal<long[]> starts = ThreadLocal.withInitial(() -> new long[1]);

    public static void enter() {
        active.incrementAndGet();
        starts.get()[0] = Telemetry.start();
    }

    public static void exit() {
        active.decrementAndGet();
        Telemetry.time(Telemetry.Stage.NATIVE_CHUNK_WORK, starts.get()[0]);
    }

    /** Space-separated key=value gauges for the diagnostics sample. */
    static String gauges() {
        return " nativeChunksActive=" + active.get();
    }

    private NativeStreamTelemetry() {
    }
}
