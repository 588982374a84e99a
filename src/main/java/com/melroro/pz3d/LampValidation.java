/*
 * Checks lamp geometry stamps in bounded batches: a Batch of up to 16 requests runs on the
 * lamp-validation lane in slices of about 3 ms, resubmitting itself until every request is handled
 * or it is cancelled. For each request a first cursor pass recomputes the dependency stamp. If
 * that matches the request's dependency, the old stamp is reused; otherwise a second pass computes
 * the full stamp. Results collect in a concurrent queue, and the owner polls done, cancelled and
 * failure.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

/** Validates small batches of lamp geometry stamps on a worker lane. */
final class LampValidation {
    static final int CAPACITY = 16;

    /** One stamp validation request. */
    record Request(Object owner, long revision,
                   Lights.Light light, LampGeometry.Stamp dependency,
                   LampGeometry.Stamp stamp, BooleanSupplier current) {
        Request(Object owner, long revision, Lights.Light light,
                LampGeometry.Stamp dependency, LampGeometry.Stamp stamp) {
            // This form treats the request as always current.
            this(owner, revision, light, dependency, stamp, () -> true);
        }
    }

    /** One validation result; exact when the full stamp was recomputed. */
    record Result(Request request, LampGeometry.Stamp dependency,
                  LampGeometry.Stamp stamp, boolean exact) { }

    private static final WorkPool.Lane lane = WorkPool.lane(
            "lamp-validation", 0, 1, 4L * 1024 * 1024, 4);

    /** Processes requests in order, resubmitting itself when a time slice runs out. */
    static final class Batch implements Runnable {
        final LampGeometry.ValidationSnapshot snapshot;
        final List<Request> requests;
        final ConcurrentLinkedQueue<Result> results = new ConcurrentLinkedQueue<>();
        volatile boolean done, cancelled;
        volatile Throwable failure;
        /**
         * Progress carried between slices, so a partly stepped cursor resumes where it stopped.
         */
        private int index;
        private LampGeometry.ValidationCursor cursor;
        private LampGeometry.Stamp dependency;
        private LampGeometry.Stamp instanceStamp;

        Batch(LampGeometry.ValidationSnapshot snapshot, List<Request> requests) {
            if (requests.size() > LampValidation.CAPACITY)
                throw new IllegalArgumentException("Lamp validation batch capacity");
            this.snapshot = snapshot;
            this.requests = List.copyOf(requests);
        }

        /**
         * Sharing the lock with cancel means a batch cancelled first is marked done instead of
         * queued; a rejected execution ends the batch with the exception as failure.
         */
        synchronized void submit() {
            if (cancelled) { done = true; return; }
            try { lane.execute(this); }
            catch (RejectedExecutionException e) {
                failure = e;
                done = true;
            }
        }

        synchronized void cancel() {
            cancelled = true;
            // A batch removed from the queue will not run, so done is set here; otherwise run sets
            // done once step sees cancelled.
            if (lane.remove(this)) done = true;
        }

        /** Compares requests until the deadline or completion; returns false if time ran out. */
        boolean step(long deadline) {
            while (index < requests.size() && !cancelled) {
                if (System.nanoTime() >= deadline) return false;
                Request request = requests.get(index);
                // A stale request is dropped without a result, and its partial progress is
                // discarded.
                if (!request.current.getAsBoolean()) {
                    cursor = null;
                    instanceStamp = null;
                    dependency = null;
                    index++;
                    continue;
                }
                // The flag is true for the dependency pass and false for the full pass, which
                // reuses the instance stamp from the first.
                if (cursor == null) cursor = snapshot.cursor(request.light,
                        dependency == null, instanceStamp);
                if (!cursor.step(deadline)) return false;
                if (dependency == null) {
                    dependency = cursor.result;
                    instanceStamp = cursor.instanceStamp;
                    cursor = null;
                    // Changed dependency: compute the full stamp on the next pass.
                    if (!dependency.equals(request.dependency)) {
                        continue;
                    }
                    results.add(new Result(request, dependency,
                            request.stamp, false));
                } else {
                    results.add(new Result(request, dependency,
                            cursor.result, true));
                }
                cursor = null;
                instanceStamp = null;
                dependency = null;
                index++;
            }
            return true;
        }

        @Override
        public void run() {
            try {
                // A slice that ran out of time resubmits unless cancelled; finishing or
                // cancellation sets done.
                if (!step(System.nanoTime() + 3_000_000L) && !cancelled) submit();
                else done = true;
            } catch (Throwable e) {
                failure = e;
                done = true;
            }
        }
    }

    private LampValidation() { }
}
