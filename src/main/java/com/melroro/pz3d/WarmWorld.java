package com.melroro.pz3d;

/** Shared rules for keeping neighbouring areas loaded. */
final class WarmWorld {
	/** Grace period, in nanoseconds. */
	static final long GRACE = 10_000_000_000L;
	/** Interval between streaming decisions, in nanoseconds. */
	static final long INTERVAL = 100_000_000L;

	/** Four-by-four block of stream keys starting one cell before a position. */
	record Area(int x, int y) {
		/**
		 * Both bounds are half-open, so exactly 4 keys per axis match.
		 */
		boolean contains(WorldStream.Key key) {
			return key.x() >= x && key.x() < x + 4 &&
				key.y() >= y && key.y() < y + 4;
		}
	}

	static Area area(float x, float y) {
		// Cells are 8 units wide, and floorDiv rounds negatives down. For example, x=20 gives cell
		// 2 and area 1..4, and x=-1 gives area -2.
		return new Area(Math.floorDiv((int)Math.floor(x), 8) - 1,
			Math.floorDiv((int)Math.floor(y), 8) - 1);
	}

	/** True while at least 128 MiB of heap remain available. */
	static boolean memoryAvailable() {
		Runtime runtime = Runtime.getRuntime();
		// Headroom is the maximum heap minus the heap in use. 128L << 20 is 134,217,728 bytes.
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()) >= 128L << 20;
	}

	private WarmWorld() {}
}
