/*
 * Keeps a snapshot of the prepared lamp index together with overrides taken from the live fixtures
 * in loaded chunks, and turns it into per-frame light lists. install builds the per-chunk control
 * lists and resets every cache. observe reads fixtures near the center and merges their overrides
 * into the snapshot. prepare then combines the caller's lights with indexed sources near a 32-tile
 * cell, and illumination adds that frame's controlled lamps to a selected surface list. Reference
 * checks on the snapshot's override map and the nearby list let later frames reuse earlier
 * results. The row methods mark lights controlled by the frame.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zombie.GameTime;
import zombie.iso.IsoCell;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.objects.IsoLightSwitch;

/** Merges the prepared lamp index with the live fixture state of loaded cells. */
final class LampIndexedLighting {
	/**
	 * An immutable snapshot: the index, the control keys per 8-tile chunk, the per-control
	 * replacement lights, power, and the raw night value.
	 */
	private record State(
			WorldLampIndex index,
			Map<WorldStream.Key, List<MaterialEmission.Key>> controls,
			Map<MaterialEmission.Key, List<Lights.Light>> overrides,
			boolean power,
			float night) {}

	/** Snapshot of the indexed lamp state for distant rendering. */
	record DistantState(WorldLampIndex index, Map<MaterialEmission.Key, List<Lights.Light>> overrides,
			boolean power, boolean night) {}
	/**
	 * Volatile so a reader gets one whole snapshot; install and observe replace it rather than
	 * change it.
	 */
	private static volatile State currentState = new State(null, Map.of(), Map.of(), false, 0F);
	private static State lastState;
	/**
	 * MIN_VALUE marks that no cell has been computed since clear.
	 */
	private static int cellX = Integer.MIN_VALUE;
	private static int cellY;
	private static List<Lights.Light> nearby = List.of();
	private static List<Lights.Light> frameLights = List.of();
	private static Set<MaterialEmission.Key> frameControls = Set.of();

	private record PreparedFrame(
			List<Lights.Light> input,
			Map<MaterialEmission.Key, List<Lights.Light>> overrides,
			List<Lights.Light> nearby,
			List<Lights.Light> lights,
			Set<MaterialEmission.Key> controls) {}

	private record ReceiverFrame(
			List<Lights.Light> selected,
			List<Lights.Light> known,
			Set<MaterialEmission.Key> controls,
			List<Lights.Light> lights) {}

	/** Appends the controlled lights of a frame that a selected list is missing. */
	static final class SurfaceUnion {
		final List<Lights.Light> known;
		final Set<MaterialEmission.Key> controls;

		private final List<Lights.Light> controlledLights;
		/**
		 * Maps each controlled light to its slot in marks.
		 */
		private final Map<Lights.Light, Integer> indexByLight;
		private final int[] marks;
		/**
		 * A slot holding the current generation means that light was already copied from the
		 * selected list during this combine.
		 */
		private int generation;

		SurfaceUnion(List<Lights.Light> known, Set<MaterialEmission.Key> controls) {
			this.known = known;
			this.controls = controls;
			// The LinkedHashSet drops duplicates and keeps known order, so missing lights are
			// appended in frame order.
			var controlled = new LinkedHashSet<Lights.Light>();
			for (var light : known)
				if (light.control() != null && controls.contains(light.control()))
					controlled.add(light);
			controlledLights = List.copyOf(controlled);
			indexByLight = new HashMap<>();
			for (var index = 0; index < controlledLights.size(); index++)
				indexByLight.put(controlledLights.get(index), index);
			marks = new int[controlledLights.size()];
		}

		/** Keeps the selected order and appends controlled lights not already selected. */
		List<Lights.Light> combine(List<Lights.Light> selected) {
			// Bumping the generation invalidates every mark without clearing the array. Only when
			// the int wraps to zero are the marks reset and counting restarted at 1, so an old
			// mark never matches.
			if (++generation == 0) {
				Arrays.fill(marks, 0);
				generation = 1;
			}
			var combined = new ArrayList<Lights.Light>(selected.size() + controlledLights.size());
			// Repeated entries in selected are dropped and the first position is kept. For
			// example, controlled [P, Q, R] and selected [Q, S, Q] give [Q, S, P, R].
			var copied = new HashSet<Lights.Light>();
			for (var light : selected) {
				if (!copied.add(light))
					continue;
				combined.add(light);
				var index = indexByLight.get(light);
				if (index != null)
					marks[index] = generation;
			}
			for (var index = 0; index < controlledLights.size(); index++)
				if (marks[index] != generation)
					combined.add(controlledLights.get(index));
			return List.copyOf(combined);
		}
	}

	private static PreparedFrame cachedFrame;
	private static ReceiverFrame cachedReceiverFrame;
	private static SurfaceUnion surfaceUnion;
	private static long frameBuilds;
	private static long frameReuses;
	private static long receiverBuilds;
	private static long receiverReuses;
	private record Fixtures(NativeChunkChanges.ObjectStamp stamp,
			Map<MaterialEmission.Key, IsoLightSwitch> objects) {}
	private static final Map<WorldStream.Key, Fixtures> fixtureCache = new HashMap<>();
	private static volatile long fixtureBuilds;
	private static volatile long fixtureReuses;

	static boolean installed() { return currentState.index != null; }

	static DistantState distantState() {
		var state = currentState;
		// Night is reduced to a boolean at the 0.5 threshold that prepare also uses.
		return new DistantState(state.index, state.overrides, state.power, state.night >= 0.5F);
	}

	static void install(WorldLampIndex index) {
		cachedFrame = null;
		cachedReceiverFrame = null;
		surfaceUnion = null;
		fixtureCache.clear();
		fixtureReuses = 0L;
		fixtureBuilds = 0L;
		// Groups source controls by chunk in index order, with no repeated key per chunk.
		var byCell = new HashMap<WorldStream.Key, LinkedHashSet<MaterialEmission.Key>>();
		for (var source : index.sources())
			byCell.computeIfAbsent(source.chunk(), ignored -> new LinkedHashSet<>())
					.add(source.light().control());
		var controls = new HashMap<WorldStream.Key, List<MaterialEmission.Key>>();
		byCell.forEach((chunk, layer) -> controls.put(chunk, List.copyOf(layer)));
		// A fresh State drops all earlier overrides. Power and night are read at install time.
		currentState = new State(index, Map.copyOf(controls), Map.of(),
				IsoWorld.instance.isHydroPowerOn(), GameTime.getInstance().getNight());
	}

	/** Reads fixtures of loaded chunks only. */
	static void observe(IsoCell cell, Map<MaterialEmission.Key, IsoLightSwitch> castingFixtures,
			Set<MaterialEmission.Key> billboardFixtures, List<Lights.Light> renderLights, float centerX,
			float centerY) {
		var state = currentState;
		if (state.index == null)
			return;
		var overrides = new HashMap<MaterialEmission.Key, List<Lights.Light>>();
		var byControl = new HashMap<MaterialEmission.Key, List<Lights.Light>>();
		for (var light : renderLights)
			if (light.control() != null)
				byControl.computeIfAbsent(light.control(), ignored -> new ArrayList<>()).add(light);
		var cells = new HashSet<WorldStream.Key>();
		// Only chunks holding indexed sources inside a 320-tile square around the center are
		// scanned. retainAll evicts cached fixtures for chunks that left this set.
		for (var source : state.index.affecting(centerX - 160F, centerY - 160F, centerX + 160F,
				centerY + 160F))
			cells.add(source.chunk());
		fixtureCache.keySet().retainAll(cells);
		for (var entry : cells.stream().map(key -> Map.entry(key, state.controls.get(key))).toList()) {
			// Chunk keys count 8-tile cells, so they are scaled by 8 to reach a grid square. An
			// unloaded chunk loses its cache entry and proposes nothing, so its earlier overrides
			// survive the merge.
			var square = cell.getChunkForGridSquare(entry.getKey().x() * 8, entry.getKey().y() * 8, 0);
			if (square == null || !square.loaded) {
				fixtureCache.remove(entry.getKey());
				continue;
			}
			var fixtures = fixtureCache.get(entry.getKey());
			// A chunk is rescanned only when its ObjectStamp reports changed objects.
			if (fixtures == null || !fixtures.stamp.current(square)) {
				var found = new HashMap<MaterialEmission.Key, IsoLightSwitch>();
				for (var control : entry.getValue()) {
					var gridSquare = cell.getGridSquare(control.x(), control.y(), control.floor());
					var light = gridSquare == null ? null : fixture(gridSquare.getObjects(), control);
					if (light != null)
						found.put(control, light);
				}
				fixtures = new Fixtures(new NativeChunkChanges.ObjectStamp(square), Map.copyOf(found));
				fixtureCache.put(entry.getKey(), fixtures);
				fixtureBuilds++;
			} else {
				fixtureReuses++;
			}

			// For each control, a missing fixture yields an empty override that hides the indexed
			// lamp. A fixture that is already casting supplies its live render lights, unless it
			// is drawn as a billboard, in which case no override is made. An unpowered fixture
			// yields an empty override. Otherwise the override is the lights described from the
			// fixture, and nothing is added if that list is empty.
			for (var control : entry.getValue()) {
				var light = fixtures.objects.get(control);
				if (light == null)
					overrides.put(control, List.of());
				else if (castingFixtures.get(control) == light) {
					if (billboardFixtures.contains(control))
						continue;
					overrides.put(control, List.copyOf(byControl.getOrDefault(control, List.of())));
				} else if (!Lights.powered(light))
					overrides.put(control, List.of());
				else {
					var described = new ArrayList<Lights.Light>();
					Lights.describe(light, described);
					if (!described.isEmpty())
						overrides.put(control, List.copyOf(described));
				}
			}
		}
		// Because overrides returns the previous map itself when nothing changed, prepare's
		// identity checks can skip rebuilding.
		currentState = new State(state.index, state.controls, overrides(state.overrides, overrides),
				IsoWorld.instance.isHydroPowerOn(), GameTime.getInstance().getNight());
	}

	static IsoLightSwitch fixture(List<? extends IsoObject> objects, MaterialEmission.Key control) {
		for (var index = 0; index < objects.size(); index++)
			if (objects.get(index) instanceof IsoLightSwitch light
					&& control.equals(MaterialEmission.key(light)))
				return light;
		return null;
	}

	/**
	 * Returns the previous map itself when no proposed override differs from it; otherwise a new
	 * immutable map with the proposed overrides merged in.
	 */
	static Map<MaterialEmission.Key, List<Lights.Light>> overrides(
			Map<MaterialEmission.Key, List<Lights.Light>> previous,
			Map<MaterialEmission.Key, List<Lights.Light>> proposed) {
		// Only proposed keys are compared, and keys absent from proposed keep their previous
		// lists. For example, previous {a:[L]} with proposed {a:[L]} returns the previous map
		// unchanged.
		var changed = false;
		for (var entry : proposed.entrySet())
			if (!entry.getValue().equals(previous.get(entry.getKey()))) {
				changed = true;
				break;
			}
		if (!changed)
			return previous;

		var merged = new HashMap<MaterialEmission.Key, List<Lights.Light>>(previous);
		proposed.forEach((control, lights) -> merged.put(control, List.copyOf(lights)));
		return Map.copyOf(merged);
	}

	static List<Lights.Light> reconcile(List<Lights.Light> input,
			Map<MaterialEmission.Key, List<Lights.Light>> overrides) {
		// Each overridden control is expanded once, at its first light, and duplicates are
		// removed. For example, input [A(c), B(c), D] with overrides {c:[X]} gives [X, D].
		var merged = new LinkedHashSet<Lights.Light>();
		var expanded = new HashSet<MaterialEmission.Key>();
		for (var light : input) {
			var override = light.control() == null ? null : overrides.get(light.control());
			if (override == null)
				merged.add(light);
			else if (expanded.add(light.control()))
				merged.addAll(override);
		}
		return List.copyOf(merged);
	}

	static List<Lights.Light> prepare(List<Lights.Light> input, float centerX, float centerY) {
		// Emptying the frame fields keeps rowControls, row and diagnostics from reporting a frame
		// that no longer applies.
		if (!ScenarioRendering.indexedLamps()) {
			frameLights = List.of();
			frameControls = Set.of();
			return input;
		}
		var state = currentState;
		if (state.index == null) {
			frameLights = List.of();
			frameControls = Set.of();
			return input;
		}
		// A center of 100 lands in cell 3, whose query then spans -96 to 320 on that axis, 192
		// tiles past each edge.
		var requestedCellX = (int) Math.floor(centerX / 32F);
		var requestedCellY = (int) Math.floor(centerY / 32F);
		// nearby is rebuilt when the index, the override map identity, power, the side of the
		// night threshold, or the cell changes.
		if (lastState == null || lastState.index != state.index
				|| lastState.overrides != state.overrides || lastState.power != state.power
				|| (lastState.night >= 0.5F) != (state.night >= 0.5F)
				|| requestedCellX != cellX || requestedCellY != cellY) {
			lastState = state;
			cellX = requestedCellX;
			cellY = requestedCellY;
			var sources = new ArrayList<Lights.Light>();
			for (var source : state.index.affecting(cellX * 32 - 192, cellY * 32 - 192,
					cellX * 32 + 224, cellY * 32 + 224)) {
				// An override always wins. Without one, a source shows only with power, and street
				// sources also need night.
				var overridden = state.overrides.get(source.light().control());
				if (overridden != null)
					sources.addAll(overridden);
				else if (state.power && (!source.street() || state.night >= 0.5F))
					sources.add(source.light());
			}
			nearby = List.copyOf(sources);
		}
		boolean retainedFrames = ScenarioRendering.retainedLampFrames();
		// Reuse the previous frame while its overrides, nearby list and input are unchanged.
		var reusable = cachedFrame;
		// Identity is enough for overrides and nearby because both are replaced, never changed in
		// place. input is compared by content against a copy taken when the frame was cached.
		if (retainedFrames && reusable != null && reusable.overrides == state.overrides
				&& reusable.nearby == nearby && reusable.input.equals(input)) {
			frameLights = reusable.lights;
			frameControls = reusable.controls;
			frameReuses++;
			return frameLights;
		}
		List<Lights.Light> frameInput = retainedFrames ? List.copyOf(input) : null;
		var reconciled = reconcile(input, state.overrides);
		// Indexed nearby lights whose control already appears in the reconciled input are skipped,
		// so a fixture is not lit twice.
		var controlledFallbacks = new HashSet<MaterialEmission.Key>();
		for (var light : reconciled)
			if (light.control() != null)
				controlledFallbacks.add(light.control());
		var merged = new ArrayList<Lights.Light>(reconciled);
		var controls = new HashSet<MaterialEmission.Key>();
		for (var light : nearby) {
			controls.add(light.control());
			if (!controlledFallbacks.contains(light.control()))
				merged.add(light);
		}
		frameControls = Set.copyOf(controls);
		// Duplicates are removed and first positions kept.
		frameLights = List.copyOf(new LinkedHashSet<>(merged));
		frameBuilds++;
		cachedFrame = retainedFrames ? new PreparedFrame(frameInput, state.overrides, nearby,
				frameLights, frameControls) : null;
		return frameLights;
	}

	/** Adds controlled frame lamps missing from the selected lights; duplicates are dropped. */
	static List<Lights.Light> illumination(List<Lights.Light> visibleSurfaceLights) {
		if (!ScenarioRendering.indexedLamps())
			return visibleSurfaceLights;
		boolean retainedFrames = ScenarioRendering.retainedLampFrames();
		var reusable = cachedReceiverFrame;
		List<Lights.Light> result;
		// Identity with frameLights and frameControls ties the cached receiver result to the
		// prepare output it came from.
		if (retainedFrames && reusable != null && reusable.known == frameLights
				&& reusable.controls == frameControls && reusable.selected.equals(visibleSurfaceLights)) {
			result = reusable.lights;
			receiverReuses++;
		} else {
			// A new SurfaceUnion is built only after prepare produces a new frame, so its index
			// map and marks carry over between calls.
			if (surfaceUnion == null || surfaceUnion.known != frameLights
					|| surfaceUnion.controls != frameControls)
				surfaceUnion = new SurfaceUnion(frameLights, frameControls);
			result = surfaceUnion.combine(visibleSurfaceLights);
			receiverBuilds++;
			cachedReceiverFrame = retainedFrames ? new ReceiverFrame(List.copyOf(visibleSurfaceLights),
					frameLights, frameControls, result) : null;
		}
		return WorldAtmosphere.lights(result);
	}

	/** Controls of the current indexed lamp frame. */
	static Set<MaterialEmission.Key> rowControls() {
		return ScenarioRendering.indexedLamps() ? frameControls : Set.of();
	}

	/** Maps a negative row of a light controlled by the current frame to -2. */
	static int row(Lights.Light light, int currentRow) {
		return ScenarioRendering.indexedLamps()
				? fallbackRow(frameControls, light, currentRow) : currentRow;
	}

	/**
	 * For example, row -1 of a controlled light becomes -2, while row 3 or an uncontrolled light
	 * keeps its row.
	 */
	static int fallbackRow(Set<MaterialEmission.Key> controls, Lights.Light light,
			int currentRow) {
		return currentRow < 0 && light.control() != null && controls.contains(light.control())
				? -2 : currentRow;
	}

	static String diagnostics() {
		return " indexedDistantLamps=" + DistantIndexedLamps.submitted() + " indexedLampSources="
				+ (currentState.index == null ? 0 : currentState.index.size())
				+ " indexedLampNearby=" + nearby.size()
				+ " indexedLampOverrides=" + currentState.overrides.size()
				+ " indexedLampFrame=" + frameLights.size()
				+ " indexedFixtureBuilds=" + fixtureBuilds
				+ " indexedFixtureReuses=" + fixtureReuses
				+ " lampFrameBuilds=" + frameBuilds
				+ " lampFrameReuses=" + frameReuses
				+ " lampReceiverBuilds=" + receiverBuilds
				+ " lampReceiverReuses=" + receiverReuses
				+ (currentState.index == null ? "" : currentState.index.queryDiagnostics())
				+ MaterialEmission.frameDiagnostics();
	}

	/**
	 * Returns to the uninstalled state. A null lastState and the cell sentinel force the next
	 * prepare after install to rebuild nearby, and all counters restart at zero.
	 */
	static void clear() {
		fixtureCache.clear();
		fixtureReuses = 0L;
		fixtureBuilds = 0L;
		currentState = new State(null, Map.of(), Map.of(), false, 0F);
		lastState = null;
		frameLights = nearby = List.of();
		frameControls = Set.of();
		cellX = Integer.MIN_VALUE;
		cachedFrame = null;
		cachedReceiverFrame = null;
		surfaceUnion = null;
		receiverReuses = 0L;
		receiverBuilds = 0L;
		frameReuses = 0L;
		frameBuilds = 0L;
	}

	private LampIndexedLighting() {}
}
