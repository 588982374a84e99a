/*
 * Aggregates timed native operations per kind, keeping count, value total, largest value, earliest
 * start and latest end. begin flushes and opens a new frame number; add accumulates only while
 * active; end flushes and stops. A change of log or phase flushes the earlier batch first, so each
 * NativeOperations record covers one log, phase and frame.
 */
package com.melroro.pz3d;

import java.util.Arrays;

/** Buffers operation totals per phase and kind without allocating per call. */
final class NativeOperationBatch {
	private static final int KIND_COUNT = 4;
	private final long[] counts = new long[KIND_COUNT];
	private final long[] totals = new long[KIND_COUNT];
	private final long[] maxValues = new long[KIND_COUNT];
	private final long[] minStarts = new long[KIND_COUNT];
	private final long[] maxEnds = new long[KIND_COUNT];
	private ScenarioDiagnosticsLog log;
	private ScenarioDiagnosticsLog.Phase phase;
	private long frame;
	private boolean active;

	void begin() {
		flush();
		active = true;
		++frame;
	}

	void end() {
		flush();
		active = false;
	}

	boolean add(int kind, ScenarioDiagnosticsLog log,
			ScenarioDiagnosticsLog.Phase phase, long start, long end, long value) {
		if (!active)
			return false;
		if (this.log != log || this.phase != phase) {
			flush();
			this.log = log;
			this.phase = phase;
		}
		// The first add for a kind sets the start directly, since the zeroed array would otherwise
		// win every minimum.
		if (counts[kind]++ == 0)
			minStarts[kind] = start;
		else
			minStarts[kind] = Math.min(minStarts[kind], start);
		maxEnds[kind] = Math.max(maxEnds[kind], end);
		totals[kind] += value;
		maxValues[kind] = Math.max(maxValues[kind], value);
		return true;
	}

	private void flush() {
		if (log != null) {
			for (int kind = 0; kind < KIND_COUNT; ++kind) {
				// Kinds with no adds emit nothing; the final flag marks batches whose earliest
				// start precedes the phase start.
				if (counts[kind] > 0)
					log.offer(new ScenarioDiagnosticsLog.NativeOperations(phase, frame,
						kind, minStarts[kind], maxEnds[kind], counts[kind], totals[kind],
						maxValues[kind], minStarts[kind] < phase.start()));
			}
		}
		// Reset runs even without a log, so a new batch always starts from zero.
		reset();
	}

	private void reset() {
		Arrays.fill(counts, 0);
		Arrays.fill(totals, 0);
		Arrays.fill(maxValues, 0);
		Arrays.fill(minStarts, 0);
		Arrays.fill(maxEnds, 0);
		log = null;
		phase = null;
	}
}
