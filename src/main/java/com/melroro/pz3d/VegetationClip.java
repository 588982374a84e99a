/*
 * Cuts vegetation geometry away where it enters buildings. volumes turns interior cells and
 * covered roof panels into convex volumes, keyed by tile XY, each bounded by four walls, a floor
 * and a possibly sloped top. clip subtracts each overlapping volume from every triangle of a
 * vegetation batch by clipping against the volume's planes. It then triangulates the remains into
 * a new batch with the same texture, layer, kind and tint.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VegetationClip {
	record XY(int x, int y) {}

	record Volume(int x, int y, float bottom, float base, Roofs.Plane top) {
		float[][] planes() {
			// Each row is (nx, ny, nz, d), and a point is inside when the dot product plus d is at
			// least 0. The top row keeps points under base + top.base() + dx*(px-x) + dy*(py-y).
			return new float[][]{
					{1, 0, 0, -x}, {-1, 0, 0, x + 1f}, {0, 1, 0, -y},
					{0, -1, 0, y + 1f}, {0, 0, 1, -bottom},
					{top.dx(), top.dy(), -1, base + top.base() - top.dx() * x - top.dy() * y}
			};
		}
	}

	static Map<XY, List<Volume>> volumes(List<Enclosure.Cell> interiors,
			Map<RoofReconstruction.Cell, RoofReconstruction.Panel> roofs) {
		Map<XY, List<Volume>> volumes = new HashMap<>();
		for (Enclosure.Cell cell : interiors)
			add(volumes, new Volume(cell.x(), cell.y(), cell.z() * 2.44949f,
					(cell.z() + 1) * 2.44949f, new Roofs.Plane(0f, 0f, 0.01f)));
		for (Map.Entry<RoofReconstruction.Cell, RoofReconstruction.Panel> entry : roofs.entrySet()) {
			if (!entry.getValue().covered()) continue;
			RoofReconstruction.Cell cell = entry.getKey();
			Roofs.Plane plane = entry.getValue().plane();
			// Covered roof cells give a slab from 0.02 below the cell's level to 0.02 above the
			// roof plane.
			add(volumes, new Volume(cell.x(), cell.y(), cell.z() * 2.44949f - 0.02f,
					cell.z() * 2.44949f, new Roofs.Plane(plane.dx(), plane.dy(), plane.base() + 0.02f)));
		}
		return volumes;
	}

	private static void add(Map<XY, List<Volume>> volumes, Volume volume) {
		volumes.computeIfAbsent(new XY(volume.x, volume.y), ignored -> new ArrayList<>()).add(volume);
	}

	static Ground.Batch clip(Ground.Batch batch, Map<XY, List<Volume>> volumes) {
		// Only kinds 6 and 7, the values clipRole returns, are clipped; other batches and an empty
		// map pass through unchanged.
		if (batch.kind() != 6 && batch.kind() != 7 || volumes.isEmpty()) return batch;
		float[] vertices = batch.vertices();
		ArrayList<float[]> output = new ArrayList<>();
		int floats = 0;
		for (int offset = 0; offset < vertices.length; offset += 30) {
			float[] a = Arrays.copyOfRange(vertices, offset, offset + 10);
			float[] b = Arrays.copyOfRange(vertices, offset + 10, offset + 20);
			float[] c = Arrays.copyOfRange(vertices, offset + 20, offset + 30);
			int minX = (int) Math.floor(Math.min(a[0], Math.min(b[0], c[0])));
			int maxX = (int) Math.floor(Math.max(a[0], Math.max(b[0], c[0])));
			int minY = (int) Math.floor(Math.min(a[1], Math.min(b[1], c[1])));
			int maxY = (int) Math.floor(Math.max(a[1], Math.max(b[1], c[1])));
			float minZ = Math.min(a[2], Math.min(b[2], c[2]));
			float maxZ = Math.max(a[2], Math.max(b[2], c[2]));
			List<List<float[]>> polygons = new ArrayList<>();
			polygons.add(List.of(a, b, c));
			for (int y = minY; y <= maxY; y++) {
				for (int x = minX; x <= maxX; x++) {
					List<Volume> cellVolumes = volumes.get(new XY(x, y));
					if (cellVolumes == null) continue;
					for (Volume volume : cellVolumes) {
						// roof is the top plane's highest point over the cell, and comparing it
						// with the triangle's z range skips volumes the triangle cannot reach.
						float roof = volume.base + volume.top.base()
								+ Math.max(0f, volume.top.dx()) + Math.max(0f, volume.top.dy());
						if (maxZ < volume.bottom || minZ > roof) continue;
						List<List<float[]>> next = new ArrayList<>();
						for (List<float[]> polygon : polygons) clipAgainstPlanes(polygon, volume.planes(), next);
						// polygons holds the pieces outside every volume handled so far.
						polygons = next;
					}
				}
			}
			for (List<float[]> polygon : polygons) {
				// Surviving convex pieces are fanned from their first vertex back into triangles.
				for (int index = 1; index + 1 < polygon.size(); index++) {
					output.add(polygon.get(0));
					output.add(polygon.get(index));
					output.add(polygon.get(index + 1));
					floats += 30;
				}
			}
		}
		float[] clipped = new float[floats];
		int position = 0;
		for (float[] vertex : output) {
			System.arraycopy(vertex, 0, clipped, position, 10);
			position += 10;
		}
		return new Ground.Batch(batch.texture(), clipped, batch.layer(), batch.kind(), batch.tint());
	}

	// Keeps the parts of the polygon outside the volume, one slab per bounding plane
	private static void clipAgainstPlanes(List<float[]> polygon, float[][] planes,
			List<List<float[]>> output) {
		List<float[]> current = polygon;
		for (float[] plane : planes) {
			List<float[]> exterior = clipByPlane(current, plane, false);
			if (exterior.size() >= 3) output.add(exterior);
			current = clipByPlane(current, plane, true);
			// If the part still inside is degenerate, the pieces already emitted cover the whole
			// exterior; the part inside all six planes is dropped.
			if (current.size() < 3) return;
		}
	}

	private static List<float[]> clipByPlane(List<float[]> polygon, float[] plane, boolean inside) {
		List<float[]> result = new ArrayList<>();
		if (polygon.isEmpty()) return result;
		float[] previous = polygon.getLast();
		float previousDistance = planeDistance(previous, plane);
		boolean previousInside = inside ? previousDistance >= 0f : previousDistance < 0f;
		for (float[] current : polygon) {
			float distance = planeDistance(current, plane);
			boolean currentInside = inside ? distance >= 0f : distance < 0f;
			// Points on the plane count as inside. When the inside part is kept, no split is added
			// if either endpoint lies on the plane, because that vertex is already kept. For
			// distances 2 then -1 the split falls at 2/3, and all 10 floats are interpolated.
			if (previousInside != currentInside && (!inside || distance != 0f && previousDistance != 0f)) {
				float fraction = previousDistance / (previousDistance - distance);
				float[] split = new float[10];
				for (int i = 0; i < split.length; i++)
					split[i] = previous[i] + (current[i] - previous[i]) * fraction;
				result.add(split);
			}
			if (currentInside) result.add(current);
			previous = current;
			previousDistance = distance;
			previousInside = currentInside;
		}
		return result;
	}

	private static float planeDistance(float[] point, float[] plane) {
		return point[0] * plane[0] + point[1] * plane[1] + point[2] * plane[2] + plane[3];
	}

	private VegetationClip() {}
}
