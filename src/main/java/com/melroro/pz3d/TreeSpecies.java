/*
 * Gives tree sprite names integer ids, so names in the same family share one id.
 */
package com.melroro.pz3d;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/// Maps tree sprite names to ids shared by every sprite of the same family.
final class TreeSpecies {
  private static final ConcurrentHashMap<String, Integer> idsByFamily = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, Integer> idsByName = new ConcurrentHashMap<>();
  private static final AtomicInteger nextId = new AtomicInteger();

  private TreeSpecies() {
  }

  static String family(String name) {
    if (name == null || name.isEmpty()) return "native-unknown";
    // Strips JUMBOXXL before JUMBOXL and JUMBO so no fragment is left, then drops a trailing
    // "_n_m" pair, so "A_2_3" becomes "A".
    return name.replace("JUMBOXXL", "").replace("JUMBOXL", "")
      .replace("JUMBO", "").replaceFirst("_[0-9]+_[0-9]+$", "");
  }

  static int id(String name) {
    name = name != null ? name : "native-unknown";
    // Family ids count up from 0 in first-seen order; a null name and an empty name share one id.
    return idsByName.computeIfAbsent(name,
      value -> idsByFamily.computeIfAbsent(family(value), ignored -> nextId.getAndIncrement()));
  }
}
