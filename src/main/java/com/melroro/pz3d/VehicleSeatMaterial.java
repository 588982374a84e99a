/*
 * Classifies texture pixels by a fixed colour palette, treating a match within 5 in every channel
 * as exterior. The Mask record wraps RGBA pixel data and answers three questions: which zone
 * (palette entries 6 to 11) a UV point lies in, whether a UV triangle is mostly exterior, and
 * where mesh triangles cross zone regions. For that last question it first merges rows of
 * same-zone pixels into rectangles, then clips each triangle to each rectangle in UV space and
 * keeps the 3D positions of the pieces.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class VehicleSeatMaterial {
	// Reference colours; a pixel within 5 of one of them in every channel counts as exterior.
	private static final int[][] palette = {
			{255,0,0}, {0,255,0}, {0,255,255}, {255,255,0}, {255,0,255}, {0,0,255}, {0,128,128},
			{128,128,0}, {128,0,128}, {0,0,128}, {128,0,0}, {0,128,0}, {0,191,191}, {191,191,0},
			{191,0,191}, {0,0,191}, {64,0,0}, {191,0,0}, {0,191,0}, {0,64,0}, {128,64,0},
			{128,191,0}, {191,191,191}, {64,64,64}, {255,0,128}, {0,255,128}
	};

	/**
	 * Palette entries are checked in order and the first match returns true; any colour more than
	 * 5 away in some channel from every entry is not exterior.
	 */
	static boolean exterior(final int red, final int green, final int blue) {
		for (final int[] colour : palette)
			if (Math.abs(red - colour[0]) <= 5 && Math.abs(green - colour[1]) <= 5 && Math.abs(blue - colour[2]) <= 5)
				return true;
		return false;
	}

	/**
	 * pixels holds width times height RGBA texels, four bytes each, row by row; the alpha byte is
	 * not read.
	 */
	record Mask(int width, int height, byte[] pixels) {
		// Returns the palette index 6..11 matching the pixel at (u, v), or -1.
		int zone(final float u, final float v) {
			if (!Float.isFinite(u) || !Float.isFinite(v)) return -1;
			// UV values outside 0..1 are clamped to the edge texel, and the byte index is four
			// times the texel index.
			final int x = Math.clamp((int) (u * width), 0, width - 1),
					y = Math.clamp((int) (v * height), 0, height - 1), i = (y * width + x) * 4;
			for (int zone = 6; zone <= 11; zone++) {
				final int[] colour = palette[zone];
				if (Math.abs((pixels[i] & 255) - colour[0]) <= 5
						&& Math.abs((pixels[i + 1] & 255) - colour[1]) <= 5
						&& Math.abs((pixels[i + 2] & 255) - colour[2]) <= 5) return zone;
			}
			return -1;
		}

		/**
		 * Covers texel columns x0 up to but not including x1, and rows y0 up to but not including
		 * y1; y1 grows while each following row has the same run.
		 */
		private static final class Rect {
			final int zone, x0, x1, y0; int y1;
			Rect(final int zone, final int x0, final int x1, final int y0) {
				this.zone = zone; this.x0 = x0; this.x1 = x1; this.y0 = y0; this.y1 = y0 + 1;
			}
		}

		// Clips each triangle against the texel rectangles of zones 6..11 and returns
		// records of ten floats: the zone followed by three positions.
		float[] portals(final float[] triangles, final float[] uv) {
			final List<Rect> rectangles = new ArrayList<>();
			Map<Long, Rect> previous = new HashMap<>();
			// A run continues an open rectangle only if the row just above had a run with the same
			// zone, start and end; any other overlap starts a new rectangle.
			for (int y = 0; y < height; y++) {
				final Map<Long, Rect> current = new HashMap<>();
				int x = 0;
				while (x < width) {
					// Each texel is sampled at its centre, so the zone lookup maps back to exactly
					// that texel.
					final int zone = zone((x + .5F) / width, (y + .5F) / height), start = x++;
					while (x < width && zone((x + .5F) / width, (y + .5F) / height) == zone) x++;
					if (zone < 0) continue;
					// The key packs zone, start and end into separate bit fields, so zone 7, start
					// 3, end 9 becomes (7<<40)|(3<<20)|9; the fields stay separate only while the
					// width is below 2^20.
					final long key = ((long) zone << 40) | ((long) start << 20) | x;
					final Rect candidate = previous.get(key);
					final Rect rectangle = candidate != null ? candidate : new Rect(zone, start, x, y);
					if (candidate == null) rectangles.add(rectangle);
					rectangle.y1 = y + 1;
					current.put(key, rectangle);
				}
				previous = current;
			}
			final List<float[]> portals = new ArrayList<>(); int values = 0;
			// The input triangles take ten floats each, and the first float is skipped, so
			// positions are at offsets 1..9. The UVs take six floats per triangle.
			for (int i = 0, j = 0; i < triangles.length; i += 10, j += 6) {
				final float minimumU = Math.min(uv[j], Math.min(uv[j + 2], uv[j + 4])),
						maximumU = Math.max(uv[j], Math.max(uv[j + 2], uv[j + 4])),
						minimumV = Math.min(uv[j + 1], Math.min(uv[j + 3], uv[j + 5])),
						maximumV = Math.max(uv[j + 1], Math.max(uv[j + 3], uv[j + 5]));
				for (final Rect rectangle : rectangles) {
					final float rx0 = (float) rectangle.x0 / width, rx1 = (float) rectangle.x1 / width,
							ry0 = (float) rectangle.y0 / height, ry1 = (float) rectangle.y1 / height;
					// A cheap UV bounding-box test rejects rectangles the triangle cannot overlap
					// before any clipping is done.
					if (maximumU < rx0 || minimumU > rx1 || maximumV < ry0 || minimumV > ry1) continue;
					final List<float[]> polygon = new ArrayList<>();
					for (int vertex = 0; vertex < 3; vertex++)
						polygon.add(new float[] {triangles[i + 1 + vertex * 3], triangles[i + 2 + vertex * 3],
								triangles[i + 3 + vertex * 3], uv[j + vertex * 2], uv[j + vertex * 2 + 1]});
					// Components 3 and 4 are u and v, so the polygon is cut by the rectangle's
					// left, right, top and bottom edges in turn.
					final List<float[]> clipped = clip(clip(clip(clip(polygon, 3, rx0, true), 3, rx1, false), 4, ry0, true),
							4, ry1, false);
					// The clipped convex polygon is split into a fan from its first vertex, so a
					// pentagon produces three triangles.
					for (int vertex = 1; clipped.size() >= 3 && vertex + 1 < clipped.size(); vertex++) {
						final float[] a = clipped.getFirst(), b = clipped.get(vertex), c = clipped.get(vertex + 1);
						final float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2],
								vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2],
								x = uy * vz - uz * vy, y = uz * vx - ux * vz, z = ux * vy - uy * vx;
						// Skip degenerate triangles.
						if (x * x + y * y + z * z < 1e-14F) continue;
						portals.add(new float[] {rectangle.zone, a[0], a[1], a[2], b[0], b[1], b[2], c[0], c[1], c[2]});
						values += 10;
					}
				}
			}
			final float[] output = new float[values]; int position = 0;
			for (final float[] portal : portals) { System.arraycopy(portal, 0, output, position, 10); position += 10; }
			return output;
		}

		// Clips a polygon of (x, y, z, u, v) vertices against one bound on the given component;
		// lower keeps values at or above the bound, otherwise at or below it.
		private static List<float[]> clip(final List<float[]> input, final int component, final float bound,
				final boolean lower) {
			// Vertices on the bound count as inside; the last vertex is used as the starting
			// previous vertex so the closing edge is tested too.
			final List<float[]> output = new ArrayList<>(); if (input.isEmpty()) return output;
			float[] previous = input.getLast();
			float previousDistance = (previous[component] - bound) * (lower ? 1 : -1);
			for (final float[] current : input) {
				final float distance = (current[component] - bound) * (lower ? 1 : -1);
				if (previousDistance >= 0 != distance >= 0) {
					// This is the fraction along the edge where the distance reaches zero: a
					// previous distance of 2 and a current one of -1 give 2/3. All five
					// components, including UV, are interpolated.
					final float factor = previousDistance / (previousDistance - distance);
					final float[] point = new float[5];
					for (int i = 0; i < point.length; i++)
						point[i] = previous[i] + factor * (current[i] - previous[i]);
					output.add(point);
				}
				if (distance >= 0) output.add(current);
				previous = current; previousDistance = distance;
			}
			return output;
		}

		/**
		 * UV mapping and clamping work the same way as in zone.
		 */
		private boolean exteriorAt(final float u, final float v) {
			if (!Float.isFinite(u) || !Float.isFinite(v)) return false;
			final int x = Math.clamp((int) (u * width), 0, width - 1), y = Math.clamp((int) (v * height), 0, height - 1),
					i = (y * width + x) * 4;
			return VehicleSeatMaterial.exterior(pixels[i] & 255, pixels[i + 1] & 255, pixels[i + 2] & 255);
		}

		/**
		 * Samples the centroid and three points weighted 0.6 toward each vertex; the triangle
		 * counts as exterior when at least two of these four samples are exterior.
		 */
		boolean exterior(final float u0, final float v0, final float u1, final float v1, final float u2, final float v2) {
			int count = 0;
			if (exteriorAt((u0 + u1 + u2) / 3, (v0 + v1 + v2) / 3)) count++;
			if (exteriorAt(.60F * u0 + .20F * u1 + .20F * u2, .60F * v0 + .20F * v1 + .20F * v2)) count++;
			if (exteriorAt(.20F * u0 + .60F * u1 + .20F * u2, .20F * v0 + .60F * v1 + .20F * v2)) count++;
			if (exteriorAt(.20F * u0 + .20F * u1 + .60F * u2, .20F * v0 + .20F * v1 + .60F * v2)) count++;
			return count >= 2;
		}
	}

	private VehicleSeatMaterial() {}
}
