/*
 * Groups furniture meshes and static model placements into camera cells, each covering a 4x4 block
 * of tiles on one level, and freezes the result. `prepare` walks the furniture shapes first and
 * then the model groups. It creates cell builders on demand through `cellAt`. Each builder's
 * insertion order in the linked map becomes its index in the final cell list. Builders gather
 * union bounds, opaque and ground vertex arrays and a query flag, and are then copied into
 * immutable `Cell` records. `Models` records map each placement to its cell index, and telemetry
 * times every exit, including the empty shortcut.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable authored camera data. */
final class CameraLayout {
	/**
	 * Holds x and y already divided into 4-tile blocks by `cellAt`, with the level unchanged.
	 */
	private record Key(int x, int y, int floor) {
	}

	record Cell(MeshBounds bounds, boolean queryAllowed, List<float[]> opaque, List<float[]> ground) {
	}

	/** Cell index per placement of the source group; -1 where a placement has no cell. */
	record Models(ModelInstances.Group source, int[] cells) {
	}

	/**
	 * `index` equals the position of the finished `Cell` in `cells`, because the linked map's
	 * values iterate in creation order.
	 */
	private static final class Builder {
		final int index;
		MeshBounds bounds;
		boolean queryAllowed = true;
		final List<float[]> opaque = new ArrayList<>();
		final List<float[]> ground = new ArrayList<>();

		Builder(int index) {
			this.index = index;
		}

		void include(MeshBounds value) {
			// `bounds` is null until the first include, so the first union receives null.
			bounds = CameraVisibility.union(bounds, value);
		}

		void mesh(float[] vertices, int stride, boolean solid) {
			// Empty arrays are dropped, so they neither widen the bounds nor land in either list.
			if (vertices.length == 0) {
				return;
			}
			// `stride` is floats per vertex: 9 for furniture opaque meshes and 10 for picture
			// batches.
			include(MeshBounds.of(vertices, stride));
			(solid ? opaque : ground).add(vertices);
		}
	}

	static final CameraLayout EMPTY = new CameraLayout(List.of(), List.of());

	final List<Cell> cells;
	final List<Models> models;

	private CameraLayout(List<Cell> cells, List<Models> models) {
		this.cells = List.copyOf(cells);
		this.models = List.copyOf(models);
	}

	/** Groups furniture meshes and static models into camera cells of 4x4 tiles per level. */
	static CameraLayout prepare(Map<FurnitureSubsystem.Key, FurnitureShapes.Mesh> furnitureShapes,
			ModelInstances models) {
		return prepare(furnitureShapes, models, false);
	}

	/** @param includeUnauthored also assigns placements without an author to cells. */
	static CameraLayout prepare(Map<FurnitureSubsystem.Key, FurnitureShapes.Mesh> furnitureShapes,
			ModelInstances models, boolean includeUnauthored) {
		long started = Telemetry.start();
		try {
			if (furnitureShapes.isEmpty() && models.groups().isEmpty()) {
				return EMPTY;
			}
			Map<Key, Builder> cellsByKey = new LinkedHashMap<>();
			List<Models> instances = new ArrayList<>();
			for (var entry : furnitureShapes.entrySet()) {
				var key = entry.getKey();
				var mesh = entry.getValue();
				boolean campfire = false;
				// A shape with any picture batch of kind 6 or 7 is left out entirely, including
				// its opaque mesh.
				for (var batch : mesh.pictures()) {
					if (batch.kind() == 6 || batch.kind() == 7) {
						campfire = true;
						break;
					}
				}
				if (campfire) {
					continue;
				}
				Builder cell = cellAt(cellsByKey, key.x(), key.y(), key.level());
				cell.mesh(mesh.opaque(), 9, true);
				for (var batch : mesh.pictures()) {
					cell.mesh(batch.vertices(), 10, false);
					// A batch of kind below 2, or with a layer outside 0..64, turns off queries
					// for the whole cell, although it is still stored as ground.
					if (batch.kind() < 2 || batch.layer() > 64 || batch.layer() < 0) {
						cell.queryAllowed = false;
					}
				}
			}
			for (var source : models.groups()) {
				boolean taller = source.surfaces().stream()
						.anyMatch(batch -> batch.kind() == 6 || batch.kind() == 7);
				boolean importantSurface = source.surfaces().stream()
						.anyMatch(batch -> batch.kind() < 2 || batch.layer() < 0 || batch.layer() > 64);
				int[] indexes = null;
				for (int i = 0; i < source.size(); i++) {
					var placement = source.placements().get(i);
					var key = placement.author();
					// Unauthored placements are skipped unless `includeUnauthored` is set, and are
					// always skipped in `taller` groups.
					if ((key == null && !includeUnauthored) || (key == null && taller)) {
						continue;
					}
					// The array is allocated lazily, so a group with no assigned placement adds no
					// `Models` entry.
					if (indexes == null) {
						indexes = new int[source.size()];
						Arrays.fill(indexes, -1);
					}
					// Example: an unauthored placement at (13.7, -0.2, 5.0) gives tile (13, -1)
					// and level floor(2.04) = 2, so its cell key is (3, -1, 2).
					Builder cell = key != null
							? cellAt(cellsByKey, key.x(), key.y(), key.level())
							// Unauthored placements fall back to the cell of their world position.
							: cellAt(cellsByKey, (int) Math.floor(placement.x()), (int) Math.floor(placement.y()),
									(int) Math.floor(placement.z() / 2.44949F));
					cell.include(source.bounds().get(i));
					indexes[i] = cell.index;
					// Only unauthored placements from groups with such surfaces clear the flag;
					// authored ones never do.
					if (key == null && importantSurface) {
						cell.queryAllowed = false;
					}
				}
				if (indexes != null) {
					instances.add(new Models(source, indexes));
				}
			}
			List<Cell> cells = new ArrayList<>(cellsByKey.size());
			for (var cell : cellsByKey.values()) {
				cells.add(new Cell(cell.bounds, cell.queryAllowed, List.copyOf(cell.opaque), List.copyOf(cell.ground)));
			}
			return new CameraLayout(cells, instances);
		} finally {
			Telemetry.time(Telemetry.Stage.CAMERA_LAYOUT_PREPARE, started);
		}
	}

	/**
	 * `floorDiv` rounds negative tiles downward, so x = -1 falls in block -1 and x = 7 in block 1.
	 * `size()` is read before the new entry is inserted, which numbers cells 0, 1, 2 and so on.
	 */
	private static Builder cellAt(Map<Key, Builder> cells, int x, int y, int level) {
		return cells.computeIfAbsent(new Key(Math.floorDiv(x, 4), Math.floorDiv(y, 4), level),
				key -> new Builder(cells.size()));
	}
}
