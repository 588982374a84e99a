/*
 * Collects utility poles and wires from tile sprites as Rod records and turns drawable rods into a
 * flat vertex array. capture consumes pole fixtures and pole tiles and stores each wire tile as a
 * marker rod whose negative side count encodes its map id. tile decodes such markers back into
 * UtilityMap tiles. Geometric rods share the same list, and mesh skips markers and writes nine
 * floats per vertex: position, normal and colour.
 */
package com.melroro.pz3d;

import java.util.List;

import org.joml.Vector3f;

import zombie.core.textures.Texture;

final class UtilityWires {
	/**
	 * A rod tapers from radius at its start to endRadius at its end. A negative radius flags a
	 * cable and a negative sides flags a marker, whose fields carry tile data rather than
	 * geometry.
	 */
	record Rod(float x0, float y0, float z0,
			float x1, float y1, float z1,
			float radius, int sides, float red, float green, float blue,
			boolean capped, float endRadius) {
		Rod(float x0, float y0, float z0, float x1, float y1, float z1,
				float radius, int sides, float red, float green, float blue,
				boolean capped) {
			this(x0, y0, z0, x1, y1, z1, radius, sides, red, green, blue, capped, Math.abs(radius));
		}

		Rod(float x0, float y0, float z0, float x1, float y1, float z1,
				float radius, int sides, float red, float green, float blue) {
			this(x0, y0, z0, x1, y1, z1, radius, sides, red, green, blue, false);
		}

		Rod(float x0, float y0, float z0, float x1, float y1, float z1) {
			// The shortest form makes a thin grey cable: radius -0.009 makes cable() true, while
			// mesh draws it with radius 0.009.
			this(x0, y0, z0, x1, y1, z1, -0.009f, 4, 0.075f, 0.078f, 0.08f);
		}

		boolean cable() { return radius < 0f; }
		boolean marker() { return sides < 0; }
	}

	static boolean isWire(String name) {
		if (name == null || !name.startsWith("appliances_com_01_")) return false;
		try {
			int id = Integer.parseInt(name.substring("appliances_com_01_".length()));
			return id >= 96 && id <= 135;
		} catch (NumberFormatException ignored) { return false; }
	}

	static boolean capture(List<Rod> rods, String name, Texture texture, float x, float y, float z) {
		// Returning true means the sprite is consumed, so pole fixtures and pole ids 88 to 95 stop
		// here even when no rod is added.
		if (PoleFixtures.matches(name) || addPoleMarker(rods, name, x, y, z)) return true;
		if (!isWire(name)) return false;
		int id = UtilityMap.id(name);
		// Wire tiles are stored as markers with sides encoded as -1000 - id
		if (id >= 0) rods.add(new Rod(x, y, z, 0f, 0f, 0f, 0f, -1000 - id, 0f, 0f, 0f));
		return true;
	}

	static UtilityMap.Tile tile(Rod rod) {
		if (!rod.marker()) return null;
		// Wire markers from capture have sides of -1000 or below, and pole markers from
		// addPoleMarker have -90 to -93, so this threshold tells them apart; id 5 is stored as
		// -1005 and decoded as -1000 - (-1005) = 5.
		if (rod.sides <= -1000)
			return new UtilityMap.Tile(Math.round(rod.x0), Math.round(rod.y0),
					Math.round(rod.z0 / 2.44949f), -1000 - rod.sides);
		// poleMarker placed the point at the tile centre and 7/12 of a level up, so flooring x and
		// y and subtracting 7/12 before rounding recovers its tile.
		return new UtilityMap.Tile((int) Math.floor(rod.x0), (int) Math.floor(rod.y0),
				Math.round(rod.z0 / 2.44949f - 7f / 12f), -rod.sides);
	}

	static Rod poleMarker(UtilityMap.Tile tile) {
		int id = tile.id();
		float dx = id == 92 ? 0f : id == 93 ? 1f : 0.70710677f;
		float dy = id == 92 ? 1f : id == 93 ? 0f : id == 90 ? -0.70710677f : 0.70710677f;
		return new Rod(tile.x() + 0.5f, tile.y() + 0.5f,
				(tile.z() + 7f / 12f) * 2.44949f, dx, dy, 0f, 0f, -id, 0f, 0f, 0f);
	}

	static float[] mesh(List<Rod> rods) {
		int floats = 0;
		// Each side is two triangles (6 vertices), and capping adds sides-2 fan triangles at each
		// end; a capped square rod needs (24+12)*9 = 324 floats.
		for (Rod rod : rods) if (!rod.marker()) floats += (rod.sides * 6 + (rod.capped ? (rod.sides - 2) * 6 : 0)) * 9;
		float[] verts = new float[floats];
		int pos = 0;
		for (Rod rod : rods) {
			if (rod.marker()) continue;
			Vector3f start = new Vector3f(rod.x0, rod.y0, rod.z0);
			Vector3f end = new Vector3f(rod.x1, rod.y1, rod.z1);
			Vector3f axis = new Vector3f(end).sub(start).normalize();
			float startRadius = Math.abs(rod.radius), taper = (startRadius - rod.endRadius) / start.distance(end);
			// side and up span the plane across the axis at length startRadius; the helper
			// switches to Y for near-vertical axes so the cross product cannot collapse.
			Vector3f side = new Vector3f(axis).cross(Math.abs(axis.z) > 0.95f
							? new Vector3f(0f, 1f, 0f) : new Vector3f(0f, 0f, 1f))
					.normalize(startRadius);
			Vector3f up = new Vector3f(axis).cross(side).normalize(startRadius);
			for (int i = 0; i < rod.sides; i++) {
				// Capped square rods turn 45 degrees into a diamond and use one flat normal per
				// face instead of radial normals.
				float diamond = rod.capped && rod.sides == 4 ? (float) Math.PI / 4f : 0f;
				float a = i * 2 * (float) Math.PI / rod.sides + diamond;
				float b = (i + 1) * 2 * (float) Math.PI / rod.sides + diamond;
				Vector3f pa = new Vector3f(side).mul((float) Math.cos(a)).fma((float) Math.sin(a), up);
				Vector3f pb = new Vector3f(side).mul((float) Math.cos(b)).fma((float) Math.sin(b), up);
				Vector3f[] points = {start, end, end, start, start, end};
				Vector3f[] normals = {pa, pb, pa, pa, pb, pb};
				for (int vertex = 0; vertex < 6; vertex++) {
					float normalScale = points[vertex] == end ? rod.endRadius / startRadius : 1f;
					Vector3f point = new Vector3f(points[vertex]).fma(normalScale, normals[vertex]);
					Vector3f normal = rod.capped && rod.sides == 4
							? new Vector3f(pa).add(pb).normalize() : new Vector3f(normals[vertex]).normalize();
					// taper is radius lost per unit length, so normals of a narrowing rod tilt
					// along the axis.
					if (taper != 0f) normal.fma(taper, axis).normalize();
					for (float value : new float[]{point.x, point.y, point.z, normal.x, normal.y, normal.z,
							rod.red, rod.green, rod.cable() ? -startRadius : rod.blue}) verts[pos++] = value;
				}
			}
			if (!rod.capped()) continue;
			for (int end2 = 0; end2 < 2; end2++) {
				for (int i = 1; i < rod.sides - 1; i++) {
					float capScale = end2 == 0 ? 1f : rod.endRadius / startRadius;
					// Both caps fan from corner 0, and the corner order is reversed between the
					// two ends so each cap faces the way its normal points.
					int[] corners = end2 == 0 ? new int[]{0, i + 1, i} : new int[]{0, i, i + 1};
					float diamond = rod.sides == 4 ? (float) Math.PI / 4f : 0f;
					for (int corner : corners) {
						float angle = corner * 2 * (float) Math.PI / rod.sides + diamond;
						Vector3f point = new Vector3f(end2 == 0 ? start : end)
								.fma(capScale * (float) Math.cos(angle), side)
								.fma(capScale * (float) Math.sin(angle), up);
						Vector3f normal = new Vector3f(axis).mul(end2 == 0 ? -1 : 1);
						for (float value : new float[]{point.x, point.y, point.z, normal.x, normal.y, normal.z,
								rod.red, rod.green, rod.blue}) verts[pos++] = value;
					}
				}
			}
		}
		return verts;
	}

	static void rod(List<Rod> rods, float x0, float y0, float z0, float x1, float y1, float z1,
			float radius, int sides, float red, float green, float blue) {
		// Rods added here always have a nonzero length for mesh to normalise and divide by.
		if (Math.abs(x1 - x0) + Math.abs(y1 - y0) + Math.abs(z1 - z0) > 0.00001f)
			rods.add(new Rod(x0, y0, z0, x1, y1, z1, radius, sides, red, green, blue));
	}

	private static boolean addPoleMarker(List<Rod> rods, String name, float x, float y, float z) {
		if (name == null || !name.startsWith("appliances_com_01_")) return false;
		int id;
		try { id = Integer.parseInt(name.substring("appliances_com_01_".length())); }
		catch (NumberFormatException ignored) { return false; }
		if (id < 88 || id > 95) return false;
		if (id >= 90 && id <= 93)
			rods.add(poleMarker(new UtilityMap.Tile((int) Math.floor(x), (int) Math.floor(y),
				Math.round(z / 2.44949f), id)));
		return true;
	}

	private UtilityWires() {}
}
