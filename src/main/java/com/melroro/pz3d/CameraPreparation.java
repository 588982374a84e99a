/*
 * Keeps at most one camera visibility preparation job, which runs either inline or on an executor.
 * Callers poll `stage` with the current geometry, and it starts a job when none is held. `stage`
 * returns true only once that job has finished with a non-null result, which `ready` then hands
 * out. The worker writes the job's volatile fields while the caller reads them. `job` and the
 * counters are plain fields, changed only through `stage`, `ready` and `cancel`.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

/** Single-job camera preparation queue with optional synchronous execution. */
final class CameraPreparation {
	private static final WorkPool.Lane commandLane = WorkPool.lane(
			"camera-commands", 1, 1, 8L << 20, 2);
	private final Executor executor;
	/**
	 * Withdraws a queued job from the executor. A job that is already running instead sees its
	 * `cancelled` flag through the supplier given to `buildPrepared`.
	 */
	private final Consumer<Runnable> cancel;
	private Job job;
	private long completedCount;
	private long cancelledCount;

	CameraPreparation() {
		this(commandLane, commandLane::remove);
	}

	CameraPreparation(Executor executor, Consumer<Runnable> cancel) {
		this.executor = executor;
		this.cancel = cancel;
	}

	private static final class Job implements Runnable {
		final WorldGeometry geometry;
		final WorldBuffers.Draw walls;
		final List<WorldBuffers.Draw> surfaces;
		final long queued = System.nanoTime();
		volatile long started;
		volatile long finished;
		volatile boolean cancelled;
		volatile CameraVisibility.Prepared result;
		volatile Throwable failure;

		Job(WorldGeometry geometry, WorldBuffers.Draw walls, List<WorldBuffers.Draw> catalog) {
			this.geometry = geometry;
			this.walls = walls;
			this.surfaces = List.copyOf(catalog);
		}

		@Override
		public void run() {
			// A job cancelled before it starts does nothing, so `started` and `finished` stay
			// zero.
			if (cancelled) {
				return;
			}
			started = System.nanoTime();
			long workStarted = Telemetry.start();
			try {
				result = CameraVisibility.buildPrepared(geometry, walls, surfaces, () -> cancelled);
			} catch (Throwable e) {
				failure = e;
			} finally {
				// `finished` is written after `result` or `failure`. Because all three are
				// volatile, a reader that sees a nonzero `finished` also sees the outcome.
				finished = System.nanoTime();
				Telemetry.time(Telemetry.Stage.CAMERA_COMMAND_PREPARE, workStarted);
			}
		}
	}

	boolean stage(WorldGeometry geometry, WorldBuffers.Draw walls,
			List<WorldBuffers.Draw> catalog, boolean synchronous) {
		// Geometry is compared by identity, so an equal but distinct instance still replaces the
		// job.
		if (job != null && job.geometry != geometry) {
			cancel();
		}
		// A synchronous call cannot wait on background work, so it discards an unfinished job and
		// runs a new one inline.
		if (synchronous && job != null && job.finished == 0L) {
			cancel();
		}
		if (job == null) {
			var candidate = new Job(geometry, walls, catalog);
			if (synchronous) {
				candidate.run();
			} else {
				try {
					executor.execute(candidate);
				} catch (RejectedExecutionException e) {
					// `job` stays null, so the next call tries to submit again.
					return false;
				}
			}
			job = candidate;
		}
		// The job is still queued or running, and the caller should poll again.
		if (job.finished == 0L) {
			return false;
		}
		if (job.failure != null) {
			// `job` is kept, so every later poll for the same geometry throws again until `cancel`
			// clears it.
			throw new IllegalStateException("Camera command preparation failed", job.failure);
		}
		return job.result != null;
	}

	CameraVisibility.Prepared ready(WorldGeometry geometry) {
		if (job == null || job.geometry != geometry || job.result == null || job.finished == 0L) {
			throw new IllegalStateException("Camera publication is not ready");
		}
		// Counts each call, so handing out the same result twice counts twice.
		completedCount++;
		return job.result;
	}

	void cancel() {
		if (job != null) {
			// A finished job is dropped without being counted as cancelled.
			if (job.finished == 0L) {
				job.cancelled = true;
				cancel.accept(job);
				cancelledCount++;
			}
			job = null;
		}
	}

	String diagnostics() {
		// A local snapshot keeps every figure about the same job. Waits and durations run up to
		// `now` while still open, and the oldest age drops to 0 once the job has finished.
		var candidate = job;
		long now = System.nanoTime();
		return " cameraPrepareQueued=" + ((candidate != null && candidate.started == 0L) ? 1 : 0)
				+ " cameraPrepareActive=" + ((candidate != null && candidate.started != 0L
						&& candidate.finished == 0L) ? 1 : 0)
				+ " cameraPrepareOldestMs=" + ((candidate == null || candidate.finished != 0L) ? 0L
						: (now - candidate.queued) / 1_000_000L)
				+ " cameraPrepareWaitMs=" + ((candidate == null) ? 0L
						: ((candidate.started == 0L ? now : candidate.started) - candidate.queued) / 1_000_000L)
				+ " cameraPrepareWorkMs=" + ((candidate == null || candidate.started == 0L) ? 0L
						: ((candidate.finished == 0L ? now : candidate.finished) - candidate.started) / 1_000_000L)
				+ " cameraPrepareCompleted=" + completedCount
				+ " cameraPrepareCancelled=" + cancelledCount;
	}
}
