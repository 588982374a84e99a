/*
 * Builds a reproducible tree skeleton from a seed, with every shape parameter read from a
 * properties resource. generate expands a FIFO queue of shoots over levels 0 to 3 into branches
 * made of sections, and drops leaves along level-3 branches and at their tips. The constructor
 * then gives each branch and leaf a birth age from the adult's parent links. sample(age) uses
 * those birth ages to shrink, fade and re-attach parts, producing a younger tree, and envelopes
 * stores the width and height of that tree for ages 1 to 8.
 */
package com.melroro.pz3d;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Seeded linden generator. */
final class LindenGenerator {
  /**
   * Loaded once when the class initialises; a load failure aborts class initialisation, and a
   * missing key makes value throw because Double.parseDouble rejects null.
   */
  static final Properties CONFIG = new Properties();
  static {
    try (var input = LindenGenerator.class.getResourceAsStream("/shaders/trees/linden.properties")) {
      CONFIG.load(input);
    } catch (Exception exception) {
      throw new ExceptionInInitializerError(exception);
    }
  }

  /**
   * One ring along a branch: its position, its orientation and its radius at that point.
   */
  record Section(Vector3d p, Quaterniond q, double radius) {}

  /**
   * parent is the index of the parent branch or -1 for the trunk; attachment is the parameter t
   * along the parent, where 1 marks a continuation from its tip; sections run from base to tip.
   */
  record Branch(
      int id,
      int parent,
      double attachment,
      int segments,
      double radius,
      List<Section> sections) {}

  record Leaf(int id, int parent, Vector3d p, Quaterniond q, double size) {}

  record Skeleton(List<Branch> branches, List<Leaf> leaves) {}

  /**
   * A pending branch request waiting in the generation queue.
   */
  record Shoot(
      Vector3d p,
      Quaterniond q,
      double length,
      double radius,
      int level,
      int sections,
      int segments,
      int parent,
      double attachment) {}

  static double value(String name) {
    return Double.parseDouble(CONFIG.getProperty(name));
  }

  /**
   * Reads a per-level key, for example name "length" and level 2 give "length.2".
   */
  static double value(String name, int level) {
    return value(name + "." + level);
  }

  /**
   * Clamped smoothstep, for example 0.25 gives 0.0625 * 2.5 = 0.15625 and 0.5 gives 0.5.
   */
  static double smooth(double value) {
    var t = Math.max(0, Math.min(1, value));
    return t * t * (3 - 2 * t);
  }

  static double mix(double a, double b, double t) {
    return a + (b - a) * t;
  }

  // Multiply-with-carry generator, so trees are reproducible from their seed.
  static final class Random {
    int w;
    int z;

    Random(int seed) {
      w = 123456789 + seed;
      z = 987654321 - seed;
    }

    double next() {
      // Each half keeps a 16-bit multiply-with-carry state; the two halves are packed into 32
      // bits, read as unsigned and divided by 2^32, giving a value in [0, 1).
      z = 36969 * (z & 65535) + (z >> 16);
      w = 18000 * (w & 65535) + (w >> 16);
      return Integer.toUnsignedLong((z << 16) + (w & 65535)) / 4294967296.0;
    }

    double signed(double amount) {
      // Uniform in [-amount, amount).
      return (next() * 2 - 1) * amount;
    }

    // Fisher-Yates permutation of 0..count-1.
    int[] shuffle(int count) {
      var order = new int[count];
      for (var i = 0; i < count; i++) order[i] = i;
      for (var i = count - 1; i > 0; i--) {
        // j lies in 0..i inclusive, which makes the permutation uniform.
        var j = (int) (next() * (i + 1));
        var swap = order[i];
        order[i] = order[j];
        order[j] = swap;
      }
      return order;
    }
  }

  // Envelope (width, top height) of the skeleton sampled at ages 1..8; age 8 is the adult.
  final double[][] envelopes = new double[8][];

  // Decomposes a quaternion into XYZ Euler angles.
  static Vector3d euler(Quaterniond q) {
    // Sine of the Y angle, clamped because rounding can push it slightly past ±1.
    var sinY = 2 * (q.x * q.z + q.w * q.y);
    var y = Math.asin(Math.max(-1, Math.min(1, sinY)));
    double x;
    double z;
    // Near ±90 degrees about Y, the X and Z axes line up and only their combined angle can be
    // recovered.
    if (Math.abs(sinY) < 0.9999999) {
      x = Math.atan2(2 * (q.w * q.x - q.y * q.z), 1 - 2 * (q.x * q.x + q.y * q.y));
      z = Math.atan2(2 * (q.w * q.z - q.x * q.y), 1 - 2 * (q.y * q.y + q.z * q.z));
    } else {
      // Gimbal lock: fold the remaining rotation into x.
      x = Math.atan2(2 * (q.y * q.z + q.w * q.x), 1 - 2 * (q.x * q.x + q.z * q.z));
      z = 0;
    }
    return new Vector3d(x, y, z);
  }

  /**
   * Returns a rotation equivalent to q, rebuilt from its XYZ angles.
   */
  static Quaterniond roundTrip(Quaterniond q) {
    var r = euler(q);
    return new Quaterniond().rotationXYZ(r.x, r.y, r.z);
  }

  /**
   * Maps t from 0 to 1 linearly across the section list and interpolates the two neighbours. With
   * 5 sections and t = 1, scaled = 4, index = min(4, 3) = 3 and blend = 1, which gives the last
   * section. Needs at least two sections.
   */
  static Section at(Branch branch, double t) {
    var scaled = t * (branch.sections.size() - 1);
    var index = Math.min((int) scaled, branch.sections.size() - 2);
    var blend = scaled - index;
    var a = branch.sections.get(index);
    var b = branch.sections.get(index + 1);
    return new Section(
        new Vector3d(a.p).lerp(b.p, blend),
        new Quaterniond(a.q).slerp(b.q, blend),
        mix(a.radius, b.radius, blend));
  }

  /**
   * Branch and leaf ids equal their list indices, so births and leafBirths are indexed by id.
   */
  final Skeleton adult;
  final double[] births;
  final double[] leafBirths;
  final int seed;

  LindenGenerator(int seed) {
    this.seed = seed;
    adult = generate(seed);
    births = new double[adult.branches.size()];
    leafBirths = new double[adult.leaves.size()];

    var children = new ArrayList<List<Branch>>();
    for (var branch : adult.branches) children.add(new ArrayList<>());
    for (var branch : adult.branches)
      if (branch.parent >= 0) children.get(branch.parent).add(branch);

    var generation = new int[births.length];
    // The trunk is born before any sampled age, so sample always keeps it.
    births[0] = -4;
    // Branches are visited in id order, and every parent has a smaller id than its children, so
    // births and generation of a branch are final before its children read them.
    for (var branch : adult.branches) {
      // A few evenly spaced side children are born early; the rest are deferred in order.
      var candidates = new ArrayList<>(children.get(branch.id).stream()
          .filter(child -> child.attachment < 0.999)
          .sorted(Comparator.comparingDouble(child -> child.attachment))
          .toList());
      // The trunk keeps 4 early side children, first-generation branches keep 2 and all others
      // keep 1.
      var keepCount = branch.parent < 0 ? 4 : generation[branch.id] == 1 ? 2 : 1;
      var keepPairCount = Math.min(keepCount, candidates.size());
      var selected = new ArrayList<Branch>();
      for (var i = 0; i < keepPairCount; i++) {
        // Picks evenly spaced candidates; with 10 candidates and 4 kept, the centres round to
        // indices 1, 3, 6 and 8.
        var center = Math.round((i + 0.5) * candidates.size() / keepPairCount - 0.5);
        selected.add(candidates.get((int) center));
      }
      for (var child : candidates) if (!selected.contains(child)) selected.add(child);

      for (var child : children.get(branch.id)) {
        generation[child.id] = generation[branch.id] + 1;
        var rank = selected.indexOf(child);
        // Kept ranks are born at -3; the rest spread from age 1 over 4.8 years. With 10 selected
        // and 4 kept, rank 4 is born at 1 and rank 9 at 1 + 5 * 4.8 / 6 = 5. Continuations, with
        // attachment near 1, are born at -3, and the max with the parent's birth stops a child
        // from appearing before its parent.
        var nodeBirth = rank < keepCount
            ? -3
            : 1 + (rank - keepCount) * 4.8 / Math.max(1, selected.size() - keepCount);
        births[child.id] = Math.max(births[branch.id],
            child.attachment >= 0.999 ? -3 : nodeBirth);
      }
    }

    var leafCounts = new int[births.length];
    var leavesSeen = new int[births.length];
    for (var leaf : adult.leaves) leafCounts[leaf.parent]++;
    for (var leaf : adult.leaves) {
      // The first two leaves recorded on a branch, one of them the tip leaf, are born at -3. With
      // 12 leaves, rank 11 is born at 1 + 9 * 5.2 / 10 = 5.68.
      var rank = leavesSeen[leaf.parent]++;
      var birth = rank < 2
          ? -3
          : 1 + (rank - 2) * 5.2 / Math.max(1, leafCounts[leaf.parent] - 2);
      leafBirths[leaf.id] = Math.max(births[leaf.parent], birth);
    }
    // Must run last, because sample reads births and leafBirths.
    for (var level = 1; level <= 8; level++) envelopes[level - 1] = envelope(sample(level));
  }

  static Skeleton generate(int seed) {
    var random = new Random(seed);
    var queue = new ArrayDeque<Shoot>();
    var branches = new ArrayList<Branch>();
    var leaves = new ArrayList<Leaf>();
    queue.add(new Shoot(
        new Vector3d(), new Quaterniond(), value("length", 0), value("radius", 0),
        0, (int) value("sections", 0), (int) value("segments", 0), -1, 0));

    // FIFO order makes the expansion breadth-first and numbers branches in order of removal.
    while (!queue.isEmpty()) {
      var shoot = queue.remove();
      var level = shoot.level;
      var id = branches.size();
      var sections = new ArrayList<Section>();
      var position = new Vector3d(shoot.p);
      var rotation = new Quaterniond(shoot.q);
      // sections + 1 rings spaced length / sections apart along the local up axis.
      var height = shoot.length / shoot.sections;
      for (var index = 0; index <= shoot.sections; index++) {
        // Level-3 tips close to 0.001; otherwise the radius tapers linearly by the taper fraction
        // at the tip.
        var radius = index == shoot.sections && level == 3
            ? 0.001
            : shoot.radius * (1 - value("taper", level) * index / shoot.sections);
        sections.add(new Section(new Vector3d(position), new Quaterniond(rotation), radius));
        position.add(new Vector3d(0, height, 0).rotate(rotation));

        var local = euler(rotation);
        // Thin sections wobble more: a radius of 0.25 doubles the jitter, while radii of 1 or more
        // use the base value.
        var gnarl = Math.max(1, 1 / Math.sqrt(radius)) * value("gnarliness", level);
        local.x += random.signed(gnarl);
        local.z += random.signed(gnarl);
        // Rebuilds the rotation from the jittered angles, then twists it about its own Y axis.
        rotation.rotationXYZ(local.x, local.y, local.z).rotateY(value("twist", level));

        var up = new Vector3d(0, 1, 0).rotate(rotation);
        // The cross product of up with world up is the bend axis, and its length is the sine of
        // the angle from vertical; near vertical the axis is undefined, so bending is skipped.
        var tilt = new Vector3d(up).cross(0, 1, 0);
        var tiltAmount = tilt.length();
        if (tiltAmount > 1e-6) {
          tilt.div(tiltAmount);
          var tiltAngle = Math.atan2(tiltAmount, up.y);
          var bend = value("force") / radius;
          // Clamping to the tilt angle keeps the bend from carrying the branch past vertical.
          bend = Math.max(-tiltAngle, Math.min(tiltAngle, bend));
          rotation.premul(new Quaterniond().rotationAxis(bend, tilt.x, tilt.y, tilt.z));
        }
        // Rebuild the rotation from its Euler decomposition.
        rotation = roundTrip(rotation);
      }
      var branch = new Branch(id, shoot.parent, shoot.attachment, shoot.segments, shoot.radius, sections);
      branches.add(branch);

      var tip = sections.get(sections.size() - 1);
      // Levels below 3 continue from the tip with the next level's length scaled by continuation;
      // level-3 branches end in a leaf instead.
      if (level < 3) {
        queue.add(new Shoot(new Vector3d(tip.p), new Quaterniond(tip.q),
            value("length", level + 1) * value("continuation"),
            tip.radius, level + 1, shoot.sections, shoot.segments, id, 1));
      } else {
        record(leaves, id, tip.p, tip.q, random);
      }

      if (level == 3) {
        // A separate generator per branch keeps the leaf count from shifting the main random
        // sequence; multiplication binds tighter than XOR.
        var seeded = new Random(seed ^ branches.size() * 0x45D9F3B);
        var leafCount = (int) value("leafCount");
        var ringOffset = seeded.next();
        var start = value("leafStart");
        var ringOrder = seeded.shuffle(leafCount);
        for (var index = 0; index < leafCount; index++) {
          // Stratified placement, so each leaf gets its own slice of [start, 1]; with start 0.2
          // and 4 leaves, index 1 falls in [0.4, 0.6).
          var t = start + (index + seeded.next()) * (1 - start) / leafCount;
          var point = at(branch, t);
          // Shuffled angular slots, jittered by up to half a slot and rotated by a per-branch
          // offset, spread the leaves around the branch.
          var theta = 2 * Math.PI * (ringOffset + (ringOrder[index] + seeded.signed(0.5)) / leafCount);
          var q = roundTrip(new Quaterniond(point.q).rotateY(theta)
              .rotateX(Math.toRadians(value("leafAngle"))));
          record(leaves, id, point.p, q, seeded);
        }
        // Level-3 branches spawn no child branches.
        continue;
      }

      var childLevel = level + 1;
      var count = (int) value("children", level);
      var offset = random.next();
      var parentStart = value("start", childLevel);
      var order = random.shuffle(count);
      for (var index = 0; index < count; index++) {
        var t = parentStart + (index + random.next()) * (1 - parentStart) / count;
        var point = at(branch, t);
        var theta = 2 * Math.PI * (offset + (order[index] + random.signed(0.5)) / count);
        var rotation2 = roundTrip(new Quaterniond(point.q).rotateY(theta)
            .rotateX(Math.toRadians(value("angle", childLevel))));
        if (childLevel >= 2) {
          var childUp = new Vector3d(0, 1, 0).rotate(rotation2);
          // Children at level 2 and up whose up axis has a Y component below 0.15 are turned the
          // least amount needed to restore Y = 0.15, keeping their heading. The horizontal part is
          // rescaled to sqrt(1 - 0.0225) so the vector stays unit length; a purely downward child
          // is aimed straight up.
          if (childUp.y < 0.15) {
            var horizontal = new Vector3d(childUp.x, 0, childUp.z);
            var correctedUp = horizontal.lengthSquared() > 0
                ? horizontal.normalize(Math.sqrt(1 - 0.15 * 0.15)).setComponent(1, 0.15)
                : new Vector3d(0, 1, 0);
            rotation2 = roundTrip(
                new Quaterniond().rotationTo(childUp, correctedUp).mul(rotation2));
          }
        }
        // Child radius is relative to the parent's radius at the attachment point.
        queue.add(new Shoot(
            point.p, rotation2,
            value("length", childLevel), value("radius", childLevel) * point.radius,
            childLevel, (int) value("sections", childLevel), (int) value("segments", childLevel),
            id, t));
      }
    }
    return new Skeleton(branches, leaves);
  }

  /**
   * Size is leafSize scaled by 1 ± leafVariance, which draws one value from the given generator.
   */
  static void record(List<Leaf> leaves, int parent, Vector3d p, Quaterniond q, Random random) {
    leaves.add(new Leaf(leaves.size(), parent, new Vector3d(p), new Quaterniond(q),
        value("leafSize") * (1 + random.signed(value("leafVariance")))));
  }

  Skeleton sample(double age) {
    // Returns the same adult instance at age 8 or more.
    if (age >= 8) return adult;
    age = Math.max(1, age);
    var branches = new ArrayList<Branch>();
    var leaves = new ArrayList<Leaf>();
    var indexMap = new int[births.length];
    Arrays.fill(indexMap, -1);
    var scale = new double[births.length];

    for (var source : adult.branches) {
      var birth = births[source.id];
      // The trunk keeps full scale; early-born branches start at 72% and grow, later ones fade in after their birth.
      var fade = source.parent < 0
          ? 1
          : birth < 0
              ? mix(0.72, 1, smooth((age - 1) / 7))
              : smooth((age - birth) / Math.min(2.2, 8 - birth));
      // A branch is dropped before its birth, or when its parent was dropped; id order keeps each
      // parent's mapping ready before it is read.
      if (fade <= 0 || source.parent >= 0 && indexMap[source.parent] < 0) continue;
      var parent = source.parent < 0 ? -1 : indexMap[source.parent];
      Vector3d parentPoint;
      // Offsets from the branch's own base are scaled by fade and moved onto the shrunken parent
      // at the same attachment parameter.
      if (parent < 0) parentPoint = source.sections.get(0).p;
      else parentPoint = at(branches.get(parent), source.attachment).p;
      var adolescent = smooth((age - 1) / 7);
      // Radii grow from 0.8 at age 1 to 1 at age 8, multiplied by fade.
      var lengthScale = (0.8 + 0.2 * adolescent) * fade;
      var sections = new ArrayList<Section>();
      for (var section : source.sections) {
        sections.add(new Section(
            new Vector3d(section.p).sub(source.sections.get(0).p).mul(fade).add(parentPoint),
            section.q, section.radius * lengthScale));
      }
      indexMap[source.id] = branches.size();
      scale[source.id] = fade;
      // id keeps the adult id, while parent is an index into this younger list.
      branches.add(new Branch(source.id, parent, source.attachment, source.segments,
          source.radius * lengthScale, sections));
    }

    for (var source : adult.leaves) {
      if (indexMap[source.parent] < 0) continue;
      // For example, a branch born at 5 sampled at age 6 has a fade of smooth(1 / 2.2), about
      // 0.43. Leaves born at a negative age are full size; later leaves fade in over 0.8 years.
      var fade = leafBirths[source.id] < 0 ? 1 : smooth((age - leafBirths[source.id]) / 0.8);
      if (fade <= 0) continue;
      var parent = indexMap[source.parent];
      var sourceBranch = adult.branches.get(source.parent);
      var oldBase = sourceBranch.sections.get(0).p;
      // The leaf's offset from its adult branch base is scaled like the branch and moved onto the
      // new base.
      var point = new Vector3d(source.p).sub(oldBase).mul(scale[source.parent])
          .add(branches.get(parent).sections.get(0).p);
      // Young trees get larger leaves, 1.35 times at age 1 easing to 1 times at age 8.
      var size = source.size * fade * mix(1.35, 1, smooth((age - 1) / 7));
      leaves.add(new Leaf(source.id, parent, point, source.q, size));
    }
    return new Skeleton(branches, leaves);
  }

  /**
   * Width spans X over sections and half-size leaf extents; the top height starts at 0, so it is
   * never negative.
   */
  static double[] envelope(Skeleton skeleton) {
    var minX = Double.POSITIVE_INFINITY;
    var maxX = -Double.POSITIVE_INFINITY;
    var topY = 0.0;
    for (var branch : skeleton.branches)
      for (var section : branch.sections) {
        minX = Math.min(minX, section.p.x);
        maxX = Math.max(maxX, section.p.x);
        topY = Math.max(topY, section.p.y);
      }
    for (var leaf : skeleton.leaves) {
      minX = Math.min(minX, leaf.p.x - leaf.size * 0.5);
      maxX = Math.max(maxX, leaf.p.x + leaf.size * 0.5);
      topY = Math.max(topY, leaf.p.y + leaf.size * 0.5);
    }
    return new double[] {maxX - minX, topY};
  }
}
