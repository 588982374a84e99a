/*
 * Runs a Work function over a collection on a fixed thread pool and returns results in input
 * order. map gathers them into a list, and stream hands each to a Sink once it and all earlier
 * items are done. Both keep a bounded queue of futures and always wait on the oldest, which keeps
 * the order without sorting. Failures and interrupts shut the pool down and surface as
 * IOException, InterruptedIOException or the original RuntimeException.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs independent preparation work without changing a caller's publication order.
 */
final class PreparationTasks {
    /**
     * Defaults to half the processors and is clamped to 1..8 even when the property is set: 12
     * processors give 6, 2 give 1, and a property of 20 gives 8.
     */
    static int parallelism() {
        return Math.max(1,
                Math.min(8, Integer.getInteger("pz3d.preparation.threads",
                        Runtime.getRuntime().availableProcessors() / 2)));
    }

    static <T, R> List<R> map(Collection<T> items, Work<T, R> work) throws IOException {
        var values = new ArrayList<>(items);
        var results = new ArrayList<R>(values.size());
        // Fewer than 32 items or a single thread run inline on the caller's thread, with no pool.
        if (values.size() < 32 || parallelism() == 1) {
            for (T value : values) {
                cancelled();
                results.add(work.run(value));
            }
            return results;
        }
        // Closing the executor waits for its tasks to end, so no work outlives the call.
        try (ExecutorService executor = Executors.newFixedThreadPool(parallelism())) {
            var pending = new ArrayDeque<Future<R>>();
            int next = 0;
            try {
                while (next < values.size() || !pending.isEmpty()) {
                    cancelled();
                    // At most twice the parallelism is in flight; with 4 threads up to 8 futures
                    // wait.
                    while (next < values.size() && pending.size() < parallelism() * 2) {
                        T value = values.get(next++);
                        pending.add(executor.submit(() -> work.run(value)));
                    }
                    // Blocks on the oldest future even when later ones are done, keeping results
                    // in input order.
                    results.add(pending.removeFirst().get());
                }
                return results;
            } catch (InterruptedException interruption) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Preparation cancelled");
            } catch (ExecutionException failure) {
                executor.shutdownNow();
                // Unwraps the task's failure to match the inline path's exception types; other
                // causes, Errors included, are wrapped.
                if (failure.getCause() instanceof IOException io) throw io;
                if (failure.getCause() instanceof RuntimeException exception) throw exception;
                throw new IOException("Preparation failed", failure.getCause());
            } catch (IOException | RuntimeException exception) {
                // Covers the cancellation check; interrupting the pool stops queued and running
                // work before rethrowing.
                executor.shutdownNow();
                throw exception;
            }
        }
    }

    /**
     * Runs up to {@link #parallelism()} items ahead and hands results to the sink in input order.
     */
    static <T, R> void stream(Collection<T> items, Work<T, R> work, Sink<T, R> sink) throws IOException {
        var values = new ArrayList<>(items);
        // Unlike map there is no inline path for small inputs, and at most threads futures are in
        // flight.
        int threads = parallelism();
        try (ExecutorService executor = Executors.newFixedThreadPool(threads)) {
            var pending = new ArrayDeque<Future<R>>();
            int submitted = 0;
            int completed = 0;
            try {
                while (completed < values.size()) {
                    cancelled();
                    while (submitted < values.size() && pending.size() < threads) {
                        T value = values.get(submitted++);
                        pending.add(executor.submit(() -> work.run(value)));
                    }
                    R result = pending.removeFirst().get();
                    // completed indexes both the input and its result, and sink calls run one at a
                    // time on the caller's thread.
                    sink.accept(values.get(completed++), result);
                }
            } catch (InterruptedException interruption) {
                executor.shutdownNow();
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Preparation cancelled");
            } catch (ExecutionException failure) {
                executor.shutdownNow();
                if (failure.getCause() instanceof IOException io) throw io;
                if (failure.getCause() instanceof RuntimeException exception) throw exception;
                throw new IOException("Preparation failed", failure.getCause());
            } catch (IOException | RuntimeException exception) {
                // Also catches exceptions from the sink, which stop the remaining work.
                executor.shutdownNow();
                throw exception;
            }
        }
    }

    static void cancelled() throws InterruptedIOException {
        // isInterrupted leaves the flag set for the caller.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Preparation cancelled");
    }

    @FunctionalInterface
    interface Work<T, R> {
        R run(T item) throws IOException;
    }

    @FunctionalInterface
    interface Sink<T, R> {
        void accept(T item, R result) throws IOException;
    }

    private PreparationTasks() {
    }
}
