/*
 * Schedules actor texture preparation each frame within a time budget set from recent frame times.
 * Each frame calls begin, then add for each wanted task, then run, while frameTime feeds the
 * smoothed frame length behind the next budget. Requests are weakly keyed by task key and last
 * across frames as long as they keep being added, so their first-request time can mark them as
 * starved after half a second. A request that is not added again in a frame, or whose
 * prepareTexture returns true, is dropped.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.function.LongSupplier;

/**
 * Per-frame, time-budgeted queue of actor texture preparation.
 * Critical tasks always run; tasks that have waited too long are promoted ahead of the rest.
 */
final class TextureWork {
    private static final long MIN_BUDGET_NANOS = 500_000;
    private static final long MAX_BUDGET_NANOS = 2_000_000;
    private static final long STARVATION_NANOS = 500_000_000L;
    /**
     * prepareTexture returns true once the texture is done, which ends the request, and lower
     * priority values run first.
     */
    interface Task { Object key(); boolean critical(); float priority(); boolean prepareTexture(); }
    private static final class Request {
        /**
         * since is the frameStart of the frame in which the key was first added, seen is the last
         * frame it was added in, and task is its current task within that frame.
         */
        final long since; long seen; Task task;
        Request(long since) { this.since = since; }
    }

    private final LongSupplier clock;
    private final WeakHashMap<Object, Request> requests = new WeakHashMap<>();
    private final ArrayList<Request> queue = new ArrayList<>();
    private long frame, frameStart, workNanos;
    private double averageFrameNanos = 8_000_000;
    private volatile int pending, completed;
    private volatile long oldestAgeNanos, budgetNanos = MAX_BUDGET_NANOS;

    TextureWork() {
        this(System::nanoTime);
    }

    TextureWork(LongSupplier clock) {
        this.clock = clock;
    }

    void begin() {
        frame++;
        // frameStart is both the creation time for new requests and the reference point for
        // starvation age during this frame.
        frameStart = clock.getAsLong();
        queue.clear();
        completed = 0;
        workNanos = 0;
    }

    void add(Task task) {
        Request request = requests.computeIfAbsent(task.key(), ignored -> new Request(frameStart));
        // A key added twice in a frame is queued once; a later critical task replaces the stored
        // one, and a later non-critical one is ignored.
        if (request.seen == frame) {
            if (task.critical()) request.task = task;
            return;
        }
        request.seen = frame;
        request.task = task;
        queue.add(request);
    }

    void run() {
        // Critical tasks first, then starved tasks oldest first, then the rest by priority.
        budgetNanos = (long) Math.max(MIN_BUDGET_NANOS, Math.min(MAX_BUDGET_NANOS, 11_000_000 - averageFrameNanos));
        queue.sort(Comparator
                .comparingInt((Request r) -> r.task.critical() ? 0 : frameStart - r.since >= STARVATION_NANOS ? 1 : 2)
                .thenComparingDouble(r -> frameStart - r.since >= STARVATION_NANOS ? (double) r.since : r.task.priority())
                .thenComparingLong(r -> r.since));
        long started = clock.getAsLong();
        int ordinal = 0;
        try {
            for (Request request : queue) {
                // The budget is checked before each task, so the first task always runs, and
                // critical tasks, which are sorted first, never stop the loop.
                if (!request.task.critical()
                        && ordinal > 0 && clock.getAsLong() - started >= budgetNanos) break;
                ordinal++;
                if (request.task.prepareTexture()) {
                    requests.remove(request.task.key());
                    completed++;
                }
            }
        } finally {
            // Placed in finally so that a task throwing still leaves the requests pruned and the
            // task references released.
            workNanos = clock.getAsLong() - started;
            oldestAgeNanos = 0;
            for (Iterator<Request> iterator = requests.values().iterator(); iterator.hasNext(); ) {
                Request request = iterator.next();
                request.task = null;
                // Dropping requests that were not added this frame also resets their starvation
                // clock if they come back.
                if (request.seen != frame) iterator.remove();
                else oldestAgeNanos = Math.max(oldestAgeNanos, frameStart - request.since);
            }
            for (Request request : queue) request.task = null;
            queue.clear();
            pending = requests.size();
        }
    }

    /** Smooths the frame time excluding the texture work spent inside that frame. */
    void frameTime(long totalFrameNanos) {
        // Exponential average with weight 1/8: from 8 ms, a 16 ms frame with 2 ms of texture work
        // adds 0.125 × (14 − 8) = 0.75 ms, giving 8.75 ms.
        averageFrameNanos += .125 * (Math.max(0, totalFrameNanos - workNanos) - averageFrameNanos);
    }

    int pending() {
        return pending;
    }

    String diagnostics() {
        return " actorTexturesPending=" + pending + " actorTexturesBuilt=" + completed
                + " actorTextureAgeMs=" + oldestAgeNanos / 1_000_000L
                + " actorTextureBudgetUs=" + budgetNanos / 1_000L;
    }
}
