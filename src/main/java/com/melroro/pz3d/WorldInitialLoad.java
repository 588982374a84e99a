/*
 * Runs the first world preparation on a daemon thread and hands the finished WorldStream to one
 * owner. The worker calls readResolve, builds a WorldStream from its chunks and times both steps
 * into a Result. Ownership moves from the worker to pendingStream under this object's monitor,
 * then to the caller through take. Close cancels the task and closes any stream that is not yet
 * taken. Because the cancelled flag is checked under the same lock that publishes the stream, each
 * stream is closed by exactly one side.
 */
package com.melroro.pz3d;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class WorldInitialLoad implements AutoCloseable {
    record Result(
            WorldStream stream,
            WorldStream.Result initial,
            PreparedVisualPlan.Result visuals,
            long readResolveNanos,
            long buildNanos,
            long completedAt
    ) {}

    private final FutureTask<Result> task;
    private boolean taken;
    private volatile boolean cancelled;
    private WorldStream pendingStream;

    WorldInitialLoad(WorldExtensions.Plan plan, Object[] chunks,
                     Callable<PreparedVisualPlan.Result> readResolve, float px, float py, float pz,
                     Consumer<WorldStream.Result> retire,
                     BooleanSupplier cancelled) {
        this(plan, chunks, readResolve, px, py, pz, retire, cancelled, null);
    }

    WorldInitialLoad(WorldExtensions.Plan plan, Object[] chunks,
                     Callable<PreparedVisualPlan.Result> readResolve, float px, float py, float pz,
                     Consumer<WorldStream.Result> retire,
                     BooleanSupplier cancelled,
                     Consumer<Result> ready) {
        // The worker gets its own copy of the array, so later writes to the caller's array do not
        // reach it.
        Object[] owned = chunks.clone();
        task = new FutureTask<>(() -> {
            WorldStream stream = null;
            boolean published = false;
            try {
                long decodeStart = System.nanoTime();
                PreparedVisualPlan.Result visuals = readResolve.call();
                long decodeEnd = System.nanoTime();
                // Cancel before building the stream, and again before publishing ownership.
                if (this.cancelled) throw new CancellationException();
                stream = new WorldStream(plan, retire, cancelled);
                WorldStream.Result initial = stream.prepareInitial(
                        visuals.chunks(), px, py, pz, owned);
                long buildEnd = System.nanoTime();
                Result result = new Result(
                        stream, initial, visuals, decodeEnd - decodeStart,
                        buildEnd - decodeEnd, buildEnd);
                // This shares the monitor with close. Either the stream is recorded before close
                // runs, so close closes it, or close has already set cancelled, so the worker
                // throws and its finally closes it.
                synchronized (this) {
                    if (this.cancelled) throw new CancellationException();
                    if (ready != null) ready.accept(result);
                    pendingStream = stream;
                    published = true;
                    return result;
                }
            } finally {
                // Closes a stream that was built but never published, whether the cause was an
                // exception or a late cancellation.
                if (stream != null && !published) stream.close();
            }
        });
        Thread worker = new Thread(task, "pz3d-world-initial-load");
        worker.setDaemon(true);
        worker.start();
    }

    boolean done() { return task.isDone(); }

    /**
     * Returns null while the worker is still running. Once a result has been taken, later calls
     * throw and close does nothing. A failure whose cause is an Exception is rethrown unchanged,
     * and any other cause is wrapped.
     */
    synchronized Result take() throws Exception {
        if (taken || cancelled) throw new IllegalStateException("Initial load is no longer owned");
        if (!task.isDone()) return null;
        try {
            Result result = task.get();
            taken = true; pendingStream = null;
            return result;
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Exception exception) throw exception;
            throw new IllegalStateException("Initial world preparation failed", e.getCause());
        }
    }

    @Override public synchronized void close() {
        if (taken) return;
        // The task is cancelled with interruption allowed, and the flag stops a worker that has
        // not yet published.
        cancelled = true;
        task.cancel(true);
        if (pendingStream != null) { pendingStream.close(); pendingStream = null; }
    }
}
