/*
 * Reference-counts a frame's resources from an initial count of 1. When the last release() brings
 * the count to zero, the retire action is queued, and the static drain() runs all queued actions
 * on the thread that calls it.
 */
package com.melroro.pz3d;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class FrameLease {
    private static final ConcurrentLinkedQueue<Runnable> releasedFrames = new ConcurrentLinkedQueue<>();

    private final AtomicInteger refCount = new AtomicInteger(1);
    private final Runnable onRetire;

    FrameLease(Runnable onRetire) {
        this.onRetire = onRetire;
    }

    /**
     * The compare-and-set loop never raises a count that has reached zero.
     */
    void retain() {
        while (true) {
            int current = refCount.get();
            if (current == 0) {
                throw new IllegalStateException("Retaining retired frame");
            }
            if (refCount.compareAndSet(current, current + 1)) {
                return;
            }
        }
    }

    void release() {
        int current = refCount.decrementAndGet();
        if (current < 0) throw new IllegalStateException("Frame released twice");
        // Queued rather than run, so it runs only when drain() is called.
        if (current == 0) releasedFrames.add(onRetire);
    }

    static void drain() {
        Runnable deleter;
        while ((deleter = releasedFrames.poll()) != null) {
            deleter.run();
        }
    }

    static int pending() {
        return releasedFrames.size();
    }
}
