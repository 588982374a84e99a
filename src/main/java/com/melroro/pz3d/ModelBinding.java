/*
 * Parses the visual bindings of a model card into immutable records and writes them back as JSON.
 * Each entry is validated for state, layer, placement, emitter and either a single tile or an
 * assembly of offset cells. Keys that are not reserved or structural become the binding's visual
 * conditions. Cells are stored sorted by z, then y, then x. `matches`, `assembly` and `anchor`
 * answer the lookups that depend on this parsed form.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Tile -> model assignment.
 * A binding selects a model variant for one tile, or for an assembly of up to 256 cells around
 * an anchor at 0,0,0, optionally limited to a state, a layer ({@code base}, {@code overlay} or
 * {@code attached}) and {@link VisualConditions}.
 */
record ModelBinding(String key, String variant, String state, String layer,
		List<Cell> cells, VisualConditions when,
		ModelCard.Placement placement, EmitterPreset emitter) {
	/**
	 * Offsets are relative to the anchor cell and lie within -32 to 32 on each axis.
	 */
	record Cell(String tile, int x, int y, int z) {
	}

	ModelBinding(String key, String variant, String state, String layer,
			List<Cell> cells, VisualConditions when, ModelCard.Placement placement) {
		this(key, variant, state, layer, cells, when, placement, null);
	}

	ModelBinding(String key, String variant, String state, String layer, List<Cell> cells) {
		this(key, variant, state, layer, cells, VisualConditions.NONE, ModelCard.Placement.IDENTITY);
	}

	ModelBinding(String key, String variant, String state, String layer,
			List<Cell> cells, VisualConditions when) {
		this(key, variant, state, layer, cells, when, ModelCard.Placement.IDENTITY);
	}

	static List<ModelBinding> read(Object value, String cardDirectory)
			throws IOException {
		return read(value, cardDirectory, null);
	}

	static List<ModelBinding> read(Object value, String cardDirectory, EmitterPreset defaultEmitter)
			throws IOException {
		// The list must hold between 1 and 16384 entries, or the whole card is rejected.
		if (!(value instanceof List<?> list) || list.isEmpty() || list.size() > 16384)
			throw new IOException("Expected 1-16384 visual bindings");
		var result = new ArrayList<ModelBinding>();
		for (var entry : list) {
			var map = CardJson.object(entry);
			var rest = new TreeMap<String, Object>();
			// These fields may not appear inside a binding.
			for (var reserved : List.of("id", "variant", "when", "assetVersion"))
				if (map.containsKey(reserved)) throw new IOException("Reserved binding field: " + reserved);
			// Every key except the six structural ones is handed to `VisualConditions.read`, which
			// decides what it accepts.
			for (var key : map.keySet()) {
				if (!Set.of("tile", "state", "layer", "parts", "placement", "emitter").contains(key))
					rest.put(key, map.get(key));
			}
			var when = VisualConditions.read(rest);
			var placement = map.containsKey("placement")
					? ModelCard.placement(CardJson.object(map.get("placement"))) : ModelCard.Placement.IDENTITY;
			// The label is the card directory plus the entry's index, so a directory `d` yields
			// `d:0`, `d:1` and so on in list order.
			String variant = cardDirectory + ":" + result.size();
			String state = optional(map, "state", "*");
			String layer = optional(map, "layer", "base");
			// The state is 1 to 96 characters drawn from letters, digits, `_`, `*`, `.` and `-`;
			// the layer must be one of the three named layers.
			if (!state.matches("[A-Za-z0-9_*.-]{1,96}") || !Set.of("base", "overlay", "attached").contains(layer))
				throw new IOException("Invalid visual state or layer");
			var cells = new ArrayList<Cell>();
			if (map.containsKey("parts")) {
				// `parts` and `tile` are mutually exclusive, and an assembly holds 1 to 256 cells.
				if (map.containsKey("tile") || !(map.get("parts") instanceof List<?> parts)
						|| parts.isEmpty() || parts.size() > 256)
					throw new IOException("Use tile or 1-256 assembly parts");
				var occupied = new HashSet<List<Integer>>();
				for (var part : parts) {
					var cell = CardJson.object(part);
					CardJson.keys(cell, "tile", "x", "y", "z");
					int x = offset(cell, "x");
					int y = offset(cell, "y");
					int z = offset(cell, "z");
					// A coordinate triple used as a set key catches two cells at the same offset.
					if (!occupied.add(List.of(x, y, z)))
						throw new IOException("Duplicate assembly cell");
					cells.add(new Cell(tile(cell), x, y, z));
				}
				if (cells.stream().noneMatch(cell -> cell.x == 0 && cell.y == 0 && cell.z == 0))
					throw new IOException("Assembly requires an anchor at 0,0,0");
				// An assembly is accepted only on the `base` layer.
				if (!layer.equals("base"))
					throw new IOException("Layer replacements must target one visual");
			} else {
				cells.add(new Cell(tile(map), 0, 0, 0));
			}
			// Sorting by z, then y, then x gives a stable cell order; cells at (1,0,0) and (0,0,0)
			// end up with the anchor first.
			cells.sort(Comparator.comparingInt(Cell::z)
					.thenComparingInt(Cell::y).thenComparingInt(Cell::x));
			result.add(new ModelBinding(variant, cardDirectory, state, layer, List.copyOf(cells), when,
					placement, map.containsKey("emitter") ? EmitterPreset.read(map.get("emitter")) : defaultEmitter));
		}
		return List.copyOf(result);
	}

	private static String optional(Map<String, Object> map, String key, String fallback)
			throws IOException {
		return map.containsKey(key) ? CardJson.string(map, key) : fallback;
	}

	private static int offset(Map<String, Object> map, String key) throws IOException {
		double value = ModelCard.number(map.getOrDefault(key, 0));
		// Missing axes default to 0; 2.5 fails as non-integral and -33 fails as out of range,
		// while 32 is accepted.
		if (value != Math.rint(value) || Math.abs(value) > 32)
			throw new IOException("Invalid assembly offset");
		return (int)value;
	}

	private static String tile(Map<String, Object> map) throws IOException {
		String tile = CardJson.string(map, "tile");
		// A tile name must be non-blank, at most 256 characters and free of control characters.
		if (tile.isBlank() || tile.length() > 256 || tile.chars().anyMatch(Character::isISOControl))
			throw new IOException("Invalid tile name");
		return tile;
	}

	boolean matches(String tileState, String requestedLayer) {
		// The layer must match exactly, and a state of `*` matches any tile state.
		return layer.equals(requestedLayer) && (state.equals("*") || state.equals(tileState));
	}

	boolean assembly() { return cells.size() > 1; }

	/**
	 * Throws if there is no cell at 0,0,0, which `read` never allows.
	 */
	Cell anchor() {
		return cells.stream().filter(cell -> cell.x == 0 && cell.y == 0 && cell.z == 0)
				.findFirst().orElseThrow();
	}

	/**
	 * Writes state and layer only when they differ from `*` and `base`, and always writes
	 * placement; the key and variant fields are not written.
	 */
	Map<String, Object> json() {
		var result = new LinkedHashMap<String, Object>();
		if (!state.equals("*")) result.put("state", state);
		if (!layer.equals("base")) result.put("layer", layer);
		result.putAll(when.json());
		result.put("placement", placement.json());
		if (emitter != null) result.put("emitter", emitter.json());
		if (assembly())
			result.put("parts", cells.stream().map(cell -> Map.<String, Object>of(
					"tile", cell.tile, "x", cell.x, "y", cell.y, "z", cell.z)).toList());
		else result.put("tile", anchor().tile);
		return result;
	}
}
