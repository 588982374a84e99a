/*
 * Builds triangle meshes for a procedurally grown tree. mesh turns one skeleton into three buffers
 * at one of four detail levels: tube branches, crossed leaf quads, and a snow strip over thick
 * branches. Each Buffer records where every branch and leaf starts, so collapse can map each
 * vertex to its counterpart one detail level coarser. generate first meshes the adult at finest
 * detail, because its extents set the final scale and it is reused as the last stage's finest
 * mesh. It then meshes eight sampled stages at all four levels, rescales them, turns Y-up into
 * Z-up and stores each result in a TreeAssets.Model.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.joml.Vector3d;

final class LindenMeshes {
  /**
   * Per-detail-level tables indexed 0 to 3, where 0 keeps the most: STRIDE keeps every Nth section
   * as a ring, LEAVES keeps leaves whose id is a multiple of N, SEGMENTS scales the ring vertex
   * count, LEAF_SCALE enlarges kept leaves, and MIN_RADIUS drops thinner non-root branches.
   */
  static final int[] STRIDE = new int[]{1, 3, 6, 32}, LEAVES = new int[]{1, 2, 8, 24};
  static final double[] SEGMENTS = new double[]{1, .50, .30, .25}, LEAF_SCALE = new double[]{1, 1.15, 1.90, 3}, MIN_RADIUS = new double[]{0, 0, .025, .07};

  /**
   * Growable vertex and index arrays; each vertex is 8 floats (position, normal, u, v), so
   * vertexFloats / 8 is the next vertex index.
   */
  static final class Buffer {
    float[] vertices = new float[8192];
    int[] indices = new int[8192];
    int vertexFloats, indexCount;
    /**
     * Maps branch id to its tube Layout and leaf id to its first vertex index, in meshing order.
     */
    final Map<Integer, Layout> branches = new LinkedHashMap<>();
    final Map<Integer, Integer> leaves = new LinkedHashMap<>();

    void vertex(Vector3d p, Vector3d n, double u, double v) {
      // A single doubling always suffices, because one call adds exactly 8 floats.
      if (vertexFloats + 8 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
      vertices[vertexFloats++] = (float) p.x;
      vertices[vertexFloats++] = (float) p.y;
      vertices[vertexFloats++] = (float) p.z;
      vertices[vertexFloats++] = (float) n.x;
      vertices[vertexFloats++] = (float) n.y;
      vertices[vertexFloats++] = (float) n.z;
      vertices[vertexFloats++] = (float) u;
      vertices[vertexFloats++] = (float) v;
    }

    void triangle(int a, int b, int c) {
      if (indexCount + 3 > indices.length) indices = Arrays.copyOf(indices, indices.length * 2);
      indices[indexCount++] = a;
      indices[indexCount++] = b;
      indices[indexCount++] = c;
    }
  }

  /**
   * offset is a vertex index, not a float index; a branch ring holds segments + 1 vertices, and
   * the last repeats the first angle with u at its far end.
   */
  static record Layout(int offset, int rings, int segments) {
  }

  static Buffer[] mesh(LindenGenerator.Skeleton skeleton, int level, double forwardScale) {
    Buffer branches = new Buffer(), leaves = new Buffer();
    for (LindenGenerator.Branch branch : skeleton.branches()) {
      // The root branch (parent < 0) is always kept; any other branch is dropped once its radius
      // times forwardScale falls below this level's minimum.
      if (branch.parent() >= 0 && branch.radius() * forwardScale < MIN_RADIUS[level]) continue;
      // E.g. 20 segments at level 2 gives round(6) = 6; the result is never below 3.
      int segments = Math.max(3, (int) Math.round(branch.segments() * SEGMENTS[level]));
      int first = branches.vertexFloats / 8;
      ArrayList<Integer> rings = new ArrayList<>();
      for (int i = 0; i < branch.sections().size(); i += STRIDE[level]) rings.add(i);
      // The last section is always a ring, so the tube reaches the tip; e.g. 11 sections at stride
      // 3 give 0, 3, 6, 9, and then 10 is appended.
      if (rings.getLast() != branch.sections().size() - 1) rings.add(branch.sections().size() - 1);
      branches.branches.put(branch.id(), new Layout(first, rings.size(), segments));
      // Arc length is accumulated over every section, not only the kept rings, so v does not
      // depend on the stride.
      double[] length = new double[branch.sections().size()];
      for (int i = 1; i < length.length; i++)
        length[i] = length[i - 1] + branch.sections().get(i).p().distance(branch.sections().get(i - 1).p());
      for (int ring : rings) {
        LindenGenerator.Section s = branch.sections().get(ring);
        for (int segment = 0; segment <= segments; segment++) {
          // segment % segments makes the final vertex repeat angle 0, closing the seam while u
          // still reaches its end value.
          double a = Math.PI * 2 * (segment % segments) / segments;
          // A circle in the section's local XZ plane, rotated by its orientation; the unit
          // direction serves as both normal and offset from the centre.
          Vector3d n = new Vector3d(Math.cos(a), 0, Math.sin(a)).rotate(s.q()).normalize();
          Vector3d p = new Vector3d(n).mul(s.radius()).add(s.p());
          // Rounds to float precision so the flare test below works on the values that will be
          // stored.
          p.set((float) p.x, (float) p.y, (float) p.z);
          double shadowHeight = LindenGenerator.value("length", 0) * .055;
          // Below this height the trunk widens in X and Z. depth runs from 0 here to 1 at y = 0,
          // and cos(5 × angle) gives five lobes, so at ground level the scale swings between 1.2
          // and 2.
          if (p.y < shadowHeight) {
            double depth = 1 - p.y / shadowHeight;
            double trunk = 1 + Math.pow(depth, 2) * (.6 + .4 * Math.cos(5 * Math.atan2(p.z, p.x)));
            p.x *= trunk;
            p.z *= trunk;
          }
          // u wraps round(radius) times around thick branches; v is arc length / 8.
          branches.vertex(p, n, segment / (double) segments * Math.max(1, Math.round(branch.radius())), length[ring] / 8);
        }
      }
      for (int i = 0; i < rings.size() - 1; i++)
        for (int segment = 0; segment < segments; segment++) {
          // b is the same segment one ring further along, since each ring occupies segments + 1
          // vertices.
          int a = first + i * (segments + 1) + segment, b = a + segments + 1;
          branches.triangle(a, b, a + 1);
          branches.triangle(a + 1, b, b + 1);
        }
    }
    for (LindenGenerator.Leaf source : skeleton.leaves()) {
      // Keeps one leaf in every LEAVES[level]; id 0 survives at every level.
      if (source.id() % LEAVES[level] != 0) continue;
      leaves.leaves.put(source.id(), leaves.vertexFloats / 8);
      double s = source.size() * LEAF_SCALE[level];
      // Two quads crossed at 90 degrees about the leaf's local Y, so each kept leaf has exactly 8
      // vertices, a layout that collapse relies on.
      for (int side = 0; side < 2; side++) {
        int v = leaves.vertexFloats / 8;
        double[][] ring = new double[][]{{-.5, 1}, {-.5, 0}, {.5, 0}, {.5, 1}};
        double[][] ring1 = new double[][]{{0, 1}, {0, 0}, {1, 0}, {1, 1}};
        Vector3d n = new Vector3d(0, 0, 1).rotate(source.q());
        for (int i = 0; i < 4; i++) {
          Vector3d p = new Vector3d(ring[i][0] * s, ring[i][1] * s, 0).rotateY(side * Math.PI / 2).rotate(source.q());
          // The normal leans toward each corner's offset from the stem rather than staying flat to
          // the quad.
          leaves.vertex(new Vector3d(p).add(source.p()), new Vector3d(n).add(p).normalize(), ring1[i][0], ring1[i][1]);
        }
        leaves.triangle(v, v + 1, v + 2);
        leaves.triangle(v, v + 2, v + 3);
      }
    }
    // The order is branches, leaves, snow; generate treats layers 0, 1 and 2 in this order.
    return new Buffer[]{branches, leaves, snow(skeleton, level)};
  }

  /**
   * Builds a snow strip along every branch whose radius is at least .22. Each ring has 9 vertices
   * spread over an arc of 1.15 pi, centred on the upward side.
   */
  static Buffer snow(LindenGenerator.Skeleton skeleton, int level) {
    Buffer out = new Buffer();
    for (LindenGenerator.Branch branch : skeleton.branches()) {
      if (branch.radius() < .22) continue;
      ArrayList<LindenGenerator.Section> rings = new ArrayList<>();
      for (int i = 0; i < branch.sections().size(); i += STRIDE[level]) rings.add(branch.sections().get(i));
      if (rings.getLast() != branch.sections().getLast()) rings.add(branch.sections().getLast());
      int first = out.vertexFloats / 8;
      out.branches.put(branch.id(), new Layout(first, rings.size(), 8));
      double[] masses = new double[rings.size()];
      for (int i = 0; i < rings.size(); i++) {
        LindenGenerator.Section s = rings.get(i);
        Vector3d up = new Vector3d(0, 1, 0).rotate(s.q()).normalize();
        // The argument of smooth reaches 0 at |up.y| = .94 and 1 at |up.y| = .65, so near-vertical
        // sections get no snow.
        double top = LindenGenerator.smooth((1 - Math.abs(up.y) - .06) / .29);
        masses[i] = top;
        // a is world up with its component along the axis removed; a vertical axis leaves nothing,
        // so X is used instead.
        Vector3d a = new Vector3d(0, 1, 0).fma(-up.y, up);
        a = a.lengthSquared() < 1e-8 ? a.set(1, 0, 0) : a.normalize();
        Vector3d b = new Vector3d(up).cross(a).normalize();
        // end is 0 on the first and last ring and 1 elsewhere, so the bulge vanishes at branch
        // ends.
        double end = Math.min(1, Math.min(i, rings.size() - 1 - i));
        for (int segment = 0; segment < 9; segment++) {
          double angle = (segment / 8. - .5) * Math.PI * 1.15;
          double x = Math.cos(angle);
          double bulge = (.10 + s.radius() * .22) * top * end * Math.max(0, x);
          // The normal slot carries the section centre instead of a direction, and generate
          // transforms it for layer 2 as a position.
          out.vertex(new Vector3d(s.p()).fma(x * s.radius() * .96 + bulge, a).fma(Math.sin(angle) * s.radius() * .96, b),
              s.p(), 0, -1000);
        }
      }
      for (int i = 1; i < rings.size(); i++) {
        // Quads are skipped where both rings carry almost no snow or the lower ring is thinner
        // than .12; their vertices remain, so ring indexing still matches the Layout.
        if (Math.max(masses[i - 1], masses[i]) < .01) continue;
        if (rings.get(i - 1).radius() < .12) continue;
        for (int segment = 0; segment < 8; segment++) {
          int a = first + (i - 1) * 9 + segment, b = a + 9;
          out.triangle(a, b, a + 1);
          out.triangle(a + 1, b, b + 1);
        }
      }
    }
    return out;
  }

  /**
   * Maps each source vertex to a vertex in parent. A missing counterpart is stored as -(index + 1)
   * of a source vertex: for a leaf, the first vertex of its own quad; for a branch, its first
   * vertex.
   */
  static int[] collapse(Buffer source, Buffer parent, boolean leaf) {
    int[] map = new int[source.vertexFloats / 8];
    if (leaf) {
      for (var entry : source.leaves.entrySet()) {
        int a = entry.getValue();
        Integer b = parent.leaves.get(entry.getKey());
        // E.g. a dropped leaf at a = 16 maps i = 5 to -(16 + 4 + 1) = -21; a kept leaf maps one to
        // one.
        for (int i = 0; i < 8; i++) map[a + i] = b == null ? -(a + i / 4 * 4 + 1) : b + i;
      }
      return map;
    }
    for (var entry : source.branches.entrySet()) {
      Layout a = entry.getValue();
      Layout b = parent.branches.get(entry.getKey());
      for (int ring = 0; ring < a.rings; ring++)
        for (int segment = 0; segment <= a.segments; segment++) {
          int i = a.offset + ring * (a.segments + 1) + segment;
          // Rings and segments are scaled with integer division; e.g. 5 rings onto 3 sends ring 2
          // to 2 × 2 / 4 = 1, and 8 segments onto 4 sends segment 5 to 20 / 8 = 2.
          map[i] = b == null ? -(a.offset + 1)
              : b.offset + ring * (b.rings - 1) / (a.rings - 1) * (b.segments + 1) + segment * b.segments / a.segments;
        }
    }
    return map;
  }

  static TreeAssets.Model generate(int seed) {
    var skeleton = new LindenGenerator(seed);
    var maximum = mesh(skeleton.adult, 0, 1);
    double minX = Double.POSITIVE_INFINITY, maxX = -minX, maxY = 0;
    for (var buffer : maximum)
      for (int i = 0; i < buffer.vertexFloats; i += 8) {
        minX = Math.min(minX, buffer.vertices[i]);
        maxX = Math.max(maxX, buffer.vertices[i]);
        maxY = Math.max(maxY, buffer.vertices[i + 1]);
      }
    // E.g. maxY 10 and target height 20 give scaleY 2; a span of 4 with target width 12 gives 12 /
    // 8 = 1.5, so scale is 3, with that factor clamped to .35..2.5.
    double scaleY = LindenGenerator.value("height", 7) / maxY;
    double scale = scaleY * Math.max(.35, Math.min(2.5, LindenGenerator.value("width", 7) / ((maxX - minX) * scaleY)));
    var result = new TreeAssets.Model();
    for (int level = 0; level < 8; level++) {
      // Checked once per stage, so a cancelled generation stops with CancellationException.
      if (Thread.currentThread().isInterrupted()) throw new CancellationException();
      double x = scale, y = scaleY;
      // Earlier stages scale each axis to that stage's target size over its envelope, blending
      // toward the final stage's correction as level nears 7.
      if (level < 7) {
        double blend = LindenGenerator.smooth(level / 7.);
        x = LindenGenerator.value("width", level) / skeleton.envelopes[level][0] * LindenGenerator.mix(1,
            scale * skeleton.envelopes[7][0] / LindenGenerator.value("width", 7), blend);
        y = LindenGenerator.value("height", level) / skeleton.envelopes[level][1] * LindenGenerator.mix(1,
            scaleY * skeleton.envelopes[7][1] / LindenGenerator.value("height", 7), blend);
      }
      var sample = skeleton.sample(level + 1);
      Buffer[][] meshes = new Buffer[4][];
      // The other meshes pass y as forwardScale, so MIN_RADIUS culling follows the vertical scale.
      for (int type = 0; type < 4; type++) meshes[type] = level == 7 && type == 0 ? maximum : mesh(sample, type, y);
      for (int type = 0; type < 4; type++)
        for (int layer = 0; layer < 3; layer++) {
          Buffer source = meshes[type][layer];
          // Each detail level maps onto the next coarser one, and level 3 onto itself; only layer
          // 1 uses leaf mapping.
          int[] parent = collapse(source, meshes[Math.min(3, type + 1)][layer], layer == 1);
          float[] vertices = Arrays.copyOf(source.vertices, source.vertexFloats);
          for (int i = 0; i < vertices.length; i += 8) {
            // Output is (x, -z, y), with horizontal scale x and vertical scale y.
            double px = vertices[i] * x, py = -vertices[i + 2] * x, pz = vertices[i + 1] * y;
            // Normals are divided by the scale factors and renormalised, which keeps them
            // perpendicular under non-uniform scaling.
            double nx = vertices[i + 3] / x, ny = -vertices[i + 5] / x, nz = vertices[i + 4] / y;
            double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
            vertices[i] = (float) px;
            vertices[i + 1] = (float) py;
            vertices[i + 2] = (float) pz;
            vertices[i + 3] = (float) (nx / l);
            vertices[i + 4] = (float) (ny / l);
            vertices[i + 5] = (float) (nz / l);
            // Snow stores a centre point in the normal slot, so it is scaled and swapped like a
            // position and not normalised.
            if (layer == 2) {
              vertices[i + 3] = source.vertices[i + 3] * (float) x;
              vertices[i + 4] = -source.vertices[i + 5] * (float) x;
              vertices[i + 5] = source.vertices[i + 4] * (float) y;
            }
          }
          result.meshes[level][type][layer] = new TreeAssets.Mesh(vertices,
              Arrays.copyOf(source.indices, source.indexCount), parent);
        }
    }
    result.measure();
    return result;
  }

  private LindenMeshes() {
  }
}
