/*
 * Queues player input samples that carry a fire, use or action bit. Each entry is stamped with a
 * sequence number, the render generation current when it was offered, a nanosecond time, the look
 * state and an optional interaction context. A consumer polls entries in order. Entries whose
 * generation no longer matches are dropped and counted as rejected. The acknowledged sequence
 * advances past both delivered and dropped entries, and every method synchronizes on the instance.
 */
package com.melroro.pz3d;

/** Bounded queue of fire/use/action samples, tagged with the render generation they were taken in. */
final class ActionMailbox {
    private static final int CAPACITY = 128;
    record Action(long sequence, long generation, long at, Input.Sample input, LookState.View look,
            Interaction.Choice context) {
    }

    private final java.util.ArrayDeque<Action> queue = new java.util.ArrayDeque<>();
    private long sequence;
    private long rejectedCount;
    private long acknowledgedSequence;

    synchronized boolean offer(Input.Sample sample) {
        return offer(sample, null);
    }

    synchronized boolean offer(Input.Sample sample, Interaction.Choice context) {
        // Samples with no fire, use or action bits are not queued but still report success.
        if (!(sample.fire() || sample.use() || sample.actions() != 0)) {
            return true;
        }
        // A full queue refuses the newest sample instead of evicting the oldest one.
        if (queue.size() == CAPACITY) {
            rejectedCount++;
            return false;
        }
        // Pre-increment makes the first sequence 1, so an acknowledged value of 0 means nothing
        // has been consumed yet.
        queue.addLast(new Action(++sequence,
                RetainedRender.generation(), System.nanoTime(), sample, LookState.get(), context));
        return true;
    }

    synchronized Action poll() {
        while (!queue.isEmpty()) {
            Action action = queue.peekFirst();
            if (action.generation() == RetainedRender.generation()) {
                queue.removeFirst();
                acknowledgedSequence = action.sequence();
                return action;
            }
            queue.removeFirst();
            acknowledgedSequence = action.sequence();
            rejectedCount++;
        }
        return null;
    }

    synchronized void clear() {
        // Pending entries count as rejected, and acknowledgement jumps to the newest discarded
        // sequence.
        rejectedCount += queue.size();
        if (!queue.isEmpty()) {
            acknowledgedSequence = queue.getLast().sequence();
        }
        queue.clear();
    }

    synchronized int size() {
        return queue.size();
    }

    synchronized long rejected() {
        return rejectedCount;
    }

    synchronized long acknowledged() {
        return acknowledgedSequence;
    }
}
