/*
 * Builds per-vertex data for drawing utility cables and marks which end of each network edge sits
 * on a pole tile. poles gathers the pole tiles found under every chunk's wire rods. mask checks an
 * edge's two endpoints against that set. mesh takes the wire geometry for an edge's rods and
 * writes two values into each vertex: a progress value along its connected run, and one float that
 * packs both endpoint cells with the mask.
 */
package com.melroro.pz3d;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class CableVisibility {
  static Set<UtilityMap.Tile> poles(List<WorldStream.Chunk> chunks) {
    Set<UtilityMap.Tile> poles = new HashSet<>();
    for (WorldStream.Chunk chunk : chunks)
      for (UtilityWires.Rod rod : chunk.wires()) {
        UtilityMap.Tile tile = UtilityWires.tile(rod);
        // Rods with no tile are skipped, and the set keeps a tile only once even if several rods
        // touch it.
        if (tile != null && tile.pole()) poles.add(tile);
      }
    return poles;
  }

  static int mask(UtilityNetwork.Edge edge, Set<UtilityMap.Tile> poles) {
    // Bit 1 marks endpoint a and bit 2 marks endpoint b, so an edge with poles at both ends gives
    // 3.
    return (poles.contains(edge.a()) ? 1 : 0) | (poles.contains(edge.b()) ? 2 : 0);
  }

  private static int cellIndex(UtilityMap.Tile tile) {
    // Tiles are grouped into 8-tile cells and wrapped onto a 32 by 32 grid, giving 0..1023.
    // floorDiv and floorMod keep negative coordinates in range: x = -1 gives floorDiv -1 and then
    // floorMod 31.
    return Math.floorMod(Math.floorDiv(tile.x(), 8), 32) +
        32 * Math.floorMod(Math.floorDiv(tile.y(), 8), 32);
  }

  // Packs both endpoint cells and the pole mask into a single float attribute.
  static float packed(UtilityNetwork.Edge edge, int mask) {
    // The largest possible value is 1023 + 1024 * 1023 + 1048576 * 3 = 4194303. That is below
    // 2^24, so the float holds it exactly.
    return cellIndex(edge.a()) + 1024 * cellIndex(edge.b()) + 1048576 * mask;
  }

  static float[] mesh(UtilityNetwork.Edge edge, int mask) {
    List<UtilityWires.Rod> rods = UtilityNetwork.rods(edge);
    float[] mesh = UtilityWires.mesh(rods);
    int vertex = 0;
    // Each run of connected rods gets a 0..1 progress value along its length.
    for (int start = 0; start < rods.size(); ) {
      int end = start + 1;
      // A run keeps growing while each rod starts exactly, by float equality, at the previous
      // rod's end point.
      while (end < rods.size()) {
        UtilityWires.Rod previous = rods.get(end - 1);
        UtilityWires.Rod current = rods.get(end);
        if (previous.x1() != current.x0() || previous.y1() != current.y0() ||
            previous.z1() != current.z0()) break;
        end++;
      }
      // This walk must match UtilityWires.mesh's layout: 9 floats per vertex and 6 vertices per
      // side of each rod. Only slots 6 and 7 are overwritten.
      for (int rod = start; rod < end; rod++)
        for (int side = 0; side < rods.get(rod).sides(); side++)
          for (int corner = 0; corner < 6; corner++) {
            // Corners 1, 2 and 5 take the next step's progress. For the second rod of a 4-rod run,
            // the other corners get 1/4 and these get 2/4.
            int runCorner = corner == 1 || corner == 2 || corner == 5 ? 1 : 0;
            mesh[vertex + 6] = (rod - start + runCorner) / (float) (end - start);
            mesh[vertex + 7] = packed(edge, mask);
            vertex += 9;
          }
      start = end;
    }
    return mesh;
  }

  private CableVisibility() {}
}
