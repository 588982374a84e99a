/*
 * Derives a clipping description of a vehicle from its proxy triangles. build takes the
 * axis-aligned hull, an inner box and four sloped roof planes. portals adds window patches and may
 * tighten the inner box around them. openPlanes turns each enabled patch into clip planes for a
 * player position. All three share one 80-float array, read as twenty four-float records, so
 * openPlanes only finds patches on a shape that has been through portals, which clones the array
 * and leaves its input shape untouched.
 */
package com.melroro.pz3d;

import org.joml.Vector3f;

final class VehicleClipGeometry {
  /**
   * Smallest extent build accepts on each axis, and in portals the fraction of hull height allowed
   * above the highest glass.
   */
  static final float INSET = 0.01F;
  static final int ROOF_PLANES = 4;
  static final int ROOF_BASE = 16;
  /**
   * Records 0 and 1 hold the hull minimum and maximum, 2 and 3 the inner box, 4 to 15 a
   * minimum/maximum pair per portal normal with the minimum's fourth float as its enabled flag,
   * and 16 to 19 the roof planes as (a, b, c, d).
   */
  static final int RECORDS = 20;

  private VehicleClipGeometry() {
  }

  /**
   * The bounds are the hull and triangles counts source triangles; build leaves width and height
   * at zero and portals stores its accepted patch count in height. contains excludes points lying
   * on a face.
   */
  record Shape(Vector3f min, Vector3f max, int width, int height, float[] records, int triangles, float[] source) {
    boolean contains(float x, float y, float z) {
      return x > min.x && x < max.x && y > min.y && y < max.y && z > min.z && z < max.z;
    }
  }

  static Shape build(float[] coords) {
    // Input must be whole triangles, nine floats each; an empty array is rejected.
    if (coords.length == 0 || coords.length % 9 != 0) throw new IllegalArgumentException("Invalid vehicle proxy source");
    Vector3f lo = new Vector3f(Float.POSITIVE_INFINITY), hi = new Vector3f(Float.NEGATIVE_INFINITY);
    for (int i = 0; i < coords.length; i += 3) {
      Vector3f p = new Vector3f(coords[i], coords[i + 1], coords[i + 2]);
      if (!p.isFinite()) throw new IllegalArgumentException("Nonfinite vehicle proxy");
      lo.min(p);
      hi.max(p);
    }
    // A degenerate hull thinner than INSET on any axis is rejected.
    if (hi.x - lo.x < INSET || hi.y - lo.y < INSET || hi.z - lo.z < INSET)
      throw new IllegalArgumentException("Empty vehicle proxy");
    float[] records = new float[RECORDS * 4];
    storePoint(records, 0, lo);
    storePoint(records, 1, hi);
    float height = hi.y - lo.y;
    // The inner box starts 10% of the height above the floor and ends 8% below the roof: for a
    // hull 2 units tall, y runs from lo.y + 0.2 to hi.y - 0.16.
    storePoint(records, 2, new Vector3f(lo).add(0, height * 0.1F, 0));
    storePoint(records, 3, new Vector3f(hi).sub(0, height * 0.08F, 0));
    fitRoofPlanes(coords, lo, hi, records);
    // Only the triangle count is kept, not the source coordinates.
    return new Shape(lo, hi, 0, 0, records, coords.length / 9, new float[0]);
  }

  // Tries a growing series of slopes per side and keeps the roof plane with the lowest cost.
  private static void fitRoofPlanes(float[] source, Vector3f lo, Vector3f hi, float[] records) {
    for (int i = 0; i < ROOF_PLANES; i++) {
      // Planes 0 and 1 slope along x, 2 and 3 along z; even indices face the negative side, odd
      // ones the positive.
      int axis = i < 2 ? 0 : 2;
      float sign = (i & 1) == 0 ? -1 : 1;
      // In the sign-adjusted coordinate u = sign * a, side is the hull centre and slide the outer
      // face, so side never exceeds slide.
      float side = (lo.get(axis) + hi.get(axis)) * 0.5F * sign;
      float slide = sign > 0 ? hi.get(axis) : -lo.get(axis);
      float bestCost = Float.POSITIVE_INFINITY;
      float bestSlope = 0;
      float bestTop = hi.y;
      float step = 0.125F;
      // Twenty-four steps growing by 1.2 cover slopes from 0.125 up to about 8.28 (0.125 *
      // 1.2^23).
      for (int iteration = 0; iteration < 24; iteration++) {
        // top is the smallest offset for which every vertex satisfies y + step * u <= top, so the
        // plane y = top - step * u lies on or above the whole mesh.
        float top = Float.NEGATIVE_INFINITY;
        for (int v = 0; v < source.length; v += 3)
          top = Math.max(top, source[v + 1] + step * sign * source[v + axis]);
        // s is where the sloped plane drops to hi.y, clamped into the half from centre to outer
        // face.
        float s = Math.clamp((top - hi.y) / step, side, slide);
        // cost is the cross-section area under min(hi.y, plane) across that half: flat at hi.y up
        // to s, then the plane's trapezoid from s to the face, so the tightest roof wins.
        float cost = hi.y * (s - side) + (slide - s) * (top - step * (slide + s) * 0.5F);
        if (cost < bestCost) {
          bestCost = cost;
          bestSlope = step * sign;
          bestTop = top;
        }
        step *= 1.2F;
      }
      // Stored as a*x + y + c*z - top, which is zero on the roof and at most zero for every source
      // vertex.
      int base = (ROOF_BASE + i) * 4;
      records[base] = axis == 0 ? bestSlope : 0;
      records[base + 1] = 1;
      records[base + 2] = axis == 2 ? bestSlope : 0;
      records[base + 3] = -bestTop;
    }
  }

  private static void storePoint(float[] records, int index, Vector3f p) {
    int o = index * 4;
    records[o] = p.x;
    records[o + 1] = p.y;
    records[o + 2] = p.z;
  }

  static Shape portals(Shape shape, float[] portalSource) {
    // Each record is a tag float followed by three corners; an empty array passes and yields no
    // patches.
    if (portalSource.length % 10 != 0) throw new IllegalArgumentException("Invalid window proxy source");
    float[] records = shape.records.clone();
    int width = 0;
    Vector3f lo = new Vector3f(Float.POSITIVE_INFINITY), hi = new Vector3f(Float.NEGATIVE_INFINITY);
    for (int normal = 0; normal < 6; normal++) {
      Vector3f patchMin = new Vector3f(Float.POSITIVE_INFINITY), patchMax = new Vector3f(Float.NEGATIVE_INFINITY);
      for (int record = 0; record < portalSource.length; record += 10) {
        /**
         * Tags 6 to 11 select normals 0 to 5; any other tag is ignored.
         */
        if ((int) portalSource[record] != normal + 6) continue;
        for (int corner = 0; corner < 3; corner++) {
          Vector3f p = new Vector3f(portalSource[record + 1 + corner * 3], portalSource[record + 2 + corner * 3],
              portalSource[record + 3 + corner * 3]);
          patchMin.min(p);
          patchMax.max(p);
        }
      }
      // No triangle carried this normal, so the patch bounds are still infinite.
      if (!patchMin.isFinite()) continue;
      int axis = normal < 4 ? 0 : 2;
      // Normals 0 to 3 face along x and 4 and 5 along z; a patch under 0.04 high or under 0.04
      // wide across its face is dropped.
      if (patchMax.y - patchMin.y < 0.04F || patchMax.get(2 - axis) - patchMin.get(2 - axis) < 0.04F) continue;
      int offset = (4 + normal * 2) * 4;
      storePoint(records, 4 + normal * 2, patchMin);
      storePoint(records, 5 + normal * 2, patchMax);
      // Marks the patch enabled for openPlanes.
      records[offset + 3] = 1;
      width++;
      lo.min(patchMin);
      hi.max(patchMax);
    }
    if (width > 0) {
      float glassTop = hi.y;
      // Vertically the new box keeps the floor of record 2 (records[9]) and tops out at the lower
      // of record 3's top and the glass top plus 1% of hull height.
      lo.y = records[9];
      hi.y = Math.min(records[13],
          glassTop + (shape.max.y - shape.min.y) * INSET);
      float centerX = (shape.min.x + shape.max.x) * 0.5F;
      // x is widened symmetrically about the hull centre to the farthest patch edge, while z gets
      // 0.12 of padding per side, both clamped to the hull.
      float xRadius = Math.max(Math.abs(lo.x - centerX), Math.abs(hi.x - centerX));
      lo.x = Math.max(shape.min.x, centerX - xRadius);
      hi.x = Math.min(shape.max.x, centerX + xRadius);
      lo.z = Math.max(shape.min.z, lo.z - 0.12F);
      hi.z = Math.min(shape.max.z, hi.z + 0.12F);
      // A box 0.2 or narrower on x or z is discarded and the inner box from build stays.
      if (hi.x - lo.x > 0.2F && hi.z - lo.z > 0.2F) {
        storePoint(records, 2, lo);
        storePoint(records, 3, hi);
      }
    }
    return new Shape(shape.min, shape.max, 0, width, records, shape.triangles, new float[0]);
  }

  /**
   * Writes five planes, twenty floats, into out for each portal enabled both in records and in
   * mask bit id, and returns how many were written; out must hold twenty floats per such portal.
   */
  static int openPlanes(Shape shape, Vector3f player, int mask, float[] out) {
    float[] records = shape.records;
    Vector3f lo = new Vector3f(records[8], records[9], records[10]), hi = new Vector3f(records[12], records[13], records[14]);
    int width = 0;
    for (int id = 0; id < 6; id++) {
      int offset = (4 + id * 2) * 4;
      if ((mask & 1 << id) == 0 || records[offset + 3] == 0) continue;
      int axis = id < 4 ? 0 : 2, side = 2 - axis;
      float centre = (records[offset + axis] + records[offset + 4 + axis]) * 0.5F;
      float delta = centre - player.get(axis);
      // A player within 0.02 of the patch centre along its axis gets no planes for that patch.
      if (Math.abs(delta) < 0.02F) continue;
      float sign = Math.signum(delta), planeValue = sign > 0 ? hi.get(axis) : lo.get(axis);
      // scale projects from the player through the patch onto the inner box face on that side:
      // player x 0, patch centre 1 and face 2 give scale 2, so a patch edge 0.5 above eye height
      // lands 1 above on the face. scale <= 0 means the face is level with or behind the player.
      float scale = (planeValue - player.get(axis)) / delta;
      if (scale <= 0) continue;
      // Projected extents are clipped to the face; an empty overlap yields no planes.
      float unionMinY = Math.max(lo.y, player.y + (records[offset + 1] - player.y) * scale);
      float unionMaxY = Math.min(hi.y, player.y + (records[offset + 5] - player.y) * scale);
      float unionMin = Math.max(lo.get(side), player.get(side) + (records[offset + side] - player.get(side)) * scale);
      float unionMax = Math.min(hi.get(side), player.get(side) + (records[offset + side + 4] - player.get(side)) * scale);
      if (unionMaxY <= unionMinY || unionMax <= unionMin) continue;
      Vector3f[] corners = new Vector3f[4];
      for (int corner = 0; corner < 4; corner++) {
        corners[corner] = new Vector3f();
        corners[corner].setComponent(axis, planeValue);
        // Corners run round the face rectangle: (minY, min), (maxY, min), (maxY, max), (minY,
        // max).
        corners[corner].y = corner == 0 || corner == 3 ? unionMinY : unionMaxY;
        corners[corner].setComponent(side, corner < 2 ? unionMin : unionMax);
      }
      Vector3f interior = new Vector3f(corners[0]).add(corners[2]).mul(0.5F);
      int plane = width * 20;
      for (int edge = 0; edge < 4; edge++) {
        Vector3f normal = new Vector3f(corners[edge]).sub(player)
            .cross(new Vector3f(corners[(edge + 1) % 4]).sub(player)).normalize();
        // Each side plane passes through the player and one face edge, flipped so the face centre
        // is on its positive side; with d = -n·player the player lies on all four.
        if (normal.dot(new Vector3f(interior).sub(player)) < 0) normal.negate();
        out[plane++] = normal.x;
        out[plane++] = normal.y;
        out[plane++] = normal.z;
        out[plane++] = -normal.dot(player);
      }
      // The fifth plane is the face itself, negative on the player's side and positive beyond it.
      for (int component = 0; component < 3; component++) out[plane++] = component == axis ? sign : 0;
      out[plane] = -planeValue * sign;
      width++;
    }
    return width;
  }
}
