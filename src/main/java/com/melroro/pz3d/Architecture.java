/*
 * Maps sprite names from the world's tiles to 3D architectural models, using a catalog read once
 * from class-path resources under /authoring/architecture/. The static initializer turns
 * catalog.json into read-only lookup tables. Models, meshes, images, materials and derived
 * variants (west-facing copies, finished walls, raised wall tops, corner fillers) are then built
 * lazily and kept in concurrent caches. Placement entry points take a sprite plus a SourceCells
 * view of nearby cells. They resolve bindings, multi-cell assemblies, attachments, wall finishes
 * and floor joints, and append ModelAsset.Placement values to the caller's list.
 * captureNativeTypes can later replace the floor sprite sets, and prepare builds every catalog
 * model ahead of use.
 */
package com.melroro.pz3d;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import org.joml.Matrix4f;

import zombie.iso.IsoCell;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDoor;

/**
 * Holds only static state and static helpers; the private constructor at the end keeps it from
 * being instantiated.
 */
final class Architecture {
  /**
   * resource() appends names such as "catalog.json", "<geometry>.mesh.gz" or "<image>.rgba.gz" to
   * this prefix.
   */
  private static final String ARCHITECTURE_PATH = "/authoring/architecture/";
  static final float WALL_THICKNESS = .12f;
  /**
   * Half of the 0.12 wall thickness (0.06); wall planes and slab edges extend this far on each
   * side of a cell edge.
   */
  static final float WALL_HALF = WALL_THICKNESS / 2f;
  static final float SLAB_DEPTH = .15f;
  static final float WALL_HEIGHT = 2.29949f;
  /**
   * Equals WALL_HEIGHT plus SLAB_DEPTH (2.29949 + 0.15 = 2.44949), so a wall top stops exactly one
   * slab below the next storey; level z sits at z * LEVEL_HEIGHT, e.g. level 2 at 4.89898.
   */
  private static final float LEVEL_HEIGHT = 2.44949f;

  /**
   * A wall variant chosen when a carrier sprite sits between neighbours whose binding profiles are
   * exactly the flanks set; wall names the shell model and fixed an extra model that source()
   * places with it. glazingTop falls back to WALL_HEIGHT when the catalog omits it.
   */
  record BoundaryType(String id, String wall, String fixed, float glazingTop,
      java.util.Set<String> flanks) {}

  /**
   * Maps one sprite on one edge to models: prefix plus "/" plus a state names the opening model,
   * wall names the surrounding shell, and left, right, bottom and top bound the opening inside the
   * unit-wide wall (see wallBoxes). state is used whenever the object reports "default";
   * structural marks sprites that are themselves the wall.
   */
  record Binding(String prefix, String wall, String kind, String profile,
      float left, float right, float bottom, float top, String state,
      boolean structural, boolean mirror) {}

  /**
   * Cache key for finishWall; the coordinates are already wrapped by the finish tile sizes, so
   * walls whose positions differ by whole tiles share one finished asset.
   */
  private record WallKey(ModelAsset source, String front, String back,
      boolean north, float x, float y, float z, float bx, float by, float bz) {}

  /**
   * Returns the catalog model key for a sprite, or null when the catalog has no model for it.
   */
  static String identity(String sprite) {
    return models.get(sprite);
  }

  /**
   * A sprite that must appear at cell offset (x, y) from an assembly's origin.
   */
  private record Member(String name, int x, int y) {}

  /**
   * The binding an attachment hangs on, together with the visual state its model should use.
   */
  private record Host(Binding binding, String state) {}

  /**
   * mates are sprites that, found on the neighbouring cell along the wall, switch a single door
   * binding to the left or right leaf binding.
   */
  private record DoorPair(java.util.Set<String> mates, Binding left,
      Binding right) {}

  /**
   * A matched multi-cell model placed at cell (x, y); owner is true only for the one source cell
   * that should place it, so the model is not placed once per member.
   */
  private record Compound(ModelAsset model, int x, int y, boolean north,
      boolean owner) {}

  /**
   * A multi-cell group from the catalog: x and y are the anchor offset where the model goes, sign
   * is the required interior side as returned by sideSign (0 accepts either), and state is
   * compared with the leaves' states for double doors.
   */
  private record Assembly(List<Member> members, String model, boolean north,
      int x, int y, int sign, String kind, String state) {}

  /**
   * Volatile so captureNativeTypes can swap in whole new immutable sets; readers see either the
   * old set or the new one, never a partly built one.
   */
  private static volatile java.util.Set<String> floorRugs = java.util.Set.of();
  private static volatile java.util.Set<String> floorTiles = java.util.Set.of();
  /**
   * This and the following plain maps are written only by the static initializer and only read
   * afterwards; class initialization makes those writes visible to every thread that uses the
   * class.
   */
  private static final java.util.Map<String, Binding> bindings =
      new java.util.HashMap<>();
  private static final java.util.Map<String, DoorPair> pairedDoors =
      new java.util.HashMap<>();
  private static final java.util.Map<String, BoundaryType> boundaryTypesByCarrier =
      new java.util.HashMap<>();
  /**
   * Sprite or derived key (such as "prefix/closed" or "garage/3/N/1/open") to the definition key
   * used by asset().
   */
  private static final java.util.Map<String, String> models =
      new java.util.HashMap<>();
  /**
   * Definition key to its list of parts, each with geometry, material and a 12-number pose.
   */
  private static final java.util.Map<String, List<?>> definitions =
      new java.util.HashMap<>();
  private static final java.util.Map<String, java.util.Map<String, Object>> materials =
      new java.util.HashMap<>();
  /**
   * Keyed by geometry resource name; holds the expanded, unposed vertex arrays, which buildAsset
   * clones before posing.
   */
  private static final java.util.concurrent.ConcurrentMap<String, float[]> geometryCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  private static final java.util.concurrent.ConcurrentMap<String, ModelAsset.Material> materialCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Catalog settings handed unchanged to ArchitectureRope.model by placeCrafted.
   */
  private static java.util.Map<String, Object> rope = java.util.Map.of();
  private static final java.util.Map<String, java.util.Map<String, Object>> attachments =
      new java.util.HashMap<>();
  /**
   * Sprites with no model of their own; source() reports them as handled unless they also have an
   * attachment entry.
   */
  private static final java.util.Set<String> compositionSprites = java.util.Set.of(
      "walls_detailing_02_16", "walls_detailing_02_17", "walls_detailing_02_18",
      "walls_detailing_02_19", "walls_detailing_02_20", "walls_detailing_02_21",
      "walls_detailing_02_22", "walls_detailing_02_23");
  /**
   * Per garage sprite: family, side ("N" or west), role and state; findCompound treats role 0 as
   * the first segment of a run and role 2 as its last.
   */
  private static final java.util.Map<String, java.util.Map<String, Object>> garageMembers =
      new java.util.HashMap<>();
  /**
   * Each member sprite to every assembly containing it; lists are sorted largest first once
   * loading ends.
   */
  private static final java.util.Map<String, List<Assembly>> assemblyIndex =
      new java.util.HashMap<>();
  private static final java.util.Map<String, String> tileFinishes =
      new java.util.HashMap<>();
  /**
   * Sprite to [north edge, west edge] codes: negative means no wall on that edge, 0 a plain wall,
   * 1 a door-type wall and 2 a window-type wall, as read by wallFor and SourceCells.wall.
   */
  private static final java.util.Map<String, int[]> wallEdges =
      new java.util.HashMap<>();
  /**
   * Finish id to its spec: a "size" list [width, height] used for UV tiling and an "image" raster
   * name.
   */
  private static final java.util.Map<String, java.util.Map<String, Object>> finishes =
      new java.util.HashMap<>();
  private static final java.util.concurrent.ConcurrentMap<WallKey, ModelAsset> wallCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Built lazily inside the synchronized plainWall method.
   */
  private static ModelAsset plainWallAsset;
  /**
   * Corner filler boxes from corners() to their assets; equal boxes share one asset.
   */
  private static final java.util.concurrent.ConcurrentMap<Geometry.Box, ModelAsset> boxCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Original wall asset to the copy whose top is raised through the slab by floorJoint.
   */
  private static final java.util.concurrent.ConcurrentMap<ModelAsset, ModelAsset> floorJointCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * One corner post per opaque storefront material.
   */
  private static final java.util.concurrent.ConcurrentMap<ModelAsset.Material, ModelAsset> cornerCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Hash of the catalog text plus a fixed suffix, so it changes whenever the catalog content or
   * the suffix changes.
   */
  static final String REVISION;
  static {
    // Any IOException, such as a missing catalog or wrong schema, becomes an
    // ExceptionInInitializerError, and runtime exceptions from malformed entries also fail class
    // initialization, so the class is then unusable.
    try (InputStream input = resource("catalog.json")) {
      var text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
      REVISION = CardFiles.hash(text + "|window-detail-composition-only-1");
      var root = CardJson.parsePack(text);
      // Only schema version 2 is accepted; the comparison is on the float value, so 2 and 2.0 both
      // pass.
      if (number(root.get("schema")) != 2f)
        throw new java.io.IOException("Unsupported architecture catalog");
      for (var entry : CardJson.object(root.get("models")).entrySet())
        models.put(entry.getKey(), (String) entry.getValue());
      for (var entry : CardJson.object(root.get("definitions")).entrySet())
        definitions.put(entry.getKey(), (List<?>) entry.getValue());
      var floors = new java.util.HashSet<String>();
      // floorTiles is optional and yields an empty set when absent; captureNativeTypes later
      // starts from this set.
      for (var sprite : (List<String>) root.getOrDefault("floorTiles", List.of()))
        floors.add(sprite);
      floorTiles = java.util.Set.copyOf(floors);
      for (var entry : CardJson.object(root.get("materials")).entrySet())
        materials.put(entry.getKey(), CardJson.object(entry.getValue()));
      rope = CardJson.object(root.get("rope"));
      for (var entry : CardJson.object(root.get("bindings")).entrySet())
        bindings.put(entry.getKey(),
            parseBinding(CardJson.object(entry.getValue())));
      // pairedDoors and boundaryTypes are optional sections and contribute nothing when absent.
      for (var entry : CardJson.object(root.getOrDefault("pairedDoors", java.util.Map.of())).entrySet()) {
        var value = CardJson.object(entry.getValue());
        var mates = new java.util.HashSet<String>();
        for (var mate : (List<String>) value.get("mates"))
          mates.add(mate);
        pairedDoors.put(entry.getKey(),
            new DoorPair(java.util.Set.copyOf(mates),
                parseBinding(CardJson.object(value.get("left"))),
                parseBinding(CardJson.object(value.get("right")))));
      }
      for (var entry : CardJson.object(root.getOrDefault("boundaryTypes", java.util.Map.of())).entrySet()) {
        var value = CardJson.object(entry.getValue());
        var flanks = new java.util.HashSet<String>();
        for (var flank : (List<String>) value.get("flanks"))
          flanks.add(flank);
        var boundary = new BoundaryType(entry.getKey(), (String) value.get("wall"),
            (String) value.get("fixed"), number(value.getOrDefault("glazingTop",
                Architecture.WALL_HEIGHT)), java.util.Set.copyOf(flanks));
        // Carriers are keys of the form "sprite/N" or "sprite/W", matching the lookup in
        // boundaryType; a carrier listed by two boundary types keeps the later one.
        for (var carrier : (List<?>) value.get("carriers"))
          boundaryTypesByCarrier.put((String) carrier, boundary);
      }
      for (var entry : CardJson.object(root.get("attachments")).entrySet())
        attachments.put(entry.getKey(), CardJson.object(entry.getValue()));
      for (var entry : CardJson.object(root.get("garageMembers")).entrySet())
        garageMembers.put(entry.getKey(), CardJson.object(entry.getValue()));
      for (var rawAssembly : (List<?>) root.get("assemblies")) {
        var value = CardJson.object(rawAssembly);
        var members = new ArrayList<Member>();
        for (var rawMember : (List<?>) value.get("members")) {
          var member = CardJson.object(rawMember);
          members.add(new Member((String) member.get("name"),
              (int) number(member.get("x")), (int) number(member.get("y"))));
        }
        // anchor is the [x, y] offset of the model cell from the assembly origin; a side of "N"
        // means the north edge, anything else the west edge.
        var anchor = (List<?>) value.get("anchor");
        var assembly = new Assembly(List.copyOf(members),
            (String) value.get("model"), "N".equals(value.get("side")),
            (int) number(anchor.get(0)), (int) number(anchor.get(1)),
            (int) number(value.get("interiorSign")), (String) value.get("kind"),
            (String) value.get("state"));
        for (var member : members)
          assemblyIndex.computeIfAbsent(member.name, ignored -> new ArrayList<>())
              .add(assembly);
        // Double doors are also indexed under every other leaf sprite sharing the same prefix.
        if (assembly.kind.equals("double-door"))
          for (var member : members) {
            // Structural members and members without a binding on the assembly's edge are not
            // indexed under sibling leaves.
            var binding = binding(member.name, assembly.north);
            if (binding == null || binding.structural)
              continue;
            for (var candidate : bindings.entrySet()) {
              if (!candidate.getValue().prefix.equals(binding.prefix))
                continue;
              // Binding keys end in "/N" or "/W", so dropping two characters leaves the sprite
              // name; a key "door_7/W" gives "door_7".
              var leaf = candidate.getKey().substring(0, candidate.getKey().length() - 2);
              if (!leaf.equals(member.name))
                assemblyIndex.computeIfAbsent(leaf, ignored -> new ArrayList<>())
                    .add(assembly);
            }
          }
      }
      // Largest first, so findCompound tries a four-member assembly before a two-member one that
      // shares the sprite.
      for (var values : assemblyIndex.values())
        values.sort(Comparator.comparingInt((Assembly value) -> value.members.size()).reversed());
      for (var entry : CardJson.object(root.get("tileFinishes")).entrySet())
        tileFinishes.put(entry.getKey(), (String) entry.getValue());
      for (var entry : CardJson.object(root.get("wallEdges")).entrySet()) {
        var value = (List<?>) entry.getValue();
        wallEdges.put(entry.getKey(), new int[] {(int) number(value.get(0)),
            (int) number(value.get(1))});
      }
      for (var entry : CardJson.object(root.get("finishes")).entrySet())
        finishes.put(entry.getKey(), CardJson.object(entry.getValue()));
    } catch (java.io.IOException exception) {
      throw new ExceptionInInitializerError(exception);
    }
  }

  /**
   * Catalog numbers may arrive as any Number subtype; a non-number throws ClassCastException and
   * null throws NullPointerException.
   */
  private static float number(Object value) {
    return ((Number) value).floatValue();
  }

  /**
   * bounds must hold four numbers in the order left, right, bottom, top; nativeState defaults to
   * "closed", and structural and mirror are true only when the catalog stores literal true.
   */
  private static Binding parseBinding(java.util.Map<String, Object> data) {
    var bounds = (List<?>) data.get("bounds");
    return new Binding((String) data.get("prefix"), (String) data.get("wall"),
        (String) data.get("kind"), (String) data.get("profile"),
        number(bounds.get(0)), number(bounds.get(1)), number(bounds.get(2)),
        number(bounds.get(3)), (String) data.getOrDefault("nativeState", "closed"),
        Boolean.TRUE.equals(data.get("structural")),
        Boolean.TRUE.equals(data.get("mirror")));
  }

  /**
   * Turns a missing resource into an IOException that names it, so callers fail with a clear
   * message instead of a null stream.
   */
  private static InputStream resource(String name) throws java.io.IOException {
    var stream = Architecture.class.getResourceAsStream(ARCHITECTURE_PATH + name);
    if (stream == null)
      throw new java.io.IOException("Missing architecture resource: " + name);
    return stream;
  }

  /**
   * Bindings are keyed per edge, so one sprite may bind differently, or not at all, on its north
   * and west edges.
   */
  static Binding binding(String sprite, boolean north) {
    return bindings.get(sprite + "/" + (north ? "N" : "W"));
  }

  /**
   * Storefront bindings are recognised purely by the "storefront-" profile prefix; null is not
   * commercial.
   */
  static boolean commercial(Binding binding) {
    return binding != null && binding.profile.startsWith("storefront-");
  }

  /**
   * Returns the first storefront binding among the cell's sprites on that edge, or null when none
   * exists.
   */
  static Binding commercial(SourceCells cells, int x, int y, int z, boolean north) {
    for (var source : cells.at(x, y, z)) {
      var candidate = binding(source.sprite(), north);
      if (commercial(candidate))
        return candidate;
    }
    return null;
  }

  /**
   * Null-tolerant front end for live objects: a missing object or sprite gives no binding.
   */
  static Binding binding(IsoObject object, boolean north) {
    return object == null || object.getSprite() == null ? null
        : binding(object.getSprite().getName(), north);
  }

  /**
   * North walls run along x and west walls along y, so the neighbours checked are one cell each
   * way along the wall, the +1 side first. A mate on the +1 side selects the left leaf, on the -1
   * side the right leaf; a north door at (10, 5) checks (11, 5) then (9, 5). Without a pair entry
   * or a mate the single binding is returned unchanged.
   */
  static Binding paired(Binding single, WorldSource source, SourceCells cells,
      boolean north) {
    var pair = pairedDoors.get(source.sprite() + "/" + (north ? "N" : "W"));
    if (pair == null)
      return single;
    for (int side : new int[] {1, -1}) {
      for (var neighbor : cells.at(
          source.x() + (north ? side : 0), source.y() + (north ? 0 : side),
          source.level())) {
        if (pair.mates.contains(neighbor.sprite()))
          return side > 0 ? pair.left : pair.right;
      }
    }
    return single;
  }

  /**
   * Builds a WorldSource from the live object and reads neighbours from its cell; objects without
   * sprite or square keep the single binding.
   */
  static Binding paired(IsoObject object, Binding single, boolean north) {
    if (object == null || object.getSprite() == null || object.getSquare() == null)
      return single;
    var square = object.getSquare();
    return paired(single,
        new WorldSource(object.getSprite().getName(), square.x, square.y,
            square.z, NativeVisualState.of(object)), nativeCells(square.getCell()),
        north);
  }

  /**
   * Sprites sharing a model key share one asset, built at most once through assetCache; a sprite
   * without a key gives null.
   */
  static ModelAsset asset(String sprite) {
    var key = models.get(sprite);
    return key == null ? null : assetCache.computeIfAbsent(key, Architecture::buildAsset);
  }

  /**
   * Only non-structural doors can swing. The Optional lets a failed analysis be cached as empty so
   * it is not repeated, and a bad resource becomes an IllegalStateException naming the prefix.
   */
  static OpeningAnimations.Swing swing(Binding binding) {
    if (binding == null || binding.structural || !binding.kind.equals("door"))
      return null;
    return swingCache.computeIfAbsent(binding.prefix, prefix -> {
      try {
        return Optional.ofNullable(buildSwing(prefix));
      } catch (java.io.IOException exception) {
        throw new IllegalStateException("Invalid door motion: " + prefix, exception);
      }
    }).orElse(null);
  }

  /**
   * The 12 pose values are a row-major 3x4 matrix with translation in the last column, the same
   * layout buildAsset applies; JOML's constructor takes columns, hence the transposed argument
   * order.
   */
  private static Matrix4f parsePose(java.util.Map<String, Object> part) {
    var values = (List<?>) part.get("pose");
    var pose = new float[12];
    for (int index = 0; index < pose.length; index++)
      pose[index] = number(values.get(index));
    return new Matrix4f(pose[0], pose[4], pose[8], 0f,
        pose[1], pose[5], pose[9], 0f,
        pose[2], pose[6], pose[10], 0f,
        pose[3], pose[7], pose[11], 1f);
  }

  /**
   * Only window bindings can slide; structural windows are included, unlike doors in swing.
   */
  static OpeningAnimations.Slide slide(Binding binding) {
    if (binding == null || !binding.kind.equals("window"))
      return null;
    return slideCache.computeIfAbsent(binding.prefix, prefix -> {
      try {
        return Optional.ofNullable(buildSlide(prefix));
      } catch (java.io.IOException exception) {
        throw new IllegalStateException("Invalid window motion: " + prefix, exception);
      }
    }).orElse(null);
  }

  /**
   * Needs closed and open definitions with the same part count and the same geometry and material
   * at each index. Parts come from the closed asset by index, which works because buildAsset adds
   * one part per definition entry in order. Parts whose poses agree within 2e-6 stay stationary.
   */
  private static OpeningAnimations.Slide buildSlide(String prefix)
      throws java.io.IOException {
    var closedParts = definitions.get(models.get(prefix + "/closed"));
    var openParts = definitions.get(models.get(prefix + "/open"));
    if (closedParts == null || openParts == null
        || closedParts.size() != openParts.size())
      return null;
    var closed = asset(prefix + "/closed");
    var stationary = new ArrayList<ModelAsset.Part>();
    var moving = new ArrayList<ModelAsset.Part>();
    Float offset = null;
    for (int index = 0; index < closedParts.size(); index++) {
      var before = CardJson.object(closedParts.get(index));
      var after = CardJson.object(openParts.get(index));
      if (!Objects.equals(before.get("geometry"), after.get("geometry"))
          || !Objects.equals(before.get("material"), after.get("material")))
        return null;
      var closedPose = parsePose(before);
      var openPose = parsePose(after);
      if (closedPose.equals(openPose, 2e-6f)) {
        stationary.add(closed.data.parts().get(index));
        continue;
      }
      // Only a pure upward translation, the same for every moving part, counts as a slide.
      var delta = openPose.mul(closedPose.invert());
      // m32 is the z translation; a part lifted by 0.4 gives distance 0.4, and another moving part
      // lifted 0.41 fails the 2e-5 match and rejects the whole slide.
      var distance = delta.m32();
      if (distance <= 0f || !new Matrix4f().translation(0f, 0f, distance)
          .equals(delta, 2e-5f) || offset != null
          && Math.abs(distance - offset) > 2e-5f)
        return null;
      offset = distance;
      moving.add(closed.data.parts().get(index));
    }
    // No moving part means the two states look the same, so there is no slide.
    if (offset == null || moving.isEmpty())
      return null;
    // The stationary half is null when every part moves; the moving half is what OpeningAnimations
    // offsets by the recovered distance.
    return new OpeningAnimations.Slide(
        stationary.isEmpty() ? null
            : new ModelAsset(new ModelAsset.Data(stationary), textureCache),
        new ModelAsset(new ModelAsset.Data(moving), textureCache), offset);
  }

  /**
   * Same pairing rules as buildSlide, but every moving part must share one rigid motion within
   * 2e-5, which is then checked to be a turn about a vertical hinge.
   */
  private static OpeningAnimations.Swing buildSwing(String prefix)
      throws java.io.IOException {
    var closedParts = definitions.get(models.get(prefix + "/closed"));
    var openParts = definitions.get(models.get(prefix + "/open"));
    if (closedParts == null || openParts == null
        || closedParts.size() != openParts.size())
      return null;
    var closed = asset(prefix + "/closed");
    var stationary = new ArrayList<ModelAsset.Part>();
    var moving = new ArrayList<ModelAsset.Part>();
    Matrix4f motion = null;
    for (int index = 0; index < closedParts.size(); index++) {
      var before = CardJson.object(closedParts.get(index));
      var after = CardJson.object(openParts.get(index));
      if (!Objects.equals(before.get("geometry"), after.get("geometry"))
          || !Objects.equals(before.get("material"), after.get("material")))
        return null;
      var closedPose = parsePose(before);
      var openPose = parsePose(after);
      if (closedPose.equals(openPose, 2e-6f)) {
        stationary.add(closed.data.parts().get(index));
        continue;
      }
      var delta = openPose.mul(closedPose.invert());
      if (motion != null && !motion.equals(delta, 2e-5f))
        return null;
      motion = delta;
      moving.add(closed.data.parts().get(index));
    }
    if (motion == null || moving.isEmpty())
      return null;
    // Recover the hinge point of a rotation about the vertical axis.
    var theta = (float) Math.atan2(motion.m01(), motion.m00());
    var cosine = (float) Math.cos(theta);
    var sine = (float) Math.sin(theta);
    var ax = 1f - cosine;
    var determinant = ax * ax + sine * sine;
    // The determinant equals 2(1 - cos theta), about theta squared for small angles, so turns
    // under about 0.01 radians (0.57 degrees), including pure translations, have no usable hinge.
    if (determinant < .0001f)
      return null;
    var x = (ax * motion.m30() - sine * motion.m31()) / determinant;
    var y = (sine * motion.m30() + ax * motion.m31()) / determinant;
    // Rebuilds the motion from the recovered hinge and angle; any tilt, vertical shift or
    // mismatched translation makes the comparison fail.
    var expected = new Matrix4f().translation(x, y, 0f).rotateZ(theta)
        .translate(-x, -y, 0f);
    if (!expected.equals(motion, 2e-5f))
      return null;
    // The angle is stored in degrees, so a quarter turn gives 90 with the hinge at (x, y).
    return new OpeningAnimations.Swing(
        stationary.isEmpty() ? null
            : new ModelAsset(new ModelAsset.Data(stationary), textureCache),
        new ModelAsset(new ModelAsset.Data(moving), textureCache), x, y,
        (float) Math.toDegrees(theta));
  }

  /**
   * Values are Optional because ConcurrentHashMap cannot store null; an empty Optional records
   * that a prefix has no valid motion.
   */
  private static final java.util.Map<String, Optional<OpeningAnimations.Swing>> swingCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  private static final java.util.Map<String, Optional<OpeningAnimations.Slide>> slideCache =
      new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * An empty name yields no raster. The file is gzip data holding a big-endian width and height
   * (each 1 to 4096) followed by exactly width * height * 4 bytes of RGBA; a 256 x 128 image needs
   * 131072 bytes and nothing after them. Failures surface as IllegalStateException and are not
   * cached.
   */
  private static ModelAsset.Raster loadRaster(String resource) {
    return resource.isEmpty() ? null
        : rasterCache.computeIfAbsent(resource, key -> {
          try (var input = new DataInputStream(new GZIPInputStream(
              resource(key + ".rgba.gz")))) {
            int width = input.readInt();
            int height = input.readInt();
            if (width <= 0 || height <= 0 || width > 4096 || height > 4096)
              throw new java.io.IOException("Invalid baked image size");
            int length = Math.multiplyExact(Math.multiplyExact(width, height), 4);
            var rgba = input.readNBytes(length);
            if (rgba.length != length || input.read() != -1)
              throw new java.io.IOException("Truncated baked image");
            return new ModelAsset.Raster(width, height, rgba);
          } catch (java.io.IOException exception) {
            throw new IllegalStateException("Cannot read architecture image", exception);
          }
        });
  }

  /**
   * Keyed by definition key; prepare fills it in parallel, and computeIfAbsent builds each key at
   * most once.
   */
  private static final java.util.concurrent.ConcurrentMap<String, ModelAsset> assetCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  private static final java.util.concurrent.ConcurrentMap<String, ModelAsset.Raster> rasterCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Makes materials with equal values under different catalog names share one object.
   */
  private static final java.util.concurrent.ConcurrentMap<ModelAsset.Material, ModelAsset.Material> materialIntern =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Tinted pixels per material, computed once by ModelAsset.tintPbr.
   */
  private static final java.util.concurrent.ConcurrentMap<ModelAsset.Material, ModelAsset.Raster> tintCache =
      new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Passed to every ModelAsset built here, so textures are looked up per raster across all models.
   */
  private static final java.util.concurrent.ConcurrentMap<ModelAsset.Raster, ModelTexture> textureCache =
      new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * Each vertex takes 8 floats: position 0 to 2, normal 3 to 5, UV 6 and 7. Positions get the full
   * pose including translation and normals only its 3x3 part. Parts are added in definition order,
   * which buildSlide and buildSwing rely on. A missing definition, a pose without 12 values or a
   * non-finite value becomes IllegalStateException.
   */
  private static ModelAsset buildAsset(String key) {
    try {
      var rawParts = definitions.get(key);
      if (rawParts == null)
        throw new IllegalStateException("Missing architecture definition: " + key);
      var parts = new ArrayList<ModelAsset.Part>();
      for (var rawPart : rawParts) {
        var part = CardJson.object(rawPart);
        var vertices = geometryCache.computeIfAbsent(
            (String) part.get("geometry"), Architecture::loadGeometry);
        var pose = (List<?>) part.get("pose");
        if (pose.size() != 12)
          throw new IllegalStateException("Invalid architecture pose");
        var values = new float[12];
        for (int index = 0; index < values.length; index++) {
          values[index] = number(pose.get(index));
          if (!Float.isFinite(values[index]))
            throw new IllegalStateException("Nonfinite architecture pose");
        }
        // Cloning keeps the shared geometryCache entry unposed for other parts that reuse the
        // geometry.
        var placed = vertices.clone();
        for (int vertex = 0; vertex < placed.length; vertex += 8) {
          for (int axis = 0; axis < 3; axis++) {
            int matrix = axis * 4;
            placed[vertex + axis] = values[matrix] * vertices[vertex]
                + values[matrix + 1] * vertices[vertex + 1]
                + values[matrix + 2] * vertices[vertex + 2] + values[matrix + 3];
            placed[vertex + 3 + axis] = values[matrix] * vertices[vertex + 3]
                + values[matrix + 1] * vertices[vertex + 4]
                + values[matrix + 2] * vertices[vertex + 5];
          }
        }
        // A mirroring pose flips the triangle winding, so swap two corners back.
        float positive = values[0] * (values[5] * values[10] - values[6] * values[9])
            - values[1] * (values[4] * values[10] - values[6] * values[8])
            + values[2] * (values[4] * values[9] - values[5] * values[8]);
        if (positive < 0f) {
          for (int triangle = 0; triangle < placed.length; triangle += 24)
            for (int field = 0; field < 8; field++) {
              var value = placed[triangle + 8 + field];
              placed[triangle + 8 + field] = placed[triangle + 16 + field];
              placed[triangle + 16 + field] = value;
            }
        }
        // Runs after the winding swap so flipped normals are judged against the corrected face
        // orientation.
        fixNormals(placed);
        var material = materialCache.computeIfAbsent(
            (String) part.get("material"), Architecture::buildMaterial);
        // Only translucent materials (alpha below 1) get a surface built from the placed vertices;
        // opaque parts carry none.
        parts.add(new ModelAsset.Part(placed, material,
            tintCache.computeIfAbsent(material, value -> ModelAsset.tintPbr(value.image(),
                value.r(), value.g(), value.b(), value.alpha())),
            material.alpha() < 1f ? buildSurface(placed) : null));
      }
      return new ModelAsset(new ModelAsset.Data(parts), textureCache);
    } catch (java.io.IOException exception) {
      throw new IllegalStateException("Invalid architecture definition: " + key,
          exception);
    }
  }

  /**
   * color is [r, g, b]; alpha, roughness and metallic must be present. The image goes through
   * loadRaster, so an empty image name gives an untextured material.
   */
  private static ModelAsset.Material buildMaterial(String key) {
    var value = materials.get(key);
    if (value == null)
      throw new IllegalStateException("Missing architectural material: " + key);
    var color = (List<?>) value.get("color");
    var image = loadRaster((String) value.get("image"));
    var material = new ModelAsset.Material(number(color.get(0)),
        number(color.get(1)), number(color.get(2)), number(value.get("alpha")),
        image, 0f, 0f, 0f, null,
        new ModelAsset.Pbr(number(value.get("roughness")),
            number(value.get("metallic")), null, null));
    return materialIntern.computeIfAbsent(material, interned -> interned);
  }

  /**
   * Computes each triangle's face normal as (v1 - v0) x (v2 - v0). A vertex normal whose dot
   * product with it is below -0.0005 times its length, so pointing more than about 90.03 degrees
   * away, is replaced by the unit face normal; degenerate triangles with length up to 1e-8 are
   * left alone.
   */
  private static void fixNormals(float[] vertices) {
    for (int triangle = 0; triangle < vertices.length; triangle += 24) {
      float ax = vertices[triangle + 8] - vertices[triangle];
      float ay = vertices[triangle + 9] - vertices[triangle + 1];
      float az = vertices[triangle + 10] - vertices[triangle + 2];
      float bx = vertices[triangle + 16] - vertices[triangle];
      float by = vertices[triangle + 17] - vertices[triangle + 1];
      float bz = vertices[triangle + 18] - vertices[triangle + 2];
      float normalX = ay * bz - az * by;
      float normalY = az * bx - ax * bz;
      float normalZ = ax * by - ay * bx;
      float length = (float) Math
          .sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
      if (length <= 1e-8f)
        continue;
      for (int vertex = 0; vertex < 3; vertex++) {
        int offset = triangle + vertex * 8;
        if (normalX * vertices[offset + 3] + normalY * vertices[offset + 4]
            + normalZ * vertices[offset + 5] < -length * .0005f) {
          vertices[offset + 3] = normalX / length;
          vertices[offset + 4] = normalY / length;
          vertices[offset + 5] = normalZ / length;
        }
      }
    }
  }

  /**
   * The gzip stream holds a fixed magic int and version 2, a unique vertex count and an index
   * count (each 1 to 2,097,152, indices a multiple of 3), then 8 finite floats per unique vertex,
   * then the indices. Indexing expands to a flat triangle list, so a quad with 4 vertices and 6
   * indices becomes 48 floats; trailing bytes are rejected.
   */
  private static float[] loadGeometry(String name) {
    try (var input = new DataInputStream(
        new GZIPInputStream(resource(name + ".mesh.gz")))) {
      if (input.readInt() != 0x505A414D || input.readInt() != 2)
        throw new java.io.IOException("Invalid architecture geometry version");
      int uniqueVertices = input.readInt();
      int indices = input.readInt();
      if (uniqueVertices <= 0 || uniqueVertices > 2_097_152 || indices <= 0
          || indices % 3 != 0 || indices > 2_097_152)
        throw new java.io.IOException("Invalid architecture geometry counts");
      var unique = new float[uniqueVertices * 8];
      for (int index = 0; index < unique.length; index++) {
        unique[index] = input.readFloat();
        if (!Float.isFinite(unique[index]))
          throw new java.io.IOException("Nonfinite architecture vertex");
      }
      var vertices = new float[indices * 8];
      for (int index = 0; index < indices; index++) {
        int vertex = input.readInt();
        if (vertex < 0 || vertex >= uniqueVertices)
          throw new java.io.IOException("Invalid architecture vertex index");
        System.arraycopy(unique, vertex * 8, vertices, index * 8, 8);
      }
      if (input.read() != -1)
        throw new java.io.IOException("Trailing architecture geometry");
      return vertices;
    } catch (java.io.IOException exception) {
      throw new IllegalStateException("Cannot read architectural geometry: " + name,
          exception);
    }
  }

  /**
   * Repacks each 8-float vertex into 10 floats: position, u, then v flipped as 1 - v (0.25 becomes
   * 0.75), normal, and two constant fields.
   */
  private static ModelAsset.Surface buildSurface(float[] vertices) {
    var selection = new float[(vertices.length / 8) * 10];
    int source = 0;
    int destination = 0;
    while (source < vertices.length) {
      System.arraycopy(vertices, source, selection, destination, 3);
      selection[destination + 3] = vertices[source + 6];
      selection[destination + 4] = 1f - vertices[source + 7];
      System.arraycopy(vertices, source + 3, selection, destination + 5, 3);
      selection[destination + 8] = -1f;
      selection[destination + 9] = 18f;
      source += 8;
      destination += 10;
    }
    return new ModelAsset.Surface(selection, 8, 0);
  }

  /**
   * Deduplicates model keys so each definition is requested once; the parallel stream spreads mesh
   * and image loading across threads, and computeIfAbsent keeps concurrent callers from building a
   * key twice.
   */
  static void prepare() {
    new java.util.HashSet<>(models.values()).parallelStream()
        .forEach(key -> assetCache.computeIfAbsent(key,
            Architecture::buildAsset));
  }

  /**
   * A null asset is ignored, which lets callers pass asset() results directly; the placement has
   * no rotation, unit scale and a boundary with the final flag true.
   */
  static void place(ModelAsset asset, float x, float y, float z, boolean north,
      List<ModelAsset.Placement> placements) {
    if (asset == null)
      return;
    placements.add(new ModelAsset.Placement(oriented(asset, north), x, y, z, 0f, 1f)
        .boundary(new Geometry.Boundary(x, y, z, north, true)));
  }

  /**
   * The north-facing asset is the source itself. West copies swap x with y for positions and
   * normals, so a vertex at (0.3, 0.06, 1.0) moves to (0.06, 0.3, 1.0), and are cached per source
   * asset.
   */
  static ModelAsset oriented(ModelAsset source, boolean north) {
    if (north)
      return source;
    // West-facing copy: swap the x and y axes, then restore the winding.
    return orientedCache.computeIfAbsent(source, original -> {
      var parts = new ArrayList<ModelAsset.Part>();
      for (var part : original.data.parts()) {
        var vertices = part.vertices().clone();
        for (int vertex = 0; vertex < vertices.length; vertex += 8) {
          var value = vertices[vertex];
          vertices[vertex] = vertices[vertex + 1];
          vertices[vertex + 1] = value;
          value = vertices[vertex + 3];
          vertices[vertex + 3] = vertices[vertex + 4];
          vertices[vertex + 4] = value;
        }
        // Swapping two axes mirrors the mesh, so each triangle's second and third vertices trade
        // places to keep faces pointing outward.
        for (int triangle = 0; triangle < vertices.length; triangle += 24)
          for (int field = 0; field < 8; field++) {
            var value = vertices[triangle + 8 + field];
            vertices[triangle + 8 + field] = vertices[triangle + 16 + field];
            vertices[triangle + 16 + field] = value;
          }
        // A surface is rebuilt from the swapped vertices only when the original part had one.
        parts.add(new ModelAsset.Part(vertices, part.material(), part.pixels(),
            part.surface() == null ? null : buildSurface(vertices)));
      }
      return new ModelAsset(new ModelAsset.Data(parts), textureCache);
    });
  }

  static boolean insert(IsoObject object, float x, float y, float z, boolean north,
      List<ModelAsset.Placement> placements) {
    return insert(object, binding(object, north), x, y, z, north, placements);
  }

  /**
   * A "default" native state falls back to the binding's state; returns false when there is no
   * binding or no model for the resulting prefix and state.
   */
  static boolean insert(IsoObject object, Binding binding, float x, float y,
      float z, boolean north, List<ModelAsset.Placement> placements) {
    if (binding == null)
      return false;
    var state = NativeVisualState.of(object);
    if (state.equals("default"))
      state = binding.state;
    var asset = asset(binding.prefix + "/" + state);
    if (asset == null)
      return false;
    place(asset, x, y, z, north, placements);
    return true;
  }

  static ModelAsset wall(Binding binding) {
    return binding == null ? null : asset(binding.wall);
  }

  /**
   * Synchronized so concurrent first calls build the shared plain wall once; it spans 0 to 1 along
   * the wall and 0 to WALL_HEIGHT, WALL_HALF to each side.
   */
  static synchronized ModelAsset plainWall() {
    if (plainWallAsset == null)
      plainWallAsset = boxAsset(WorldMirror.plane(0f, 0f, 0f, true, 0f, 1f, 0f,
          WALL_HEIGHT, WALL_HALF, true));
    return plainWallAsset;
  }

  /**
   * Geometry.vertices yields 9 floats per vertex; the first six are kept and the UV is derived
   * from position as u = x and v = z / LEVEL_HEIGHT, so a wall top at 2.29949 gets v of about
   * 0.939. The part uses a fixed grey material.
   */
  private static ModelAsset boxAsset(Geometry.Box box) {
    var nine = Geometry.vertices(List.of(box));
    var eight = new float[(nine.length / 9) * 8];
    int source = 0;
    int destination = 0;
    while (source < nine.length) {
      System.arraycopy(nine, source, eight, destination, 6);
      eight[destination + 6] = nine[source];
      eight[destination + 7] = nine[source + 2] / LEVEL_HEIGHT;
      source += 9;
      destination += 8;
    }
    return new ModelAsset(new ModelAsset.Data(List.of(new ModelAsset.Part(
        eight, new ModelAsset.Material(.58f, .57f, .54f, 1f, null), null))));
  }

  /**
   * Structural bindings contribute the wall pieces around their opening; other sprites contribute
   * one full plane only when their wall-edge code for this edge is 0. x and y are offsets relative
   * to the corner being closed, and the boundary flag records whether a binding supplied the
   * boxes.
   */
  private static List<Geometry.Box> boxesFor(String sprite, int x, int y,
      boolean north) {
    var boxes = new ArrayList<Geometry.Box>();
    var binding = binding(sprite, north);
    if (binding != null && binding.structural)
      wallBoxes(boxes, x, y, 0f, north, binding);
    else {
      var edge = wallEdges.get(sprite);
      if (edge != null && edge[north ? 0 : 1] == 0)
        boxes.add(WorldMirror.plane(x, y, 0f, north, 0f, 1f, 0f, WALL_HEIGHT,
            WALL_HALF, false));
    }
    for (int index = 0; index < boxes.size(); index++)
      boxes.set(index, boxes.get(index).boundary(
          new Geometry.Boundary(x, y, 0f, north, binding != null)));
    return boxes;
  }

  /**
   * Two cases: a cell with storefront bindings on both edges gets one post from (-0.06, -0.06, 0)
   * to (0, 0, WALL_HEIGHT) in the window's first opaque material (alpha at least 0.999). Otherwise
   * each free end of the north wall gets filler boxes from WallShell.closeCorners where west walls
   * meet it.
   */
  static void corners(WorldSource source, SourceCells cells,
      List<ModelAsset.Placement> placements) {
    var north = binding(source.sprite(), true);
    var west = binding(source.sprite(), false);
    if (commercial(north) && commercial(west)) {
      var window = asset(north.prefix + "/closed");
      if (window == null)
        return;
      var opaque = window.data.parts().stream()
          .filter(part -> part.material().alpha() >= .999f).findFirst().orElse(null);
      if (opaque == null)
        return;
      var asset = cornerCache.computeIfAbsent(opaque.material(), material -> {
        float[] vertices = (boxAsset(new Geometry.Box(-WALL_HALF, -WALL_HALF,
            0f, 0f, 0f, WALL_HEIGHT, 1f, 1f, 1f, false, false))
            .data.parts().getFirst()).vertices();
        return new ModelAsset(new ModelAsset.Data(List.of(
            new ModelAsset.Part(vertices, material, opaque.pixels()))), textureCache);
      });
      float z = source.level() * LEVEL_HEIGHT;
      placements.add(new ModelAsset.Placement(asset, source.x(), source.y(), z, 0f, 1f)
          .boundary(new Geometry.Boundary(source.x(), source.y(), z, true, true)));
      return;
    }
    var solid = boxesFor(source.sprite(), 0, 0, true);
    if (solid.isEmpty())
      return;
    var added = new java.util.HashSet<Geometry.Box>();
    // Edge 0 is the west end, checked against cell x - 1; edge 1 is the east end, checked against
    // x + 1. An end that continues into another north wall needs no filler.
    for (int edge = 0; edge < 2; edge++) {
      boolean occupied = false;
      for (var neighbor : cells.at(source.x() + (edge == 0 ? -1 : 1),
          source.y(), source.level())) {
        if (!boxesFor(neighbor.sprite(), 0, 0, true).isEmpty()) {
          occupied = true;
          break;
        }
      }
      if (occupied)
        continue;
      var group = new ArrayList<>(solid);
      // West walls meeting this end sit at column x + edge, on row y - 1 or y; their boxes are
      // gathered at that offset beside this cell's own north wall.
      for (int side : new int[] {-1, 0})
        for (var neighbor : cells.at(source.x() + edge, source.y() + side,
            source.level()))
          group.addAll(boxesFor(neighbor.sprite(), edge, side, false));
      if (group.size() <= solid.size())
        continue;
      var closed = WallShell.closeCorners(group);
      // closeCorners returns the input boxes followed by new ones, so only the tail is kept; the
      // set drops boxes repeated between the two ends.
      added.addAll(closed.subList(group.size(), closed.size()));
    }
    float z = source.level() * LEVEL_HEIGHT;
    for (var box : added) {
      var asset = boxCache.computeIfAbsent(box, Architecture::boxAsset);
      // Fillers take the finish of the source sprite, so a corner matches the wall it extends.
      asset = finishWall(asset, source.sprite(), null, source.x(), source.y(), z, true);
      placements.add(new ModelAsset.Placement(asset, source.x(), source.y(), z, 0f, 1f)
          .boundary(new Geometry.Boundary(source.x(), source.y(), z, true, false)));
    }
  }

  private final static java.util.concurrent.ConcurrentMap<ModelAsset, ModelAsset> orientedCache =
      new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * Uses the sprite itself as the front finish and applies no reverse finish.
   */
  static ModelAsset structural(String sprite, boolean north, int edge, float x,
      float y, float z, String preferredTexture) {
    return wallFor(sprite, north, edge, x, y, z, sprite, preferredTexture);
  }

  /**
   * A sprite with its own binding uses that binding's wall. Otherwise the edge code picks a
   * fallback: edge 0 gives the plain wall only when the sprite has a finish, edge 1 the shell of
   * the door fixture binding, edge 2 the window fixture shell; any other case gives null, which
   * finishWall passes through.
   */
  private static ModelAsset wallFor(String sprite, boolean north, int edge,
      float x, float y, float z, String preferredTexture, String reverseTexture) {
    var binding = binding(sprite, north);
    if (binding != null)
      return wall(binding, preferredTexture, reverseTexture, x, y, z, north);
    binding = binding(edge == 1
        ? north ? "fixtures_doors_01_37" : "fixtures_doors_01_36"
        : north ? "fixtures_windows_01_1" : "fixtures_windows_01_0", north);
    var asset = edge == 0 && tileFinishes.containsKey(sprite) ? plainWall()
        : edge > 0 ? wall(binding) : null;
    return finishWall(asset, preferredTexture, reverseTexture, x, y, z, north);
  }

  /**
   * Builds the wall at the origin with no finish; callers get raw data or null when no wall
   * applies.
   */
  static ModelAsset.Data preparedWall(String sprite, boolean north, int edge) {
    var asset = structural(sprite, north, edge, 0f, 0f, 0f, null);
    return asset == null ? null : asset.data;
  }

  /**
   * Only variants 0 to 5 and 8 to 13 count; "crafted_01_6" or "crafted_01_14" do not.
   */
  private static boolean isCraftedSprite(String sprite) {
    return sprite != null && sprite.startsWith("crafted_01_")
        && switch (sprite.substring("crafted_01_".length())) {
          case "0", "1", "2", "3", "4", "5", "8", "9", "10", "11", "12", "13" -> true;
          default -> false;
        };
  }

  /**
   * Starts from the catalog's floor tiles and adds every solid-floor sprite known to the sprite
   * manager, except flat roof pieces raised one or two thirds of a floor that are not eaves.
   * Sprites whose MoveType is FloorRug go only to the rug set. Both sets are replaced whole.
   */
  static void captureNativeTypes() {
    var rugs = new java.util.HashSet<String>();
    var tiles = new java.util.HashSet<>(floorTiles);
    for (var entry : zombie.iso.sprite.IsoSpriteManager.instance.namedMap.entrySet()) {
      var sprite = entry.getValue();
      var properties = sprite.getProperties();
      var flatRoof = sprite.getType() == zombie.iso.SpriteDetails.IsoObjectType.WestRoofT
          || sprite.getType() == zombie.iso.SpriteDetails.IsoObjectType.WestRoofM
          || sprite.getType() == zombie.iso.SpriteDetails.IsoObjectType.WestRoofB;
      boolean elevated = flatRoof
          && (properties.has(zombie.iso.SpriteDetails.IsoFlagType.FloorHeightOneThird)
              || properties.has(zombie.iso.SpriteDetails.IsoFlagType.FloorHeightTwoThirds))
          && !properties.has(zombie.iso.SpriteDetails.IsoFlagType.isEave);
      if ("FloorRug".equals(properties.get("MoveType")))
        rugs.add(entry.getKey());
      else if (sprite.solidfloor && !elevated)
        tiles.add(entry.getKey());
    }
    floorRugs = java.util.Set.copyOf(rugs);
    floorTiles = java.util.Set.copyOf(tiles);
  }

  /**
   * Rugs are checked first, so a rug is never a floor even if its name starts with "floors_".
   */
  private static boolean isFloorSprite(String sprite) {
    if (sprite == null || floorRugs.contains(sprite))
      return false;
    return floorTiles.contains(sprite) || sprite.startsWith("floors_")
        || sprite.startsWith("ceilings_");
  }

  static boolean floorTile(String sprite) {
    return isFloorSprite(sprite);
  }

  /**
   * Plain floor tiles are excluded, but ceilings still count as building parts.
   */
  static boolean importedBuilding(String sprite) {
    return context(sprite) && (!floorTile(sprite) || sprite.startsWith("ceilings_"));
  }

  /**
   * Only raises: a placement whose lowest point is at 2.40 with top 2.45 moves up by 0.05,
   * premultiplied so the shift is in world space; one already at or above top is returned as is.
   */
  static ModelAsset.Placement floorOverlay(ModelAsset.Placement placement,
      float top) {
    float drop = top - ModelInstances.bounds(placement).z0();
    if (drop <= 0f)
      return placement;
    var transform = new Matrix4f().translation(0f, 0f, drop).mul(placement.transform());
    return new ModelAsset.Placement(placement.asset(), transform, placement.degrees(),
        placement.scale(), placement.simple(), placement.boundary(), placement.author(),
        placement.owner(), placement.control(), placement.motion());
  }

  static boolean compositionOnly(String sprite) {
    return sprite != null && compositionSprites.contains(sprite);
  }

  /**
   * True for any sprite this class can handle in some role: composition-only, floor, bound on
   * either edge, wall edge, attachment, garage part, assembly member or crafted piece.
   */
  static boolean context(String sprite) {
    return compositionOnly(sprite) || isFloorSprite(sprite)
        || bindings.containsKey(sprite + "/N") || bindings.containsKey(sprite + "/W")
        || wallEdges.containsKey(sprite) || attachments.containsKey(sprite)
        || garageMembers.containsKey(sprite) || assemblyIndex.containsKey(sprite)
        || isCraftedSprite(sprite);
  }

  static boolean accessory(String sprite) {
    return attachments.containsKey(sprite);
  }

  static boolean object(String sprite) {
    return !isFloorSprite(sprite) && context(sprite);
  }

  /**
   * A read-only view of which sprites occupy each cell; everything else is derived from at()
   * unless a live implementation overrides it.
   */
  @FunctionalInterface interface SourceCells {
    List<WorldSource> at(int x, int y, int z);
    default boolean floor(int x, int y, int z) {
      return at(x, y, z).stream().anyMatch(source -> isFloorSprite(source.sprite()));
    }
    /**
     * Only "floors_" sprites mark interior cells; ceilings count as floor but not as inside.
     */
    default boolean inside(int x, int y, int z) {
      return at(x, y, z).stream().anyMatch(source -> isFloorSprite(source.sprite())
          && source.sprite().startsWith("floors_"));
    }
    /**
     * By default every cell counts as loaded, so floorJoint never gives up for missing data.
     */
    default boolean known(int x, int y, int z) {
      return true;
    }
    /**
     * First pass: a sprite occupying the edge builds the wall, with the edge code from wallEdges
     * or, failing that, from the binding's kind (window 2, door 1, else 0); occupiesWall
     * guarantees a binding exists when wallEdges has no entry. Second pass: a non-structural
     * window or paired door builds a shell even without a wall sprite.
     */
    default ModelAsset wall(int x, int y, int z, boolean north) {
      for (var source : at(x, y, z))
        if (occupiesWall(source, north)) {
          var edge = wallEdges.get(source.sprite());
          var binding = binding(source.sprite(), north);
          return buildWallAt(source, this, north, edge == null
              ? binding.kind.equals("window") ? 2 : binding.kind.equals("door") ? 1 : 0
              : edge[north ? 0 : 1]);
        }
      for (var source : at(x, y, z)) {
        var binding = binding(source.sprite(), north);
        if (binding == null || binding.structural
            || !binding.kind.equals("window")
                && !binding.profile.startsWith("opening.door.paired-"))
          continue;
        return buildWallAt(source, this, north, binding.kind.equals("window") ? 2 : 1);
      }
      return null;
    }
  }

  /**
   * Searches outward along the wall up to 8 cells each way for a plain wall sprite with a finish;
   * nearer cells win, and at equal distance the -1 side wins. For a north wall at (10, 4) the
   * order is (10, 4), (9, 4), (11, 4), on to (2, 4) and (18, 4). Returns null when none is found.
   */
  static String finishSource(SourceCells cells, int x, int y, int z,
      boolean north) {
    for (int distance = 0; distance <= 8; distance++)
      for (int side : new int[] {-1, 1})
        for (var neighbor : cells.at(x + (north ? distance * side : 0),
            y + (north ? 0 : distance * side), z)) {
          var edge = wallEdges.get(neighbor.sprite());
          if (edge != null && edge[north ? 0 : 1] == 0
              && tileFinishes.containsKey(neighbor.sprite()))
            return neighbor.sprite();
        }
    return null;
  }

  static String finishSource(String sprite, SourceCells cells, int x, int y,
      int z, boolean north) {
    // The sprite's own finish always wins over a neighbour's.
    return tileFinishes.containsKey(sprite) ? sprite
        : finishSource(cells, x, y, z, north);
  }

  static boolean hasFinish(String sprite) {
    return tileFinishes.containsKey(sprite);
  }

  /**
   * Takes the first carrier in the cell, then requires each neighbour along the wall to carry a
   * binding whose profile is one of the flanks. The profiles found must equal the flanks set
   * exactly: flanks {a, b} match neighbours a and b, but two a neighbours give {a} and no match.
   */
  static BoundaryType boundaryType(SourceCells cells, int x, int y, int z,
      boolean north) {
    BoundaryType boundary = null;
    for (var source : cells.at(x, y, z)) {
      boundary = boundaryTypesByCarrier.get(source.sprite() + "/" + (north ? "N" : "W"));
      if (boundary != null)
        break;
    }
    if (boundary == null)
      return null;
    var flanks = new java.util.HashSet<String>();
    for (int side : new int[] {-1, 1}) {
      String flank = null;
      for (var source : cells.at(x + (north ? side : 0), y + (north ? 0 : side), z)) {
        var binding = binding(source.sprite(), north);
        if (binding != null && boundary.flanks.contains(binding.profile)) {
          flank = binding.profile;
          break;
        }
      }
      if (flank == null)
        return null;
      flanks.add(flank);
    }
    return flanks.equals(boundary.flanks) ? boundary : null;
  }

  /**
   * Checks the live square for a carrier before building a cell view, so squares without one stay
   * cheap.
   */
  static BoundaryType boundaryType(zombie.iso.IsoGridSquare square, boolean north) {
    if (square == null)
      return null;
    var objects = square.getObjects();
    for (int index = 0; index < objects.size(); index++) {
      var sprite = objects.get(index).getSprite();
      if (sprite != null && boundaryTypesByCarrier.containsKey(
          sprite.getName() + "/" + (north ? "N" : "W")))
        return boundaryType(nativeCells(square.getCell()), square.x, square.y,
            square.z, north);
    }
    return null;
  }

  /**
   * A bound sprite occupies the edge only when structural; an unbound one when its wall-edge code
   * for that edge is 0 or more.
   */
  private static boolean occupiesWall(WorldSource source, boolean north) {
    var binding = binding(source.sprite(), north);
    var edge = wallEdges.get(source.sprite());
    return binding != null ? binding.structural
        : edge != null && edge[north ? 0 : 1] >= 0;
  }

  /**
   * Returns the first opening binding in the cell, skipping structural walls and frames, resolved
   * to a door leaf through paired.
   */
  private static Binding findBinding(SourceCells cells, int x, int y, int z,
      boolean north) {
    for (var source : cells.at(x, y, z)) {
      var candidate = binding(source.sprite(), north);
      if (candidate == null || candidate.structural
          || candidate.kind.equals("frame"))
        continue;
      return paired(candidate, source, cells, north);
    }
    return null;
  }

  /**
   * Finish comes from the sprite or its nearest finished neighbour; no reverse finish is known
   * here.
   */
  private static ModelAsset buildWallAt(WorldSource source, SourceCells cells,
      boolean north, int edge) {
    var texture = finishSource(source.sprite(), cells, source.x(), source.y(),
        source.level(), north);
    return buildJoinedWall(source, cells, north, edge, texture, null);
  }

  /**
   * When the finish found from sprites is not in the catalog, the live front texture is used if it
   * has one; the reverse side always comes from the live materials. Returns null for objects
   * without sprite or square.
   */
  static ModelAsset nativeWall(IsoObject object, boolean north, int edge,
      WallMaterials materials) {
    if (object == null || object.getSprite() == null || object.getSquare() == null)
      return null;
    var square = object.getSquare();
    var cells = nativeCells(square.getCell(), materials);
    String sprite = object.getSprite().getName();
    var texture = finishSource(sprite, cells, square.x, square.y,
        square.z, north);
    if (!hasFinish(texture)) {
      var front = materials.front(square, north, object);
      if (front != null && hasFinish(front.texture().getName()))
        texture = front.texture().getName();
    }
    var reverse = materials.reverse(square, north, object);
    return buildJoinedWall(new WorldSource(sprite, square.x, square.y,
        square.z, NativeVisualState.of(object)), cells, north, edge, texture,
        reverse == null ? null : reverse.texture().getName());
  }

  /**
   * Priority: a matching boundary type's wall, then the wall of an opening bound on the same edge
   * (unless the centre is a window and the opening is not a paired door), then wallFor. The bottom
   * is level * LEVEL_HEIGHT so finish tiling lines up across storeys; every result passes through
   * floorJoint.
   */
  private static ModelAsset buildJoinedWall(WorldSource source,
      SourceCells cells, boolean north, int edge, String preferredTexture,
      String reverseTexture) {
    var neighbor = findBinding(cells, source.x(), source.y(), source.level(), north);
    var centre = binding(source.sprite(), north);
    var boundary = boundaryType(cells, source.x(), source.y(), source.level(), north);
    var asset = floorJoint(
        boundary != null ? finishWall(asset(boundary.wall), preferredTexture,
            reverseTexture, source.x(), source.y(), source.level() * LEVEL_HEIGHT, north)
            : neighbor != null
                && (centre == null || !centre.kind.equals("window")
                    || neighbor.profile.startsWith("opening.door.paired-"))
            ? wall(neighbor, preferredTexture, reverseTexture, source.x(), source.y(),
                source.level() * LEVEL_HEIGHT, north)
            : wallFor(source.sprite(), north, edge, source.x(), source.y(),
                source.level() * LEVEL_HEIGHT, preferredTexture, reverseTexture),
        source.x(), source.y(), source.level(), north, cells);
    return asset;
  }

  /**
   * A north wall at (x, y) lies between (x, y) and (x, y - 1), a west wall between (x, y) and (x -
   * 1, y). Only walls whose top is at WALL_HEIGHT within 0.0002 qualify, and nothing happens
   * unless both cells above are loaded, neither has a floor and the cell above has a wall on this
   * edge.
   */
  static ModelAsset floorJoint(ModelAsset wall, int x, int y, int z,
      boolean north, SourceCells cells) {
    int upper = z + 1;
    // Raise the wall top through the slab when the wall continues on the storey above without a floor.
    if (wall == null || Math.abs(wall.bounds.z1() - WALL_HEIGHT) > .0002f
        || !cells.known(x, y, upper)
        || !cells.known(x - (north ? 0 : 1), y - (north ? 1 : 0), upper)
        || cells.floor(x, y, upper)
        || cells.floor(x - (north ? 0 : 1), y - (north ? 1 : 0), upper)
        || !cells.at(x, y, upper).stream().anyMatch(source -> occupiesWall(source, north)))
      return wall;
    return floorJointCache.computeIfAbsent(wall, original -> {
      var parts = new ArrayList<ModelAsset.Part>();
      for (var part : original.data.parts()) {
        var vertices = part.vertices().clone();
        // Per triangle, solves how U and V change with height in the wall plane (along-wall
        // coordinate and z); a face edge-on to that plane gets zero determinant and keeps its UVs.
        for (int triangle = 0; triangle < vertices.length; triangle += 24) {
          int axis = north ? 0 : 1;
          float vx = vertices[triangle + 8 + axis] - vertices[triangle + axis];
          float vy = vertices[triangle + 10] - vertices[triangle + 2];
          float wx = vertices[triangle + 16 + axis] - vertices[triangle + axis];
          float wy = vertices[triangle + 18] - vertices[triangle + 2];
          float determinant = vx * wy - wx * vy;
          float alongNormal = Math.abs(determinant) < 1e-12f ? 0f
              : (vx * (vertices[triangle + 22] - vertices[triangle + 6])
                  - wx * (vertices[triangle + 14] - vertices[triangle + 6])) / determinant;
          float vertical = Math.abs(determinant) < 1e-12f ? 0f
              : (vx * (vertices[triangle + 23] - vertices[triangle + 7])
                  - wx * (vertices[triangle + 15] - vertices[triangle + 7])) / determinant;
          // Vertices at the wall top move up to LEVEL_HEIGHT, a 0.15 rise; with boxAsset's v = z /
          // 2.44949 the slope is about 0.408, so v grows by about 0.061 and the texture continues
          // without stretching.
          for (int vertex = triangle; vertex < triangle + 24; vertex += 8)
            if (Math.abs(vertices[vertex + 2] - WALL_HEIGHT) < .0002f) {
              vertices[vertex + 2] = LEVEL_HEIGHT;
              vertices[vertex + 6] += alongNormal * SLAB_DEPTH;
              vertices[vertex + 7] += vertical * SLAB_DEPTH;
            }
        }
        parts.add(new ModelAsset.Part(vertices, part.material(),
            part.pixels(), part.surface()));
      }
      // Parts keep their order, so each new part reuses the original texture at the same index;
      // the identity map keys it by the part's pixels and material image.
      var textures = new java.util.IdentityHashMap<ModelAsset.Raster, ModelTexture>();
      for (int offset = 0; offset < parts.size(); offset++) {
        var part = parts.get(offset);
        var texture = original.textures.get(offset);
        if (texture == null)
          continue;
        if (part.pixels() != null)
          textures.put(part.pixels(), texture);
        if (part.material().image() != null)
          textures.put(part.material().image(), texture);
      }
      return new ModelAsset(new ModelAsset.Data(parts), textures);
    });
  }

  /**
   * Builds the slab box, then lets SlabEdges finish its edges and add any placements.
   */
  static Geometry.Box slab(int x, int y, int z, SourceCells cells,
      List<ModelAsset.Placement> placements) {
    return SlabEdges.finish(slab(x, y, z, cells), x, y, z, cells, placements);
  }

  /**
   * Starts from the unit cell footprint and widens each side by WALL_HALF when the neighbour there
   * has no floor and a wall occupies the shared edge on this level or the one below. The +x side
   * looks at the west edge of (x + 1, y), the -x side at the west edge of (x, y). Cell (3, 7) on
   * level 1 with such a wall to the east spans x 3 to 4.06 and z 2.29949 to 2.44949.
   */
  static Geometry.Box slab(int x, int y, int z, SourceCells cells) {
    float[] minimum = {x, y};
    float[] maximum = {x + 1, y + 1};
    for (int axis = 0; axis < 2; axis++) {
      for (int sign : new int[] {-1, 1}) {
        int neighborX = x + (axis == 0 ? sign : 0);
        int neighborY = y + (axis == 1 ? sign : 0);
        int wallX = x + (axis == 0 && sign > 0 ? 1 : 0);
        int wallY = y + (axis == 1 && sign > 0 ? 1 : 0);
        boolean northWall = axis == 1;
        boolean wall = false;
        if (!cells.floor(neighborX, neighborY, z))
          for (int level = z - 1; level <= z; level++)
            for (var source : cells.at(wallX, wallY, level)) {
              var binding = binding(source.sprite(), northWall);
              var edge = wallEdges.get(source.sprite());
              if (binding != null && binding.structural || edge != null
                  && edge[northWall ? 0 : 1] >= 0) {
                wall = true;
                break;
              }
            }
        if (!wall)
          continue;
        if (sign < 0)
          minimum[axis] -= WALL_HALF;
        else
          maximum[axis] += WALL_HALF;
      }
    }
    float top = z * LEVEL_HEIGHT;
    return new Geometry.Box(minimum[0], minimum[1], top - SLAB_DEPTH,
        maximum[0], maximum[1], top, .52f, .51f, .48f, true);
  }

  /**
   * A structural window wins, then the last non-structural opening (resolved through paired), then
   * any structural wall; frames are ignored. The state comes from that opening's source, "default"
   * mapping to its binding state, and is "closed" when the cell has no opening.
   */
  private static Host findHost(SourceCells cells, int x, int y, int z,
      boolean north) {
    Binding structural = null;
    Binding portal = null;
    String portalState = "closed";
    for (var source : cells.at(x, y, z)) {
      var binding = binding(source.sprite(), north);
      if (binding == null || binding.kind.equals("frame"))
        continue;
      if (binding.structural) {
        structural = binding;
        continue;
      }
      portal = paired(binding, source, cells, north);
      portalState = source.state().equals("default") ? portal.state : source.state();
    }
    var binding = structural != null && structural.kind.equals("window")
        ? structural : portal != null ? portal : structural;
    return binding == null ? null : new Host(binding, portalState);
  }

  /**
   * Finds the attachment of the same family, direction and open value whose panel index is the
   * other one (0 for 1, 1 for 0); without a panel entry or a match the sprite stays as is.
   */
  private static String panelPartner(String sprite, java.util.Map<String, Object> attachment) {
    if (!attachment.containsKey("panel"))
      return sprite;
    int side = 1 - (int) number(attachment.get("panel"));
    for (var entry : attachments.entrySet()) {
      var candidate = entry.getValue();
      if (attachment.get("family").equals(candidate.get("family"))
          && attachment.get("direction").equals(candidate.get("direction"))
          && java.util.Objects.equals(attachment.get("open"), candidate.get("open"))
          && candidate.containsKey("panel")
          && (int) number(candidate.get("panel")) == side)
        return entry.getKey();
    }
    return sprite;
  }

  /**
   * -1 when the cell behind the wall (y - 1 for north, x - 1 for west) is inside and this cell is
   * not; 1 in every other case.
   */
  private static int sideSign(SourceCells cells, int x, int y, int z, boolean north) {
    return cells.inside(x - (north ? 0 : 1), y - (north ? 1 : 0), z)
        && !cells.inside(x, y, z) ? -1 : 1;
  }

  /**
   * Most members must match by exact sprite. Non-structural double-door leaves match any sprite
   * with the same binding prefix whose effective state equals the assembly's, so one assembly
   * covers every leaf variant.
   */
  private static boolean matchesMember(Assembly assembly, Member member,
      WorldSource source) {
    var binding = binding(member.name, assembly.north);
    if (!assembly.kind.equals("double-door") || binding == null
        || binding.structural)
      return member.name.equals(source.sprite());
    var candidate = binding(source.sprite(), assembly.north);
    return candidate != null && candidate.prefix.equals(binding.prefix)
        && assembly.state.equals(source.state().equals("default")
            ? candidate.state : source.state());
  }

  /**
   * For each assembly listing the sprite and each member it could be, the origin is the source
   * minus that member's offset. The candidate is rejected if it is a double door where a paired
   * door already binds, if the interior side differs, or if any member is missing. owner is true
   * only when the source is the first member, so just one cell places the model.
   */
  private static Compound findCompound(WorldSource source, SourceCells cells) {
    for (var assembly : assemblyIndex.getOrDefault(source.sprite(), List.of())) {
      for (var member : assembly.members) {
        if (!matchesMember(assembly, member, source))
          continue;
        int x = source.x() - member.x;
        int y = source.y() - member.y;
        int z = source.level();
        if (assembly.kind.equals("double-door")) {
          var paired = findBinding(cells, x, y, z, assembly.north);
          if (paired != null && paired.profile.startsWith("opening.door.paired-"))
            continue;
        }
        if (assembly.sign != 0
            && assembly.sign != sideSign(cells, x + assembly.x, y + assembly.y,
                z, assembly.north))
          continue;
        boolean complete = true;
        for (var required : assembly.members)
          if (cells.at(x + required.x, y + required.y, z).stream()
              .noneMatch(candidate -> matchesMember(assembly, required, candidate))) {
            complete = false;
            break;
          }
        if (!complete)
          continue;
        var first = assembly.members.get(0);
        return new Compound(asset(assembly.model), x + assembly.x,
            y + assembly.y, assembly.north,
            source.x() == x + first.x && source.y() == y + first.y
                && matchesMember(assembly, first, source));
      }
    }
    var member = garageMembers.get(source.sprite());
    if (member == null)
      return null;
    boolean north = "N".equals(member.get("side"));
    var family = (String) member.get("family");
    // Walk back to the garage door's first segment, then forward to its last one.
    for (int direction : new int[] {1, -1}) {
      int x = source.x();
      int y = source.y();
      int role = (int) number(member.get("role"));
      int rearward = 1;
      // Walks back at most 16 cells; a gap in the run leaves role non-zero, and this direction is
      // abandoned.
      while (role != 0 && rearward <= 16) {
        x -= north ? direction : 0;
        y -= north ? 0 : direction;
        var previous = findGarageMember(cells, x, y, source.level(), north, family);
        if (previous == null)
          break;
        role = (int) number(previous.get("role"));
        rearward++;
      }
      if (role != 0)
        continue;
      int startX = x;
      int startY = y;
      var state = (String) findGarageMember(cells, x, y, source.level(), north, family).get("state");
      int length = 1;
      while (length < 16) {
        x += north ? direction : 0;
        y += north ? 0 : direction;
        var candidate = findGarageMember(cells, x, y, source.level(), north, family);
        if (candidate == null || !state.equals(candidate.get("state")))
          break;
        role = (int) number(candidate.get("role"));
        if (role == 0)
          break;
        length++;
        if (role == 2) {
          int originX = Math.min(startX, x);
          int originY = Math.min(startY, y);
          // The origin is the smaller corner of the run, so both directions produce the same
          // placement cell.
          var asset = asset("garage/" + length + '/' + (north ? "N" : "W") + '/' +
              sideSign(cells, originX, originY, source.level(), north) + '/' + state);
          return asset == null ? null : new Compound(asset, originX, originY, north,
              source.x() == startX && source.y() == startY);
        }
      }
    }
    return null;
  }

  private static java.util.Map<String, Object> findGarageMember(
      SourceCells cells, int x, int y, int z, boolean north, String family) {
    for (var source : cells.at(x, y, z)) {
      var member = garageMembers.get(source.sprite());
      if (member != null && family.equals(member.get("family"))
          && (north ? "N" : "W").equals(member.get("side")))
        return member;
    }
    return null;
  }

  /**
   * One source per object with a named sprite, in the square's object order; a missing square
   * yields an empty list.
   */
  static List<WorldSource> nativeSources(IsoCell cell, int x, int y, int z) {
    var square = NativeCaptureReads.square(cell, x, y, z);
    if (square == null)
      return List.of();
    var sources = new ArrayList<WorldSource>();
    var objects = square.getObjects();
    for (int index = 0; index < objects.size(); index++) {
      var object = objects.get(index);
      if (object.getSprite() == null || object.getSprite().getName() == null)
        continue;
      sources.add(new WorldSource(object.getSprite().getName(), x, y, z,
          NativeVisualState.of(object)));
    }
    return sources;
  }

  static SourceCells nativeCells(IsoCell cell) {
    return nativeCells(cell, null);
  }

  /**
   * Reads the live cell on every call. floor ignores roof surfaces, inside means the square
   * belongs to a room, and known checks that the chunk holding the column at level 0 is loaded.
   * With materials, wall starts from the square's structural wall object or window and uses live
   * textures; otherwise it falls back to the sprite-based default.
   */
  static SourceCells nativeCells(IsoCell cell, WallMaterials materials) {
    return new SourceCells() {
      @Override public List<WorldSource> at(int x, int y, int z) {
        return nativeSources(cell, x, y, z);
      }
      @Override public boolean floor(int x, int y, int z) {
        var square = NativeCaptureReads.square(cell, x, y, z);
        return square != null && square.getFloor() != null
            && !com.melroro.pz3d.WorldMirror.roofSurface(square.getFloor());
      }
      @Override public boolean inside(int x, int y, int z) {
        var square = NativeCaptureReads.square(cell, x, y, z);
        return square != null && square.getRoom() != null;
      }
      @Override public boolean known(int x, int y, int z) {
        NativeCaptureReads.square(cell, x, y, z);
        var chunk = cell.getChunkForGridSquare(x, y, 0);
        return chunk != null && chunk.loaded;
      }
      @Override public ModelAsset wall(int x, int y, int z, boolean north) {
        if (materials == null)
          return SourceCells.super.wall(x, y, z, north);
        var square = NativeCaptureReads.square(cell, x, y, z);
        if (square == null)
          return null;
        var object = WallMaterials.structural(square, north);
        if (object == null) {
          var window = square.getWindow(north
              ? zombie.iso.objects.GridSquareEdgeFacingDirection.NORTH_SOUTH
              : zombie.iso.objects.GridSquareEdgeFacingDirection.EAST_WEST);
          return window == null ? SourceCells.super.wall(x, y, z, north)
              : Architecture.nativeWall(window, north, 2, materials);
        }
        if (object.getSprite() == null)
          return null;
        var sprite = object.getSprite().getName();
        var texture = finishSource(sprite, this, x, y, z, north);
        if (!hasFinish(texture)) {
          var front = materials.front(square, north, object);
          if (front != null && hasFinish(front.texture().getName()))
            texture = front.texture().getName();
        }
        var reverse = materials.reverse(square, north, object);
        var properties = object.getProperties();
        // The edge code comes from the live sprite flags: window 2, door wall 1, anything else 0.
        var edge = properties.has(north
            ? zombie.iso.SpriteDetails.IsoFlagType.WindowN
            : zombie.iso.SpriteDetails.IsoFlagType.WindowW) ? 2
            : properties.has(north
            ? zombie.iso.SpriteDetails.IsoFlagType.DoorWallN
            : zombie.iso.SpriteDetails.IsoFlagType.DoorWallW) ? 1 : 0;
        return buildJoinedWall(new WorldSource(sprite, x, y, z,
            NativeVisualState.of(object)), this, north, edge, texture,
            reverse == null ? null : reverse.texture().getName());
      }
    };
  }

  /**
   * Every member of a matched compound on this edge adds a wall-plane hit target, but only the
   * owner adds the model. A mismatch in orientation or no match returns false so the caller
   * handles the object itself.
   */
  static boolean compound(IsoObject object, float x, float y, float z,
      boolean north, List<ModelAsset.Placement> placements,
      List<WorldHit> targets) {
    if (object == null || object.getSquare() == null || object.getSprite() == null)
      return false;
    var square = object.getSquare();
    var matched = findCompound(new WorldSource(object.getSprite().getName(),
        square.x, square.y, square.z, NativeVisualState.of(object)),
        nativeCells(square.getCell()));
    if (matched == null || matched.north != north)
      return false;
    if (matched.owner)
      place(matched.model, matched.x, matched.y, z, north, placements);
    var plane = WorldMirror.plane(x, y, z, north, 0f, 1f, 0f, WALL_HEIGHT,
        WALL_HALF, false);
    targets.add(new WorldHit(plane, object, null, north, x, y, z, false, null));
    return true;
  }

  /**
   * Dispatch order: composition-only sprites without attachments are consumed with nothing placed,
   * then crafted pieces, compounds, attachments, and finally the north and west edges in turn.
   * Returns true when anything was placed or consumed.
   */
  static boolean source(WorldSource source, SourceCells cells,
      List<ModelAsset.Placement> placements) {
    if (compositionOnly(source.sprite()) && !attachments.containsKey(source.sprite()))
      return true;
    if (placeCrafted(source, cells, placements))
      return true;
    var compound = findCompound(source, cells);
    if (compound != null) {
      if (compound.owner)
        place(compound.model, compound.x, compound.y, source.level() * LEVEL_HEIGHT,
            compound.north, placements);
      return true;
    }
    var attachment = attachments.get(source.sprite());
    if (attachment != null) {
      // N and S attach to a north edge, E and W to a west edge; E and S move to the next cell, so
      // "E" at (10, 4) looks for its host on the west edge of (11, 4).
      var direction = (String) attachment.get("direction");
      boolean north = direction.equals("N") || direction.equals("S");
      int x = source.x() + (direction.equals("E") ? 1 : 0);
      int y = source.y() + (direction.equals("S") ? 1 : 0);
      var host = findHost(cells, x, y, source.level(), north);
      var resolvedSprite = source.sprite();
      // A paneled attachment without a host moves one cell along the wall (panel 1 to +1, others
      // to -1) and takes its partner sprite's model.
      if (host == null && attachment.containsKey("panel")) {
        int side = (int) number(attachment.get("panel")) == 1 ? 1 : -1;
        x += north ? side : 0;
        y += north ? 0 : side;
        host = findHost(cells, x, y, source.level(), north);
        resolvedSprite = panelPartner(resolvedSprite, attachment);
      }
      if (host == null)
        return compositionOnly(source.sprite());
      var finalSprite = resolvedSprite;
      // When the partner sprite actually sits in the shifted cell, that partner places the model
      // itself, so this one only reports success.
      if ((x != source.x() || y != source.y()) && attachment.containsKey("panel")
          && cells.at(x, y, source.level()).stream()
              .anyMatch(candidate -> finalSprite.equals(candidate.sprite())))
        return true;
      // A state-specific attachment model is preferred; otherwise the closed one is used.
      var asset = asset("attachment/" + host.binding.prefix + "/" + resolvedSprite
          + "/" + host.state);
      if (asset == null)
        asset = asset("attachment/" + host.binding.prefix + "/" + resolvedSprite + "/closed");
      if (asset == null)
        return compositionOnly(source.sprite());
      place(asset, x, y, source.level() * LEVEL_HEIGHT, north, placements);
      return true;
    }
    boolean placed = false;
    for (var north : new boolean[] {true, false}) {
      var binding = binding(source.sprite(), north);
      // A structural or wall-edge sprite on an edge that also carries a storefront binding places
      // nothing there but counts as handled.
      if (binding == null || binding.structural) {
        var commercial = commercial(cells, source.x(), source.y(), source.level(), north);
        var edge = wallEdges.get(source.sprite());
        if (commercial != null && (binding != null && binding.structural
            || edge != null && edge[north ? 0 : 1] >= 0)) {
          placed = true;
          continue;
        }
      }
      // Plain walls get their shell with the boundary flag set for door and window edges; only
      // north plain walls (code 0) add corner fillers.
      if (binding == null) {
        var edge = wallEdges.get(source.sprite());
        if (edge == null || edge[north ? 0 : 1] < 0)
          continue;
        var shell = buildWallAt(source, cells, north, edge[north ? 0 : 1]);
        if (shell != null) {
          placements.add(new ModelAsset.Placement(shell, source.x(), source.y(),
              source.level() * LEVEL_HEIGHT, 0f, 1f).boundary(new Geometry.Boundary(
              source.x(), source.y(), source.level() * LEVEL_HEIGHT, north,
              edge[north ? 0 : 1] > 0)));
          if (north && edge[0] == 0)
            corners(source, cells, placements);
          placed = true;
        }
        continue;
      }
      // A frame model is placed only when no opening binding shares the cell and edge; either way
      // the edge counts as handled.
      if (binding.kind.equals("frame")) {
        boolean content = false;
        for (var neighbor : cells.at(source.x(), source.y(), source.level())) {
          var candidate = binding(neighbor.sprite(), north);
          if (candidate != null && !candidate.structural
              && !candidate.kind.equals("frame")) {
            content = true;
            break;
          }
        }
        if (!content) {
          var frame = asset(binding.prefix + "/frame");
          place(frame, source.x(), source.y(), source.level() * LEVEL_HEIGHT, north,
              placements);
        }
        placed = true;
        continue;
      }
      // Outside storefronts, an opening adopts the cell's structural binding when kinds fit: a
      // window takes a structural window, a door takes a structural binding that is neither a door
      // nor a window.
      if (!binding.structural) {
        if (!commercial(binding)) {
          for (var candidate : cells.at(source.x(), source.y(), source.level())) {
            var structural = binding(candidate.sprite(), north);
            if (structural == null || !structural.structural)
              continue;
            if (binding.kind.equals("window") && structural.kind.equals("window")
                || binding.kind.equals("door") && !structural.kind.equals("door")
                    && !structural.kind.equals("window")) {
              binding = structural;
              break;
            }
          }
        }
        var selected = paired(binding, source, cells, north);
        boolean occupied = false;
        for (var neighbor : cells.at(source.x(), source.y(), source.level()))
          if (occupiesWall(neighbor, north)) {
            occupied = true;
            break;
          }
        // With no wall sprite on the edge, a window or paired door adds its own wall shell,
        // finished from the nearest finished neighbour.
        if (!occupied && (selected.kind.equals("window")
            || selected.profile.startsWith("opening.door.paired-"))) {
          var closure = wall(selected, finishSource(cells, source.x(), source.y(),
              source.level(), north), null, source.x(), source.y(),
              source.level() * LEVEL_HEIGHT, north);
          if (closure != null)
            placements.add(new ModelAsset.Placement(closure, source.x(), source.y(),
                source.level() * LEVEL_HEIGHT, 0f, 1f));
        }
        var state = source.state().equals("default") ? selected.state : source.state();
        var asset = asset(selected.prefix + "/" + state);
        if (asset != null) {
          place(asset, source.x(), source.y(), source.level() * LEVEL_HEIGHT, north, placements);
          if (north && commercial(selected))
            corners(source, cells, placements);
          placed = true;
        }
        continue;
      }
      // Structural bindings build the shell (edge 2 for windows, 1 otherwise), add the boundary
      // type's fixed model when one matches, and add corners on north edges.
      var shell = buildWallAt(source, cells, north,
          binding.kind.equals("window") ? 2 : 1);
      var wallType = boundaryType(cells, source.x(), source.y(), source.level(), north);
      if (wallType != null)
        place(asset(wallType.fixed), source.x(), source.y(), source.level() * LEVEL_HEIGHT,
            north, placements);
      if (shell != null) {
        placements.add(new ModelAsset.Placement(shell, source.x(), source.y(),
            source.level() * LEVEL_HEIGHT, 0f, 1f).boundary(new Geometry.Boundary(
            source.x(), source.y(), source.level() * LEVEL_HEIGHT, north, true)));
        if (north)
          corners(source, cells, placements);
        placed = true;
      }
      // A structural door with no non-structural binding in the cell gets its empty frame model.
      if (binding.kind.equals("door")) {
        boolean content = false;
        for (var neighbor : cells.at(source.x(), source.y(), source.level())) {
          var candidate = binding(neighbor.sprite(), north);
          if (candidate != null && !candidate.structural) {
            content = true;
            break;
          }
        }
        if (!content)
          place(asset(binding.prefix + "/frame"), source.x(), source.y(),
              source.level() * LEVEL_HEIGHT, north, placements);
      }
    }
    return placed;
  }

  /**
   * Walls of kind log, cubicle or damaged are only oriented and never take a tile finish; a
   * binding without a wall model gives null.
   */
  static ModelAsset wall(Binding binding, String textureName, String reverseTexture,
      float worldX, float worldY, float bottom, boolean northFace) {
    var asset = wall(binding);
    if (java.util.Set.of("log", "cubicle", "damaged").contains(binding.kind))
      return asset == null ? null : oriented(asset, northFace);
    return finishWall(asset, textureName, reverseTexture, worldX, worldY,
        bottom, northFace);
  }

  /**
   * Looks up front and back finishes from the texture names; with neither the wall is only
   * oriented, and a missing back reuses the front. Positions are wrapped by each finish's size
   * before keying the cache, so equal tiling phases share one asset.
   */
  static ModelAsset finishWall(ModelAsset source, String textureName,
      String reverseTexture, float worldX, float worldY, float bottom,
      boolean northFace) {
    if (source == null)
      return null;
    var front = tileFinishes.get(textureName);
    var back = tileFinishes.get(reverseTexture);
    if (front == null && back == null)
      return oriented(source, northFace);
    if (back == null)
      back = front;
    var frontSpec = finishes.get(front);
    var frontSize = frontSpec == null ? List.of(1, LEVEL_HEIGHT) : (List<?>) frontSpec.get("size");
    float frontWidth = number(frontSize.get(0));
    float frontHeight = number(frontSize.get(1));
    var backSize = (List<?>) finishes.get(back).get("size");
    float backWidth = number(backSize.get(0));
    float backHeight = number(backSize.get(1));
    var key = new WallKey(source, front, back, northFace,
        wrap(worldX, frontWidth), wrap(worldY, frontWidth), wrap(bottom, frontHeight),
        wrap(worldX, backWidth), wrap(worldY, backWidth), wrap(bottom, backHeight));
    // Regroup triangles by the finish on their side of the wall and map UVs onto its tiling.
    return wallCache.computeIfAbsent(key, value -> {
      var original = oriented(value.source, value.north);
      var parts = new ArrayList<ModelAsset.Part>();
      for (var part : original.data.parts()) {
        var grouped = new java.util.HashMap<String, ArrayList<float[]>>();
        var vertices = part.vertices();
        for (int triangle = 0; triangle < vertices.length; triangle += 24) {
          // Triangles whose normal points against the wall's facing direction by more than 0.5 (y
          // for north walls, x for west) take the back finish.
          String texture = (value.north ? vertices[triangle + 4]
              : vertices[triangle + 3]) < -.5f ? value.back : value.front;
          if (texture == null) {
            grouped.computeIfAbsent(null, ignored -> new ArrayList<>())
                .add(java.util.Arrays.copyOfRange(vertices, triangle, triangle + 24));
            continue;
          }
          var size = (List<?>) finishes.get(texture).get("size");
          float finishWidth = number(size.get(0));
          float finishHeight = number(size.get(1));
          var copy = java.util.Arrays.copyOfRange(vertices, triangle, triangle + 24);
          // Faces whose normal points along x tile by y; all others, including top faces, tile by
          // x.
          int horizontal = (Math.abs(vertices[triangle + 3]) > .5 ? 0
              : Math.abs(vertices[triangle + 4]) > .5 ? 1 : 2) == 0 ? 1 : 0;
          boolean reverse = texture.equals(value.back) && !texture.equals(value.front);
          for (int vertex = 0; vertex < 24; vertex += 8) {
            // A 2-wide finish on a wall at worldX 5 wraps to offset 1, so a vertex at local x 0.5
            // gets u = (0.5 + 1) / 2 = 0.75, and v is (z + wrapped bottom) / finish height.
            copy[vertex + 6] = (copy[vertex + horizontal]
                + (horizontal == 0 ? reverse ? value.bx : value.x
                : reverse ? value.by : value.y)) / finishWidth;
            copy[vertex + 7] = (copy[vertex + 2]
                + (reverse ? value.bz : value.z)) / finishHeight;
          }
          grouped.computeIfAbsent(texture, ignored -> new ArrayList<>()).add(copy);
        }
        for (var group : grouped.entrySet()) {
          var list = group.getValue();
          float[] grouped_vertices = new float[list.size() * 24];
          int destination = 0;
          for (var triangle : list) {
            System.arraycopy(triangle, 0, grouped_vertices, destination, 24);
            destination += 24;
          }
          // Triangles without a finish keep the original material, pixels and surface; finished
          // groups get a white material whose image is the finish raster.
          if (group.getKey() == null)
            parts.add(new ModelAsset.Part(grouped_vertices, part.material(),
                part.pixels(), part.surface()));
          else {
            var image = loadRaster((String) finishes.get(group.getKey()).get("image"));
            parts.add(new ModelAsset.Part(grouped_vertices,
                new ModelAsset.Material(1f, 1f, 1f, 1f, image, 0f, 0f, 0f, null,
                    new ModelAsset.Pbr(1f, 0f, null, null)),
                image));
          }
        }
      }
      return new ModelAsset(new ModelAsset.Data(parts), textureCache);
    });
  }

  /**
   * Floor modulo that stays in [0, size) for negatives: wrap(-0.5, 2) gives 1.5 and wrap(5, 2)
   * gives 1.
   */
  private static float wrap(float value, float size) {
    return (float) (value - Math.floor(value / size) * size);
  }

  /**
   * World box of the oriented asset at (x, y, z), used for hit targets.
   */
  static Geometry.Box bounds(ModelAsset source, float x, float y, float z, boolean north) {
    var box = oriented(source, north).bounds;
    return new Geometry.Box(x + box.x0(), y + box.y0(), z + box.z0(),
        x + box.x1(), y + box.y1(), z + box.z1(), 0f, 0f, 0f, false, false);
  }

  /**
   * Up to four pieces around the opening: left jamb from 0 to left, right jamb from right to 1,
   * sill below bottom and head above top. With left 0.2, right 0.8, bottom 0 and top 2.0, the sill
   * is empty and skipped and the head spans 2.0 to 2.29949.
   */
  static void wallBoxes(List<Geometry.Box> boxes, float x, float y, float z, boolean north,
      Binding binding) {
    if (binding == null || wall(binding) == null)
      return;
    float[][] regions = {{0f, binding.left, 0f, WALL_HEIGHT},
        {binding.right, 1f, 0f, WALL_HEIGHT}, {binding.left, binding.right, 0f, binding.bottom},
        {binding.left, binding.right, binding.top, WALL_HEIGHT}};
    for (var region : regions)
      if (region[1] > region[0] && region[3] > region[2])
        boxes.add(WorldMirror.plane(x, y, z, north, region[0], region[1], region[2],
            region[3], WALL_HALF, true));
  }

  /**
   * Live-object version of the frame, crafted and attachment paths in source(); each placed model
   * also gets a hit target with its own highlight list. Frame sprites always return true, placing
   * the frame only when no door stands on that edge.
   */
  static boolean attachment(WorldObjectCapture capture) {
    String sprite = capture.name();
    for (boolean north : new boolean[] {true, false}) {
      var binding = binding(sprite, north);
      if (binding == null || !binding.kind.equals("frame"))
        continue;
      var direction = north
          ? zombie.iso.objects.GridSquareEdgeFacingDirection.NORTH_SOUTH
          : zombie.iso.objects.GridSquareEdgeFacingDirection.EAST_WEST;
      if (capture.square.getDoor(direction) == null) {
        var asset = asset(binding.prefix + "/frame");
        int before = capture.assets.size();
        place(asset, capture.x, capture.y, capture.z, north, capture.assets);
        if (asset != null)
          capture.targets.add(new WorldHit(bounds(asset, capture.x, capture.y, capture.z, north),
              capture.object, null, north, capture.x, capture.y, capture.z, false, null)
              .model(capture.assets.get(before))
              .highlight(new ObjectHighlight.Visual(List.of(), List.of(), List.of(),
                  capture.assets.subList(before, capture.assets.size()), List.of(), List.of(), List.of())));
      }
      return true;
    }
    if (isCraftedSprite(sprite))
      return placeCrafted(new WorldSource(sprite, capture.square.x, capture.square.y,
          capture.square.z, NativeVisualState.of(capture.object)),
          (x, y, z) -> nativeSources(capture.square.getCell(), x, y, z), capture.assets);
    var attachment = attachments.get(sprite);
    if (attachment == null)
      return compositionOnly(sprite);
    var direction = (String) attachment.get("direction");
    boolean north = direction.equals("N") || direction.equals("S");
    int x = capture.x + (direction.equals("E") ? 1 : 0);
    int y = capture.y + (direction.equals("S") ? 1 : 0);
    var cells = nativeCells(capture.square.getCell());
    var host = findHost(cells, x, y, capture.square.z, north);
    var resolvedSprite = sprite;
    if (host == null && attachment.containsKey("panel")) {
      int side = (int) number(attachment.get("panel")) == 1 ? 1 : -1;
      x += north ? side : 0;
      y += north ? 0 : side;
      host = findHost(cells, x, y, capture.square.z, north);
      resolvedSprite = panelPartner(resolvedSprite, attachment);
    }
    if (host == null)
      return compositionOnly(capture.name());
    var finalSprite = resolvedSprite;
    if ((x != capture.x || y != capture.y) && attachment.containsKey("panel")
        && cells.at(x, y, capture.square.z).stream()
            .anyMatch(candidate -> finalSprite.equals(candidate.sprite())))
      return true;
    var asset = asset("attachment/" + host.binding.prefix + "/" + resolvedSprite
        + "/" + host.state);
    if (asset == null)
      asset = asset("attachment/" + host.binding.prefix + "/" + resolvedSprite + "/closed");
    if (asset == null)
      return compositionOnly(capture.name());
    int before = capture.assets.size();
    place(asset, x, y, capture.z, north, capture.assets);
    var bounds = bounds(asset, x, y, capture.z, north);
    capture.targets.add(new WorldHit(bounds, capture.object, null, north, x, y,
        capture.z, false, null).model(capture.assets.get(before))
        .highlight(new ObjectHighlight.Visual(List.of(), List.of(), List.of(),
            capture.assets.subList(before, capture.assets.size()), List.of(), List.of(), List.of())));
    return true;
  }

  /**
   * Variant with no animation part, so an open door shows its open curtain model.
   */
  static boolean doorCurtain(IsoDoor door, Binding binding, float x, float y,
      float z, boolean north, List<ModelAsset.Placement> placements,
      List<WorldHit> targets) {
    return doorCurtain(door, binding, x, y, z, north, placements, targets, null);
  }

  static boolean doorCurtain(IsoDoor door, Binding binding, float x, float y, float z,
      boolean north, List<ModelAsset.Placement> placements, List<WorldHit> targets,
      OpeningAnimations.Part part) {
    // A door without curtains or a sheet square needs nothing and reports success.
    var curtainSquare = door.getSheetSquare();
    if (door.HasCurtains() == null || curtainSquare == null)
      return true;
    // Compares the sheet square's centre with the door along the perpendicular axis: a north door
    // at y 5 with its sheet on row 5 gives 5.5 - 5 = 0.5, so sprite 18, or 22 once the curtain is
    // open.
    var relativeY = (north ? curtainSquare.y + .5f - y : curtainSquare.x + .5f - x) > 0f;
    int base = north ? relativeY ? 18 : 19 : relativeY ? 16 : 17;
    int suffix = base + (door.isCurtainOpen() ? 4 : 0);
    var curtain = "fixtures_windows_curtains_01_" + suffix;
    // When animated by a part, the closed model is used and the animation supplies the motion.
    var asset = asset("attachment/" + binding.prefix + "/" + curtain + "/"
        + (part == null && door.IsOpen() ? "open" : "closed"));
    if (asset == null)
      return false;
    int before = placements.size();
    place(asset, x, y, z, north, placements);
    if (part != null)
      placements.set(before, placements.get(before)
          .animated(part));
    var visual = new ObjectHighlight.Visual(List.of(), List.of(), List.of(),
        placements.subList(before, placements.size()), List.of(), List.of(),
        List.of());
    // The hit target is the sweep of the placed curtain, so clicks reach it across its whole
    // movement.
    targets.add(new WorldHit(OpeningAnimations.sweep(placements.get(before)), door,
        null, north, x, y, z, false, "DoorCurtain")
        .model(placements.get(before)).highlight(visual));
    return true;
  }

  private Architecture() {}

  /**
   * Scans the source level up to 32 over the 2x2 block at the source for control pieces (variants
   * 0, 1, 3, 4) above level 0. Only the control itself places the rope model; the bottom anchor is
   * claimed with true but places nothing. Returns false when no control claims the sprite.
   */
  private static boolean placeCrafted(WorldSource source,
      SourceCells cells, List<ModelAsset.Placement> placements) {
    if (!isCraftedSprite(source.sprite()))
      return false;
    int variant = Integer.parseInt(source.sprite().substring("crafted_01_".length()));
    for (int z = source.level(); z <= 32; z++)
      for (int x = 0; x <= 1; x++)
        for (int y = 0; y <= 1; y++)
          for (var control : cells.at(source.x() + x, source.y() + y, z)) {
            if (!java.util.Set.of("crafted_01_0", "crafted_01_1",
                "crafted_01_3", "crafted_01_4").contains(control.sprite())
                || z <= 0)
              continue;
            int controlVariant = Integer.parseInt(
                control.sprite().substring("crafted_01_".length()));
            // Variants 1 and 4 face north, 3 and 4 are right-hand; right-hand anchors sit one cell
            // back along the wall, and the anchor variant is 13 (right north), 10 (right west) or
            // the control variant plus 8.
            boolean north = controlVariant == 1 || controlVariant == 4;
            boolean right = controlVariant >= 3;
            int anchorX = control.x() - (right && !north ? 1 : 0);
            int anchorY = control.y() - (right && north ? 1 : 0);
            int anchorVariant = right ? north ? 13 : 10 : controlVariant + 8;
            // Lowest level of the contiguous column of anchor pieces below this level.
            int wallLevel = z;
            // Anchors on levels 2, 1 and 0 under a control at level 2 give wallLevel 0 and a rope
            // spanning max(1, 2 - 0) = 2 levels; a gap below z stops the walk.
            for (int cellLevel = z; cellLevel >= 0; cellLevel--)
              if (cells.at(anchorX, anchorY, cellLevel).stream().anyMatch(
                  candidate -> candidate.sprite().equals("crafted_01_" + anchorVariant)))
                wallLevel = cellLevel;
              else if (cellLevel < z)
                break;
            boolean primary = source.equals(control);
            // Right-hand controls also claim variant 5 (north) or 2 (west) at the anchor cell on
            // the control's own level.
            boolean bottom = source.x() == anchorX && source.y() == anchorY
                && (variant == anchorVariant || right
                    && variant == (north ? 5 : 2) && source.level() == z);
            if (!primary && !bottom)
              continue;
            var window = (Binding) null;
            // The window binding at the control cell sets the rope's extent; a structural window
            // overrides any earlier match.
            for (var candidate : cells.at(control.x(), control.y(), z)) {
              var found = Architecture.binding(candidate.sprite(), north);
              if (found != null && found.kind.equals("window")
                  && (window == null || found.structural))
                window = found;
            }
            if (window == null)
              continue;
            var asset = ArchitectureRope.model(window.left, window.right,
                window.bottom, Math.max(1, z - wallLevel), right ? -1 : 1,
                window.mirror, rope, textureCache);
            if (primary)
              place(asset, control.x(), control.y(), z * LEVEL_HEIGHT, north, placements);
            return true;
          }
    return false;
  }
}
