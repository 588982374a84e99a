/*
 * Collects the tiles of one 256 by 256 map cell into 32 by 32 blocks of 8 by 8 tiles, forwarding
 * every observer callback unchanged to the optional downstream observer. The first phase is
 * observation: dictionary(String[]) must come before tile, and each tile stores a batch-local name
 * index plus a packed position in its block. The second phase serves WorldSourcePack.Input, in
 * which dictionary(Map) must come before encode so local name indexes can become file indexes.
 * usage checks the stored positions against a WorldExterior.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class WorldSourceBatch implements BuildingMap.CellObserver, WorldSourcePack.Input {
	/**
	 * Growable int list holding interleaved pairs of local name index and packed position, so used
	 * is always twice the record count.
	 */
	private static final class Records {
		int[] values = new int[64];
		int used;

		void add(int nativeIndex, int position) {
			// Length starts at 64 and only doubles, and used is always even, so once this check
			// passes both ints of the pair fit.
			if (used == values.length) values = Arrays.copyOf(values, values.length * 2);
			values[used++] = nativeIndex;
			values[used++] = position;
		}
	}

	private final UtilityMap.Cell cell;
	private final BuildingMap.CellObserver observer;
	/**
	 * Indexed by block row times 32 plus block column; null until a block receives its first tile.
	 */
	private final Records[] records = new Records[32 * 32];
	/**
	 * One key per block in absolute block coordinates, inserted row by row so keys() keeps that
	 * order.
	 */
	private final Set<WorldStream.Key> keys = new LinkedHashSet<>();
	private final Map<String, Integer> indexByName = new HashMap<>();
	private final List<String> names = new ArrayList<>();
	/**
	 * Maps each incoming dictionary index to a local name index, with -1 meaning not resolved yet.
	 */
	private int[] nativeIndexes;
	/**
	 * Filled by dictionary(Map); entry i is the file index of names.get(i).
	 */
	private int[] fileIndexes;
	private int defaultIndex;

	WorldSourceBatch(UtilityMap.Cell cell, BuildingMap.CellObserver observer) {
		this.cell = cell;
		this.observer = observer;
		for (int y = 0; y < 32; y++)
			for (int x = 0; x < 32; x++)
				keys.add(new WorldStream.Key(cell.x() * 32 + x,
						cell.y() * 32 + y));
	}

	@Override
	public void layer(UtilityMap.Layer layer, UtilityMap.Fileset fileset, UtilityMap.Cell cell, Set<UtilityMap.Cell> active) throws IOException {
		if (observer != null) observer.layer(layer, fileset, cell, active);
	}

	@Override
	public void dictionary(String[] values) throws IOException {
		// Resets the cache on every new dictionary, since tile indexes are only meaningful within
		// the dictionary just announced.
		nativeIndexes = new int[values.length];
		Arrays.fill(nativeIndexes, -1);
		if (observer != null) observer.dictionary(values);
	}

	@Override
	public void tile(int textureIndex, String texture, int x, int y, int z, int decorationIndex) throws IOException {
		int nativeIndexForTexture = nativeIndexes[textureIndex];
		if (nativeIndexForTexture < 0) {
			if (texture.isEmpty()) throw new IOException("Missing native sprite name");
			// Interns the texture name: the first occurrence is appended to names and each later
			// one reuses its index.
			nativeIndexForTexture = indexByName.computeIfAbsent(texture, ignored -> {
				names.add(texture);
				return names.size() - 1;
			});
			nativeIndexes[textureIndex] = nativeIndexForTexture;
		}
		int localX = x - cell.x() * 256;
		int localY = y - cell.y() * 256;
		// Levels are limited to -32 through 31 so that z + 32 fits the six bits given to it in
		// position.
		if (localX < 0 || localX >= 256 || localY < 0 || localY >= 256
				|| z < -32 || z > 31)
			throw new IOException("Source outside native cell");
		// For example, localX 13, localY 250 and z 2 give block 31 * 32 + 1 = 993 and position 5 |
		// 2 << 3 | 34 << 6 = 2197.
		int key = (localY / 8) * 32
				+ localX / 8;
		Records records = this.records[key];
		if (records == null) this.records[key] = records = new Records();
		// position packs local x (3 bits), local y (3 bits) and level offset by 32
		records.add(nativeIndexForTexture, (localX & 7) | ((localY & 7) << 3) | ((z + 32) << 6));
		if (observer != null) observer.tile(textureIndex, texture, x, y, z, decorationIndex);
	}

	@Override
	public void tile(String effectName, int x, int y, int z, int dayHour) throws IOException {
		throw new IOException("Native source batch requires dictionary indexes");
	}

	@Override
	public void endLayer() throws IOException {
		if (observer != null) observer.endLayer();
	}

	long sourceBytes() {
		long count = 0;
		// Twelve bytes per record matches the three ints encode writes for each one.
		for (Records records : records) if (records != null) count += records.used / 2;
		return count * 12L;
	}

	@Override public Set<String> names() {
		Set<String> result = new HashSet<>(indexByName.keySet());
		// The default name is requested only when at least one tile was recorded, matching the
		// index encode writes into every record.
		if (!names.isEmpty()) result.add("default");
		return result;
	}
	@Override public Set<WorldStream.Key> keys() { return Collections.unmodifiableSet(keys);}

	private Records recordsFor(WorldStream.Key key) {
		// Keys are in block units, so subtracting the cell origin times 32 gives the block column
		// and row within this cell.
		int localX = key.x() - cell.x() * 32;
		int localY = key.y() - cell.y() * 32;
		return records[localY * 32 + localX];
	}

	@Override public int size(WorldStream.Key key) {
		Records records = recordsFor(key);
		return records == null ? 0 : records.used / 2;
	}
	/**
	 * The given map needs an entry for every recorded name, while a missing default falls back to
	 * index 0.
	 */
	@Override public void dictionary(Map<String, Integer> dictionary) {
		fileIndexes = new int[names.size()];
		for (int i = 0; i < fileIndexes.length; i++) fileIndexes[i] = dictionary.get(names.get(i));
		defaultIndex = dictionary.getOrDefault("default", 0);
	}

	@Override public void encode(WorldStream.Key key, ByteBuffer output, Map<String, Integer> ignored) {
		Records records = recordsFor(key);
		if (records == null) return;
		// Each record becomes the file index of its name, the default index and the packed
		// position, in recording order.
		for (int i = 0; i < records.used; i += 2) {
			output.putInt(fileIndexes[records.values[i]])
					.putInt(defaultIndex)
					.putInt(records.values[i + 1]);
		}
	}

	Map<String, Integer> usage(WorldExterior exterior) {
		// bit 1: outside the exterior, bit 2: north edge, bit 4: west edge
		int[] flags = new int[names.size()];
		for (int key = 0; key < records.length; key++) {
			Records values = records[key];
			if (values == null) continue;
			int baseX = cell.x() * 256
					+ key % 32 * 8;
			int baseY = cell.y() * 256
					+ key / 32 * 8;
			for (int i = 0; i < values.used; i += 2) {
				int texture = values.values[i];
				// Once a name has a tile outside the exterior, its other tiles cannot change the
				// result and are skipped.
				if ((flags[texture] & 1) != 0) continue;
				int position = values.values[i + 1];
				int localX = position & 7;
				int localY = (position >> 3) & 7;
				int z = ((position >> 6) & 0x3F) - 32;
				int x = baseX + localX;
				int y = baseY + localY;
				if (!exterior.inside(x, y, z)) {
					flags[texture] |= 1;
					continue;
				}
				// Edge bits are set for inside tiles whose neighbour one step north, at y - 1, or
				// one step west, at x - 1, lies outside.
				if (!exterior.inside(x, y - 1, z)) flags[texture] |= 2;
				if (!exterior.inside(x - 1, y, z)) flags[texture] |= 4;
			}
		}
		var result = new HashMap<String, Integer>();
		// Every recorded name appears in the result, including names with no flags set, which map
		// to 0.
		for (int i = 0; i < flags.length; i++) result.put(names.get(i), flags[i]);
		return result;
	}
}
