package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/// Groups of live trees with their bounds, used to decide which trees can affect a lamp.
final class TreeInstances {
  /// Live trees of one group with their bounding box and content hash.
  record Chunk(List<Vegetation.Trunk> trees, float x0, float y0, float z0,
               float x1, float y1, float z1, long hash) {
    /// Whether a sphere of the given radius touches this bounding box.
    boolean near(float x, float y, float z, float radius) {
      // Per-axis distance from the point to the box, zero when inside on that axis. This is the
      // point-to-box test against the squared radius.
      float px = Math.max(x0 - x, Math.max(0f, x - x1));
      float py = Math.max(y0 - y, Math.max(0f, y - y1));
      float pz = Math.max(z0 - z, Math.max(0f, z - z1));
      return px * px + py * py + pz * pz <= radius * radius;
    }
  }

  static final TreeInstances EMPTY = new TreeInstances(List.of());

  final List<Chunk> chunks;
  final int count;
  final Set<Integer> species;

  /// Builds a chunk from the live trees of each group and registers each species' model bank once.
  TreeInstances(List<List<Vegetation.Trunk>> groups) {
    ArrayList<Chunk> built = new ArrayList<>();
    int total = 0;
    HashSet<Integer> species = new HashSet<>();
    for (List<Vegetation.Trunk> group : groups) {
      if (group.isEmpty()) continue;
      List<Vegetation.Trunk> live = group.stream()
        .filter(trunk -> trunk.stage() > 0).toList();
      if (live.isEmpty()) continue;
      float x0 = Float.POSITIVE_INFINITY;
      float y0 = x0;
      float z0 = x0;
      float x1 = -x0;
      float y1 = -x0;
      float z1 = -x0;
      // FNV-1a over the trunks
      long hash = 0xcbf29ce484222325L;
      for (Vegetation.Trunk trunk : live) {
        int index = trunk.stage() - 1;
        float radius = TreeAssets.radius[index];
        // Each species' bank is requested once per TreeInstances, on its first live trunk.
        if (species.add(trunk.species())) TreeAssets.bank(trunk.species());
        x0 = Math.min(x0, trunk.x() - radius);
        y0 = Math.min(y0, trunk.y() - radius);
        z0 = Math.min(z0, trunk.z() + TreeAssets.low[index]);
        x1 = Math.max(x1, trunk.x() + radius);
        y1 = Math.max(y1, trunk.y() + radius);
        z1 = Math.max(z1, trunk.z() + TreeAssets.high[index]);
        // The hash depends on trunk order, so the same trees in another order give a different
        // chunk hash.
        hash ^= trunk.hashCode();
        hash *= 0x100000001b3L;
      }
      built.add(new Chunk(live, x0, y0, z0, x1, y1, z1, hash));
      total += live.size();
    }
    chunks = List.copyOf(built);
    count = total;
    this.species = Set.copyOf(species);
  }

  /// Folds the trees of chunks within the light's reach into the lamp geometry stamp.
  LampGeometry.Stamp stamp(Lights.Light light, LampGeometry.Stamp sum) {
    long lo = sum.sum(), hi = sum.xor();
    int triangles = sum.triangles();
    for (Chunk chunk : chunks) {
      if (TreeGrowth.bounds(chunk).near(light.x(), light.y(), light.z(), light.radius())) {
        long shape = chunk.hash ^ TreeRenderer.staticShadowRevision() ^ TreeGrowth.stamp(chunk);
        // Two different folds (sum and rotated xor) keep the stamp changing even when one fold
        // cancels out.
        lo += shape;
        hi ^= Long.rotateLeft(shape, 19);
        for (Vegetation.Trunk trunk : chunk.trees)
          triangles += TreeAssets.triangles(TreeDebug.stage(trunk) - 1, 2);
      }
    }
    return new LampGeometry.Stamp(lo, hi, triangles, sum.models());
  }

  /// Deterministic yaw in radians derived from the tree's tile and the environment seed.
  static float angle(Vegetation.Trunk trunk) {
    long value = TreeEnvironment.hash(TreeEnvironment.state.seed()
      ^ (long) (int) trunk.x() * 73856093L ^ (long) (int) trunk.y() * 19349663L);
    // The low 16 bits, 0..65535, times about 2π/65536 give a yaw in [0, 2π).
    return (value & 0xffffL) * 9.58738e-05f;
  }
}
