package com.melroro.pz3d;

import java.util.ArrayDeque;
import java.util.List;

import org.joml.Vector3f;

/// Short-lived shooting feedback: camera recoil and shot traces.
final class ShotEffects {
	/// Trace lifetime in nanoseconds.
	static final long LIFE = 130_000_000L; // 130 ms

	/// Upper bound on retained traces; the oldest is dropped first.
	private static final int MAX_TRACES = 256;

	/// A single line trace from origin to end point, stamped with the time
	/// it was fired.
	record Trace(float x, float y, float z, float ex, float ey, float ez, boolean hit, long at) {}

	private static final ArrayDeque<Trace> traces = new ArrayDeque<>();
	/// Time of the latest predicted shot; 0 = none.  Written and read from
	/// different threads, so it is volatile.
	private static volatile long predictedAt;

	/// Stamps a predicted shot: recoil starts fresh at this time.
	static void predict(long now) {
		predictedAt = now;
	}

	/// Recoil kick at time {@code now}, decaying linearly from the predicted
	/// shot; zero unless that shot is later than {@code since}.
	static float recoil(long since, long now) {
		long shotAt = predictedAt;
		// Starts at 0.055 and falls linearly to 0 at 140 ms, so 70 ms after the shot it is 0.0275.
		// With since >= 0, a stamp of 0 gives no recoil.
		return shotAt <= since ? 0 : 0.055f * Math.max(0, 1 - (now - shotAt) / 1.4E08f);
	}

	/// Appends a trace from an origin along a direction for {@code dist} units.
	static synchronized void add(Vector3f origin, Vector3f forward, float dist, boolean hit, long at) {
		// Keeps at most MAX_TRACES by dropping the oldest.
		if (traces.size() >= MAX_TRACES) traces.removeFirst();
		traces.addLast(new Trace(origin.x, origin.y, origin.z,
				origin.x + forward.x * dist, origin.y + forward.y * dist, origin.z + forward.z * dist,
				hit, at));
	}

	/// Appends already-built traces.
	static synchronized void addAll(List<Trace> incoming) {
		for (Trace trace : incoming) {
			if (traces.size() >= MAX_TRACES) traces.removeFirst();
			traces.addLast(trace);
		}
	}

	/// Drops expired traces and returns the live ones, oldest first.
	static synchronized List<Trace> snapshot(long now) {
		while (!traces.isEmpty() && now - traces.peekFirst().at > LIFE) traces.removeFirst();
		// The copy lets callers iterate outside the lock.
		return List.copyOf(traces);
	}

	/// Forgets every live trace and the pending recoil stamp.
	static synchronized void clear() {
		traces.clear();
		predictedAt = 0;
	}
}
