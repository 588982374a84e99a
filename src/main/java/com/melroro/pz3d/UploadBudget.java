/*
 * Tracks a byte and time allowance for one upload pass: callers check available, size each
 * transfer with portion, report it with used, and may defer until gpuCompleted.
 */
package com.melroro.pz3d;

final class UploadBudget {
	final long until;
	final boolean unbounded;
	private int budgetLeft;
	private int transferredBytes;
	private boolean deferred;

	UploadBudget(long durationNanos, int budget) {
		until = System.nanoTime() + durationNanos;
		budgetLeft = budget;
		// Unbounded only when both the duration and byte budget are effectively infinite.
		unbounded = durationNanos >= Long.MAX_VALUE / 4 && budget == Integer.MAX_VALUE;
	}

	boolean timeAvailable() {
		return System.nanoTime() < until;
	}

	boolean available() {
		return !deferred && budgetLeft > 0 && timeAvailable();
	}

	int portion(int requested) {
		// Capped at 262144 bytes, rounded down to a multiple of 4: requesting 7 gives 4.
		return deferred ? 0 : Math.min(requested, Math.min(budgetLeft, 262144)) & ~3;
	}

	void used(int bytes) {
		budgetLeft -= bytes;
		transferredBytes += bytes;
	}

	void defer() {
		deferred = true;
	}

	void gpuCompleted() {
		deferred = false;
	}

	int transferred() {
		return transferredBytes;
	}

	int remaining() {
		return budgetLeft;
	}

	boolean deferred() {
		return deferred;
	}
}
