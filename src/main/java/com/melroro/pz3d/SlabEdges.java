/*
 * For one slab box at cell (x, y, z), finish checks its four horizontal edges. Where an edge faces
 * open space above a known lower cell, collectContacts slices the neighbouring wall models at a
 * height and solves each matching triangle's UV mapping. The edge is then split into panels that
 * borrow those mappings, and the box face there is cleared. buildSlabAsset turns a panel list into
 * quads, MODEL_CACHE shares one asset between equal lists, and the asset is appended to placements
 * at the cell.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Caps a slab box's exposed edges with panels whose texture mapping is projected from the
 * neighbouring walls' models; the replaced box faces are removed.
 */
final class SlabEdges {
  private SlabEdges() {}

  /**
   * Tolerance for coplanarity, for hitting the sample height and for dropping sliver segments.
   */
  private static final float EDGE_EPSILON = .0002f;
  /**
   * Keyed by the record equality of the panel list, so cells with identical edges reuse one built
   * asset.
   */
  private static final ConcurrentMap<List<Panel>, ModelAsset> MODEL_CACHE =
      new ConcurrentHashMap<>();

  private record Projection(
      ModelAsset.Part part, ModelTexture texture,
      float uu, float uz, float u0,
      float vu, float vz, float v0) {}

  private record Panel(int axis, int sign, float plane, float lo, float hi, Projection projection) {}
  private record Contact(float lo, float hi, Projection projection) {}

  /** Adds edge caps or returns the box unchanged. */
  static Geometry.Box finish(
      Geometry.Box box, int x, int y, int z, Architecture.SourceCells source,
      List<ModelAsset.Placement> placements) {
    ArrayList<Panel> panels = new ArrayList<>();
    int faces = box.faces();
    // Axis 0 walks the x edges and axis 1 the y edges; side -1 and +1 pick the low or the high
    // edge.
    for (int axis = 0; axis < 2; axis++) for (int side : new int[] {-1, 1}) {
      int gridX = x + (axis == 0 ? side : 0), gridY = y + (axis == 1 ? side : 0);
      // The wall on this edge belongs to (nx, ny): the cell itself for a low edge, and the next
      // cell over for a high one.
      int nx = x + (axis == 0 && side > 0 ? 1 : 0);
      int ny = y + (axis == 1 && side > 0 ? 1 : 0);
      // Cap only an exposed edge above a known lower-level cell.
      if (!source.known(gridX, gridY, z) || source.floor(gridX, gridY, z)
          || !source.known(nx, ny, z - 1)) continue;

      float plane = axis == 0
          ? (side < 0 ? box.x0() - x : box.x1() - x)
          : (side < 0 ? box.y0() - y : box.y1() - y);
      float edge = side < 0 ? 0 : 1;
      // When the box overhangs the cell edge (e.g. x1 - x = 1.1 on the high side), walls are
      // sampled 0.06 further outward; otherwise they are sampled on the edge line itself.
      float offset = (side < 0 ? plane < edge : plane > edge) ? side * .06f : 0;

      float u0 = axis == 0 ? box.y0() - y : box.x0() - x;
      float u1 = axis == 0 ? box.y1() - y : box.x1() - x;
      // The wall below is sampled near its top, the wall above at its base.
      List<Contact> below = collectContacts(
          source.wall(nx, ny, z - 1, axis == 1), axis, side, offset, u0, u1,
          2.29949f, 2.44949f);
      List<Contact> above = source.known(nx, ny, z)
          ? collectContacts(source.wall(nx, ny, z, axis == 1), axis, side, offset, u0, u1, 0, 0)
          : List.of();
      if (below.isEmpty() && above.isEmpty()) continue;
      // Split the edge wherever a contact starts or ends.
      TreeSet<Float> breaks = new TreeSet<>();
      // Example: for an edge 0..1, with below covering 0..0.4 and above covering 0.3..1, the
      // breaks 0, 0.3, 0.4 and 1 give panels 0–0.3 and 0.3–0.4 from below and 0.4–1 from above; an
      // uncovered gap gets a null projection.
      breaks.add(u0);
      breaks.add(u1);
      for (List<Contact> contacts : List.of(below, above)) for (Contact c : contacts) {
        breaks.add(Math.max(u0, c.lo));
        breaks.add(Math.min(u1, c.hi));
      }
      Float previous = null;
      for (float between : breaks) {
        if (previous != null && between - previous > EDGE_EPSILON) {
          float midpoint = (previous + between) / 2;
          // The wall below wins; the wall above fills the rest.
          Projection map = findProjection(below, midpoint);
          if (map == null) map = findProjection(above, midpoint);
          panels.add(new Panel(axis, side, plane, previous, between, map));
        }
        previous = between;
      }
      // Bits 4 and 5 are the low and high x faces and bits 2 and 3 the low and high y faces; a
      // face is cleared only when at least one contact was found.
      faces &= ~(1 << (axis == 0 ? (side < 0 ? 4 : 5) : (side < 0 ? 2 : 3)));
    }
    if (panels.isEmpty()) return box;
    List<Panel> signature = List.copyOf(panels);
    ModelAsset asset = MODEL_CACHE.computeIfAbsent(
        signature, SlabEdges::buildSlabAsset);
    // Panels are in cell-local coordinates, so the asset is placed at the cell with z scaled by
    // the level height.
    placements.add(new ModelAsset.Placement(asset, x, y, z * 2.44949f, 0, 1));
    return box.faces(faces);
  }

  /**
   * The first contact that contains u, with epsilon slack, wins, so list order settles overlaps.
   */
  private static Projection findProjection(List<Contact> sources, float u) {
    for (Contact source : sources) if (u >= source.lo - EDGE_EPSILON
        && u <= source.hi + EDGE_EPSILON) return source.projection;
    return null;
  }

  /**
   * Each vertex is 8 floats (position, normal, UV) and each triangle is 24. Here plane receives
   * the sampling offset from finish and is compared with the wall's local coordinate on axis.
   */
  private static List<Contact> collectContacts(
      ModelAsset modelAsset, int axis, int side, float plane,
      float u0, float u1, float wallHeight, float projectedUMinimum
  ) {
    if (modelAsset == null) return List.of();
    ArrayList<Contact> out = new ArrayList<>();
    int along = 1 - axis;
    for (int partIndex = 0; partIndex < modelAsset.data.parts().size(); partIndex++) {
      ModelAsset.Part part = modelAsset.data.parts().get(partIndex);
      float[] vertices = part.vertices();
      for (int triangleStart = 0; triangleStart < vertices.length; triangleStart += 24) {
        // Only triangles facing the edge direction and lying in the edge plane.
        if (vertices[triangleStart + 3 + axis] * side < 0.99f) continue;
        if (Math.abs(vertices[triangleStart + axis] - plane) > EDGE_EPSILON) continue;
        float lo = Float.POSITIVE_INFINITY;
        float hi = Float.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 3; corner++) {
          int a = triangleStart + corner * 8;
          int b = triangleStart + ((corner + 1) % 3) * 8;
          float za = vertices[a + 2] - wallHeight;
          float zb = vertices[b + 2] - wallHeight;
          // Vertices at the sample height count directly; crossing edges are interpolated.
          if (Math.abs(za) <= EDGE_EPSILON) {
            lo = Math.min(lo, vertices[a + along]);
            hi = Math.max(hi, vertices[a + along]);
          }
          if (za * zb < 0) {
            float crossing =
                vertices[a + along] + (vertices[b + along] - vertices[a + along]) * -za
                / (zb - za);
            lo = Math.min(lo, crossing);
            hi = Math.max(hi, crossing);
          }
        }
        // A triangle that never reaches the sample height keeps lo at +∞ and hi at -∞, and the
        // width test below skips it.
        lo = Math.max(lo, u0);
        hi = Math.min(hi, u1);
        float span = vertices[triangleStart + 8 + along] - vertices[triangleStart + along];
        float run = vertices[triangleStart + 10] - vertices[triangleStart + 2];
        float spanOposite = vertices[triangleStart + 16 + along]
            - vertices[triangleStart + along];
        float runOpposite = vertices[triangleStart + 18] - vertices[triangleStart + 2];
        if (hi - lo <= EDGE_EPSILON) continue;
        // Cramer's rule on the two edges from corner 0 gives uv = spanCoeff·along + runCoeff·z +
        // c; solve is the 2×2 determinant, which is near zero for triangles that are degenerate in
        // (along, z).
        float solve = span * runOpposite - spanOposite * run;
        if (Math.abs(solve) < 1e-12f) continue;
        // Solve the triangle's affine UV mapping over (along, height).
        float[] mapping = new float[6];
        for (int coordinate = 0; coordinate < 2; coordinate++) {
          float spanDelta =
              vertices[triangleStart + 14 + coordinate] - vertices[triangleStart + 6 + coordinate];
          float runDelta =
              vertices[triangleStart + 22 + coordinate] - vertices[triangleStart + 6 + coordinate];
          float spanCoeff = (spanDelta * runOpposite - runDelta * run) / solve;
          float runCoeff = (span * runDelta - spanOposite * spanDelta) / solve;
          mapping[coordinate * 3] = spanCoeff;
          mapping[coordinate * 3 + 1] = runCoeff;
          mapping[coordinate * 3 + 2] =
              vertices[triangleStart + 6 + coordinate]
              - spanCoeff * vertices[triangleStart + along]
              - runCoeff * vertices[triangleStart + 2];
          // Shift the height origin to the slab's level.
          mapping[coordinate * 3 + 2] += runCoeff * projectedUMinimum;
        }
        out.add(new Contact(lo, hi, new Projection(
            part, modelAsset.textures.get(partIndex), mapping[0], mapping[1], mapping[2],
            mapping[3], mapping[4], mapping[5])));
      }
    }
    return out;
  }

  /**
   * Each panel becomes one quad of two triangles (6 vertices × 8 floats = 48), spanning lo..hi
   * along the edge and -0.15..0 in height.
   */
  private static ModelAsset buildSlabAsset(List<Panel> panels) {
    ArrayList<ModelAsset.Part> parts = new ArrayList<>();
    IdentityHashMap<ModelAsset.Raster, ModelTexture> textures = new IdentityHashMap<>();
    ModelAsset.Material fallback =
        new ModelAsset.Material(.52f, .51f, .48f, 1, null);
    for (Panel panel : panels) {
      float[] vertices = new float[48];
      float[][] uv = {{panel.lo, -.15f}, {panel.hi, -.15f}, {panel.hi, 0}, {panel.lo, 0}};
      // The winding makes the triangles counter-clockwise seen from the outward normal; e.g.
      // (lo,-.15), (hi,-.15), (hi,0) on a +x edge gives a cross product along +x.
      int[] order = panel.axis == 0 && panel.sign > 0 || panel.axis == 1 && panel.sign < 0
          ? new int[] {0, 1, 2, 0, 2, 3}
          : new int[] {0, 2, 1, 0, 3, 2};
      int offset = 0;
      for (int corner : order) {
        float along = uv[corner][0];
        float rise = uv[corner][1];
        vertices[offset++] = panel.axis == 0 ? panel.plane : along;
        vertices[offset++] = panel.axis == 0 ? along : panel.plane;
        vertices[offset++] = rise;
        vertices[offset++] = panel.axis == 0 ? panel.sign : 0;
        vertices[offset++] = panel.axis == 1 ? panel.sign : 0;
        vertices[offset++] = 0;
        // The UVs evaluate the borrowed affine mapping at each corner; without a projection they
        // are 0 and the grey fallback material is used.
        vertices[offset++] = panel.projection == null
            ? 0
            : panel.projection.uu * along + panel.projection.uz * rise + panel.projection.u0;
        vertices[offset++] = panel.projection == null
            ? 0
            : panel.projection.vu * along + panel.projection.vz * rise + panel.projection.v0;
      }
      ModelAsset.Material material =
          panel.projection == null ? fallback : panel.projection.part.material();
      ModelAsset.Raster pixels = panel.projection == null ? null : panel.projection.part.pixels();
      parts.add(new ModelAsset.Part(vertices, material, pixels));
      // The part raster and the material image are both keyed by identity to the wall's texture,
      // so shared rasters collapse to one entry.
      if (panel.projection != null && panel.projection.texture != null) {
        if (pixels != null) textures.put(pixels, panel.projection.texture);
        if (material.image() != null) {
          textures.put(material.image(), panel.projection.texture);
        }
      }
    }
    return new ModelAsset(new ModelAsset.Data(parts), textures);
  }

}
