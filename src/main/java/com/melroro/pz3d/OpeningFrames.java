package com.melroro.pz3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Applies broken-model replacements to the world's model instances and poses the active
 * openings, producing a frame scene derived from the base scene.
 */
final class OpeningFrames {
	private final ModelInstances.PoseMembership poseMembership = new ModelInstances.PoseMembership();

	private ModelInstances animatedModels;

	private ModelInstances sourceModels;
	private ModelInstances replacedModels;
	private List<WindowBreakAnimations.Effect> effects = List.of();
	private boolean replacementChanged;
	private boolean pendingUpload;
	private static long identityElisions;
	private static long movingReuses;

	static String diagnostics() {
		return " openingIdentityElisions=" + identityElisions + " openingMovingReuses=" + movingReuses
				+ OpeningReplacements.diagnostics() + OpeningBases.diagnostics();
	}

	private static final class Moving {
		final int index;
		final ModelInstances.Group source;
		float value = Float.NaN;

		/** Null means the group's flight has finished and it is omitted from the frame. */
		ModelInstances.Group posed;

		Sample sample;

		Moving(int index, ModelInstances.Group source) {
			this.index = index;
			this.source = source;
		}
	}

	private final List<Moving> moving = new ArrayList<>();

	/// The unique motions of the current openings. Many placements share one motion, so each
	/// motion is sampled once per frame rather than once per placement.
	private static final class Sample {
		final OpeningAnimations.Motion motion;
		float value;

		Sample(OpeningAnimations.Motion motion) {
			this.motion = motion;
		}
	}

	private IdentityHashMap<OpeningAnimations.Motion, Sample> samples = new IdentityHashMap<>();
	private final List<Sample> sampleList = new ArrayList<>();
	private final LampGeometry.Builder lampBuilder = new LampGeometry.Builder();
	private WorldMirror.Scene base;

	/** The scene most recently returned by {@link #present}. */
	private WorldMirror.Scene presentedScene;

	private SceneResources.Lease lease;

	void clear() {
		poseMembership.clear();
		if (lease != null) {
			lease.close();
		}
		lease = null;
		replacedModels = null;
		animatedModels = null;
		sourceModels = null;
		effects = List.of();
		pendingUpload = false;
		replacementChanged = false;
		moving.clear();
		samples.clear();
		sampleList.clear();
		lampBuilder.clear();
		presentedScene = null;
		base = null;
	}

	WorldMirror.Scene present(WorldMirror.Scene scene, long nowNanos) {
		return present(scene, nowNanos, List.of());
	}

	WorldMirror.Scene present(WorldMirror.Scene scene, long nowNanos, List<WindowBreakAnimations.Effect> effects) {
		// A caller handing back the frame this class produced is redirected to the base scene it
		// came from, so poses are applied to source models and never on top of an already posed
		// frame.
		if (scene == presentedScene && scene.geometry().staticBase() != null) scene = base;
		WorldGeometry geometry = scene.geometry();
		ModelInstances source = geometry.models();
		long stageStarted = Telemetry.start();
		// Identity comparisons: a new effects list with equal contents still reruns the
		// replacements.
		if (sourceModels != source || this.effects != effects) {
			sourceModels = source;
			this.effects = effects;
			OpeningReplacements.Result result = OpeningReplacements.apply(source, effects);
			replacedModels = result.models();
			replacementChanged = result.changed();
			pendingUpload = replacementChanged;
			// A replacement that changes nothing needs no uploads, so the lease from an earlier
			// replacement is released.
			if (!replacementChanged && lease != null) {
				lease.close();
				lease = null;
			}
		}
		Telemetry.time(Telemetry.Stage.OPENING_REPLACEMENTS, stageStarted);
		stageStarted = Telemetry.start();

		/* Carry interpolation state over by matching each moving entry to an earlier one with the
		 * same group identity, not by slot, since slots can shift between model sets. */
		ModelInstances models = replacedModels;
		// The moving entries are rebuilt only when the replaced model set is a different instance.
		if (animatedModels != models) {
			poseMembership.clear();
			IdentityHashMap<ModelInstances.Group, ArrayDeque<Moving>> matches = new IdentityHashMap<>();
			// A queue per group lets repeated occurrences of one group each take over a distinct
			// old entry, in order.
			for (Moving old : moving) matches.computeIfAbsent(old.source, group -> new ArrayDeque<>()).add(old);
			animatedModels = models;
			moving.clear();
			for (int index : models.animatedSlots()) {
				var group = models.groups().get(index);
				ArrayDeque<Moving> existing = matches.get(group);
				Moving old = existing == null ? null : existing.poll();
				// A fresh entry starts with a NaN value, which never equals a sample, so it is
				// always posed on its first frame.
				Moving fresh = new Moving(index, group);
				if (old != null) {
					fresh.value = old.value;
					fresh.posed = old.posed;
					movingReuses++;
				}
				moving.add(fresh);
			}
			IdentityHashMap<OpeningAnimations.Motion, Sample> samples = new IdentityHashMap<>();
			sampleList.clear();
			for (Moving entry : moving) {
				// A group's motion is read from its first placement; an empty group would throw
				// here.
				OpeningAnimations.Motion motion = entry.source.placements().getFirst().motion().motion();
				Sample sample = samples.get(motion);
				if (sample == null) {
					// The previous Sample is reused for a motion still present, so its last value
					// survives the rebuild.
					Sample old = this.samples.get(motion);
					sample = old == null ? new Sample(motion) : old;
					samples.put(motion, sample);
					sampleList.add(sample);
				}
				entry.sample = sample;
			}
			// Swapped in only after the loop so that lookups above still see the previous motions.
			this.samples = samples;
		}
		Telemetry.time(Telemetry.Stage.OPENING_SOURCE, stageStarted);
		stageStarted = Telemetry.start();
		if (moving.isEmpty() && !replacementChanged) {
			// Nothing moves and nothing was replaced: the base scene is presented as is.
			this.base = scene;
			presentedScene = scene;
			return scene;
		}
		// A new base scene or pending uploads force a new frame even if no pose changes.
		boolean dirty = this.base != scene || pendingUpload;

		/* Sample every motion once, then pose only groups whose value changed. A group at its
		 * reference value, or with no rotation and lift, keeps its source placements. */
		for (var sample : sampleList) sample.value = sample.motion.value(nowNanos);
		for (Moving entry : moving) {
			var group = entry.source;
			var part = group.placements().getFirst().motion();
			float value = entry.sample.value;
			// Posing is skipped while the value matches what this entry was last posed at.
			if (value == entry.value) continue;
			// Flights and non-finite values always pose every placement, bypassing the
			// reference-value shortcut below.
			if (part.flight() != null || !Float.isFinite(value) || !Float.isFinite(part.pivotX())
					|| !Float.isFinite(part.pivotY()) || !Float.isFinite(part.degrees())
					|| !Float.isFinite(part.lift())) {
				var poses = group.placements().stream()
						.map(placement -> placement.motion().pose(placement, value)).toList();
				// A flight at or past 1 has finished, so the group is left out of the frame.
				entry.posed = part.flight() != null && value >= 1 ? null : ModelInstances.pose(group, poses);
				entry.value = value;
				dirty = true;
				continue;
			}
			// && binds tighter than ||: the group needs no posing at its reference value, or when
			// it neither rotates nor lifts.
			if (value == part.referenceValue() || part.degrees() == 0 && part.lift() == 0) {
				entry.posed = group;
				entry.value = value;
				dirty = true;
				continue;
			}
			var poses = group.placements().stream()
					.map(placement -> placement.motion().pose(placement, value)).toList();
			entry.posed = ModelInstances.pose(group, poses);
			entry.value = value;
			dirty = true;
		}
		Telemetry.time(Telemetry.Stage.OPENING_POSES, stageStarted);
		stageStarted = Telemetry.start();
		// No base change, no upload and no pose change: the previous frame is still current.
		if (!dirty) return presentedScene;

		// With a replacement, the frame differs from the base scene even when every group is at
		// rest.
		if (!replacementChanged) {
			boolean unchanged = true;
			for (Moving entry : moving) {
				if (entry.posed != entry.source) {
					unchanged = false;
					break;
				}
			}
			if (unchanged) {
				/* Every opening is back at its base pose: reuse the base scene instead of building
				 * an identical frame. */
				poseMembership.clear();
				presentedScene = scene;
				base = scene;
				identityElisions++;
				return scene;
			}
		}

		long stageStarted2 = Telemetry.start();
		// active[i] is the slot that posed.get(i) fills in the replaced model set.
		int[] active = new int[moving.size()];
		ArrayList<ModelInstances.Group> posed = new ArrayList<>(moving.size());
		for (int index = 0; index < moving.size(); index++) {
			Moving entry = moving.get(index);
			active[index] = entry.index;
			posed.add(entry.posed);
		}
		ModelInstances frame = poseMembership.pose(models, active, posed);
		this.base = scene;
		Telemetry.time(Telemetry.Stage.OPENING_FRAME_MODELS, stageStarted2);
		stageStarted2 = Telemetry.start();
		var moved = new WorldGeometry(geometry.opaque(), geometry.ground(), geometry.worldCoordinates(),
				geometry.trees(), geometry.furniture(), frame, geometry.cameraLayout(), geometry);
		Telemetry.time(Telemetry.Stage.OPENING_FRAME_GEOMETRY, stageStarted2);
		stageStarted2 = Telemetry.start();
		presentedScene = WorldMirror.numbered(new WorldMirror.Scene(0, scene.boxes(), new float[0],
				scene.squares(), scene.ox(), scene.oy(), scene.oz(), scene.ground(),
				scene.targets(), scene.enclosure(), moved, scene.initialLights(), scene.revisions(),
				scene.shadowBaseComplete()));

		/* Carry the base scene's per-scene state over to the new frame scene. */
		StreamFade.inherit(scene, presentedScene);
		// Each helper keeps state keyed by scene, so the new frame would otherwise start without
		// it.
		InteractionIndex.inherit(scene, presentedScene);
		ContactShadows.inherit(scene, presentedScene);
		ChunkDebug.inherit(scene, presentedScene);
		ChunkBenchmark.inherit(scene, presentedScene);
		Telemetry.time(Telemetry.Stage.OPENING_FRAME_SCENE, stageStarted2);
		Telemetry.time(Telemetry.Stage.OPENING_FRAME, stageStarted);

		long shadowStarted = Telemetry.start();
		lampBuilder.preparePose(presentedScene, LampGeometry.forScene(scene));
		Telemetry.time(Telemetry.Stage.OPENING_SHADOW, shadowStarted);
		return presentedScene;
	}

	/**
	 * Stages all textures of the presented scene at once after a replacement, holding a lease on
	 * the scene's resources until the next replacement or clear.
	 */
	void prepareImmediate() {
		// Uploads are needed only after a replacement that changed the models.
		if (!pendingUpload) return;
		var retained = SceneResources.retain(presentedScene);
		try {
			// Staging repeats until it reports completion; the budget does not limit this call.
			while (!ModelTexture.stageAdditional(presentedScene,
					new UploadBudget(Long.MAX_VALUE / 2, Integer.MAX_VALUE))) {}
		} catch (RuntimeException | Error exception) {
			// On failure only the new retain is released; the previous lease stays held.
			retained.close();
			throw exception;
		}
		// The old lease is closed only after the new scene is retained and staged.
		if (lease != null) lease.close();
		lease = retained;
		pendingUpload = false;
	}

	private float sampleValue(OpeningAnimations.Motion motion, float fallback) {
		Sample sample = samples.get(motion);
		return sample == null ? fallback : sample.value;
	}

	void rendered(long nowNanos) {
		/* Record the first render in which each break animation is visibly in progress. */
		for (WindowBreakAnimations.Effect effect : effects) {
			// Only clocks sampled this frame count; the fallbacks 0 and 1 fail both tests. A zero
			// presentedAt means not yet recorded.
			if (effect.presentedAt == 0 && sampleValue(effect.clock, 0) > 0
					&& sampleValue(effect.clock, 1) < 1) {
				effect.presentedAt = nowNanos;
				ScenarioDiagnostics.event("window-break-presented",
						"delayMs=" + (nowNanos - effect.nativeAt) / 1_000_000.0
								+ " baseObserved=" + effect.baseObserved);
			}
		}
	}
}
