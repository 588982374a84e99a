/*
 * Picks up to 100 street lamps near or ahead of a camera view and asks LampReadiness to prepare
 * them. select does the filtering and ranking in one pass over the known lamps, keeping the best
 * so far in a bounded heap. update throttles select to one run per 100 ms and passes its result to
 * LampReadiness.demand. At most once per second, and only while diagnostics are active, update
 * also logs an event. The two deadline fields are static state that only update reads and writes.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/** Chooses which streamed lamp overlaps the future camera corridor. */
final class LampFrontier {
	private static final int maximum = 100;
	private static final long interval = 100_000_000L;
	private static final long logInterval = 1_000_000_000L;
	private static final Comparator<Ranked> rankingOrder =
			Comparator.comparingDouble(Ranked::distance).thenComparingInt(Ranked::order);

	private record Ranked(Lights.Light light, double distance, int order) {}

	private static long nextUpdateNanos;
	private static long nextEventNanos;

	/** Returns the nearest street lamps, ordered by rank. */
	static List<Lights.Light> select(List<Lights.Light> known, StreamView.View view) {
		// The order is reversed so the head is the worst candidate kept, which a better lamp can
		// then replace in logarithmic time.
		var selected = new PriorityQueue<Ranked>(maximum, rankingOrder.reversed());
		var speed = Math.hypot(view.vx(), view.vy());
		// One non-finite term makes the whole sum non-finite, so this single check rejects the
		// view.
		if (!Double.isFinite(view.x() + view.y() + view.dx() + view.dy() + speed))
			return List.of();
		for (var index = 0; index < known.size(); index++) {
			var light = known.get(index);
			if (!light.street() || !Float.isFinite(light.x()) || !Float.isFinite(light.y())
					|| !Float.isFinite(light.radius()) || light.radius() < 0F)
				continue;
			var lightDx = light.x() - view.x();
			var lightDy = light.y() - view.y();
			var distance = Math.hypot(lightDx, lightDy);
			// A moving view keeps a lamp only if it lies within radius plus 19 of the corridor
			// segment, and ranks it by how far ahead it is minus its radius. For example, a lamp
			// 10 ahead and 2 across with radius 4 passes and ranks 6. Slower views fall back to
			// LampWorkPriority and straight-line distance.
			if (speed >= 0.5d) {
				// Project the source onto the movement direction and keep it only near the corridor.
				var along = (lightDx * view.vx() + lightDy * view.vy()) / speed;
				var across = (lightDx * view.vy() - lightDy * view.vx()) / speed;
				var clamped = Math.clamp(along, 0d, view.corridorLength());
				var beyond = along - clamped;
				double limit = light.radius() + 3f + 16f;
				if (beyond * beyond + across * across > limit * limit)
					continue;
				distance = Math.max(0d, along - light.radius());
			} else if (!LampWorkPriority.streetRelevant(light, view)) {
				continue;
			}
			var candidate = new Ranked(light, distance, index);
			var worst = selected.peek();
			// While the heap is below 100 the size test short-circuits, so a null worst is never
			// compared. Ties on distance favour the lower list index.
			if (selected.size() < maximum || rankingOrder.compare(candidate, worst) < 0) {
				if (selected.size() == maximum)
					selected.poll();
				selected.add(candidate);
			}
		}
		var ordered = new ArrayList<>(selected);
		ordered.sort(rankingOrder);
		return ordered.stream().map(Ranked::light).toList();
	}

	static void update(List<Lights.Light> known, float positionX, float positionY) {
		if (!ScenarioRendering.lampFrontierCapture()) {
			// Zeroing both deadlines makes the first update after capture is re-enabled run and
			// log at once.
			nextEventNanos = 0L;
			nextUpdateNanos = 0L;
			return;
		}
		var now = System.nanoTime();
		if (now < nextUpdateNanos)
			return;
		nextUpdateNanos = now + interval;
		var view = StreamView.forPosition(positionX, positionY);
		var lamps = select(known, view);
		LampReadiness.demand(lamps, now);
		if (!ScenarioDiagnostics.active() || now < nextEventNanos)
			return;
		nextEventNanos = now + logInterval;
		var details = new StringBuilder("known=").append(known.size()).append(" selected=")
				.append(lamps.size()).append(" x=").append(view.x()).append(" y=").append(view.y())
				.append(" corridor=").append(view.corridorLength());
		for (var light : lamps)
			details.append(" source=").append(light.x()).append(',').append(light.y()).append(',')
					.append(light.z());
		ScenarioDiagnostics.event("lamp-frontier-demand", details.toString());
	}

	private LampFrontier() {}
}
