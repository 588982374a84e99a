/*
 * Runs loader calls for keys on a single daemon thread, one at a time in submission order. Each
 * new key bumps a generation counter, so a task that is still queued is cancelled when it starts
 * if a newer request superseded it, unless its retain flag is set. Repeated requests for the
 * current key share the pending or successful work. Callers get a derived future from thenApply,
 * so cancelling theirs does not complete the shared one.
 */
package com.melroro.pz3d;

import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

/** Runs preparations one at a time; a superseded request is cancelled unless retained. */
final class WorldPreparationQueue<K, V> implements AutoCloseable {
    private final ExecutorService executor = Executors
            .newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pz3d-menu-preparation");
                thread.setDaemon(true);
                return thread;
            });
    private final Function<K, V> loader;
    private K latest;
    private CompletableFuture<V> active;
    private AtomicBoolean retainActive;
    private long generation;

    WorldPreparationQueue(Function<K, V> loader) { this.loader = loader; }

    synchronized CompletableFuture<V> request(K key, boolean preview) {
        // A preview request both forces a fresh load once the previous one has finished and
        // protects itself from being superseded.
        return request(key, preview, preview);
    }

    synchronized CompletableFuture<V> request(K key, boolean refresh, boolean retain) {
        // Reuse the pending or successful work for the same key.
        if (Objects.equals(latest, key) && active != null
                && !active.isCompletedExceptionally() && (!refresh || !active.isDone())) {
            // A later retaining request can protect work already queued for the same key.
            if (retain) retainActive.set(true);
            return active.thenApply(result -> result);
        }
        latest = key;
        long current = ++generation;
        CompletableFuture<V> result = new CompletableFuture<>();
        active = result;
        AtomicBoolean retained = new AtomicBoolean(retain);
        retainActive = retained;
        executor.execute(() -> {
            synchronized (this) {
                // Supersession is checked only when the task starts; once the loader runs, its
                // result is always delivered.
                if (current != generation && !retained.get()) {
                    result.completeExceptionally(new CancellationException("Map selection changed"));
                    return;
                }
            }
            try { result.complete(loader.apply(key)); }
            catch (Throwable error) { result.completeExceptionally(error); }
        });
        return result.thenApply(value -> value);
    }

    /**
     * Interrupts the running task and drops queued ones, which leaves their futures incomplete.
     */
    @Override public void close() { executor.shutdownNow(); }
}
