/*
 * Collects wall-clock, thread-CPU, allocation and GPU timestamp measurements per Stage into meter
 * arrays indexed by the stage ordinal, and turns them into periodic text reports and live
 * readings. Callers take a start value with start(), cpuNanos() or allocatedBytes() and close it
 * with time, part, checkpoint, cpuTime or allocation; every entry point does nothing while enabled
 * is false. sample fans each wall measurement out to the meters, the frame-time buffers, the four
 * sample series and other diagnostic sinks. Gpu and OverlayGpu issue GL timestamp queries between
 * a begin and an end call per frame, and read the results back in a later frame's begin once they
 * are available. report drains the meters at most every ten seconds, while live readings and
 * sample series are drained by their own callers.
 */
package com.melroro.pz3d;

import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;

final class Telemetry {
	/**
	 * Each constant's ordinal indexes all four meter arrays, which are sized from values(), so
	 * adding a constant needs no other change; the report lists stages in declaration order.
	 */
	enum Stage { SCENE_GEOMETRY_TRANSFER, SCENE_GEOMETRY_RETAIN, SCENE_GEOMETRY_BLOCKS, SCENE_GEOMETRY_MODELS, SCENE_GEOMETRY_CAMERA, SCENE_GEOMETRY_INDICES, SCENE_UPLOAD_BEGIN, SCENE_TEXTURE_RETAIN, SCENE_TEXTURE_UPLOAD, SCENE_PREVIEW, SCENE_UPLOAD_COMMIT, CAPTURE_INPUTS, CAPTURE_PLAN, CAPTURE_RETAIN, CAPTURE_DEPENDENCIES, GPU_FRAME, GPU_NATIVE_UI, GPU_NATIVE_WORLD, VISUAL_CONDITIONS, NATIVE_LIGHT_CAPTURE, NATIVE_LIGHT_UPLOAD, PRESENT_INTERVAL, PRESENT_WAIT, POST_SWAP_GPU_PROBE, POST_SWAP_LOAD, PRESENT_GPU_DRAIN, GPU_FRAME_PACE, POST_SWAP_GPU_PACE, GAME_INTERVAL, GAME_TOTAL, DIAG_CAPTURE, DIAG_DRAW, DIAG_WORKER, MOTION_PREDICT, SHOT_CAPTURE, SHOT_GEOMETRY, SCENE_READY_LATENCY, EXTENSION_READY_LATENCY, ISO_INTERVAL, ISO_WORLD, HOST_LOGIC, HOST_WORLD, TICK, SNAPSHOT, CHUNK_CAPTURE, CHUNK_FINALIZE, ALPHA_PAGE, MESH_BUILD, EXTENSION_BUILD, MESH_JOIN, ROOF_BUILD, FIELD_BUILD, WORLD_PUBLISH, CORPSES, ZOMBIES, TARGETING, FRAME_CAPTURE, ENCLOSURE, CONTACT_CAPTURE, ACTOR_CAPTURE, RENDER_INTERVAL, RENDER_CPU, GPU_TOTAL, QUEUE_WAIT, PREPARE, SUN_SHADOW, LAMP_SHADOW, LAMP_BUILD, LAMP_INDEX, LAMP_RESOLVE, LAMP_SELECT, LAMP_SETUP, SHADOW_UPLOAD, SCENE_TRANSFER, LAMP_FACE, LAMP_ACTIVATE, BUFFER_GROW, LAMP_STORAGE, GRID_BUILD, GRID_FALLBACK, GRID_UPLOAD, GRID_ROWS, ACTOR_SHADOW, UPLOAD, SKY, FAR_WORLD, DEPTH_PREPASS, WORLD_OPAQUE, WORLD_SURFACES, TREES, PROPS, ACTORS, EFFECTS, CAMPFIRE, BLIT, HOST_STATE, HOST_STUFF, HOST_LUA, HOST_SIMULATION, HOST_WORLD_UPDATE, HOST_CELL, HOST_CHUNKS, HOST_CHUNK_POS, HOST_OBJECTS, HOST_ITEMS, HOST_STATIC, HOST_SPOTTED, HOST_MODELS, HOST_UI, HOST_LIGHTING, HOST_BUILDINGS, HOST_DATABASES, HOST_PHYSICS, HOST_ENTITIES, HOST_SOUND, ACTOR_TEXTURE_CREATE, ACTOR_TEXTURE_INIT, ACTOR_TEXTURE_RESOLVE, ACTOR_TEXTURE_QUEUE, ACTOR_VEHICLE_PREPARE, ACTOR_SEAT_PREPARE, SEAT_GPU_QUEUE, SEAT_GPU_COPY, SEAT_CPU_DECODE, ACTOR_CLIP_PREPARE, ACTOR_CHARACTER_PREPARE, PROP_TEXTURES, GROUND_TEXTURES, ACTOR_PREPARE, RENDER_INIT, RENDER_SAVE, RENDER_RESTORE, LAMP_TOTAL, TORCH_SHADOW, LAMP_TARGET, LAMP_COMMIT, LAMP_RESTORE, LAMP_START, WORLD_LISTS, VEGETATION_VOLUMES, SUPPORT_BUILD, LAMP_COPY, HOST_CHUNK_ATTACH, HOST_CHUNK_LOAD, HOST_CHUNK_SET, HOST_CHUNK_SHIFT, HOST_CHUNK_CACHE, HOST_CHUNK_UNLOAD, HOST_CHUNK_LOCK, HOST_CHUNK_OBJECTS, HOST_CHUNK_EROSION, HOST_CHUNK_LUA, HOST_ANIM_RELOAD, HOST_FILE_WATCH, HOST_CHUNK_BUILDINGS, HOST_CHUNK_ADJACENT, HOST_CHUNK_SQUARE_INIT, HOST_CHUNK_VISIBILITY, HOST_CHUNK_COLLISION, HOST_CHUNK_POPULATION, HOST_CHUNK_PATH, HOST_CHUNK_REMOVE, HOST_CHUNK_REQUEST, HOST_GROUND_SCROLL, HOST_LIGHTING_SCROLL, HOST_LOOT_FILL, HOST_REMOVE_COLLISION, HOST_REMOVE_ANIMALS, HOST_REMOVE_POPULATION, HOST_REMOVE_SAVE_POPULATION, HOST_REMOVE_PATH, HOST_REMOVE_FBO, HOST_REMOVE_CUTAWAY, HOST_REMOVE_VISIBILITY, HOST_REMOVE_SQUARE, HOST_REMOVE_NEIGHBORS, HOST_REMOVE_OBJECTS, SKY_PROGRAM, SKY_MOON_UPLOAD, SKY_ATMOSPHERE_UPLOAD, SKY_DRAW, BUILDING_READ, BUILDING_MESH, WORLD_DIFF, WORLD_COMPOSE, WORLD_MODEL_PREPARE, WORLD_INDEX, WORLD_CENSUS, PREPARE_QUEUE, PREPARE_BEGIN, PREPARE_REGIONS, PREPARE_FINISH, PREPARE_RETAIN, WORLD_ADMISSION, COMPUTE_TASK, PREPARE_ENVIRONMENT, REGION_SELECT, ALPHA_READ, BUFFER_WRITE, SUN_GEOMETRY, SUN_TREES, SUN_PROPS, TICK_RETIRE, TICK_ASSETS, TICK_INPUT, TICK_REFRESH, TICK_WORLD, TICK_MOVEMENT, TICK_ACTORS, TICK_AVATAR, TICK_TARGET, TICK_REPORT, EXTENSION_UPDATE, WORLD_ITEMS, WORLD_LIGHTS, WORLD_SUBMIT, TORCH_GEOMETRY, TORCH_TREES, TORCH_PROPS, HOST_LOOT_DEFERRED, HOST_EROSION_SAVE, FOG, RAIN, IMAGE_OUTPUT, WORLD_SETUP, NATIVE_CHUNK_WORK, DEPTH_MODELS, OPAQUE_MODELS, SURFACE_MODELS, LAMP_ADMISSION, SURFACE_GROUND, SURFACE_ROADS, DEPTH_ROADS, SURFACE_REGIONS, SURFACE_DECALS, SURFACE_FOG_COMPOSITE, SURFACE_ITEMS, PRESENT_CPU, ACTOR_SHADOW_SUN, ACTOR_SHADOW_LAMPS, ACTOR_SHADOW_SAVE, ACTOR_SHADOW_INIT, ACTOR_SHADOW_BIND_WORK, ACTOR_SHADOW_MESH_WORK, ACTOR_SHADOW_RESTORE, UPLOAD_UNIFORMS, UPLOAD_WORLD_BUFFERS, UPLOAD_GROUND_BINDINGS, UPLOAD_CAMERA_GROUPS, UPLOAD_REGION_BINDINGS, UPLOAD_MODEL_PREPARE, ACTOR_LAMP_SELECT, ACTOR_LAMP_ATLAS, ACTOR_LAMP_FRAMEBUFFER, ACTOR_LAMP_FACE, CAMERA_GROUP_BUILD, CAMERA_GROUP_SELECT, CAMERA_GROUP_RESULTS, CAMERA_QUERY_DEPTH, CAMERA_QUERY_COLOR, FAR_GROVE_DEPTH, FAR_TREE_DEPTH, FAR_DEPTH_SEED, FAR_RESOURCES, FAR_OVERVIEW, FAR_BUILDINGS, FAR_GROVES, FAR_GROUND, FAR_FACADES, FAR_TREES, FAR_LIGHTS, FAR_MASK_COPY, FAR_MASK_DRAW, SURFACE_FINISH, LAMP_FB_BIND, LAMP_FB_DRAW_BUFFER, LAMP_FB_READ_BUFFER, LAMP_FB_ATTACH, LAMP_FB_STATUS, LAMP_FB_STATE, LAMP_FB_VAO, CAMERA_LAYOUT_PREPARE, CAMERA_COMMAND_PREPARE, RENDER_PACE, HOST_RENDER_INVOKE, HOST_RENDER_MESSAGES, HOST_RENDER_CLIPBOARD, HOST_RENDER_ACQUIRE, RENDER_WAKE_LATE, WORLD_TARGET, WORLD_STATE, WORLD_VIEW, WORLD_CAMERA, LAMP_CHANGE_GEOMETRY, LAMP_CHANGE_TREES, LAMP_CHANGE_PROPS, LAMP_ACTIVE_SET, LAMP_DEPENDENCIES, LAMP_VALIDATE, LAMP_INDEX_STORAGE, FOG_INIT, FOG_STORAGE, FOG_ENCLOSURE, FOG_TARGET, FOG_INPUT, FOG_DISPATCH, FOG_PACK, FOG_RESTORE, LAMP_DISCOVERY, LAMP_DESCRIPTION, LAMP_NATIVE_EXTRAS, LAMP_INDEX_STATE, LAMP_ORDER, HOST_RENDER_DRAW, HOST_RENDER_UI, HOST_RENDER_WORLD, HOST_RENDER_MAP, HOST_RENDER_BUILD, HOST_RENDER_SUBMIT, HOST_RENDER_SKY, HOST_RENDER_WATER, HOST_RENDER_PUDDLES, HOST_RENDER_PARTICLES, HOST_RENDER_CLEAR, HOST_RENDER_TARGET, HOST_RENDER_SHADER, HOST_RENDER_FRAME, HOST_RENDER_CUSTOM, HOST_RENDER_COMMAND, SUN_VALIDATE, SUN_MODELS, GRID_RECORDS, MODEL_METADATA, MODEL_POSE_DELTA, MODEL_POSE_REUSE, MODEL_REPLACEMENT_PROOF, MODEL_REPLACEMENT_ORDER, MODEL_REPLACEMENT_MATERIALS, MODEL_REPLACEMENT_LINK, CAPTURE_RANK, SURFACE_TILES, DEPTH_TILES, MODEL_CAMERA_SELECT, MODEL_MATERIAL_FILTER, OPENING_REPLACEMENTS, OPENING_SOURCE, OPENING_POSES, OPENING_FRAME, OPENING_FRAME_MODELS, OPENING_FRAME_GEOMETRY, OPENING_FRAME_SCENE, OPENING_SHADOW, OPENING_RESOURCES, SCENE_POSE_SYNC, POSE_OWNERSHIP, POSE_UPLOAD, DIAG_GPU_MEMORY, PRE_SWAP_GPU_PACE, VEHICLE_CLIP_PREPARE, VEHICLE_CLIP_UPLOAD }

	/**
	 * Four parallel meter sets: wall-clock nanoseconds, allocated bytes, thread CPU nanoseconds
	 * and GPU nanoseconds. Allocation bytes go through the same formatting as time, so they are
	 * divided by 1,000,000 and appear as decimal megabytes under ALLOC_MB.
	 */
	private final static Meter[] stageMeters = createMeters(), allocationMeters = createMeters(), cpuMeters = createMeters(), gpuMeters = createMeters();

	/**
	 * Index 0 holds present intervals, 1 game totals, 2 render CPU time (or ISO_WORLD time while
	 * Main.active() is false), and 3 GPU totals (or GPU ISO_WORLD time in the same case);
	 * drainSamples returns them in this order.
	 */
	private final static Samples[] sampleSeries = { new Samples(), new Samples(), new Samples(), new Samples() };

	private static final class Samples {
		/**
		 * Holds at most 2048 millisecond values per window; once full, add drops further samples
		 * until take empties it.
		 */
		final double[] values = new double[2048];
		int count;

		/**
		 * Stored as milliseconds, so 16_666_667 ns becomes 16.666667.
		 */
		synchronized void add(final long nanoseconds) {
			if (count < values.length) values[count++] = nanoseconds / 1_000_000.0;
		}

		synchronized double[] take() {
			// Copies only the filled prefix, then resets count so the next window starts empty.
			final var taken = Arrays.copyOf(values, count);
			count = 0;
			return taken;
		}
	}

	static double[][] drainSamples() {
		return new double[][] { sampleSeries[0].take(), sampleSeries[1].take(), sampleSeries[2].take(), sampleSeries[3].take() };
	}

	// A series that filled the whole capacity may have dropped later samples.
	static boolean samplesComplete(final double[] series) { return series.length < sampleSeries[0].values.length; }

	/**
	 * Mean, max and last are in milliseconds and are NaN when no sample arrived since the previous
	 * live() call.
	 */
	record Reading(double mean, double max, long count, double last) {}

	private static final class Meter {
		/**
		 * Keeps two independent windows over the same samples: total, count and max are drained by
		 * take() for the periodic report, and the live fields by live() for on-screen readings, so
		 * neither consumer steals the other's data. lastValue survives live() and is cleared only
		 * by reset().
		 */
		private long total, count, max, liveTotal, liveCount, liveMax, lastValue;

		synchronized void add(final long nanoseconds) {
			// Negative durations are ignored, such as a delta computed after cpuNanos() or
			// allocatedBytes() began returning -1.
			if (nanoseconds < 0) return;
			total += nanoseconds;
			++count;
			max = Math.max(max, nanoseconds);
			liveTotal += nanoseconds;
			++liveCount;
			liveMax = Math.max(liveMax, nanoseconds);
			lastValue = nanoseconds;
		}

		/**
		 * Snapshots and clears under the lock, then formats outside it. Returns null for an empty
		 * window so report skips the stage; samples of 2, 4 and 6 ms give "4.00/6.00(3)".
		 */
		String take() {
			final long sampleCount, sampleTotal, sampleMax;
			synchronized (this) {
				sampleCount = count;
				sampleTotal = total;
				sampleMax = max;
				total = count = max = 0;
			}
			return sampleCount == 0 ? null : String.format(Locale.ROOT, "%.2f/%.2f(%d)", sampleTotal / 1_000_000.0 / sampleCount, sampleMax / 1_000_000.0, sampleCount);
		}

		synchronized Reading live() {
			// Divides the live total by the live count for the mean; lastValue is not cleared
			// here.
			final var reading = new Reading(liveCount == 0 ? Double.NaN : liveTotal / 1_000_000.0 / liveCount, liveCount == 0 ? Double.NaN : liveMax / 1_000_000.0, liveCount, liveCount == 0 ? Double.NaN : lastValue / 1_000_000.0);
			liveTotal = liveCount = liveMax = 0;
			return reading;
		}

		synchronized void reset() { total = count = max = liveTotal = liveCount = liveMax = lastValue = 0; }
	}

	/**
	 * Drains the live window of either the GPU meters or the wall-clock stage meters, one Reading
	 * per Stage ordinal.
	 */
	static Reading[] live(final boolean gpu) {
		final var meters = gpu ? gpuMeters : stageMeters;
		final var readings = new Reading[meters.length];
		for (var index = 0; index < readings.length; ++index) readings[index] = meters[index].live();
		return readings;
	}

	static void reset() {
		// Clears both windows of every meter set, both frame-time buffers and all sample series.
		for (final var meters : new Meter[][] { stageMeters, gpuMeters, allocationMeters, cpuMeters }) for (final var meter : meters) meter.reset();
		// take() and drain() empty separate buffers (percentile nanoseconds and present
		// milliseconds), so both calls are needed.
		frameTimes.take();
		frameTimes.drain();
		for (final var samples : sampleSeries) samples.take();
		// A zero deadline lets the next report() call write immediately.
		nextReport = 0;
	}

	/**
	 * Holder class: the thread bean is created on the first read of Resources.threads, not when
	 * Telemetry loads.
	 */
	private static final class Resources {
		static final ThreadMXBean threads = createThreadBean();
	}

	private static ThreadMXBean createThreadBean() {
		try {
			// Needs the com.sun.management extension with per-thread allocation support; a null
			// bean makes the allocation and CPU readers return -1.
			if (!(ManagementFactory.getThreadMXBean() instanceof ThreadMXBean bean) || !bean.isThreadAllocatedMemorySupported()) return null;
			// Switches allocation tracking on if the JVM has it off.
			if (!bean.isThreadAllocatedMemoryEnabled()) bean.setThreadAllocatedMemoryEnabled(true);
			return bean;
		} catch (RuntimeException failure) { return null; }
	}

	static long currentAllocatedBytes() {
		final var threads = Resources.threads;
		// -1 marks "unavailable"; callers treat any negative start as no measurement.
		return threads == null ? -1 : threads.getThreadAllocatedBytes(Thread.currentThread().threadId());
	}

	static long allocatedBytes() { return enabled ? currentAllocatedBytes() : -1; }

	static long cpuNanos() {
		if (!enabled) return -1;
		final var threads = Resources.threads;
		// Also returns -1 when current-thread CPU time is unsupported, so cpuTime and part skip
		// the sample.
		return threads == null || !threads.isCurrentThreadCpuTimeSupported() ? -1 : threads.getCurrentThreadCpuTime();
	}

	static void cpuTime(final Stage stage, final long startNanoseconds) {
		// The start must come from cpuNanos(); a negative end value yields a negative delta that
		// Meter.add drops.
		if (enabled && startNanoseconds >= 0) cpuMeters[stage.ordinal()].add(cpuNanos() - startNanoseconds);
	}

	static void cpuSample(final Stage stage, final long nanoseconds) {
		if (enabled && nanoseconds >= 0) cpuMeters[stage.ordinal()].add(nanoseconds);
	}

	static void allocation(final Stage stage, final long startBytes) {
		// Bytes allocated by the current thread since startBytes, which must come from
		// allocatedBytes().
		if (enabled && startBytes >= 0) allocationMeters[stage.ordinal()].add(allocatedBytes() - startBytes);
	}

	private static Meter[] createMeters() {
		// One meter per Stage constant, in ordinal order.
		final var meters = new Meter[Stage.values().length];
		for (var index = 0; index < meters.length; ++index) meters[index] = new Meter();
		return meters;
	}

	/**
	 * System.nanoTime() deadline before which report() returns without output.
	 */
	private static long nextReport;

	private static final class FrameTimes {
		/**
		 * Millisecond copies for drainPresent, kept apart from the 8192-entry nanosecond buffer
		 * used for percentiles so the two consumers drain independently.
		 */
		private final double[] frameMillis = new double[2048];
		private int frameMillisCount;

		synchronized double[] drain() {
			final var taken = Arrays.copyOf(frameMillis, frameMillisCount);
			frameMillisCount = 0;
			return taken;
		}

		private final long[] frameNanos = new long[8192];
		private int count; private long over16msCount, over50msCount;

		synchronized void add(final long nanoseconds) {
			if (frameMillisCount < frameMillis.length) frameMillis[frameMillisCount++] = nanoseconds / 1_000_000.0;
			if (count < frameNanos.length) frameNanos[count++] = nanoseconds;
			// 16_666_667 ns is one frame at 60 Hz; both counters keep counting after the buffers
			// are full.
			if (nanoseconds > 16_666_667) ++over16msCount;
			if (nanoseconds > 50_000_000) ++over50msCount;
		}

		String take() {
			final long[] sorted;
			final long slow16, slow50;
			synchronized (this) {
				// Returns early without resetting the slow-frame counters.
				if (count == 0) return "framePercentiles=none";
				sorted = Arrays.copyOf(frameNanos, count);
				slow16 = over16msCount;
				slow50 = over50msCount;
				count = 0;
				over50msCount = over16msCount = 0;
			}
			Arrays.sort(sorted);
			final var last = sorted.length - 1;
			// Percentiles pick the index by truncation: with 100 frames last is 99, so P50 uses
			// index 49, P95 index 94 and P99 index 98 of the sorted copy.
			return String.format(Locale.ROOT, "frameP50P95P99=%.2f/%.2f/%.2fms over16ms=%d over50ms=%d", sorted[last / 2] / 1_000_000.0, sorted[(int) (last * 0.95)] / 1_000_000.0, sorted[(int) (last * 0.99)] / 1_000_000.0, slow16, slow50);
		}
	}

	private static final FrameTimes frameTimes = new FrameTimes();

	/**
	 * volatile so a toggle from one thread is seen by recording threads; every recording path
	 * checks it first.
	 */
	static volatile boolean enabled;

	static double[] drainPresent() { return frameTimes.drain(); }

	static final class Gpu {
		/**
		 * Counts scopes refused because the slot's scope table was full; it is never reset.
		 */
		private static long scopeDropCount;

		static long scopeDrops() { return scopeDropCount; }

		private static final class Slot {
			/**
			 * Initial mark capacity, and half the number of scope pairs; marks can grow to
			 * maxQueries.
			 */
			static final int maxScopeSlots = 32;
			static final int maxQueries = 256;
			int[] ids = new int[maxScopeSlots];
			Stage[] stages = new Stage[maxScopeSlots];
			/**
			 * Begin and end query ids per scope; an id of 0 means not yet generated, and generated
			 * ids are reused across frames.
			 */
			final int[][] scopeIds = new int[maxScopeSlots * 2][2];
			final Stage[] scopeStages = new Stage[maxScopeSlots * 2];
			final boolean[] scopeClosed = new boolean[maxScopeSlots * 2];
			int scopeCount, count;
			boolean pending;
			/**
			 * elapsed[i] is the time from mark i-1 to mark i; index 0 is the frame-start mark and
			 * keeps no interval.
			 */
			long[] elapsed = new long[32];
			/**
			 * started is the CPU nanoTime at begin, used for the slow-GPU event; waterfallId links
			 * the results to the frame waterfall.
			 */
			long started, waterfallId;
			ScenarioDiagnostics.GpuStamp benchmark;

			/**
			 * At least two marks are required, the frame-start mark plus one stage, since
			 * intervals are differences between marks; the bounds also keep the parallel arrays
			 * consistent.
			 */
			boolean valid() { return scopeCount >= 0 && scopeCount <= scopeIds.length && count > 1 && count <= ids.length && count <= stages.length && count <= elapsed.length; }

			/**
			 * Keeps generated query ids so the slot can reuse them.
			 */
			void discard() { scopeCount = count = 0; pending = false; benchmark = null; }

			void grow() {
				// Doubles the timestamp capacity, up to 256 marks per frame.
				final var grown = Math.min(256, ids.length * 2);
				ids = Arrays.copyOf(ids, grown);
				stages = Arrays.copyOf(stages, grown);
				elapsed = Arrays.copyOf(elapsed, grown);
			}
		}

		private static final Slot[] slots = { new Slot(), new Slot(), new Slot(), new Slot() };
		private static Slot current;
		private static int frames;

		private static long epoch = -1;

		/**
		 * Called once per frame, before any mark or scope. It first harvests finished slots, then
		 * starts recording into a free one when the sampling gate allows.
		 */
		static void begin() {
			ScenarioDiagnostics.renderFrame();
			FragmentWork.begin();
			// A new diagnostics epoch drops every in-flight slot so results from before the change
			// are never reported.
			if (epoch != Diagnostics.epoch) {
				epoch = Diagnostics.epoch;
				current = null;
				for (final var pool : slots) pool.discard();
			}
			// Disabling also drops pending slots, so old queries are not read after re-enabling.
			if (!enabled) {
				current = null;
				for (final var pool : slots) pool.discard();
				return;
			}
			ResourceTelemetry.gpu();
			current = null;
			// Pending slots failing valid() are discarded before any readback.
			for (final var pool : slots) if (pool.pending && !pool.valid()) pool.discard();
			// GL_QUERY_RESULT waits for a result, so availability is checked on the final mark and
			// on every scope end before reading.
			for (final var pool : slots) if (pool.pending && GL15.glGetQueryObjecti(pool.ids[pool.count - 1], GL15.GL_QUERY_RESULT_AVAILABLE) != 0 && scopesResolved(pool)) {
				final var start = GL33.glGetQueryObjectui64(pool.ids[0], GL15.GL_QUERY_RESULT);
				var previous = start;
				// Attributes each interval to the later mark's stage; timestamps 1000, 1500 and
				// 4000 give 500 to stages[1], 2500 to stages[2], and 3000 to GPU_TOTAL.
				for (var index = 1; index < pool.count; ++index) {
					final var timestamp = GL33.glGetQueryObjectui64(pool.ids[index], GL15.GL_QUERY_RESULT);
					pool.elapsed[index] = timestamp - previous;
					gpuSample(pool.stages[index], timestamp - previous);
					ScenarioDiagnostics.gpu(pool.benchmark, pool.stages[index], timestamp - previous, previous - start);
					previous = timestamp;
				}
				final var scopes = new ArrayList<FrameWaterfall.Span>(pool.scopeCount);
				// Scopes are timed from their own begin and end, and their offsets are relative to
				// the frame-start mark.
				for (var scope = 0; scope < pool.scopeCount; ++scope) {
					final var begin = GL33.glGetQueryObjectui64(pool.scopeIds[scope][0], GL15.GL_QUERY_RESULT);
					final var end = GL33.glGetQueryObjectui64(pool.scopeIds[scope][1], GL15.GL_QUERY_RESULT);
					gpuSample(pool.scopeStages[scope], end - begin);
					ScenarioDiagnostics.gpu(pool.benchmark, pool.scopeStages[scope], end - begin, begin - start);
					scopes.add(new FrameWaterfall.Span(pool.scopeStages[scope], begin - start, end - start));
				}
				gpuSample(Stage.GPU_TOTAL, previous - start);
				ScenarioDiagnostics.gpu(pool.benchmark, Stage.GPU_TOTAL, previous - start);
				FrameWaterfall.gpu(pool.waterfallId, System.nanoTime(), pool.stages, pool.elapsed, pool.count, scopes);
				// A GPU frame longer than 16.67 ms emits an event with each stage's interval in
				// milliseconds, keyed "GPU_" plus the stage name.
				if (previous - start > 16_666_667) {
					final var gpuStages = new LinkedHashMap<String, Double>();
					for (var index = 1; index < pool.count; ++index) gpuStages.put("GPU_" + pool.stages[index].name(), pool.elapsed[index] / 1_000_000.0);
					Diagnostics.event(pool.started, "GPU sample", (previous - start) / 1_000_000.0, Double.NaN, Map.copyOf(gpuStages));
				}
				// Clearing pending makes the slot available for recording again.
				pool.pending = false;
			}
			final var sampleGate = NativeFrameGpu.worldSampleGate();
			// A gate of 0 disables sampling, a negative gate samples every eighth call, and a
			// positive one samples every frame; frames only advances in the negative case.
			if (sampleGate == 0 || sampleGate < 0 && ++frames % 8 != 0) return;
			// Takes the first idle slot; when all four are still waiting for results, this frame
			// is not sampled.
			for (final var pool : slots) if (!pool.pending) {
				current = pool;
				pool.count = pool.scopeCount = 0;
				pool.started = System.nanoTime();
				pool.benchmark = ScenarioDiagnostics.issue();
				pool.waterfallId = FrameWaterfall.renderToken();
				// The null-stage stamp at index 0 is the reference timestamp for every later
				// interval.
				stamp(null);
				return;
			}
		}

		/**
		 * Returns the index to pass to scopeEnd, or -1 when the frame is not sampled or all 64
		 * scope pairs are in use.
		 */
		static int scope(final Stage stage) {
			if (current == null) return -1;
			if (current.scopeCount == current.scopeIds.length) {
				++scopeDropCount; return -1;
			}
			final var index = current.scopeCount++;
			current.scopeStages[index] = stage;
			current.scopeClosed[index] = false;
			// Query ids are generated once per pair on first use.
			if (current.scopeIds[index][0] == 0) {
				current.scopeIds[index][0] = GL15.glGenQueries();
				current.scopeIds[index][1] = GL15.glGenQueries();
			}
			GL33.glQueryCounter(current.scopeIds[index][0], GL33.GL_TIMESTAMP);
			return index;
		}

		static void scopeEnd(final int index) {
			// Ignores -1 and indexes beyond the current frame's scopes.
			if (current == null || index < 0 || index >= current.scopeCount) return;
			GL33.glQueryCounter(current.scopeIds[index][1], GL33.GL_TIMESTAMP);
			current.scopeClosed[index] = true;
		}

		/**
		 * A scope left open makes end() discard the whole frame.
		 */
		private static boolean allScopesClosed(final Slot pool) {
			for (var index = 0; index < pool.scopeCount; ++index) if (!pool.scopeClosed[index]) return false;
			return true;
		}

		private static boolean scopesResolved(final Slot pool) {
			for (var index = 0; index < pool.scopeCount; ++index) if (GL15.glGetQueryObjecti(pool.scopeIds[index][1], GL15.GL_QUERY_RESULT_AVAILABLE) == 0) return false;
			return true;
		}

		static boolean sampled() { return current != null; }

		/**
		 * FragmentWork is notified on every call; a timestamp is only issued on sampled frames.
		 */
		static void mark(final Stage stage) {
			FragmentWork.mark(stage);
			if (current != null) stamp(stage);
		}

		// Records a timestamp for the stage, dropping the frame when it has too many marks.
		private static void stamp(final Stage stage) {
			final var index = current.count;
			// Past 256 marks the frame is abandoned: the slot is discarded and current cleared, so
			// later marks and scopes this frame do nothing and end() has nothing to commit.
			if (index < 0 || index > current.ids.length || index >= Slot.maxQueries) {
				current.discard();
				current = null;
				return;
			}
			// Growth runs exactly when index reaches capacity: 32, 64, 128, then 256 marks.
			if (index == current.ids.length) current.grow();
			if (current.ids[index] == 0) current.ids[index] = GL15.glGenQueries();
			current.stages[index] = stage;
			GL33.glQueryCounter(current.ids[index], GL33.GL_TIMESTAMP);
			// count advances only after the query is issued, so valid() never covers an unissued
			// mark.
			current.count = index + 1;
		}

		static void end() {
			FragmentWork.abort();
			if (current != null) {
				// Only a frame with at least two marks and every scope closed waits for readback;
				// anything else is dropped.
				if (current.valid() && allScopesClosed(current)) current.pending = true; else current.discard();
				current = null;
			}
		}
	}

	// Times the diagnostic overlay draw on every eighth frame, using four
	// timestamp query pairs that are read back on later frames.
	static final class OverlayGpu {
		/**
		 * Begin and end query ids for each of four in-flight measurements, generated on first use.
		 */
		private static final int[][] queries = new int[4][2];
		private static final boolean[] pending = new boolean[4];
		/**
		 * Index of the pool timing the current frame, or -1 so end() does nothing.
		 */
		private static int active = -1;
		private static int frames;
		private static long epoch = -1;

		static void begin() {
			active = -1;
			// A new epoch or disabled telemetry drops pending pools without reading them.
			if (epoch != Diagnostics.epoch || !enabled) {
				Arrays.fill(pending, false);
				epoch = Diagnostics.epoch;
			}
			if (!enabled) return;
			// Only the end query's availability is checked before reading both results.
			for (var pool = 0; pool < pending.length; ++pool) if (pending[pool] && GL15.glGetQueryObjecti(queries[pool][1], GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
				final var end = GL33.glGetQueryObjectui64(queries[pool][1], GL15.GL_QUERY_RESULT);
				final var begin = GL33.glGetQueryObjectui64(queries[pool][0], GL15.GL_QUERY_RESULT);
				gpuSample(Stage.DIAG_DRAW, end - begin);
				pending[pool] = false;
			}
			// frames only advances while enabled, so sampling happens on every eighth enabled
			// frame.
			if (++frames % 8 != 0) return;
			// When all four pools are still pending, this frame is skipped.
			for (var pool = 0; pool < pending.length; ++pool) if (!pending[pool]) {
				active = pool;
				if (queries[pool][0] == 0) {
					queries[pool][0] = GL15.glGenQueries();
					queries[pool][1] = GL15.glGenQueries();
				}
				GL33.glQueryCounter(queries[pool][0], GL33.GL_TIMESTAMP);
				break;
			}
		}

		static void end() {
			if (active < 0) return;
			GL33.glQueryCounter(queries[active][1], GL33.GL_TIMESTAMP);
			pending[active] = true;
			active = -1;
		}
	}

	/**
	 * Drains the live windows of the thread-CPU meters, one Reading per Stage ordinal.
	 */
	static Reading[] liveCpu() {
		final var readings = new Reading[cpuMeters.length];
		for (var index = 0; index < readings.length; ++index) readings[index] = cpuMeters[index].live();
		return readings;
	}

	static void sample(final Stage stage, final long nanoseconds) { sample(stage, nanoseconds, System.nanoTime()); }

	/**
	 * endNanoseconds minus nanoseconds is the stage's start time for the waterfall.
	 * PRESENT_INTERVAL also feeds the percentile buffers.
	 */
	static void sample(final Stage stage, final long nanoseconds, final long endNanoseconds) {
		if (!enabled) return;
		ScenarioDiagnostics.sample(stage, nanoseconds, endNanoseconds);
		ChunkBenchmark.sample(stage, nanoseconds);
		stageMeters[stage.ordinal()].add(nanoseconds);
		FrameTrace.sample(stage, nanoseconds);
		FrameWaterfall.sample(stage, endNanoseconds - nanoseconds, endNanoseconds);
		if (stage == Stage.PRESENT_INTERVAL) frameTimes.add(nanoseconds);
		if (stage == Stage.PRESENT_INTERVAL) sampleSeries[0].add(nanoseconds);
		else if (stage == Stage.GAME_TOTAL) sampleSeries[1].add(nanoseconds);
		else if (stage == Stage.RENDER_CPU || stage == Stage.ISO_WORLD && !Main.active()) sampleSeries[2].add(nanoseconds);
		Diagnostics.work(stage, nanoseconds);
		// Reports the overhead of this bookkeeping itself.
		Diagnostics.cost(System.nanoTime() - endNanoseconds);
	}

	/**
	 * Only the GPU meters and series 3 receive GPU time; the other sinks in sample are not
	 * involved.
	 */
	static void gpuSample(final Stage stage, final long nanoseconds) {
		if (!enabled) return;
		gpuMeters[stage.ordinal()].add(nanoseconds);
		if (stage == Stage.GPU_TOTAL || stage == Stage.ISO_WORLD && !Main.active()) sampleSeries[3].add(nanoseconds);
	}

	/**
	 * 0 is the sentinel for "not measured", which time, part and checkpoint check for.
	 */
	static long start() { return enabled ? System.nanoTime() : 0; }

	static void time(final Stage stage, final long startNanoseconds) {
		if (!enabled || startNanoseconds == 0) return;
		final var now = System.nanoTime();
		sample(stage, now - startNanoseconds, now);
	}

	/**
	 * Records wall time and, when a valid CPU start is given, thread CPU time. Gpu.scopeEnd runs
	 * regardless, so a scope opened with Gpu.scope is closed even when timing was skipped; an open
	 * scope would make Gpu.end discard the frame.
	 */
	static void part(final Stage stage, final long startNanoseconds, final long startCpuNanoseconds, final int scope) {
		final var now = enabled ? System.nanoTime() : 0;
		if (enabled && startNanoseconds != 0) {
			sample(stage, now - startNanoseconds, now);
			final var cpuNow = cpuNanos();
			// Rejects a -1 start or end from cpuNanos() and any backward step.
			if (startCpuNanoseconds >= 0 && cpuNow >= startCpuNanoseconds) {
				cpuSample(stage, cpuNow - startCpuNanoseconds);
				ScenarioDiagnostics.threadCpu(stage, startNanoseconds, now, cpuNow - startCpuNanoseconds);
			}
		}
		Gpu.scopeEnd(scope);
	}

	/**
	 * Returns the current time so calls chain: t = checkpoint(A, t); t = checkpoint(B, t) times
	 * consecutive stages. A zero start records nothing but still returns the time.
	 */
	static long checkpoint(final Stage stage, final long startNanoseconds) {
		if (!enabled) return 0;
		final var now = System.nanoTime();
		if (startNanoseconds != 0) sample(stage, now - startNanoseconds, now);
		return now;
	}

	/**
	 * -1 means no baseline yet; the first report takes the current GC totals as its baseline, so
	 * it shows gc=0/0ms.
	 */
	private static long lastCollectionMillis = -1, lastCollectionCount;
	/**
	 * Previous count and time per collector name, used for per-collector deltas.
	 */
	private static final Map<String, long[]> collectorTotals = new HashMap<>();

	static void report(final String context) {
		if (!enabled) return;
		final var now = System.nanoTime();
		if (now < nextReport) return;
		// Limits output to one report every ten seconds; calls before the deadline leave the
		// meters accumulating.
		nextReport = now + 10_000_000_000L;
		final var text = new StringBuilder("[pz3d-PERF] ms avg/max(samples) ");
		for (final var stage : Stage.values()) {
			final var value = stageMeters[stage.ordinal()].take();
			if (value != null) text.append(stage).append('=').append(value).append(' ');
		}
		text.append("GPU ");
		for (final var stage : Stage.values()) {
			final var value = gpuMeters[stage.ordinal()].take();
			if (value != null) text.append(stage).append('=').append(value).append(' ');
		}
		text.append("ALLOC_MB ");
		for (final var stage : Stage.values()) {
			final var value = allocationMeters[stage.ordinal()].take();
			if (value != null) text.append(stage).append('=').append(value).append(' ');
		}
		text.append("THREAD_CPU_MS ");
		for (final var stage : Stage.values()) {
			final var value = cpuMeters[stage.ordinal()].take();
			if (value != null) text.append(stage).append('=').append(value).append(' ');
		}
		var collectionMilliseconds = 0L;
		var collectionCount = 0L;
		for (final var collector : ManagementFactory.getGarbageCollectorMXBeans()) {
			// getCollectionTime and getCollectionCount may return -1 when undefined, so both are
			// clamped to 0.
			final var milliseconds = Math.max(0, collector.getCollectionTime());
			final var count = Math.max(0, collector.getCollectionCount());
			collectionMilliseconds += milliseconds;
			collectionCount += count;
			final var previous = collectorTotals.put(collector.getName(), new long[] { count, milliseconds });
			// A collector gets a delta entry only from its second report onward.
			if (previous != null) text.append("GC[").append(collector.getName()).append("]=").append(count - previous[0]).append('/').append(milliseconds - previous[1]).append("ms ");
		}
		final var runtime = Runtime.getRuntime();
		if (lastCollectionMillis < 0) {
			lastCollectionMillis = collectionMilliseconds;
			lastCollectionCount = collectionCount;
		}
		// Heap use is total minus free memory in MiB (divided by 1,048,576).
		text.append("heapMB=").append((runtime.totalMemory() - runtime.freeMemory()) / 1_048_576).append(" gc=").append(collectionCount - lastCollectionCount).append('/').append(collectionMilliseconds - lastCollectionMillis).append("ms actors=").append(Renderer.modelCount).append(" capture=").append(Main.capture()).append(' ').append(context);
		text.append(' ').append(Diagnostics.rendererReport()).append(' ').append(NativeWorldRender.diagnostics()).append(' ').append(frameTimes.take());
		text.append(NativeLoot.diagnostics()).append(DeferredLoot.diagnostics());
		text.append(' ').append(ResourceTelemetry.report());
		text.append(FrameTrace.report());
		// The baseline moves only after the text is built, so the gc field covers the interval
		// since the previous report.
		lastCollectionCount = collectionCount;
		lastCollectionMillis = collectionMilliseconds;
		Diagnostics.writeLegacy(text.toString());
	}

	/**
	 * Static-only holder; no instances are created.
	 */
	private Telemetry() {}
}
