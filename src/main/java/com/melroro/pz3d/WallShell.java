/*
 * Operates on lists of Geometry.Box: merge joins thin collinear boxes that touch or overlap, first
 * along x and then along y, and closeCorners adds small columns where a north wall end meets a
 * west wall end. Boxes with a negative red channel pass through both untouched, as do boxes with a
 * boundary in merge. Both return new lists and leave the input list unchanged.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** Pure transforms over wall shell boxes. */
final class WallShell {
	/**
	 * Boxes merge only when cross-axis extent, heights, color, solid and bullet flags are all
	 * exactly equal as floats.
	 */
	private record Key(float start, float end, float z0, float z1, float red,
			float green, float blue, boolean solid, boolean bullet) {}
	private record Joint(float x, float y, float base) {}
	private record End(Geometry.Box box, boolean start) {}

	static List<Geometry.Box> merge(List<Geometry.Box> boxes) {
		// A run merged along x stays eligible for the y pass if it is thin on that axis.
		return mergeRuns(mergeRuns(boxes, true), false);
	}

	/** Adds a corner column where a north wall end meets a west wall end. */
	static List<Geometry.Box> closeCorners(List<Geometry.Box> boxes) {
		var ends = new HashMap<Joint, List<End>>();
		for (var box : boxes) {
			var boundary = box.boundary();
			// Only boundary boxes 0.12 thick across the wall, within 0.001, count as wall pieces.
			if (boundary == null || box.r() < 0f
					|| Math.abs((boundary.north() ? box.y1() - box.y0() : box.x1() - box.x0())
					- 0.12f) > 0.001f) continue;
			float start = boundary.north() ? box.x0() : box.y0();
			float end = boundary.north() ? box.x1() : box.y1();
			float line = boundary.north() ? boundary.x() : boundary.y();
			for (boolean first : new boolean[] {true, false}) {
				float point = first ? start : end;
				// A start counts only on the boundary line and an end only one unit past it; for a
				// north wall with boundary x 5, a box from 5.0 to 6.0 registers ends at 5 and 6.
				if (Math.abs(point - line - (first ? 0 : 1)) > 0.001f) continue;
				var key = new Joint(boundary.north() ? point : boundary.x(),
						boundary.north() ? boundary.y() : point, boundary.z());
				ends.computeIfAbsent(key, _ -> new ArrayList<>()).add(new End(box, first));
			}
		}

		var output = new ArrayList<>(boxes);
		// Pair north ends with west ends at each joint.
		for (var entry : ends.entrySet()) {
			for (var along : entry.getValue()) {
				if (!along.box.boundary().north()) continue;
				for (var across : entry.getValue()) {
					if (across.box.boundary().north()) continue;
					var key = entry.getKey();
					// The column spans only the height both walls share; disjoint heights add
					// nothing.
					float z0 = Math.max(along.box.z0(), across.box.z0());
					float z1 = Math.min(along.box.z1(), across.box.z1());
					if (z1 <= z0) continue;
					// On each axis a start end puts the 0.06 column just before the joint and a
					// finishing end just after it.
					float cx = key.x + (along.start ? -0.06f : 0);
					float cy = key.y + (across.start ? -0.06f : 0);
					boolean exact = false;
					// The column's center is tested against every end box at this joint; new
					// columns take the north wall's color and boundary and are neither solid nor
					// bullet-stopping.
					for (var other : entry.getValue()) {
						var box = other.box;
						if (box.x0() <= cx + 0.03f
								&& box.x1() >= cx + 0.03f
								&& box.y0() <= cy + 0.03f
								&& box.y1() >= cy + 0.03f
								&& box.z0() <= z0 && box.z1() >= z1) { exact = true; break; }
					}
					// Add a column unless an end box already covers the corner.
					if (!exact) output.add(new Geometry.Box(cx, cy, z0, cx + 0.06f,
							cy + 0.06f, z1, along.box.r(), along.box.g(),
							along.box.b(), false, false).boundary(along.box.boundary()));
				}
			}
		}
		return output;
	}

	private static List<Geometry.Box> mergeRuns(List<Geometry.Box> boxes, boolean xAxis) {
		var output = new ArrayList<Geometry.Box>();
		var bins = new LinkedHashMap<Key, List<Geometry.Box>>();
		for (var box : boxes) {
			// A box is a run piece when its extent across the run axis is at most 0.16.
			boolean runExtent = !((xAxis ? box.y1() - box.y0() : box.x1() - box.x0()) > 0.16f);
			// Only thin boxes with a non-negative red channel and no boundary are merged.
			if (!runExtent || box.r() < 0f || box.boundary() != null) {
				output.add(box);
				continue;
			}
			var key = new Key(xAxis ? box.y0() : box.x0(),
					xAxis ? box.y1() : box.x1(), box.z0(), box.z1(), box.r(), box.g(),
					box.b(), box.solid(), box.stopsBullet());
			bins.computeIfAbsent(key, _ -> new ArrayList<>()).add(box);
		}
		for (var bin : bins.values()) {
			// After sorting by start, one pass extends each run: boxes at x 0 to 1 and 1 to 2 join
			// into 0 to 2, while one starting at 2.5 begins a new run.
			bin.sort(Comparator.comparingDouble(
					b -> xAxis ? b.x0() : b.y0()));
			Geometry.Box run = null;
			for (var box : bin) {
				if (run == null) run = box;
				else if ((xAxis ? box.x0() : box.y0()) <= (xAxis ? run.x1() : run.y1()) + 1e-5f)
					run = new Geometry.Box(run.x0(), run.y0(), run.z0(), Math.max(run.x1(), box.x1()),
							Math.max(run.y1(), box.y1()), run.z1(), run.r(), run.g(), run.b(),
							run.solid(), run.stopsBullet());
				else { output.add(run); run = box; }
			}
			if (run != null) output.add(run);
		}
		// Pass-through boxes come first in input order, then runs bin by bin in the order their
		// keys were first seen.
		return List.copyOf(output);
	}

	private WallShell() {}
}
