/*
 * Fits a sloped wall face to a texture's opaque pixels. The face is a baseline from x0 to x1 plus
 * a vertical height, and fitting starts from a native face computed from the texture's original
 * size. The fitting code scans only one half of the image: the right half for north, the left half
 * otherwise. When too few columns qualify, it keeps the native face. Results are cached per
 * texture identity and wall side, so reset or invalidate must run when pixels change.
 */
package com.melroro.pz3d;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import zombie.core.textures.Texture;

/** Wall face fitted from its sprite, tile or model pixels. */
record WallSurface(float x0, float x1, float bottom0, float bottom1, float height) {
	@FunctionalInterface
	private interface Pixel { boolean test(int x, int y); }

	/** Selects the wall side and minimum opaque pixels per column. */
	private record Outline(boolean north, int minimumPixels) {}

	/**
	 * Keyed by Texture identity, and entries stay until reset or invalidate removes them.
	 */
	private static final Map<Texture, Map<Boolean, WallSurface>> fitted = new IdentityHashMap<>();
	private static final Map<Texture, Map<Outline, WallSurface>> silhouettes = new IdentityHashMap<>();

	float px(float t) { return x0 + (x1 - x0) * t; }
	/**
	 * t runs from 0 at x0 to 1 at x1, and lift 1 rises by the full height because screen y grows
	 * downward.
	 */
	float py(float t, float lift) { return bottom0 + (bottom1 - bottom0) * t - height * lift; }

	/**
	 * The new face keeps the sub-span t0..t1, sits at lift0, and is (lift1 - lift0) of the height
	 * tall.
	 */
	WallSurface crop(float t0, float t1, float lift0, float lift1) {
		return new WallSurface(px(t0), px(t1), py(t0, lift0), py(t1, lift0), height * (lift1 - lift0));
	}

	/** Builds a native face before sprite pixels refine or replace it. */
	static WallSurface nativeFace(Texture texture, boolean north, boolean offset) {
		float width = texture.getWidthOrig();
		float height = texture.getHeightOrig();
		// With width 128, height 256, north and no offset, the face runs from x 64 to 128 with
		// bottom 192 to 224 and height 192. An offset moves x by half a width, left for north and
		// right otherwise, and lowers the bottom by a quarter width.
		float shift = offset ? (north ? -width / 2f : width / 2f) : 0f;
		return new WallSurface(
			width / 2f + shift,
			(north ? width : 0f) + shift,
			height - width / 2f + (offset ? width / 4f : 0f),
			height - width / 4f + (offset ? width / 4f : 0f),
			192f * width / 128f);
	}

	static WallSurface fitted(Texture texture, boolean north) {
		if(texture == null) return null;
		return fitted.computeIfAbsent(texture, ignored -> new HashMap<>()).computeIfAbsent(
			north, ignored -> fit(texture, north));
	}

	static void reset() {
		fitted.clear();
		silhouettes.clear();
	}

	static void invalidate(Texture texture) {
		fitted.remove(texture);
		silhouettes.remove(texture);
	}

	/** Returns the span of columns with at least three opaque pixels on one wall side. */
	static WallSurface silhouette(Texture texture, boolean north) { return silhouette(texture, north, 3); }

	/** Like silhouette, but wide textures require more opaque pixels per column. */
	static WallSurface gable(Texture texture, boolean north) {
		// A 128-pixel-wide texture needs 8 opaque pixels per column, while anything narrower than
		// 48 keeps the minimum of 3.
		return silhouette(texture, north, Math.max(3, texture.getWidthOrig() / 16));
	}

	private static WallSurface silhouette(Texture texture, boolean north, int minimumPixels) {
		return silhouettes.computeIfAbsent(texture, ignored -> new HashMap<>())
			.computeIfAbsent(new Outline(north, minimumPixels), outline -> {
				WallSurface face = nativeFace(texture, north, false);
				int width = texture.getWidthOrig();
				int start = -1;
				int end = -1;
				for(int x = north ? width / 2 : 0; x < (north ? width : width / 2); ++x) {
					int pixels = 0;
					// y walks the trimmed rows, and adding the vertical offset maps them into the
					// original-size coordinates that opaque expects.
					for(int y = 0; y < texture.getHeight(); ++y)
						if(opaque(texture, x + .5f, y + texture.getOffsetY() + .5f)) ++pixels;
					if(pixels >= minimumPixels) {
						if(start < 0) start = x;
						end = x;
					}
				}
				// With no qualifying column, or a span under a fifth of the width, the native face
				// is kept.
				if(start < 0 || end - start < width * .20f) return face;
				float near = (north ? start : end) + .5f;
				float far = (north ? end : start) + .5f;
				// u0 and u1 place the found columns on the native baseline, so the new face keeps
				// its slope, raised half a pixel.
				float u0 = (near - face.x0()) / (face.x1() - face.x0());
				float u1 = (far - face.x0()) / (face.x1() - face.x0());
				return new WallSurface(near, far, face.py(u0, 0f) - .5f, face.py(u1, 0f) - .5f, face.height());
			});
	}

	/** Fits the face to the sprite's opaque pixels. */
	private static WallSurface fit(Texture texture, boolean north) {
		WallSurface face = nativeFace(texture, north, false);
		return fit(texture.getWidthOrig(), texture.getHeightOrig(), north, face,
			(x, y) -> opaque(texture, x + .5f, y + .5f));
	}

	static WallSurface prepared(Ground.Material material, ModelAsset.Raster raster, boolean north) {
		int width = (int) material.getWidthOrig();
		int height = (int) material.getHeightOrig();
		WallSurface face = new WallSurface(width / 2f, north ? width : 0f, height - width / 2f,
			height - width / 4f, 192f * width / 128f);
		return fit(width, height, north, face, (x, y) -> {
			// The material offset shifts into raster pixels, and a pixel counts when it is in
			// bounds and its alpha byte (index 3 of each 4) is at least 128.
			int rx = (int) Math.floor(x + .5f - material.getOffsetX());
			int ry = (int) Math.floor(y + .5f - material.getOffsetY());
			return rx >= 0 && ry >= 0 && rx < raster.width() && ry < raster.height() &&
				(raster.rgba()[(ry * raster.width() + rx) * 4 + 3] & 0xff) >= 128;
		});
	}

	/**
	 * Records the topmost (low) and bottommost (high) opaque row of each scanned column, and a
	 * column qualifies when that extent exceeds 40% of the height.
	 */
	private static WallSurface fit(int width, int height, boolean north, WallSurface fallback, Pixel pixel) {
		int start = -1;
		int end = -1;
		int[] low = new int[width];
		int[] high = new int[width];
		Arrays.fill(low, height);
		Arrays.fill(high, -1);
		for(int x = north ? width / 2 : 0; x < (north ? width : width / 2); ++x) {
			for(int y = 0; y < height; ++y) if(pixel.test(x, y)) {
				low[x] = Math.min(low[x], y);
				high[x] = y;
			}
			if(high[x] - low[x] > height * .40f) {
				if(start < 0) start = x;
				end = x;
			}
		}
		if(start < 0 || end - start < width * .20f) return fallback;
		// left is the column nearer x0: the start for north, the end otherwise, because the south
		// face runs from the middle toward x = 0.
		int left = north ? start : end;
		int right = north ? end : start;
		float tl = (left + .5f - fallback.x0()) / (fallback.x1() - fallback.x0());
		float tr = (right + .5f - fallback.x0()) / (fallback.x1() - fallback.x0());
		float leftBase = fallback.py(tl, 0f);
		float rightBase = fallback.py(tr, 0f);
		// upper is the smallest downward shift that keeps the full-height face's top at or below
		// every column's topmost pixel, and lower is the largest shift that keeps its bottom above
		// every bottommost pixel.
		float upper = Float.NEGATIVE_INFINITY;
		float lower = Float.POSITIVE_INFINITY;
		for(int x = start; x <= end; ++x) {
			float t = (x + .5f - fallback.x0()) / (fallback.x1() - fallback.x0());
			float base = fallback.py(t, 0f);
			upper = Math.max(upper, low[x] + .5f - base + fallback.height());
			lower = Math.min(lower, high[x] - .5f - base);
		}
		// When such a shift exists, the face moves by the middle of that range and keeps the
		// native height.
		if(upper <= lower) {
			float center = (upper + lower) * .5f;
			return new WallSurface(left + .5f, right + .5f, leftBase + center, rightBase + center, fallback.height());
		}

		// Otherwise the bottom follows the lowest pixels of the two edge columns, and the height
		// is the shorter edge extent less one.
		int bodyLow = Math.min(high[left] - low[left], high[right] - low[right]) - 1;
		return new WallSurface(left + .5f, right + .5f, high[left] - .5f, high[right] - .5f, bodyLow);
	}

	static boolean opaque(Texture texture, float x, float y) {
		int ix = (int) Math.floor(x - texture.getOffsetX());
		int iy = (int) Math.floor(y - texture.getOffsetY());
		// Coordinates are in original-size space, and points outside the trimmed image count as
		// transparent.
		if(ix < 0 || iy < 0 || ix >= texture.getWidth() || iy >= texture.getHeight()) return false;
		return SurfacePixels.opaque(texture, ix, iy);
	}
}
