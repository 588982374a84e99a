/*
 * Builds replacement draws that leave furniture out of the wall and surface buffers, and tallies
 * furniture parts and triangles for diagnostics. `prepare` rebuilds the tallies and replacements
 * only when the world or the walls draw changes identity, and reuses them otherwise. It hands out
 * the replacements only while a fixed camera, a world and omission are all requested. `clear`
 * resets every field, so the next `prepare` rebuilds from scratch.
 */
package com.melroro.pz3d;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** Builds draw replacements that omit furniture geometry, and counts what was omitted. */
final class FurnitureCameraProbe {
  private WorldGeometry geometry;
  private WorldBuffers.Draw walls;
  private final Map<WorldBuffers.Draw, WorldBuffers.Draw> replacements = new IdentityHashMap<>();
  private int groupCount, parts, triangles, removedTriangles;
  private boolean active;

  void clear() {
    geometry = null;
    walls = null;
    replacements.clear();
    groupCount = parts = triangles = removedTriangles = 0;
    active = false;
  }

  Map<WorldBuffers.Draw, WorldBuffers.Draw> prepare(WorldGeometry world, WorldBuffers buffers,
      boolean fixedCamera, boolean omit) {
    // Counting still happens when omit is false; only the returned map depends on this flag.
    active = fixedCamera && world != null && omit;
    if (!fixedCamera || world == null) {
      clear();
      return Map.of();
    }
    // Identity comparison; a new world or walls draw discards old replacements and counts.
    if (geometry != world || walls != buffers.walls) {
      geometry = world;
      walls = buffers.walls;
      replacements.clear();
      // Starts from the furniture mesh count, then adds one per authored model placement below.
      groupCount = world.furniture().size();
      parts = triangles = removedTriangles = 0;
      Set<Integer> furniture = new HashSet<>(), picture = new HashSet<>();
      for (FurnitureShapes.Mesh mesh : world.furniture().values()) {
        // Opaque furniture is deduplicated against the opaque arena but later cut from the walls
        // draw.
        count(furniture, buffers.opaque, mesh.opaque(), 9);
        for (var batch : mesh.pictures()) count(picture, buffers.ground, batch.vertices(), 10);
      }
      for (var group : world.models().groups()) {
        for (var placement : group.placements()) {
          if (placement.author() == null) continue;
          groupCount++;
          // One part for a non-empty template mesh plus one per surface batch; lengths divided by
          // 27 and 30 are triangles at strides 9 and 10 times three vertices.
          int cost = group.template().mesh().opaque().length / 27 == 0 ? 0 : 1;
          int cut = group.template().mesh().opaque().length / 27;
          for (var batch : group.surfaces()) {
            cost++;
            cut += batch.vertices().length / 30;
          }
          parts += cost;
          triangles += cut;
          // Authored placements add straight into both triangle totals rather than through omit.
          removedTriangles += cut;
        }
      }
      omit(buffers.walls, furniture);
      for (WorldBuffers.Draw draw : buffers.surfaces) omit(draw, picture);
    }
    if (!active) return Map.of();
    // Each call that hands out replacements marks all of them as not view-ready.
    for (WorldBuffers.Draw replacement : replacements.values()) replacement.viewReady = false;
    return replacements;
  }

  private void count(Set<Integer> seen, ShadowBuffers.Arena arena, float[] vertices, int stride) {
    if (vertices.length == 0) return;
    // Empty arrays return before this check; otherwise the vertices must already sit in the arena.
    if (!arena.ready(vertices)) throw new IllegalStateException("Furniture probe requires an adopted resident scene");
    // Keyed by the arena's first index, so a vertex array shared by several meshes counts once.
    if (seen.add(arena.first(vertices))) {
      parts++;
      triangles += vertices.length / stride / 3;
    }
  }

  private void omit(WorldBuffers.Draw original, Set<Integer> furniture) {
    WorldBuffers.Draw replacement = original.without(furniture);
    // The same instance back means nothing was removed, so no replacement is recorded.
    if (replacement == original) return;
    replacements.put(original, replacement);
    removedTriangles += original.triangles - replacement.triangles;
  }

  String diagnostics() {
    return " furnitureCameraOmitted=" + active + " furnitureGroups=" + groupCount
        + " furnitureMeshParts=" + parts + " furnitureMeshTriangles=" + triangles
        + " furnitureRemovedTriangles=" + removedTriangles;
  }
}
