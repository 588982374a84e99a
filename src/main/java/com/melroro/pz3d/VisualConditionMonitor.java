/*
 * Spreads change checks on visual condition watches across calls and reports which world keys need
 * a refresh. Watches published for a key are split into a conditional queue and a plain queue,
 * each holding one bucket per key in a round-robin deque. poll spends about 200 microseconds on
 * conditional watches, then about 100 on plain ones. For each change found, it adds the bucket's
 * key and the 8-square cell key of the changed object's square to the caller's set. A queue that
 * finishes a full pass within its budget waits 50 ms before its next pass, unless a publish resets
 * that wait.
 */
package com.melroro.pz3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zombie.iso.IsoGridSquare;

/** Polls condition watches within a fixed time budget per call. */
final class VisualConditionMonitor {
    private static final long backoffNanos = 50_000_000L;

    private static final class Bucket {
        final WorldStream.Key key;
        final List<VisualConditionWatch> watches;
        /**
         * Index of the next watch to check. It survives a mid-bucket deadline return, so an
         * interrupted bucket resumes where it stopped.
         */
        int next;
        /**
         * Set once a change is reported. The bucket is then skipped until publish replaces it with
         * a fresh one.
         */
        boolean dirty;

        Bucket(WorldStream.Key key, List<VisualConditionWatch> watches) {
            this.key = key;
            this.watches = watches;
        }
    }

    private static final class Queue {
        private final Map<WorldStream.Key, Bucket> buckets = new HashMap<>();
        private final ArrayDeque<Bucket> order = new ArrayDeque<>();
        private long nextPollNanos;
        /**
         * Total watches across all buckets, kept in step by publish and remove.
         */
        private int count;

        void publish(WorldStream.Key key, List<VisualConditionWatch> watches) {
            // Republishing replaces the key's old bucket, so a key is never queued twice; an empty
            // list only removes it.
            remove(key);
            if (watches.isEmpty()) return;
            var bucket = new Bucket(key, List.copyOf(watches));
            buckets.put(key, bucket);
            order.addLast(bucket);
            count += watches.size();
            // Zero makes the next poll run at once instead of waiting out the backoff.
            nextPollNanos = 0L;
        }

        void remove(WorldStream.Key key) {
            var bucket = buckets.remove(key);
            if (bucket != null) {
                order.remove(bucket);
                count -= bucket.watches.size();
            }
        }

        void clear() {
            buckets.clear();
            order.clear();
            nextPollNanos = 0L;
            count = 0;
        }

        int size() { return count; }

        void poll(Set<WorldStream.Key> dirty, long budgetNanos) {
            if (order.isEmpty() || System.nanoTime() < nextPollNanos) return;
            var deadline = System.nanoTime() + budgetNanos;
            // Visits at most as many buckets as were queued on entry. Each one is rotated to the
            // back, so the next poll starts with buckets not yet visited.
            for (int pending = order.size(), since = 0; pending-- > 0 && !order.isEmpty(); ) {
                var bucket = order.removeFirst();
                order.addLast(bucket);
                if (bucket.dirty) continue;
                while (bucket.next < bucket.watches.size()) {
                    if (!bucket.watches.get(bucket.next++).changed()) {
                        // The clock is read only on every 16th unchanged watch, and returning here
                        // leaves bucket.next in place.
                        if ((++since & 15) == 0 && System.nanoTime() >= deadline) return;
                        continue;
                    }
                    bucket.dirty = true;
                    dirty.add(bucket.key);
                    // next was already advanced, so next - 1 is the watch that changed.
                    IsoGridSquare square = bucket.watches.get(bucket.next - 1).object.getSquare();
                    if (square != null) {
                        // floorDiv keeps negative coordinates in the correct cell: x = -1 gives
                        // -1, and x = 17 gives 2.
                        dirty.add(new WorldStream.Key(Math.floorDiv(square.x, 8), Math.floorDiv(square.y, 8)));
                    }
                    break;
                }
                // A finished or changed bucket restarts at its first watch on its next visit.
                bucket.next = 0;
                if (System.nanoTime() >= deadline) return;
            }
            // Reached only when a full pass ends within the budget. Early returns leave
            // nextPollNanos unchanged, so the next call continues immediately.
            nextPollNanos = System.nanoTime() + backoffNanos;
        }
    }

    private final Queue conditionalQueue = new Queue();
    private final Queue plainQueue = new Queue();

    void publish(WorldStream.Key key, List<VisualConditionWatch> watches) {
        if (watches.isEmpty()) {
            remove(key);
            return;
        }
        var conditional = new ArrayList<VisualConditionWatch>();
        var plain = new ArrayList<VisualConditionWatch>();
        for (var watch : watches) (watch.conditional() ? conditional : plain).add(watch);
        // An empty side still replaces that key's old bucket, clearing it from that queue.
        conditionalQueue.publish(key, conditional);
        plainQueue.publish(key, plain);
    }

    void remove(WorldStream.Key key) {
        conditionalQueue.remove(key);
        plainQueue.remove(key);
    }

    void clear() {
        conditionalQueue.clear();
        plainQueue.clear();
    }

    int size() { return conditionalQueue.size() + plainQueue.size(); }

    /** Number of watches in the conditional queue. */
    int activeSize() { return conditionalQueue.size(); }

    void poll(Set<WorldStream.Key> dirty) {
        // Skips the telemetry sample when both queues are empty.
        if (conditionalQueue.order.isEmpty() && plainQueue.order.isEmpty()) return;
        long started = Telemetry.start();
        try {
            conditionalQueue.poll(dirty, 200_000L);
            plainQueue.poll(dirty, 100_000L);
        } finally {
            // Records the elapsed time even when a watch check throws.
            Telemetry.time(Telemetry.Stage.VISUAL_CONDITIONS, started);
        }
    }
}
