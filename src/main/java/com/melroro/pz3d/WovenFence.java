/*
 * Builds chain-link fence geometry from fencing_01 sprite ids. panel lays two sets of diagonal
 * wires as rods along one tile edge. standalone turns post tiles into a wooden box or a rod, and
 * post makes the vertical rod that both panel and standalone use. id extracts the numeric suffix
 * that every other check keys on.
 */
package com.melroro.pz3d;

import java.util.List;

import zombie.iso.IsoObject;

/**
 * Procedural chain-link sheets and posts for the fencing_01 sprites.
 */
final class WovenFence {
	/**
	 * The id is the number after the 11-character prefix; null, any other prefix or a non-numeric
	 * suffix gives -1.
	 */
	static int id(String spriteName) {
		if (spriteName == null || !spriteName.startsWith("fencing_01_"))
			return -1;
		try {
			return Integer.parseInt(spriteName.substring(11));
		} catch (NumberFormatException ignored) {
			return -1;
		}
	}

	static boolean chain(String spriteName) {
		int id = id(spriteName);
		return id >= 24 && id <= 29 || id >= 56 && id <= 61;
	}

	static boolean postTile(int id) {
		return switch (id) {
			case 3, 7, 13, 19, 29, 37, 43, 53, 61, 69, 74, 107, 123 -> true;
			default -> false;
		};
	}

	static boolean panel(List<UtilityWires.Rod> rods, String spriteName,
	                     float x, float y, float z, boolean xEdge) {
		int id = id(spriteName);
		if (!chain(spriteName)) return false;
		// Sprites below id 32 are low 1.15 m fences, the rest a full story.
		float height = id < 32 ? 1.15f : 2.44949f;
		float inset = .035f, segments = 8;
		float bottom = inset, top = height - .04f, lift = 1.2f;
		// Each side gives one diagonal direction. cycle spaces parallel wires .3 m apart
		// vertically, from -1.5 m to 4.2 m, which is enough to cross a full-story sheet when each
		// wire climbs 1.2 m.
		for (int side : new int[]{-1, 1})
			for (int cycle = -5; cycle <= 14; cycle++) {
				float o = cycle * .3f;
				// a..b is the part of t in [0,1] where the wire height o + side × lift × t stays
				// between bottom and top. For a low fence, cycle 0 and side 1 give a ≈ .029 and b
				// ≈ .925.
				float a = Math.max(0, Math.min((bottom - o) / (side * lift),
						(top - o) / (side * lift)));
				float b = Math.min(1, Math.max((bottom - o) / (side * lift),
						(top - o) / (side * lift)));
				if (b - a < .001f) continue;
				// Each wire is split at multiples of 1/8 in t, so the cosine wave flips sign from
				// one grid point to the next; the next <= t guard ensures t always advances.
				for (float t = a; t < b - 1e-5f;) {
					float grid = (float) Math.floor(t * segments + 1e-4f);
					float next = Math.min(b, (grid + 1f) / segments);
					if (next <= t) next = b;
					// A small cross wave keeps the link sheet visibly woven.
					float wa = side * .006f * (float) Math.cos(
							t * segments * Math.PI);
					float wb = side * .006f * (float) Math.cos(
							next * segments * Math.PI);
					float wire = .0045f;
					// t runs along the edge axis, and the wave offsets the wire across it.
					UtilityWires.rod(rods, x + (xEdge ? t : wa),
							y + (xEdge ? wa : t), z + o + lift * side * t,
							x + (xEdge ? next : wb),
							y + (xEdge ? wb : next), z + o + lift * side * next,
							wire, 4, .32f, .34f, .35f);
					t = next;
				}
			}
		// Only these panel ids get a post at the tile corner; the same pattern repeats 32 ids
		// apart between the low and the tall sprites.
		if (id == 24 || id == 27 || id == 28 || id == 56 || id == 59
				|| id == 60)
			post(rods, x, y, z, height, true);
		return true;
	}

	static boolean standalone(List<UtilityWires.Rod> rods,
	                          List<Geometry.Box> boxes, IsoObject object,
	                          float x, float y, float z) {
		int id = id(object.getSprite() == null ? null
				: object.getSprite().getName());
		// A tile counts as a post if postTile accepts its id or its CustomName property is Fence
		// Post.
		if (id < 0 || object.getProperties() == null || !postTile(id)
				&& !"Fence Post".equals(object.getProperties()
				.get("CustomName"))) return false;
		float h = id <= 7 || id >= 16 && id <= 37 || id >= 72 && id <= 79
				|| id == 107 || id == 123 ? 1.15f : 2.44949f;
		String material = object.getProperties().get("Material");
		// Wood posts become a box .096 m square; any other material becomes a rod, drawn as metal
		// only for MetalWire and MetalBars.
		if ("Wood".equals(material))
			boxes.add(new Geometry.Box(x - .048f, y - .048f, z,
					x + .048f, y + .048f, z + h, .42f, .33f, .23f, false));
		else post(rods, x, y, z, h, "MetalWire".equals(material)
				|| "MetalBars".equals(material));
		return true;
	}

	static void post(List<UtilityWires.Rod> rods, float x, float y, float z,
	                 float height, boolean metal) {
		UtilityWires.rod(rods, x, y, z, x, y, z + height,
				metal ? .035f : .06f, 8, metal ? .38f : .55f,
				metal ? .40f : .53f, metal ? .41f : .48f);
	}

	private WovenFence() {
	}
}
