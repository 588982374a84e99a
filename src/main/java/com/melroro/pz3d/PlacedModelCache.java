package com.melroro.pz3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Caches placed meshes per stream key, reusing meshes for placements that are still present. */
final class PlacedModelCache {
	private record Entry(List<ModelAsset.Placement> placements,
											 List<ModelAsset.Mesh> meshes) {
	}

	private final Map<WorldStream.Key, Entry> entries = new HashMap<>();

	List<ModelAsset.Mesh> get(WorldStream.Key key, List<ModelAsset.Placement> placements) {
		Entry old = entries.get(key);
		// An equal placement list returns the cached meshes without rebuilding.
		if (old != null && old.placements.equals(placements)) return old.meshes;
		/*
		 * Placement equality, not position, decides what can be reused; equal placements take
		 * their old meshes in order.
		 */
		HashMap<ModelAsset.Placement, ArrayDeque<ModelAsset.Mesh>> queued = new HashMap<>();
		// A queue per placement gives duplicated placements one old mesh each, in their old order.
		if (old != null) for (int i = 0; i < old.placements.size(); i++) {
			queued.computeIfAbsent(old.placements.get(i), ignored -> new ArrayDeque<>())
					.addLast(old.meshes.get(i));
		}
		ArrayList<ModelAsset.Mesh> meshes = new ArrayList<>(placements.size());
		for (var placement : placements) {
			ArrayDeque<ModelAsset.Mesh> match = queued.get(placement);
			// Only placements with no remaining old mesh are placed again.
			meshes.add(match == null || match.isEmpty() ? placement.asset().place(placement)
					: match.removeFirst());
		}
		List<ModelAsset.Mesh> finished = List.copyOf(meshes);
		// Immutable copies are stored, so later changes to the caller's list cannot affect the
		// comparison above.
		entries.put(key, new Entry(List.copyOf(placements), finished));
		return finished;
	}

	/** Drops entries whose keys are not in the given set. */
	void retain(Set<WorldStream.Key> keys) {
		entries.keySet().retainAll(keys);
	}

	void clear() {
		entries.clear();
	}
}
