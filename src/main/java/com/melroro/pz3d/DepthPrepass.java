/*
 * Chooses each frame whether to draw a depth prepass, settling the choice by timing both options.
 * Once the scene has held still for 500 ms, a trial runs six blocks of 15 frames, alternating off
 * and on, and records frame, CPU and GPU time for the last 12 frames of each block. Each frame the
 * caller must call frameBegin, then begin, then frameEnd: frameBegin issues the start timestamp
 * for the slot that decide will claim, frameEnd issues the end timestamp, and the next frameBegin
 * fills in the frame interval. When every slot has results, Policy compares the on and off blocks;
 * a new trial needs a new stability generation and an expired 30 s cooldown.
 */
package com.melroro.pz3d;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

/**
 	Depth prepass policy. Decides per frame whether to draw depth first, measuring both choices in alternating blocks of frames.
 */
final class DepthPrepass {
	/**
	 	A trial alternates blocks of frames without and with the prepass.
	 	The first frames of each block are not measured.
	 */
	private static final int WARMUP_FRAMES = 3;
	/**
	 * Each block runs WARMUP_FRAMES + FRAMES_PER_BLOCK = 15 frames, so a trial spans 90 frames and
	 * measures 72 of them, one Sample slot each.
	 */
	private static final int FRAMES_PER_BLOCK = 12;
	/**
	 * Even blocks (0, 2, 4) render without the prepass and odd blocks (1, 3, 5) with it, which
	 * gives three off/on pairs.
	 */
	private static final int BLOCK_COUNT = 6;

	/**
	 	Tracks the view matrix, triangle load, draw count and viewport size.
	 */
	static final class Stability {
		private final Matrix4f lastMatrix = new Matrix4f();
		private int triangles;
		private int drawCount;
		private int width;
		private int height;
		private long lastChangeNanos;
		/**
		 * Incremented on every key change; decide compares it with the last decided generation so
		 * that a scene already measured is not tested again.
		 */
		private long generation;
		/**
		 * False until the first call, so that call counts as a change and returns false, because
		 * no time has passed yet.
		 */
		private boolean initialized;

		/**
		 	Updates the scene key.
		 	Returns true after the key has not changed for 500 ms.
		 */
		boolean ready(long now, int triangles, int drawCount, int width, int height, Matrix4f matrix) {
			// Any differing count or any matrix element beyond the 0.002 tolerance restarts the
			// 500 ms window, so a camera that moves every frame keeps this false.
			if (!initialized || this.triangles != triangles || this.drawCount != drawCount || this.width != width || this.height != height || !lastMatrix.equals(matrix, 0.002f)) {
				initialized = true;
				lastChangeNanos = now;
				generation++;
				this.triangles = triangles;
				this.drawCount = drawCount;
				this.width = width;
				this.height = height;
				lastMatrix.set(matrix);
			}
			return now - lastChangeNanos >= 500_000_000L;
		}
	}

	/**
	 	Applies hysteresis to the median on/off time ratio.
	 */
	static final class Policy {
		boolean enabled;
		double offMs;
		double onMs;
		double offCpuMs;
		double onCpuMs;
		double offGpuMs;
		double onGpuMs;

		/**
		 * Expects six values ordered off, on, off, on, off, on. It sets offMs and onMs to the mean
		 * of each side and returns the median of the three pair ratios, which discards one outlier
		 * pair. The 0.001 floor keeps a zero off time from dividing by zero.
		 */
		private double medianRatio(double[] samples) {
			double[] ratios = new double[3];
			onMs = 0.0;
			offMs = 0.0;
			for (int index = 0; index < 3; index++) {
				offMs += samples[index * 2] / 3.0;
				onMs += samples[index * 2 + 1] / 3.0;
				ratios[index] = samples[index * 2 + 1] / Math.max(0.001, samples[index * 2]);
			}
			Arrays.sort(ratios);
			return ratios[1];
		}

		void choose(double[] samples) {
			double ratio = medianRatio(samples);
			// Ratios between 0.90 and 1.02 leave enabled unchanged.
			if (ratio < 0.90) enabled = true;
			else if (ratio > 1.02) enabled = false;
		}

		/**
		 * Each array holds one mean per block. CPU and GPU times are only averaged for
		 * diagnostics, and the decision uses whole-frame time. Example: off blocks of 10.0 ms each
		 * and on blocks of 9.5, 9.8 and 9.4 ms give ratios 0.95, 0.98 and 0.94, median 0.95, below
		 * 0.97, so enabled becomes true.
		 */
		void chooseFrames(double[] frames, double[] cpu, double[] gpu) {
			onCpuMs = onGpuMs = offCpuMs = offGpuMs = 0.0;
			for (int block = 0; block < BLOCK_COUNT; block++) {
				if ((block & 1) == 0) {
					offCpuMs += cpu[block] / 3.0;
					offGpuMs += gpu[block] / 3.0;
				}
				else {
					onCpuMs += cpu[block] / 3.0;
					onGpuMs += gpu[block] / 3.0;
				}
			}
			double ratio = medianRatio(frames);
			// Between 0.97 and 1.03 the earlier decision stands, so small noise cannot toggle it.
			if (ratio < 0.97) enabled = true;
			else if (ratio > 1.03) enabled = false;
		}
	}

	/**
	 	Timer query pair and timings of one measured frame.
	 */
	private static final class Sample {
		/**
		 * GL query names; 0 means not yet generated, and once generated they are reused by later
		 * trials.
		 */
		int start;
		int end;
		boolean pending;
		/**
		 * ready marks gpuMs as valid and intervalReady marks frameMs as valid; a slot counts as
		 * finished only when both are set.
		 */
		boolean ready;
		boolean intervalReady;
		double gpuMs;
		double cpuMs;
		double frameMs;
	}

	/**
	 * Measured frame f of block b uses slot b * 12 + (f - 3), so slots fill in submission order.
	 */
	private static final Sample[] samples = new Sample[BLOCK_COUNT * FRAMES_PER_BLOCK];
	private static Sample pendingSample;
	private static Sample startedSample;
	private static Sample lastSample;
	private static final Policy policy = new Policy();
	private static final Stability stability = new Stability();
	/**
	 * Number of slots claimed in the current trial; allSubmittedReady checks slots 0 to submitted
	 * - 1.
	 */
	private static int submitted;
	private static int block;
	private static int frameInBlock;
	private static boolean running;
	private static boolean cancelled;
	private static boolean prepassActive;
	private static boolean measuring;
	private static boolean prepassRequired;
	private static long cooldownUntilNanos;
	private static long lastFrameNanos;
	private static long sceneKey;

	static {
		for (int index = 0; index < samples.length; index++) samples[index] = new Sample();
	}

	private static long generationAtStart;
	/**
	 * -1 matches no generation, which allows a new trial.
	 */
	private static long lastDecidedGeneration = -1L;
	/**
	 * triangleCount starts at 0, so the first frame with any triangles counts as a load jump.
	 */
	private static int triangleCount;
	private static int viewWidth;
	private static int viewHeight;
	private static int trialCount;
	private static int rejected;

	/**
	 	Close the previous frame interval and open this frame's body interval.
	 */
	static void frameBegin(long now) {
		// Closes the interval of the slot that frameEnd submitted last, measured from its
		// frameBegin to this one.
		if (lastSample != null) {
			lastSample.frameMs = (now - lastFrameNanos) / 1.0e6;
			lastSample.intervalReady = true;
			// A non-increasing clock or a pause over 500 ms invalidates the trial.
			if (now - lastFrameNanos <= 0L || now - lastFrameNanos > 500_000_000L) cancelled = true;
			lastSample = null;
		}
		lastFrameNanos = now;
		startedSample = null;
		// measuring and the block position come from the previous decide call, which lets this
		// predict the slot that decide claims next.
		if (!measuring || ScenarioRendering.holding() || !running || cancelled || block == BLOCK_COUNT) return;
		if (frameInBlock < WARMUP_FRAMES) return;
		Sample sample = samples[block * FRAMES_PER_BLOCK + frameInBlock - WARMUP_FRAMES];
		if (sample.start == 0) {
			sample.start = GL15.glGenQueries();
			sample.end = GL15.glGenQueries();
		}
		startedSample = sample;
		// Recorded before the frame body; decide cancels the trial if it claims a slot whose start
		// was not recorded here.
		GL33.glQueryCounter(sample.start, GL33.GL_TIMESTAMP);
	}

	static boolean begin(boolean wanted, int triangles, int drawCount, int width, int height, Matrix4f matrix) {
		return begin(wanted, triangles, drawCount, width, height, matrix, System.nanoTime(), 0L);
	}

	static boolean begin(boolean wanted, int triangles, int drawCount, int width, int height, Matrix4f matrix, long now) {
		return begin(wanted, triangles, drawCount, width, height, matrix, now, 0L);
	}

	static boolean begin(boolean wanted, int triangles, int drawCount, int width, int height, Matrix4f matrix, long now, long sceneKey) {
		return begin(wanted, triangles, drawCount, width, height, matrix, now, sceneKey, false);
	}

	static boolean begin(boolean wanted, int triangles, int drawCount, int width, int height, Matrix4f matrix, long now, long sceneKey, boolean requireModel) {
		boolean allowed = wanted && ScenarioRendering.fullModelPrepassAllowed();
		prepassRequired = allowed && requireModel && ScenarioRendering.requireModelPrepass();
		return prepassActive = decide(allowed, triangles, drawCount, width, height, matrix, now, sceneKey);
	}

	private static boolean decide(boolean allowed, int triangles, int drawCount, int width, int height, Matrix4f matrix, long now, long sceneKey) {
		// Cleared first so that frameEnd issues no end query unless this call claims a slot.
		pendingSample = null;
		poll();
		if (ScenarioRendering.holding()) {
			measuring = false;
			if (running) cancelled = true;
			if (allowed && ScenarioRendering.prepass(policy.enabled)) return true;
			return false;
		}
		// A required prepass is always drawn. A running trial is wound down once its queries
		// finish.
		if (prepassRequired) {
			measuring = false;
			if (running) cancelled = true;
			if (cancelled && allSubmittedReady()) {
				running = false;
				frameInBlock = 0;
				block = 0;
				submitted = 0;
				cancelled = false;
				rejected++;
			}
			policy.enabled = true;
			lastDecidedGeneration = -1L;
			return true;
		}
		// Only heavy scenes are measured: more than 150,000 triangles and more than 32 draws.
		boolean eligible = allowed && triangles > 150_000 && drawCount > 32;
		// A viewport change or a large jump in triangle load discards the policy.
		if (viewWidth != width || viewHeight != height || triangles < triangleCount * 0.7 || triangles > triangleCount * 1.3) {
			// Example: with 200,000 recorded triangles, a load outside 140,000 to 260,000 resets
			// the policy to off.
			policy.enabled = false;
			triangleCount = triangles;
			viewWidth = width;
			viewHeight = height;
			if (running) cancelled = true;
			else cooldownUntilNanos = 0L;
		}
		boolean ready = stability.ready(now, triangles, drawCount, width, height, matrix);
		measuring = eligible && ready;
		// A running trial is cancelled if the scene stops being eligible, moves, or the caller's
		// key changes.
		if (running && (!measuring || DepthPrepass.sceneKey != sceneKey)) cancelled = true;
		if (cancelled) {
			// Counters are reset only after every issued query has returned, so no query object is
			// reused while still pending.
			if (allSubmittedReady()) {
				running = false;
				frameInBlock = 0;
				block = 0;
				submitted = 0;
				cancelled = false;
				rejected++;
				cooldownUntilNanos = now + 30_000_000_000L;
			}
			if (eligible && policy.enabled) return true;
			return false;
		}
		if (!measuring) {
			if (eligible && policy.enabled) return true;
			return false;
		}
		// All 72 slots have results, so they are folded into six block means; for example, slots
		// 12 to 23 feed block 1.
		if (running && block == BLOCK_COUNT && allSubmittedReady()) {
			double[] frames = new double[BLOCK_COUNT];
			double[] cpu = new double[BLOCK_COUNT];
			double[] gpu = new double[BLOCK_COUNT];
			for (int index = 0; index < samples.length; index++) {
				Sample sample = samples[index];
				frames[index / FRAMES_PER_BLOCK] += sample.frameMs / FRAMES_PER_BLOCK;
				cpu[index / FRAMES_PER_BLOCK] += sample.cpuMs / FRAMES_PER_BLOCK;
				gpu[index / FRAMES_PER_BLOCK] += sample.gpuMs / FRAMES_PER_BLOCK;
			}
			policy.chooseFrames(frames, cpu, gpu);
			lastDecidedGeneration = generationAtStart;
			trialCount++;
			running = false;
			frameInBlock = 0;
			block = 0;
			submitted = 0;
			cooldownUntilNanos = now + 30_000_000_000L;
		}
		if (!running) {
			if (stability.generation == lastDecidedGeneration || now < cooldownUntilNanos) return policy.enabled;
			// Clear readiness left over from an earlier trial.
			for (Sample sample : samples) {
				sample.intervalReady = false;
				sample.ready = false;
			}
			running = true;
			DepthPrepass.sceneKey = sceneKey;
			generationAtStart = stability.generation;
		}
		if (block == BLOCK_COUNT) return policy.enabled;
		boolean blockOn = (block & 1) != 0;
		if (frameInBlock >= WARMUP_FRAMES) {
			Sample sample = samples[block * FRAMES_PER_BLOCK + frameInBlock - WARMUP_FRAMES];
			// Without a matching start timestamp this slot's GPU time would be meaningless.
			if (startedSample != sample) {
				cancelled = true;
				return policy.enabled;
			}
			pendingSample = sample;
			submitted++;
		}
		if (++frameInBlock == WARMUP_FRAMES + FRAMES_PER_BLOCK) {
			frameInBlock = 0;
			block++;
		}
		return blockOn;
	}

	static void frameEnd(long now) {
		if (pendingSample != null) {
			pendingSample.cpuMs = (System.nanoTime() - now) / 1.0e6;
			GL33.glQueryCounter(pendingSample.end, GL33.GL_TIMESTAMP);
			pendingSample.pending = true;
			lastSample = pendingSample;
			pendingSample = null;
		}
		startedSample = null;
	}

	private static void poll() {
		for (Sample sample : samples) {
			// Reads only slots whose end result is available, so reading the result does not wait
			// on the GPU.
			if (!sample.pending || GL15.glGetQueryObjecti(sample.end, GL15.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
			// Both queries are nanosecond timestamps, and their difference is the GPU time of the
			// frame body.
			sample.gpuMs = (GL33.glGetQueryObjectui64(sample.end, GL15.GL_QUERY_RESULT) - GL33.glGetQueryObjectui64(sample.start, GL15.GL_QUERY_RESULT)) / 1.0e6;
			sample.pending = false;
			sample.ready = true;
		}
	}

	private static boolean allSubmittedReady() {
		for (int index = 0; index < submitted; index++) {
			if (!samples[index].ready || !samples[index].intervalReady) return false;
		}
		return true;
	}

	static boolean active() {
		return prepassActive;
	}

	static String diagnostics() {
		// Space-separated key=value fields with a leading space, ready to append to another line.
		return " depthPrepass=" + prepassActive + " depthPrepassRequired=" + prepassRequired + " depthPrepassPolicy=" + policy.enabled + " depthTrialOffMs=" + Diagnostics.fmt(policy.offMs) + " depthTrialOnMs=" + Diagnostics.fmt(policy.onMs) + " depthTrialOffCpuMs=" + Diagnostics.fmt(policy.offCpuMs) + " depthTrialOnCpuMs=" + Diagnostics.fmt(policy.onCpuMs) + " depthTrialOffGpuMs=" + Diagnostics.fmt(policy.offGpuMs) + " depthTrialOnGpuMs=" + Diagnostics.fmt(policy.onGpuMs) + " depthTrials=" + trialCount + " depthTrialRejected=" + rejected;
	}

	private DepthPrepass() {
	}
}
