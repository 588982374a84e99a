/*
 * Splits GPU scene uploads into bounded slices and commits each finished scene as the adopted one.
 * Scenes enter through offer or offerInitial, and each step promotes one queued scene to active,
 * giving the initial scene priority. It then advances texture retain, region preview, texture
 * transfer and shadow staging under one UploadBudget, and returns early whenever a stage is not
 * finished. Once every stage succeeds, a locked commit publishes the scene as both ready and
 * adopted, and the next step retires it. The monitor guards the state, and the volatile fields are
 * read without the lock by current, preview and the listener calls.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.opengl.GL11;

// Owns incremental staging, texture transfer, and commit for scene generations. The last adopted scene stays available until a replacement has been committed.
final class SceneUpload
{
	/**
	 * Per-slice byte limit from pz3d.sceneUploadMiB, default 2, clamped to 1..8 MiB; for example 3
	 * gives 3145728 bytes.
	 */
	private static final int sceneUploadLimitBytes = Math.clamp(Integer.getInteger("pz3d.sceneUploadMiB", 2), 1, 8) * 1024 * 1024;
	/**
	 * Stays -1 when the property is unset, which makes step ask LampBudget for a shared time
	 * budget; otherwise milliseconds are clamped to 1..6, so 10 becomes 6_000_000 ns.
	 */
	private static final long sceneUploadTimeLimitNanos = System.getProperty("pz3d.sceneUploadMs") == null ? -1L : (long) Math.clamp(Integer.getInteger("pz3d.sceneUploadMs", 2), 1, 6) * 1_000_000L;

	RegionPreview.Frame preview()
	{
		// The volatile field is read once so that a concurrent clear cannot null it between the
		// check and frame().
		var value = regionPreview;
		return value == null ? null : value.frame();
	}

	private final boolean burstUpload;
	private final boolean prepareAhead;
	/**
	 * Indexed by the last argument of stage: 0 begin, 1 retain, 2 texture upload, 3 preview, 4
	 * commit; it is reset whenever a new upload starts.
	 */
	private final long[] stageNanos = new long[5];
	/**
	 * Index 0 counts texture yields, 1 preview yields, 2 yields where textures were done but
	 * shadow staging was not.
	 */
	private final long[] yieldCounts = new long[3];
	/**
	 * initialScene marks the scene given to offerInitial until it is adopted, and while it is
	 * active step lifts all limits.
	 */
	private WorldMirror.Scene queuedScene, activeScene, readyScene, initialScene, queuedInitialScene;
	private volatile WorldMirror.Scene adoptedScene;
	private volatile boolean closed;
	private boolean sceneUploadComplete;
	private ModelTexture.Transfer textureTransfer;
	private volatile RegionPreview regionPreview;
	private long queuedAt, queuedInitialAt, activeQueuedAt, adoptedSceneNanos, replacedCount, sceneUploadStarted, sceneUploadWorkNanos, sceneUploadSlices, sceneUploadBytes;
	private long timeYieldCount, byteYieldCount, fenceYieldCount, pendingYieldCount;
	private long totalSliceCount, transferred, byteLimitedCount, timeLimitedCount, deferredCount, lastSliceNanos;
	private int lastSliceBytes;
	/**
	 * Holds the last limit handed to step and is only reported in diagnostics.
	 */
	private long uploadBudgetNanos = 2_000_000L;
	private long stage(Telemetry.Stage stage, long started, int yieldIndex)
	{
		long now = System.nanoTime(), elapsed = now - started;
		stageNanos[yieldIndex] += elapsed;
		Telemetry.sample(stage, elapsed, now);
		return elapsed;
	}
	private volatile Runnable adoptionListener = () -> {};

	SceneUpload()
	{
		this(Boolean.getBoolean("pz3d.chunkBenchmark.burstUpload"), Boolean.getBoolean("pz3d.chunkBenchmark.prepareAhead"));
	}

	SceneUpload(boolean burstUpload, boolean prepareAhead)
	{
		this.burstUpload = burstUpload;
		this.prepareAhead = prepareAhead;
	}

	void whenAvailable(Runnable listener)
	{
		adoptionListener = listener;
	}

	synchronized boolean canPrepare()
	{
		// With prepareAhead this is true whenever the uploader is open; otherwise nothing may be
		// queued and any active upload must not meet WorkPool pressure.
		return !closed && (prepareAhead || queuedInitialScene == null && queuedScene == null && (activeScene == null || !WorkPool.pressure()));
	}

	// Scenes currently held by this uploader: adopted, active, queued and ready.
	synchronized List<WorldMirror.Scene> retainedScenes()
	{
		var scenes = new ArrayList<WorldMirror.Scene>(5);
		if (adoptedScene != null) scenes.add(adoptedScene);
		if (activeScene != null) scenes.add(activeScene);
		if (queuedInitialScene != null) scenes.add(queuedInitialScene);
		if (queuedScene != null) scenes.add(queuedScene);
		if (readyScene != null) scenes.add(readyScene);
		return scenes;
	}

	synchronized WorldMirror.Scene latest()
	{
		// Newest first: the queued scene, then the queued initial, then the active one, then the
		// adopted one.
		return queuedScene != null ? queuedScene : queuedInitialScene != null ? queuedInitialScene : activeScene != null ? activeScene : adoptedScene;
	}
	synchronized void offer(WorldMirror.Scene Scene)
	{
		if (!closed)
		{
			// A pending scene that was never uploaded is dropped and counted, while re-offering
			// the same scene only refreshes queuedAt.
			if (queuedScene != null && queuedScene != Scene)
				replacedCount++;
			queuedScene = Scene;
			queuedAt = System.nanoTime();
		}
	}

	synchronized void offerInitial(WorldMirror.Scene Scene)
	{
		if (!closed)
		{
			// Both fields are set so that step still recognises the scene as initial after it
			// leaves the queue slot.
			initialScene = Scene;
			queuedInitialScene = Scene;
			queuedInitialAt = System.nanoTime();
		}
	}
	synchronized float adoptionSeconds()
	{
		return adoptedSceneNanos / 1e9f;
	}

	synchronized boolean initialAvailable()
	{
		return !closed && (queuedInitialScene != null || activeScene != null || adoptedScene != null);
	}

	synchronized boolean settled()
	{
		// Stays true between a commit and the next step, because a completed active scene is only
		// cleared at the start of the next step.
		return !closed && queuedInitialScene == null && queuedScene == null && (activeScene == null || sceneUploadComplete);
	}

	synchronized WorldMirror.Scene poll()
	{
		// Hands the ready scene out once, and later calls return null until another commit.
		var result = readyScene;
		readyScene = null;
		return result;
	}

	// Returns the adopted scene, or the given committed scene while nothing has been adopted.
	WorldMirror.Scene current(WorldMirror.Scene committed)
	{
		var adopted = adoptedScene;
		return adopted == null ? committed : adopted;
	}

	// Prepares the current scene and runs one upload slice, then returns the possibly newly adopted scene.
	WorldMirror.Scene advance(WorldMirror.Scene committed) throws Exception
	{
		var prepared = current(committed);
		ShadowMap.prepare(prepared);
		step(prepared);
		return current(committed);
	}

	void invalidate()
	{
		synchronized (this)
		{
			// Pending and active work is dropped but adoptedScene is kept, so current keeps
			// returning the last committed scene.
			queuedInitialScene = null;
			initialScene = null;
			readyScene = null;
			activeScene = null;
			queuedScene = null;
			sceneUploadComplete = false;
			regionPreview = null;
		}
		// Runs outside the lock so a listener can call back into this object.
		adoptionListener.run();
	}

	synchronized void close()
	{
		closed = true;
		queuedInitialScene = null;
		initialScene = null;
		adoptedScene = null;
		readyScene = null;
		activeScene = null;
		queuedScene = null;
		regionPreview = null;
		// Later start or finish events then notify nobody.
		adoptionListener = () -> {};
	}

	synchronized String diagnostics()
	{
		var now = System.nanoTime();
		// Starting at now means the reported age is 0 when nothing is pending.
		long oldest = now;
		if (queuedInitialScene != null)
			oldest = Math.min(oldest, queuedInitialAt);
		if (queuedScene != null)
			oldest = Math.min(oldest, queuedAt);
		if (activeScene != null && !sceneUploadComplete)
			oldest = Math.min(oldest, activeQueuedAt);
		return " gpuSceneQueued=" + ((queuedInitialScene == null ? 0 : 1) + (queuedScene == null ? 0 : 1)) + " gpuSceneActive=" + (activeScene == null || sceneUploadComplete ? 0 : 1) + " gpuSceneReady=" + (readyScene == null ? 0 : 1) + " gpuSceneOldestMs=" + ((now - oldest) / 1_000_000L) + " gpuScenePending=" + ((queuedInitialScene == null ? 0 : 1) + (queuedScene == null ? 0 : 1) + (activeScene == null ? 0 : 1)) + " gpuSceneAdoptionMs=" + (adoptedSceneNanos / 1_000_000L) + " gpuSceneReplaced=" + replacedCount + " sceneUploadLimitKB=" + ((burstUpload ? Integer.MAX_VALUE : sceneUploadLimitBytes) / 1024) + " sceneUploadLimitUs=" + (uploadBudgetNanos / 1_000L) + " sceneUploadPolicy=" + (burstUpload ? "burst" : sceneUploadTimeLimitNanos < 0 ? "shared" : "fixed") + " scenePrepareAhead=" + prepareAhead + " sceneUploadSlices=" + totalSliceCount + " sceneUploadTotalKB=" + (transferred / 1024) + " sceneUploadSliceKB=" + (lastSliceBytes / 1024) + " sceneUploadSliceUs=" + (lastSliceNanos / 1_000L) + " sceneUploadByteLimited=" + byteLimitedCount + " sceneUploadTimeLimited=" + timeLimitedCount + " sceneUploadDeferred=" + deferredCount + " regionPreviewEnabled=" + RegionPreview.ENABLED + " regionPreviewReady=" + (regionPreview == null ? 0 : regionPreview.ready()) + " streamViewPriority=" + StreamView.PRIORITY;
	}

	void step(WorldMirror.Scene Scene) throws Exception
	{
		var preparing = WorldLoading.scenePreparing();
		// Burst mode or world preparation lifts the limit to 2^62-1; otherwise a configured fixed
		// limit is used, or LampBudget's share while none is set.
		var limitedTime = burstUpload || preparing ? 4611686018427387903L : sceneUploadTimeLimitNanos < 0L ? LampBudget.uploadNanos() : sceneUploadTimeLimitNanos;
		var sliceStart = System.nanoTime();
		try
		{
			step(Scene, limitedTime, burstUpload || preparing ? Integer.MAX_VALUE : sceneUploadLimitBytes);
		}
		finally
		{
			// Actual slice time is reported back to LampBudget even when the slice throws, but
			// only under the shared policy.
			if (!burstUpload && !preparing && sceneUploadTimeLimitNanos < 0L) LampBudget.uploaded(System.nanoTime() - sliceStart, limitedTime);
		}
	}

	void step(WorldMirror.Scene Scene, long deadline, int byteLimit) throws Exception
	{
		boolean started = false, finished = false, initialScene = false;
		WorldMirror.Scene next;
		synchronized (this)
		{
			if (closed)
				return;
			// A scene committed in an earlier slice is retired here, which lets the next queued
			// scene start in this same call.
			if (activeScene != null && sceneUploadComplete)
			{
				activeScene = null;
				sceneUploadComplete = false;
				finished = true;
			}
			if (activeScene == null && (queuedInitialScene != null || queuedScene != null))
			{
				if (queuedInitialScene != null)
				{
					activeScene = queuedInitialScene;
					activeQueuedAt = queuedInitialAt;
					queuedInitialScene = null;
				}
				else
				{
					activeScene = queuedScene;
					activeQueuedAt = queuedAt;
					queuedScene = null;
				}
				started = true;
				sceneUploadStarted = System.nanoTime();
				// Per-upload totals restart so that the adoption event reports only this scene's
				// work.
				sceneUploadBytes = sceneUploadSlices = sceneUploadWorkNanos = 0L;
				Arrays.fill(stageNanos, 0L);
				Arrays.fill(yieldCounts, 0L);
				pendingYieldCount = fenceYieldCount = byteYieldCount = timeYieldCount = 0L;
			}
			next = activeScene;
			// The initial scene ignores the caller's limits and uploads as fast as the budget
			// allows.
			if (next != null && next == this.initialScene)
			{
				initialScene = true;
				deadline = 4611686018427387903L;
				byteLimit = Integer.MAX_VALUE;
			}
			uploadBudgetNanos = deadline;
		}
		// The listener hears about both a start and a finish, and runs outside the lock.
		if (started || finished)
			adoptionListener.run();
		if (next == null)
			return;

		var sliceStarted = System.nanoTime();

		if (started)
		{
			var textureStarted = System.nanoTime();
			try
			{
				textureTransfer = new ModelTexture.Transfer(Scene, next);
				synchronized (this)
				{
					// No region preview is built for the initial scene.
					regionPreview = RegionPreview.ENABLED && next != this.initialScene ? new RegionPreview(Scene, next) : null;
				}
			}
			finally
			{
				stage(Telemetry.Stage.SCENE_UPLOAD_BEGIN, textureStarted, 0);
			}
		}

		var budget = new UploadBudget(deadline, byteLimit);
		boolean prepared = false, adopted = false;
		try
		{
			var preview = regionPreview;
			var retainedStarted = System.nanoTime();
			var retained = false;
			try
			{
				retained = textureTransfer.retainStep(budget);
			}
			finally
			{
				stage(Telemetry.Stage.SCENE_TEXTURE_RETAIN, retainedStarted, 1);
			}
			// Retain work is incomplete, so the slice yields and the next call resumes it with a
			// fresh budget.
			if (!retained)
			{
				yieldCounts[0]++;
				return;
			}
			if (preview != null)
			{
				var previewStarted = System.nanoTime();
				var previewReady = false;
				try
				{
					previewReady = preview.step(budget);
				}
				finally
				{
					stage(Telemetry.Stage.SCENE_PREVIEW, previewStarted, 3);
				}
				if (!previewReady)
				{
					yieldCounts[1]++;
					return;
				}
			}
			var advanced = false;
			int fenceWaits = 0;
			long fenceWaitNanos = 0L;
			// The loop repeats only for the initial scene whose budget reports deferred uploads;
			// any other unfinished case breaks out after one pass.
			while (true)
			{
				var verticesStarted = System.nanoTime();
				var vertices = false;
				try
				{
					vertices = textureTransfer.step(budget);
				}
				finally
				{
					stage(Telemetry.Stage.SCENE_TEXTURE_UPLOAD, verticesStarted, 2);
				}
				// Shadow staging starts only once textures are fully transferred, because of the
				// short-circuit.
				advanced = vertices && ShadowMap.stage(next, budget);
				if (advanced)
					break;
				// A true vertices result means the shadow stage held things up, which is counted
				// as a geometry yield.
				yieldCounts[vertices ? 2 : 0]++;
				if (!initialScene || !budget.deferred())
					break;
				long fenceStarted = System.nanoTime();
				// For the initial scene, wait for the GPU to drain deferred uploads and keep going within this slice.
				GL11.glFinish();
				fenceWaitNanos += System.nanoTime() - fenceStarted;
				fenceWaits++;
				synchronized (this)
				{
					// Close, invalidate or a replaced active scene during the GPU wait abandons
					// this upload.
					if (closed || activeScene != next)
						return;
				}
				budget.gpuCompleted();
			}
			if (fenceWaits != 0)
				System.out.println("[pz3d] Prepared upload fences waits=" + fenceWaits + " wait_ms=" + (fenceWaitNanos / 1_000_000.0));
			prepared = advanced;
			if (prepared)
			{
				var commitStarted = System.nanoTime();
				try
				{
					synchronized (this)
					{
						// The check is repeated under the lock, since the active scene may have
						// been replaced while staging ran unlocked.
						if (!closed && activeScene == next)
						{
							ShadowMap.commit(next);
							readyScene = next;
							adoptedScene = next;
							// Adoption time is measured from when the scene was queued, not from
							// when its upload began.
							adoptedSceneNanos = System.nanoTime() - activeQueuedAt;
							sceneUploadComplete = true;
							adopted = true;
							regionPreview = null;
							if (this.initialScene == next)
								this.initialScene = null;
						}
					}
				}
				finally
				{
					stage(Telemetry.Stage.SCENE_UPLOAD_COMMIT, commitStarted, 4);
				}
			}
		}
		finally
		{
			// Runs on every early return and exception after the budget exists, so each slice is
			// counted exactly once.
			var elapsed = System.nanoTime() - sliceStarted;
			synchronized (this)
			{
				totalSliceCount++;
				transferred += budget.transferred();
				lastSliceBytes = budget.transferred();
				lastSliceNanos = elapsed;
				sceneUploadWorkNanos += elapsed;
				sceneUploadSlices++;
				sceneUploadBytes += budget.transferred();
				// Only the initial scene's adoption is reported to WorldFastTrack, with totals
				// summed over all its slices.
				if (adopted && initialScene)
					WorldFastTrack.uploaded(next, sceneUploadWorkNanos, sceneUploadSlices, sceneUploadBytes);
				if (adopted && ScenarioDiagnostics.active())
					ScenarioDiagnostics.event("scene-adopted", "version=" + next.version() + " queue_ns=" + (sceneUploadStarted - activeQueuedAt) + " upload_ns=" + (adoptedSceneNanos - (sceneUploadStarted - activeQueuedAt)) + " work_ns=" + sceneUploadWorkNanos + " slices=" + sceneUploadSlices + " bytes=" + sceneUploadBytes + " replaced=" + replacedCount + " init_ns=" + stageNanos[0] + " retain_ns=" + stageNanos[1] + " textures_ns=" + stageNanos[2] + " preview_ns=" + stageNanos[3] + " commit_ns=" + stageNanos[4] + " texture_yields=" + yieldCounts[0] + " preview_yields=" + yieldCounts[1] + " geometry_yields=" + yieldCounts[2] + " time_yields=" + timeYieldCount + " byte_yields=" + byteYieldCount + " fence_yields=" + fenceYieldCount + " pending_yields=" + pendingYieldCount);
				if (!prepared)
				{
					boolean cause = false;
					// Causes are not exclusive: fewer than 8192 remaining bytes, an expired time
					// limit and deferred uploads can all count for one slice.
					if (budget.remaining() < 8192)
					{
						byteLimitedCount++;
						byteYieldCount++;
						cause = true;
					}
					if (!budget.timeAvailable())
					{
						timeLimitedCount++;
						timeYieldCount++;
						cause = true;
					}
					if (budget.deferred())
					{
						deferredCount++;
						fenceYieldCount++;
						cause = true;
					}
					// No limit was hit, so the yield came from work still pending inside a stage.
					if (!cause)
						pendingYieldCount++;
				}
			}
		}
	}
}
