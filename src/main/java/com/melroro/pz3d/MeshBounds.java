/*
 * Computes and caches axis-aligned bounds for vertex arrays, then tests them against a view
 * frustum with 0.01 padding on every side. `of` stores each result in a weak, identity-keyed
 * cache. `Parts` wraps a list of arrays and precomputes per-part bounds and a triangle total for
 * one stride. `parts`, `ofPart` and `triangles` use those precomputed values when given a matching
 * view, and fall back to `of` or a direct count otherwise. `prepare` fills the cache ahead of time
 * for sections that are not already matching views.
 */
package com.melroro.pz3d;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.WeakHashMap;

import org.joml.FrustumIntersection;

/** Cached axis-aligned bounds of vertex arrays, padded by a small epsilon for frustum culling. */
record MeshBounds(float x0, float y0, float z0, float x1, float y1, float z1) {
	/**
	 * The view is immutable after construction, and its bounds and triangle total are valid only
	 * for the stride it was built with.
	 */
	static final class Parts extends AbstractList<float[]> implements RandomAccess {
		private final List<float[]> parts;
		private final int stride;
		private final int trianglePartCount;
		private final MeshBounds[] bounds;

		private Parts(List<float[]> parts, int stride) {
			this.parts = List.copyOf(parts);
			this.stride = stride;
			bounds = new MeshBounds[this.parts.size()];
			int triangleCount = 0;
			for (int part = 0; part < this.parts.size(); part++) {
				var vertices = this.parts.get(part);
				// An empty part gets no bounds, so `ofPart` returns null for it on this view.
				if (vertices.length > 0)
					bounds[part] = MeshBounds.of(vertices, stride);
				// With stride 8, a 48-float part contributes 48 / 24 = 2 triangles; a partial
				// trailing triangle is dropped by the integer division.
				triangleCount += vertices.length / (stride * 3);
			}
			trianglePartCount = triangleCount;
		}

		@Override
		public int size() {
			return parts.size();
		}

		@Override
		public float[] get(int index) {
			return parts.get(index);
		}
	}

	static List<float[]> parts(List<float[]> parts, int stride) {
		if (parts.isEmpty())
			return List.of();
		// Reuse an existing Parts view when its stride matches.
		return parts instanceof Parts current && current.stride == stride ? current : new Parts(parts, stride);
	}

	/**
	 * The view's precomputed entry is used only when the stride matches; otherwise bounds come
	 * from `of` and its cache.
	 */
	static MeshBounds ofPart(List<float[]> parts, int index, int stride) {
		return parts instanceof Parts current && current.stride == stride
				? current.bounds[index]
				: MeshBounds.of(parts.get(index), stride);
	}

	static void prepare(List<float[]> parts, int stride) {
		for (var section : ChunkLists.sections(parts)) {
			if (section instanceof Parts current && current.stride == stride)
				continue;
			for (var vertices : section)
				if (vertices.length > 0)
					MeshBounds.of(vertices, stride);
		}
	}

	static int triangles(List<float[]> parts, int stride) {
		int total = 0;
		for (var section : ChunkLists.sections(parts))
			if (section instanceof Parts indexed && indexed.stride == stride)
				total += indexed.trianglePartCount;
			else
				for (var vertices : section)
					total += vertices.length / (stride * 3);
		return total;
	}

	/**
	 * The cache is keyed by array identity alone, with the stride not part of the key, and an
	 * entry disappears once its array is no longer reachable.
	 */
	private static final Map<float[], MeshBounds> cache
			= Collections.synchronizedMap(new WeakHashMap<>());

	static void remember(float[] vertices, MeshBounds bounds) {
		cache.put(vertices, bounds);
	}

	static MeshBounds of(float[] vertices, int stride) {
		var cached = cache.get(vertices);
		if (cached != null)
			return cached;
		// An empty array leaves minimums at +infinity and maximums at -infinity, and that result
		// is cached too.
		float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
		float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
		// Positions are read from the first three floats of each vertex, so the stride must be at
		// least 3.
		for (int i = 0; i < vertices.length; i += stride) {
			minX = Math.min(minX, vertices[i]);
			minY = Math.min(minY, vertices[i + 1]);
			minZ = Math.min(minZ, vertices[i + 2]);
			maxX = Math.max(maxX, vertices[i]);
			maxY = Math.max(maxY, vertices[i + 1]);
			maxZ = Math.max(maxZ, vertices[i + 2]);
		}
		var result = new MeshBounds(minX, minY, minZ, maxX, maxY, maxZ);
		cache.put(vertices, result);
		return result;
	}

	boolean visible(FrustumIntersection frustum) {
		return WorldWarp.visible(frustum, x0 - .01f, y0 - .01f, z0 - .01f,
				x1 + .01f, y1 + .01f, z1 + .01f);
	}

	int classify(FrustumIntersection frustum) {
		return WorldWarp.classify(frustum, x0 - .01f, y0 - .01f, z0 - .01f,
				x1 + .01f, y1 + .01f, z1 + .01f);
	}

	int classify(FrustumIntersection frustum, int activePlanes) {
		return WorldWarp.classify(frustum, x0 - .01f, y0 - .01f, z0 - .01f,
				x1 + .01f, y1 + .01f, z1 + .01f, activePlanes);
	}
}
