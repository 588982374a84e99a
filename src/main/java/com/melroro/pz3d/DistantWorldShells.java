/*
 * Builds the exterior shell of buildings inside a square window from (minX, minY) to (minX + size,
 * minY + size) and turns it into mesh pages. Each building() call rasterizes one building's rooms
 * per floor into bitsets. It records every edge between a filled and an empty cell as a Boundary,
 * all sharing one Block, and records roof spans not covered by a higher floor as Caps. tile() then
 * paints boundaries with wall materials and counts per-building votes, and mount() and build()
 * read the finished boundaries, so every building() and tile() call belongs before build().
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class DistantWorldShells {
  private record Surface(int tile, int direction, float[] color) {}

  record Mount(float x, float y, int axis) {}

  /**
   * When north is true this is the horizontal edge along the top of cell (x, y), otherwise the
   * vertical edge along its left side, so south and east faces are keyed on the neighbouring
   * cell's coordinate.
   */
  record Edge(int x, int y, int z, boolean north) {}

  private record Cap(int x, int y, int z, int width, Block block) {}

  /**
   * direction is -1 for north, 1 for south, -2 for west and 2 for east faces, as set in
   * building(); the starting priority of -1 lets the first painted material always win.
   */
  private static final class Boundary {
    final Block block;
    final int direction;
    Surface surface;
    int priority = -1;

    Boundary(Block block, int direction) {
      this.block = block;
      this.direction = direction;
    }
  }

  /**
   * One Block is made per building() call and shared by all of its boundaries; votes counts how
   * often each tile painted a wall of that building, so unpainted walls can borrow the most common
   * one.
   */
  private static final class Block {
    final Map<Integer, Integer> votes = new HashMap<>();
    final Map<Integer, Surface> materials = new HashMap<>();

    /**
     * Returns the most-voted tile's surface; with no votes tile stays -1, which applyMaterial
     * never stores, so the result is null, and ties go to whichever entry the HashMap yields
     * first.
     */
    Surface fallback() {
      int tile = -1, count = 0;
      for (var entry : votes.entrySet())
        if (entry.getValue() > count) {
          tile = entry.getKey();
          count = entry.getValue();
        }
      return materials.get(tile);
    }
  }

  private final Map<Edge, Boundary> boundaries = new HashMap<>();
  private final List<Cap> caps = new ArrayList<>();
  private final int minX, minY, maxX, maxY;
  private Set<UtilityMap.Cell> excluded = Set.of();
  /**
   * Counted across build() calls: boundaries painted by tile() versus ones that had to fall back.
   */
  int matched, missing;

  DistantWorldShells(int minX, int minY, int size) {
    this.minX = minX;
    this.minY = minY;
    maxX = minX + size;
    maxY = minY + size;
  }

  void exclude(Set<UtilityMap.Cell> cells) {
    excluded = cells;
  }

  private boolean isExcluded(int x, int y) {
    return excluded.contains(new UtilityMap.Cell(Math.floorDiv(x, 300),
        Math.floorDiv(y, 300)));
  }

  void building(List<DistantWorld.RoomData> rooms) throws IOException {
    var byZ = new TreeMap<Integer, Map<Integer, BitSet>>();
    // Bit indices are x - originX, so taking the smallest x of any kept rect keeps every index
    // non-negative; both passes skip rooms below ground and rooms named emptyoutside.
    int originX = Integer.MAX_VALUE;
    for (var room : rooms) {
      if (room.z() < 0 || room.name().equalsIgnoreCase("emptyoutside")) continue;
      for (var rect : room.rects()) originX = Math.min(originX, rect[0]);
    }
    if (originX == Integer.MAX_VALUE) return;
    long area = 0;
    for (var room : rooms) {
      if (room.z() < 0 || room.name().equalsIgnoreCase("emptyoutside")) continue;
      var rows = byZ.computeIfAbsent(room.z(), k -> new TreeMap<>());
      for (var rect : room.rects()) {
        // Rect sizes are summed as given, so overlapping rects count twice towards the 2,000,000
        // budget.
        area += (long) (rect[2] - rect[0]) * (rect[3] - rect[1]);
        if (area > 2_000_000L)
          throw new IOException("Building room union exceeds budget");
        // Rects are [x0, y0, x1, y1] with exclusive ends, each row setting bits x0 - originX up to
        // x1 - originX.
        for (int y = rect[1]; y < rect[3]; y++)
          rows.computeIfAbsent(y, k -> new BitSet()).set(rect[0] - originX, rect[2] - originX);
      }
    }
    var block = new Block();
    var covered = new HashMap<Integer, BitSet>();
    // Walk floors from the top down so roof caps are only added for rows
    // not already covered by a higher floor.
    for (var zEntry : byZ.descendingMap().entrySet()) {
      int z = zEntry.getKey();
      var rows = zEntry.getValue();
      for (var rowEntry : rows.entrySet()) {
        int y = rowEntry.getKey();
        var row = rowEntry.getValue();
        for (int local = row.nextSetBit(0); local >= 0; local = row.nextSetBit(local + 1)) {
          int x = originX + local;
          // A cell gets an edge on each side whose neighbour on the same floor is empty; local ==
          // 0 is tested first because BitSet.get(-1) throws.
          if (!isSolid(rows, x, y - 1, originX)) addBoundaryEdge(x, y, z, true, -1, block);
          if (!isSolid(rows, x, y + 1, originX)) addBoundaryEdge(x, y + 1, z, true, 1, block);
          if (local == 0 || !row.get(local - 1)) addBoundaryEdge(x, y, z, false, -2, block);
          if (!row.get(local + 1)) addBoundaryEdge(x + 1, y, z, false, 2, block);
        }
        // Edges are filtered one by one in addBoundaryEdge, but caps for rows outside the window
        // are skipped here.
        if (y < minY || y >= maxY) continue;
        var exposed = (BitSet) row.clone();
        var above = covered.get(y);
        // covered holds the union of all higher floors, so only roof visible from above remains.
        if (above != null) exposed.andNot(above);
        for (int local = exposed.nextSetBit(0); local >= 0;
            local = exposed.nextSetBit(exposed.nextClearBit(local))) {
          int end = exposed.nextClearBit(local), x0 = Math.max(minX, originX + local),
              x1 = Math.min(maxX, originX + end);
          for (int x = x0; x < x1;) {
            // Caps are cut to at most 32 cells and never cross a multiple of 300, so each lies in
            // one exclusion block; e.g. x from 590 to 700 gives widths 10, 32, 32, 32 and 4.
            int width = Math.min(Math.min(32, x1 - x),
                300 - Math.floorMod(x, 300));
            // The cap sits at z + 1, on top of floor z.
            if (!isExcluded(x, y)) caps.add(new Cap(x, y, z + 1, width, block));
            x += width;
          }
        }
      }
      // Merged only after this floor's caps are made, so a floor never hides its own roof.
      for (var rowEntry : rows.entrySet())
        covered.computeIfAbsent(rowEntry.getKey(), k -> new BitSet()).or(rowEntry.getValue());
    }
    // Both collections grow over every building() call on this object, so the limit applies to the
    // whole window.
    if (boundaries.size() > 300_000
        || caps.size() > 300_000)
      throw new IOException("Exterior shell exceeds surface budget");
  }

  private static boolean isSolid(Map<Integer, BitSet> rows, int x, int y, int originX) {
    var row = rows.get(y);
    return row != null && x >= originX && row.get(x - originX);
  }

  private void addBoundaryEdge(int x, int y, int z, boolean north, int direction, Block block) {
    // putIfAbsent lets the first building or floor to claim an edge keep its Block and direction.
    if (x < minX || x >= maxX || y < minY || y >= maxY || isExcluded(x, y)) return;
    boundaries.putIfAbsent(new Edge(x, y, z, north), new Boundary(block, direction));
  }

  void tile(String sprite, DistantWorldMaterials.Material material, int x, int y, int z) {
    int flags = material.flags();
    // Flag bit 1 paints the tile's north edge and bit 2 its west edge; bits 0x40000 and 0x80000
    // move them to y + 1 and x + 1.
    if ((flags & 1) != 0)
      applyMaterial(new Edge(x, y + ((flags & 0x40000) != 0 ? 1 : 0), z, true),
          material.north(), material, sprite);
    if ((flags & 2) != 0)
      applyMaterial(new Edge(x + ((flags & 0x80000) != 0 ? 1 : 0), y, z, false),
          material.west(), material, sprite);
  }

  private void applyMaterial(Edge edge, int tile, DistantWorldMaterials.Material material,
      String sprite) {
    var boundary = boundaries.get(edge);
    if (boundary == null || tile < 0) return;
    // A higher priority wins and an equal one lets the later tile overwrite; e.g. an exterior wall
    // sprite (3) replaces a commercial one (2) but not a tile flagged 0x100000 (4).
    int priority = (material.flags() & 0x100000) != 0 ? 4
        : sprite.startsWith("walls_exterior_") ? 3
            : sprite.startsWith("walls_commercial_") ? 2 : 1;
    if (priority < boundary.priority) return;
    // The surface takes its direction from the boundary, not from the material.
    boundary.surface = new Surface(tile, boundary.direction, material.color());
    boundary.priority = priority;
    // Tiles with any of these flag bits still paint the edge but cast no fallback vote.
    if ((material.flags() & 0x000_100b4) == 0) {
      boundary.block.votes.merge(tile, 1, Integer::sum);
      boundary.block.materials.put(tile, boundary.surface);
    }
  }

  /**
   * Scans a 9 by 9 tile area on floor z for the wall face nearest the tile center and returns null
   * if none has a squared distance under 16.01; the strict comparison keeps the first of equal
   * candidates.
   */
  Mount mount(int x, int y, int z) {
    Mount result = null;
    float best = 16.01f;
    for (int yy = y - 4; yy <= y + 4; yy++)
      for (int xx = x - 4; xx <= x + 4; xx++)
        for (boolean north : new boolean[] {true, false}) {
          var boundary = boundaries.get(new Edge(xx, yy, z, north));
          if (boundary == null) continue;
          // Project the tile center onto the candidate face and keep the nearest one.
          float px = north ? Math.clamp(x + 0.5f, xx, xx + 1) : xx;
          float py = north ? yy : Math.clamp(y + 0.5f, yy, yy + 1);
          // For tile (10, 5) and a north edge at (10, 6), px = 10.5 and py = 6, giving a squared
          // distance of 0.25.
          float distance = (px - x - 0.5f) * (px - x - 0.5f)
              + (py - y - 0.5f) * (py - y - 0.5f);
          if (distance < best) {
            best = distance;
            // The offset follows the sign of the face direction, moving the mount 0.035 off the
            // wall towards the empty side.
            float offset = Math.signum(boundary.direction)
                * 0.035f;
            result = new Mount(north ? px : px + offset, north ? py + offset : py,
                north ? 1 : 0);
          }
        }
    return result;
  }

  List<DistantWorld.Page> build(DistantWorld.MeshBudget budget) throws IOException {
    return build(budget, List.of());
  }

  List<DistantWorld.Page> build(DistantWorld.MeshBudget budget, List<DistantWorld.SurfaceRun> finishes)
      throws IOException {
    var builder = new DistantWorld.FloatBuilder(budget, 3);
    var surfaces = new ArrayList<>(boundaries.entrySet());
    // Sorting by floor, orientation, the line the edge lies on and then position along it puts
    // collinear neighbours next to each other, which the merge loop needs.
    surfaces.sort(
        Comparator.<Map.Entry<Edge, Boundary>>comparingInt(item -> item.getKey().z)
            .thenComparing(item -> item.getKey().north)
            .thenComparingInt(item -> item.getKey().north ? item.getKey().y : item.getKey().x)
            .thenComparingInt(item -> item.getKey().north ? item.getKey().x : item.getKey().y));
    Edge start = null;
    Surface first = null;
    int length = 0;
    for (var item : surfaces) {
      var edge = item.getKey();
      var boundary = item.getValue();
      var material = boundary.surface;
      // An unpainted edge borrows its building's fallback; without one it gets tile -1 and a fixed
      // colour.
      if (material == null) {
        missing++;
        material = boundary.block.fallback();
      } else matched++;
      var next = new Surface(material == null ? -1 : material.tile, boundary.direction,
          material == null ? new float[] { 0.48f, 0.45f, 0.40f } : material.color);
      // An edge extends the current run only when it continues it exactly on the same line with
      // equal tile, direction and colour values, and no run grows past 32 edges.
      boolean extends_ = start != null && start.north == edge.north && start.z == edge.z
          && first.tile == next.tile && first.direction == next.direction
          && Arrays.equals(first.color, next.color)
          && (edge.north ? start.y == edge.y && start.x + length == edge.x
              : start.x == edge.x && start.y + length == edge.y)
          && length < 32;
      if (!extends_) {
        if (start != null) emitEdge(builder, start, first, length);
        start = edge;
        first = next;
        length = 0;
      }
      length++;
    }
    // The last run is still open when the loop ends.
    if (start != null) emitEdge(builder, start, first, length);
    // Emit roof caps, skipping columns already covered by surface runs on the
    // same floor and row.
    var runs = new HashMap<Long, BitSet>();
    // The key holds the floor in its high 32 bits and y masked to the low 32, so a negative y
    // cannot alter the floor part; only floors above 0 are used.
    for (var run : finishes)
      if (run.z() > 0)
        runs.computeIfAbsent((long) run.z() << 32 | run.y() & 0xffffffffL,
            k -> new BitSet()).set(run.x0() - minX, run.x1() - minX);
    for (var cap : caps) {
      var covered = runs.get((long) cap.z << 32 | cap.y & 0xffffffffL);
      int x = cap.x, end = cap.x + cap.width;
      // Walks the cap's columns and emits each uncovered stretch as its own strip; e.g. a cap from
      // 10 to 20 with 13 and 14 covered yields strips 10 to 13 and 15 to 20.
      while (x < end) {
        if (covered != null && covered.get(x - minX)) {
          x++;
          continue;
        }
        int start2 = x++;
        while (x < end && (covered == null || !covered.get(x - minX))) x++;
        // Caps pass 3.0 and 1.0 where edges pass direction and tile, use a fixed roof colour and
        // take the same 2.44949 height per floor as emitEdge.
        builder.add(start2, cap.y, cap.z * 2.44949f,
            3.0f, 1.0f, x - start2, 0.24f, 0.235f, 0.22f);
      }
    }
    builder.finish();
    // finish() runs before the pages are copied into an unmodifiable list.
    return List.copyOf(builder.pages);
  }

  private static void emitEdge(DistantWorld.FloatBuilder builder, Edge edge, Surface surface,
      int length) throws IOException {
    builder.add(edge.x, edge.y, edge.z * 2.44949f, surface.direction, surface.tile,
        length, surface.color[0], surface.color[1], surface.color[2]);
  }
}
