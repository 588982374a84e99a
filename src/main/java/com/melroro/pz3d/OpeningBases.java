/*
 * Builds, on each prepare call, a copy of the draw-group lists in which each single-placement
 * group with a moving door or window part is replaced by a group posed at that part's current
 * fraction. Posed groups and changed lists are cached by identity and reused while the fraction is
 * unchanged, so a frame with no motion returns the same group and list objects. Each call keeps
 * only the cache entries it used. Static counters feed diagnostics.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

final class OpeningBases {
  private record Cached(float value, ModelInstances.Group group) {}

  /**
   * Keyed by the original group's identity; replaced by each prepare's new maps, so entries not
   * used in a call are dropped.
   */
  private IdentityHashMap<ModelInstances.Group, Cached> cachedPoses = new IdentityHashMap<>();
  private IdentityHashMap<List<ModelInstances.Group>, List<ModelInstances.Group>> cachedLists = new IdentityHashMap<>();
  private static final LongAdder baseBuilds = new LongAdder();
  private static final LongAdder baseReuses = new LongAdder();
  private static final LongAdder partReuses = new LongAdder();

  static String diagnostics() {
    return " openingWorkerBases=true openingWorkerBaseBuilds=" + baseBuilds.sum()
        + " openingWorkerBaseReuses=" + baseReuses.sum()
        + " openingWorkerPartReuses=" + partReuses.sum();
  }

  List<List<ModelInstances.Group>> prepare(List<List<ModelInstances.Group>> source, long now) {
    var cached = new IdentityHashMap<ModelInstances.Group, Cached>();
    var previousLists = new IdentityHashMap<List<ModelInstances.Group>, List<ModelInstances.Group>>();
    // Each Motion is sampled once per call, so every part sharing it is posed at the same
    // fraction.
    var sampled = new IdentityHashMap<OpeningAnimations.Motion, Float>();
    var result = new ArrayList<List<ModelInstances.Group>>(source.size());
    for (var draws : source) {
      var posed = new ArrayList<ModelInstances.Group>(draws.size());
      boolean changedList = false;
      for (var draw : draws) {
        var base = draw;
        if (draw.size() == 1) {
          var placement = draw.placements().getFirst();
          var part = placement.motion();
          // Flights and parts with non-finite pivot, angle or lift are left unposed.
          if (part != null && part.flight() == null
              && Float.isFinite(part.pivotX()) && Float.isFinite(part.pivotY())
              && Float.isFinite(part.degrees()) && Float.isFinite(part.lift())) {
            float value = sampled.computeIfAbsent(part.motion(), motion -> motion.value(now));
            // A fraction equal to referenceValue is already applied, and a part with no angle and
            // no lift cannot move, so both keep the original group.
            if (Float.isFinite(value) && value != part.referenceValue()
                && (part.degrees() != 0 || part.lift() != 0)) {
              var entry = cached.get(draw);
              if (entry == null) entry = cachedPoses.get(draw);
              if (entry != null && entry.value == value) {
                base = entry.group;
                baseReuses.increment();
              } else {
                base = ModelInstances.pose(
                    draw,
                    List.of(part.pose(placement, value).animated(part.basedOn(placement, value))));
                entry = new Cached(value, base);
                baseBuilds.increment();
              }
              cached.put(draw, entry);
            }
          }
        }
        posed.add(base);
        changedList |= base != draw;
      }
      List<ModelInstances.Group> output = draws;
      if (changedList) {
        // A list with any replaced group reuses the previous output when its members are the same
        // objects in the same order, keeping the list identity stable.
        var previous = previousLists.get(draws);
        if (previous == null) previous = cachedLists.get(draws);
        boolean reusable = previous != null && previous.size() == posed.size();
        for (int i = 0; reusable && i < posed.size(); i++)
          reusable = previous.get(i) == posed.get(i);
        output = reusable ? previous : List.copyOf(posed);
        if (reusable) partReuses.increment();
        previousLists.put(draws, output);
      }
      result.add(output);
    }
    // Swapping in this call's maps keeps only entries for groups and lists seen now.
    cachedPoses = cached;
    cachedLists = previousLists;
    return List.copyOf(result);
  }

  void clear() {
    cachedPoses.clear();
    cachedLists.clear();
  }
}
