/*
 * Tests an upright cylinder, given as a centre, radius, base z and height, against hulls that are
 * four-cornered footprints extruded between bottom and top. A hull blocks when the cylinder
 * overlaps it vertically and its centre is inside the footprint or within radius of an edge.
 * blockedMove reports only hulls that the destination hits and the origin does not, so an actor
 * already overlapping a hull can still move.
 */
package com.melroro.pz3d;

import java.util.List;

final class VehicleCollision {
  record Hull(float[] x, float[] y, float bottom, float top) {
    boolean blocked(float px, float py, float z, float radius, float height) {
      // Spans touching only at an end do not overlap: z equal to top is clear.
      if (z + height <= bottom || z >= top) return false;
      boolean inside = false;
      for (int edge = 0, previous = 3; edge < 4; previous = edge++) {
        // Even-odd crossing test along a ray toward +x; previous trails edge, so edges 3-0, 0-1,
        // 1-2 and 2-3 are visited.
        if (y[edge] > py != y[previous] > py &&
            px < (x[previous] - x[edge]) * (py - y[edge]) / (y[previous] - y[edge]) + x[edge]) inside = !inside;
        // distance is the projection parameter of the point onto the edge, clamped to 0..1 and
        // zero for a zero-length edge; (ox, oy) is the offset from that nearest point.
        float dx = x[previous] - x[edge], dy = y[previous] - y[edge],
            length = dx * dx + dy * dy,
            distance = length == 0 ? 0 : Math.clamp(((px - x[edge]) * dx + (py - y[edge]) * dy) / length, 0, 1),
            ox = px - x[edge] - distance * dx, oy = py - y[edge] - distance * dy;
        if (ox * ox + oy * oy < radius * radius) return true;
      }
      return inside;
    }
  }

  static boolean blocked(List<Hull> hulls, float px, float py, float z, float radius, float height) {
    for (Hull hull : hulls) if (hull.blocked(px, py, z, radius, height)) return true;
    return false;
  }

  static boolean blockedMove(List<Hull> hulls, float fromX, float fromY, float toX, float toY,
      float z, float radius, float height) {
    for (Hull hull : hulls) if (hull.blocked(toX, toY, z, radius, height) &&
        !hull.blocked(fromX, fromY, z, radius, height)) return true;
    return false;
  }
}
