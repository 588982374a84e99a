package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

/**
 * Applies window-break replacements to a model set: intact placements at a change's boundary are
 * removed and the change's replacement groups are appended, unless the broken model is already
 * present there.
 */
final class OpeningReplacements {
	/** The replacement frame together with whether a replacement actually changed the source. */
	record Result(ModelInstances models, boolean changed) {}

	/**
	 * A prepared model set, whether it differs from the source, and the indices of changes whose
	 * broken model was already found in the source.
	 */
	record Prepared(ModelInstances models, boolean changed, List<Integer> observed) {
		void confirm(List<WindowBreakAnimations.Effect> effects) {
			// Indices refer to the effects list, so changes must be built in the same order as the
			// effects.
			for (int observed : observed) effects.get(observed).baseObserved = true;
		}
	}

	/** One boundary position with its intact models, its broken model and the replacement models. */
	record Change(float x, float y, float z, boolean north, Set<ModelAsset> intact,
								ModelAsset broken, ModelInstances models) {
		Change(WindowBreakAnimations.Effect effect) {
			this(effect.x, effect.y, effect.z, effect.north, Set.copyOf(effect.intact), effect.broken,
					effect.models);
		}

		boolean at(ModelAsset.Placement placement) {
			Geometry.Boundary boundary = placement.boundary();
			// Coordinates must match exactly; floats are compared with ==.
			return boundary != null && boundary.x() == x && boundary.y() == y && boundary.z() == z
					&& boundary.north() == north;
		}
	}

	/** Lifetime counters of the per-call asset lookup. */
	private static final LongAdder lookupBuilds = new LongAdder();
	private static final LongAdder lookupPlacements = new LongAdder();
	private static final LongAdder lookupCandidates = new LongAdder();

	static String diagnostics() {
		return " openingLookupBuilds=" + lookupBuilds
				+ " openingLookupPlacements=" + lookupPlacements
				+ " openingLookupCandidates=" + lookupCandidates;
	}

	/**
	 * Only assets already used as lookup keys are indexed; other placements just count.
	 */
	private static void indexGroup(IdentityHashMap<ModelAsset, BitSet> bits,
			ModelInstances.Group group, int slot) {
		for (ModelAsset.Placement placement : group.placements()) {
			BitSet set = bits.get(placement.asset());
			if (set != null) set.set(slot);
			lookupPlacements.increment();
		}
	}

	/** Prepares the replacements and marks effects whose broken model is already in the source. */
	static Result apply(ModelInstances models, List<WindowBreakAnimations.Effect> effects) {
		Prepared prepared = prepare(models, effects.stream().map(Change::new).toList());
		prepared.confirm(effects);
		return new Result(prepared.models(), prepared.changed());
	}

	/**
	 * Builds the replaced model set without modifying the source. Each relevant asset is indexed
	 * to the group slots that contain it, so only candidate groups are inspected per change.
	 */
	static Prepared prepare(ModelInstances models, List<Change> changes) {
		// No changes: the source is returned as is and no lookup is built.
		if (changes.isEmpty()) return new Prepared(models, false, List.of());

		lookupBuilds.increment();
		ArrayList<Integer> observed = new ArrayList<>();
		IdentityHashMap<ModelAsset, BitSet> lookup = new IdentityHashMap<>();
		for (var change : changes) {
			// Every broken and intact asset gets a key up front, so the lookup.get calls below
			// never return null.
			lookup.computeIfAbsent(change.broken, ignored -> new BitSet());
			for (var model : change.intact) lookup.computeIfAbsent(model, ignored -> new BitSet());
		}
		ArrayList<ModelInstances.Group> groups = new ArrayList<>(models.groups());
		// sources[i] holds the original slot of group i; appended replacement groups get -1.
		int[] sources = new int[groups.size()];
		for (int index = 0; index < sources.length; index++) {
			sources[index] = index;
			indexGroup(lookup, groups.get(index), index);
		}
		boolean changed = false;
		BitSet candidates = new BitSet();
		for (int changeIndex = 0; changeIndex < changes.size(); changeIndex++) {
			Change change = changes.get(changeIndex);
			boolean broken = false;
			BitSet brokenSlots = lookup.get(change.broken);
			for (int slot = brokenSlots.nextSetBit(0); slot >= 0 && !broken; slot = brokenSlots.nextSetBit(slot + 1)) {
				var group = groups.get(slot);
				// Groups emptied by an earlier change are null and are skipped.
				if (group == null) continue;
				for (var placement : group.placements()) {
					if (placement.asset() == change.broken && change.at(placement)) {
						broken = true;
						break;
					}
				}
			}
			if (broken) {
				/* The broken model is already at this boundary: only record the change as observed. */
				observed.add(changeIndex);
				continue;
			}
			candidates.clear();
			for (var intact : change.intact) candidates.or(lookup.get(intact));
			boolean hiddenIntact = false;
			for (int slot = candidates.nextSetBit(0); slot >= 0; slot = candidates.nextSetBit(slot + 1)) {
				var group = groups.get(slot);
				if (group == null) continue;
				lookupCandidates.increment();
				ArrayList<ModelAsset.Placement> kept = new ArrayList<>(group.size());
				for (var placement : group.placements()) {
					// A placement is hidden only if it is both at this boundary and one of the
					// intact assets.
					if (!change.at(placement) || !change.intact.contains(placement.asset())) kept.add(placement);
				}
				if (kept.size() != group.size()) {
					hiddenIntact = true;
					// Emptied groups become null instead of being removed, so the slot numbers in
					// the bit sets stay valid.
					groups.set(slot, kept.isEmpty() ? null
							: ModelInstances.group(group.template(), group.control(), group.owner(), kept));
				}
			}
			// If no intact placement was hidden, the replacement models are not appended.
			if (!hiddenIntact) continue;
			changed = true;
			// addExact throws on overflow. Growth example: length 10, required 12 gives max(12,
			// max(16, 20)) = 20.
			int required = Math.addExact(groups.size(), change.models.groups().size());
			if (required > sources.length) {
				int next = Math.max(required, Math.max(16, sources.length * 2));
				sources = Arrays.copyOf(sources, next);
			}
			for (var group : change.models.groups()) {
				int slot = groups.size();
				sources[slot] = -1;
				groups.add(group);
				// Appended groups are indexed so later changes can find broken or intact models
				// inside earlier replacements.
				indexGroup(lookup, group, slot);
			}
		}
		if (!changed) return new Prepared(models, false, List.copyOf(observed));

		/* Drop emptied groups, keeping each remaining group's source slot (-1 for appended groups). */
		ArrayList<ModelInstances.Group> kept = new ArrayList<>(groups.size());
		int[] activeSource = new int[groups.size()];
		for (int index = 0; index < groups.size(); index++) {
			if (groups.get(index) == null) continue;
			// Example: groups [A, null, B, R] with sources [0, 1, 2, -1] give kept [A, B, R] and
			// activeSource [0, 2, -1].
			activeSource[kept.size()] = sources[index];
			kept.add(groups.get(index));
		}
		var sections = ModelSections.replacements(models, kept);
		return new Prepared(ModelInstances.replacementFrame(kept, sections, models,
				Arrays.copyOf(activeSource, kept.size())), true, List.copyOf(observed));
	}

}
