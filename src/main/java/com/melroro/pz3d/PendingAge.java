package com.melroro.pz3d;

import java.util.HashMap;

/**
 * Tracks when each pending key was first observed; keys not observed again in a generation are
 * dropped at {@link #end()}.
 */
final class PendingAge<K> {
	private static final class Stamp {
		long at;
		long seen;

		Stamp(long at, long seen) {
			this.at = at;
			this.seen = seen;
		}
	}

	private final HashMap<K, Stamp> entries = new HashMap<>();
	private final int capacity;
	private long generation;
	private long startedAt;
	private boolean overflow;

	PendingAge(int capacity) {
		this.capacity = capacity;
	}

	void begin(long now) {
		startedAt = now;
		// Each generation starts a new round; observe records keys as seen in it.
		generation++;
		overflow = false;
	}

	void observe(K key) {
		Stamp stamp = entries.get(key);
		// A key already tracked keeps its original start time.
		if (stamp != null) stamp.seen = generation;
		else if (entries.size() == capacity) overflow = true;
		else entries.put(key, new Stamp(startedAt, generation));
	}

	void end() {
		entries.entrySet().removeIf(entry -> entry.getValue().seen != generation);
	}

	void remove(K key) {
		entries.remove(key);
	}

	long nanos(K key, long now) {
		Stamp stamp = entries.get(key);
		// Unknown keys give -1; a now earlier than the stamp clamps to 0.
		return stamp == null ? -1 : Math.max(0, now - stamp.at);
	}

	/** Age of the oldest entry in whole milliseconds, or -1 if the current generation overflowed. */
	long millis(long now) {
		if (overflow) return -1;
		long oldest = now;
		for (Stamp stamp : entries.values()) oldest = Math.min(oldest, stamp.at);
		// Example: oldest stamp 2,500,000 ns ago gives 2 ms; with no entries the result is 0.
		return Math.max(0, now - oldest) / 1_000_000;
	}

	void clear() {
		entries.clear();
		overflow = false;
	}
}
