/*
 * Caches, per chunk key, the sources that building layouts accept, together with the first source
 * of each sprite and state. An entry is reused only while the live source list, the saved file's
 * stamp and the layout list all equal what built it. Otherwise the chunk is re-read from the live
 * sources, from a saved chunk file, or from the building maps. retain drops keys outside a given
 * set and resets the hit and miss counters.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Reuses accepted building source lists while their input and layouts are unchanged. */
final class BuildingSourceCache {
	/**
	 * A missing file is stamped with size -1 and null fields, so two lookups of the same missing
	 * path compare equal.
	 */
	private record Stamp(Path path, long size, FileTime modified, Object fileKey) {
	}

	private record Entry(List<WorldSource> live, Stamp stamp,
			List<BuildingMap.Layout> layouts, Data data) {
	}

	record Data(List<WorldSource> sources, List<WorldSource> bindings) {
	}

	private final Map<WorldStream.Key, Entry> entries = new HashMap<>();
	int hits, misses;

	void retain(Set<WorldStream.Key> keys) {
		entries.keySet().retainAll(keys);
		hits = misses = 0;
	}

	private static Stamp stamp(Path path) throws IOException {
		try {
			var attributes = Files.readAttributes(path, BasicFileAttributes.class);
			if (!attributes.isRegularFile())
				throw new IOException("Saved chunk is not a regular file: " + path);
			return new Stamp(path, attributes.size(), attributes.lastModifiedTime(),
					attributes.fileKey());
		} catch (NoSuchFileException missing) {
			return new Stamp(path, -1, null, null);
		}
	}

	Data get(WorldStream.Key key, List<WorldSource> liveSources, Path saved,
			List<BuildingMap.Layout> layouts, BuildingMap maps, SavedBuildingChunk saves)
			throws IOException {
		// A file stamp is only taken when there are no live sources, so live entries are matched
		// by list equality alone.
		var fileStamp = liveSources == null ? stamp(saved) : null;
		var cached = entries.get(key);
		if (cached != null
				&& Objects.equals(cached.live, liveSources)
				&& Objects.equals(cached.stamp, fileStamp)
				&& cached.layouts.equals(layouts)) {
			hits++;
			return cached.data;
		}
		misses++;
		entries.remove(key);

		// Live sources win; otherwise an existing saved file is read, and the building maps are
		// used only when that file is missing.
		var source = liveSources != null ? liveSources
				: fileStamp.size >= 0 ? saves.read(saved, key) : maps.chunk(key);
		// The stamp is taken again after reading, and a difference means the file changed during
		// the read, so the result is refused.
		if (liveSources == null && !Objects.equals(fileStamp, stamp(saved)))
			throw new IOException("Saved chunk changed while reading");

		var accepted = new LinkedHashSet<WorldSource>();
		// Sources inside more than one layout are kept once, in first-seen order.
		for (var layout : layouts)
			for (var entry : source)
				if (layout.contains(entry)) accepted.add(entry);

		// Keep the first source of each sprite and state as a binding.
		var byType = new LinkedHashMap<String, Map<String, WorldSource>>();
		for (var entry : accepted)
			byType.computeIfAbsent(entry.sprite(), __ -> new LinkedHashMap<>())
					.putIfAbsent(entry.state(), entry);
		var data = new Data(List.copyOf(accepted),
				byType.values().stream().flatMap(states -> states.values().stream()).toList());
		// The layouts are copied, so later changes to the caller's list cannot alter the next
		// comparison.
		entries.put(key, new Entry(liveSources, fileStamp, List.copyOf(layouts), data));
		return data;
	}
}
