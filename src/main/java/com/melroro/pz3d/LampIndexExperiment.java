/*
 * Runs at most one asynchronous lamp preparation at a time, for either a square district or the
 * whole map, and hands the finished index to LampIndexedLighting. start and startWhole launch the
 * work through WorldFastTrack and keep its future. Completion is only noticed when status polls
 * the future, and status then installs the index and rewrites the state text. clear cancels any
 * pending work and uninstalls the index. progress replaces one volatile record, so a reader always
 * sees a completed and total pair from the same call.
 */
package com.melroro.pz3d;

import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/** Control for preparing the lamp index. */
final class LampIndexExperiment {
	private static Future<WorldLampIndex.Prepared> pending;
	private static Future<WorldLampAtlas.Prepared> pendingWhole;
	private static WorldLampIndex.Prepared preparedResult;
	private static String state = "idle";
	private record Progress(int completed, int total) {}
	private static volatile Progress progressState = new Progress(0, 0);

	static void progress(int completed, int total) { progressState = new Progress(completed, total); }
	static PreparationProgress preparation() {
		var progress = progressState;
		return new PreparationProgress("Lights", progress.completed, progress.total);
	}
	static String diagnostics() {
		var progress = progressState;
		return " lampMapCompleted=" + progress.completed() + " lampMapTotal=" + progress.total();
	}

	/** Starts preparing the lamp index for a square district around the given center. */
	static boolean start(int centerX, int centerY, int radius) {
		// Rejects calls outside controlled diagnostics, centers outside 0 to 100000, and radii
		// outside 64 to 384 or not a multiple of 8. It also rejects any call while either kind of
		// preparation is pending.
		if (!ScenarioDiagnostics.controlled() || centerX < 0 || centerX > 100_000 || centerY < 0
				|| centerY > 100_000 || radius < 64 || radius > 384 || radius % 8 != 0 || pending != null
				|| pendingWhole != null)
			return false;
		var needed = new HashSet<WorldStream.Key>();
		var core = new HashSet<WorldStream.Key>();
		// Tile bounds become 8-tile cell indices, and floorDiv keeps the rounding correct below
		// zero. For a center of 1000 and a radius of 64, the core spans cells 117 to 133 on each
		// axis, which is 289 cells. The needed set is 19 by 19, which is 361 cells.
		var minimumX = Math.floorDiv(centerX - radius, 8);
		var maximumX = Math.floorDiv(centerX + radius, 8);
		var minimumY = Math.floorDiv(centerY - radius, 8);
		var maximumY = Math.floorDiv(centerY + radius, 8);
		// The needed cells are the core plus a one-cell margin around it.
		for (var y = minimumY - 1; y <= maximumY + 1; y++)
			for (var x = minimumX - 1; x <= maximumX + 1; x++) {
				var key = new WorldStream.Key(x, y);
				needed.add(key);
				if (x >= minimumX && x <= maximumX && y >= minimumY && y <= maximumY)
					core.add(key);
			}
		// A null future means no work started, and the previous state and result stay untouched.
		var loaded = WorldFastTrack.prepareLampDistrict(needed, core);
		if (loaded == null)
			return false;
		pending = loaded;
		preparedResult = null;
		state = "pending";
		return true;
	}

	/** Starts preparing the whole-map lamp atlas. */
	static boolean startWhole() {
		if (!ScenarioDiagnostics.controlled() || pending != null || pendingWhole != null)
			return false;
		var loaded = WorldFastTrack.prepareWholeLamps();
		if (loaded == null)
			return false;
		pendingWhole = loaded;
		preparedResult = null;
		progressState = new Progress(0, 0);
		state = "pending whole_map=true";
		return true;
	}

	static String status() {
		// Checking isDone first keeps get from blocking. A finished whole-map atlas replaces
		// whatever index is installed.
		if (pendingWhole != null && pendingWhole.isDone())
			try {
				var prepared = pendingWhole.get();
				pendingWhole = null;
				LampIndexedLighting.install(prepared.index());
				state = "ready whole_map=true sources=" + prepared.index().size()
						+ " cells=" + prepared.cells() + " rebuilt=" + prepared.rebuilt()
						+ " bytes=" + prepared.bytes() + " prepare_ns=" + prepared.nanos();
				ScenarioDiagnostics.event("lamp-index", state);
			} catch (Exception error) {
				pendingWhole = null;
				state = "error " + error;
			}
		if (pending != null && pending.isDone())
			try {
				preparedResult = pending.get();
				LampIndexedLighting.install(preparedResult.index());
				pending = null;
				state = "ready sources=" + preparedResult.index().size()
						+ " cached=" + preparedResult.cached()
						+ " bytes=" + preparedResult.bytes()
						+ " prepare_ns=" + preparedResult.nanos();
				ScenarioDiagnostics.event("lamp-index", state);
			} catch (Exception error) {
				pending = null;
				preparedResult = null;
				// Errors from the district work arrive wrapped in ExecutionException, so the cause
				// is reported when there is one.
				state = "error " + (error instanceof ExecutionException
						&& error.getCause() != null ? error.getCause() : error);
			}
		return state;
	}

	static void clear() {
		if (pendingWhole != null)
			pendingWhole.cancel(true);
		pendingWhole = null;
		if (pending != null)
			pending.cancel(true);
		pending = null;
		preparedResult = null;
		state = "idle";
		LampIndexedLighting.clear();
	}

	private LampIndexExperiment() {}
}
