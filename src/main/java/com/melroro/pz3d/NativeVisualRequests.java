package com.melroro.pz3d;

import java.util.IdentityHashMap;
import java.util.Objects;

// Tracks the last requested visual state per object so repeated requests are coalesced.
final class NativeVisualRequests<S> {
	/**
	 * Keyed by identity, so distinct objects that are equal by equals() are tracked separately.
	 */
	private final IdentityHashMap<Object, S> pendingByObject = new IdentityHashMap<>();
	private long changeCount;
	private long coalescedCount;

	S pending(Object object) {
		return pendingByObject.get(object);
	}

	// Returns true only for a state different from pending work. Same applied and
	// pending states clear the request.
	boolean observe(Object object, S current, S target) {
		S pending = pendingByObject.get(object);
		if (pending == null) {
			if (Objects.equals(current, target))
				return false;
		} else if (Objects.equals(pending, target)) {
			if (Objects.equals(current, target))
				pendingByObject.remove(object);
			else
				coalescedCount++;
			return false;
		}
		// A target that differs from the pending state replaces it, even if it matches the current
		// state.
		pendingByObject.put(object, target);
		changeCount++;
		return true;
	}

	void forget(Object object) {
		pendingByObject.remove(object);
	}

	/**
	 * Also resets the counters, so diagnostics restart from zero.
	 */
	void clear() {
		pendingByObject.clear();
		changeCount = 0L;
		coalescedCount = 0L;
	}

	String diagnostics() {
		return " nativeVisualChanges=" + changeCount + " nativeVisualCoalesced=" + coalescedCount
			+ " nativeVisualPendingObjects=" + pendingByObject.size();
	}
}
