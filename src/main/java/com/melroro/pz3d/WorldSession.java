/*
 * Holds an ordered array of world subsystems built from a plan and drives them together: start
 * hands each one the catalogs, update, observe and snapshot fan out in plan order, and close runs
 * in reverse. capture processes one world object: it notes the size of every output list in the
 * capture, lets the first subsystem that claims the object append geometry, then rewrites only the
 * appended ranges. Those rewrites are a direct visual replacement, layer replacement, clipping,
 * emission and shadow ownership, and highlights. While ModelDependencies is recording, visuals are
 * handed over as dependencies instead of being resolved into placements. A session starts at most
 * once, and close is idempotent.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoTree;
import zombie.iso.sprite.IsoSprite;

final class WorldSession implements AutoCloseable {
  /**
   * Catalogs passed to every subsystem on start; the compact constructor rejects a null map or
   * object dictionary with NullPointerException.
   */
  record Catalogs(UtilityMap.Catalog map, SavedBuildingChunk.Dictionary objects) {
    Catalogs {
      map = Objects.requireNonNull(map);
      objects = Objects.requireNonNull(objects);
    }
  }

  /**
   * Plan whose modules line up index by index with systems; reconfigure compares the next plan
   * against it position by position.
   */
  WorldExtensions.Plan plan;
  /**
   * Order matters: capture stops at the first subsystem that claims an object, and close walks the
   * array backwards.
   */
  WorldSubsystem[] systems;
  /**
   * Typed shortcuts resolved by findSubsystem; they are recomputed after reconfigure because
   * instances may have been replaced.
   */
  WindowSubsystem windows;
  FenceSubsystem fences;
  TreeSubsystem trees;
  FixtureSubsystem fixtures;
  /**
   * Kept so that subsystems created by reconfigure after start receive the same catalogs; it is
   * null when the no-argument start was used.
   */
  private Catalogs catalogs;
  private boolean started;
  private boolean closed;
  final WallSigns wallSigns = new WallSigns();
  /**
   * Starts as an empty immutable map; preparedWall reads preparedComponents by sprite name, and a
   * missing entry yields no prepared wall.
   */
  Map<String, ModelAsset> preparedFloors = Map.of();
  Map<String, PreparedNativeSurfaces.Models> preparedComponents = Map.of();

  WorldSession() {
    this(WorldExtensions.plan());
  }

  WorldSession(WorldExtensions.Plan plan) {
    this.plan = plan;
    // Creating the systems before resolving the shortcuts is required; the constructor throws
    // IllegalStateException if the plan lacks any of the four subsystem types.
    this.systems = plan.create();
    this.windows = findSubsystem(WindowSubsystem.class);
    this.fences = findSubsystem(FenceSubsystem.class);
    this.trees = findSubsystem(TreeSubsystem.class);
    this.fixtures = findSubsystem(FixtureSubsystem.class);
  }

  /**
   * Looks through one GuardedSubsystem wrapper, so the returned reference is the delegate itself
   * and calls through the typed fields bypass the guard; the first match wins, and no match throws
   * with the type name.
   */
  private <T> T findSubsystem(Class<T> type) {
    for (var system : systems) {
      var unwrapped = system instanceof GuardedSubsystem guarded ? guarded.delegate : system;
      if (type.isInstance(unwrapped)) return type.cast(unwrapped);
    }
    throw new IllegalStateException(type.getName());
  }

  /**
   * Reuses an instance only when the module at the same index has the same id and generation. For
   * example, old [a1, b1, c1] with next [a1, b2] keeps a1, closes b1 and starts a fresh b2 if the
   * session has started, then the tail loop closes c1. Because matching is by position, moving a
   * module to another index creates a new instance.
   */
  void reconfigure(WorldExtensions.Plan next) {
    var reused = new WorldSubsystem[next.modules().size()];
    for (var index = 0; index < reused.length; index++) {
      var module = next.modules().get(index);
      var exact =
          index < plan.modules().size()
              && module.id().equals(plan.modules().get(index).id())
              && module.generation() == plan.modules().get(index).generation();
      reused[index] = exact ? systems[index] : module.factory().get();
      if (exact) continue;
      if (index < systems.length) systems[index].close();
      if (started) reused[index].start(catalogs);
    }
    // Closes surplus old systems from the end backwards, matching the reverse order used by close.
    for (var index = systems.length - 1; index >= reused.length; index--) systems[index].close();
    systems = reused;
    plan = next;
    // Refreshed because replaced instances would leave stale shortcuts; this throws
    // IllegalStateException if the new plan lacks one of the types.
    windows = findSubsystem(WindowSubsystem.class);
    fences = findSubsystem(FenceSubsystem.class);
    trees = findSubsystem(TreeSubsystem.class);
    fixtures = findSubsystem(FixtureSubsystem.class);
  }

  void start() {
    start(null);
  }

  void start(Catalogs catalogs) {
    // A second call is ignored, including after a failed start, because started stays true.
    if (started) return;
    this.catalogs = catalogs;
    // On any failure, close shuts down wallSigns and every system in reverse, including those not
    // yet started, and then rethrows the original failure.
    started = true;
    try {
      wallSigns.start();
      for (var system : systems) system.start(catalogs);
    } catch (RuntimeException | Error failure) {
      close();
      throw failure;
    }
  }

  boolean update(float playerX, float playerY, float playerZ) {
    return update(playerX, playerY, playerZ, false);
  }

  /**
   * Sets the background flag on each building subsystem, looking through a guard wrapper, just
   * before that subsystem updates. Because |= does not short-circuit, every subsystem updates even
   * after one reports a change; the result is true if any did.
   */
  boolean update(float playerX, float playerY, float playerZ, boolean background) {
    var changed = false;
    for (var system : systems) {
      var visible = system instanceof GuardedSubsystem guarded ? guarded.delegate : system;
      if (visible instanceof BuildingSubsystem building) {
        building.background(background);
      }
      changed |= system.update(playerX, playerY, playerZ);
    }
    return changed;
  }

  void observe(WorldStream.Chunk chunk) {
    for (var system : systems) system.observe(chunk);
  }

  /**
   * Returns one state per subsystem at the same index as systems.
   */
  Object[] snapshot() {
    var states = new Object[systems.length];
    for (var index = 0; index < states.length; index++) states[index] = systems[index].snapshot();
    return states;
  }

  void capture(WorldObjectCapture capture) {
    // Objects with collision or cut flags on the north or west edge get an object-level visual
    // only when WorldMirror reports them as mounted.
    var lightPass =
        capture.object.getProperties() != null
            && (capture.object.getProperties().has(IsoFlagType.collideN)
                || capture.object.getProperties().has(IsoFlagType.collideW)
                || capture.object.getProperties().has(IsoFlagType.cutN)
                || capture.object.getProperties().has(IsoFlagType.cutW));
    // A pending visual is looked up only for rendered, named objects that are not mounted
    // switches; otherwise it stays null and normal geometry is kept.
    var pendingVisual =
        capture.object.getDoRender()
                && capture.name() != null
                && !MountedSwitch.matches(capture.object)
                && (!lightPass || WorldMirror.mounted(capture.object))
            ? plan.visuals()
                .pending(
                    capture.name(),
                    NativeVisualState.of(capture.object),
                    "base",
                    capture.object)
            : null;
    // While recording, the pending visual becomes a dependency below instead of being resolved
    // now.
    var recordingVisual = pendingVisual != null && ModelDependencies.recording();
    // Resolved immediately only outside recording; a non-null result replaces this object's
    // appended geometry with a single placement.
    var directResolved =
        recordingVisual
            ? null
            : pendingVisual == null ? null : pendingVisual.resolve(false);
    // List sizes before this object's geometry is appended
    var expectedBoxes = capture.boxes.size();
    var expectedProcessedBoxes = capture.props.size();
    var expectedManualProcessedBoxes = capture.rods.size();
    var expectedMesh = capture.models.size();
    var expectedPlacement = capture.assets.size();
    var expectedFurniture = capture.furniture.size();
    var expectedTrace = capture.targets.size();
    // The tree list may be absent, in which case its baseline is 0 and no tree range is touched.
    var expectedTree = capture.trees == null ? 0 : capture.trees.size();
    // Without a mirror, a fresh empty list stands in, so the later subList calls on faces still
    // work.
    var mirrorFaces = capture.mirror == null ? new ArrayList<Ground.Face>() : capture.mirror.captureFaces();
    var expectedFaces = mirrorFaces.size();
    // Roof trim goes straight to capture.model(), and architecture attachments skip the subsystems
    // entirely; both also skip wall signs and layers.
    var wallEnvelopeBuilding = WorldMirror.roofTrim(capture.object);
    var wallEnvelopedFixture =
        !wallEnvelopeBuilding && Architecture.attachment(capture);
    if (wallEnvelopeBuilding) capture.model();
    else if (!wallEnvelopedFixture)
      for (var system : systems) {
        // The first subsystem returning true claims the object, and later subsystems are not
        // consulted.
        if (system.capture(capture)) break;
      }
    if (directResolved == null
        && !wallEnvelopedFixture
        && !wallEnvelopeBuilding
        && capture.object.getDoRender()) {
      // Wall signs receive the prop, placement and face baselines for objects rendered through the
      // normal path.
      wallSigns.replace(capture, expectedProcessedBoxes, expectedPlacement, expectedFaces);
    }
    // With a direct visual, or when the object is not rendered, the appended ranges are dropped:
    // boxes move to invisible, and rods keep only marker entries.
    if (directResolved != null || !capture.object.getDoRender()) {
      // Copied first because the subList view is cleared on the next line.
      capture.invisible.addAll(
          new ArrayList<>(capture.boxes.subList(expectedBoxes, capture.boxes.size())));
      capture.boxes.subList(expectedBoxes, capture.boxes.size()).clear();
      capture.props.subList(expectedProcessedBoxes, capture.props.size()).clear();
      capture.models.subList(expectedMesh, capture.models.size()).clear();
      capture.assets.subList(expectedPlacement, capture.assets.size()).clear();
      capture.furniture.subList(expectedFurniture, capture.furniture.size()).clear();
      mirrorFaces.subList(expectedFaces, mirrorFaces.size()).clear();
      if (capture.trees != null) capture.trees.subList(expectedTree, capture.trees.size()).clear();
      capture.rods.subList(expectedManualProcessedBoxes, capture.rods.size()).removeIf(box -> !box.marker());
      if (directResolved != null && capture.object.getDoRender()) {
        // Z adds renderYOffset scaled by 2.44949 / 96, so an offset of 96 adds 2.44949, the same
        // step surface uses per square level; offset 48 adds about 1.2247.
        addPlacement(
            directResolved,
            capture.x + FurnitureSubsystem.offset(capture.object, "X"),
            capture.y + FurnitureSubsystem.offset(capture.object, "Y"),
            capture.z + capture.object.getRenderYOffset() * 2.44949F / 96.0F,
            0.0F,
            capture.assets);
      }
    }
    // Overlay and attached layers are swapped for visuals only on the normal, non-recording path.
    if (capture.object.getDoRender()
        && directResolved == null
        && !wallEnvelopeBuilding
        && !wallEnvelopedFixture
        && !ModelDependencies.recording()) {
      layers(
          capture.object,
          capture.x,
          capture.y,
          capture.z,
          capture.props,
          expectedProcessedBoxes,
          capture.assets);
    }
    // Trees clip at level 7 and upright vegetation at 6; 0 means no clipping is applied to this
    // object's placements.
    var surfaceLevel =
        capture.object instanceof IsoTree
            ? 7
            : Vegetation.upright(capture.object) ? 6 : 0;
    if (surfaceLevel != 0) {
      for (var index = expectedPlacement; index < capture.assets.size(); index++) {
        capture.assets.set(
            index, capture.assets.get(index).clipping(surfaceLevel));
      }
    }
    var fixtureShadow = FixtureShadow.owner(capture.object);
    var emission = MaterialEmission.key(capture.object);
    if (emission != null) {
      for (var index = expectedPlacement; index < capture.assets.size(); index++) {
        capture.assets.set(index, capture.assets.get(index).controlled(emission));
      }
    }
    // The shadow owner tags both the appended props and the placements, while emission above
    // touches placements only.
    if (fixtureShadow != null) {
      for (var index = expectedProcessedBoxes; index < capture.props.size(); index++) {
        capture.props.set(index, capture.props.get(index).owned(fixtureShadow));
      }
      for (var index = expectedPlacement; index < capture.assets.size(); index++) {
        capture.assets.set(index, capture.assets.get(index).owned(fixtureShadow));
      }
    }
    // Trace faces are attached only when the object produced no placements or models, deduplicated
    // across its appended targets.
    var directOnly = capture.assets.size() <= expectedPlacement && capture.models.size() <= expectedMesh;
    var traceVisual = directOnly
        ? capture.targets.subList(expectedTrace, capture.targets.size()).stream()
            .flatMap(trace -> trace.faces().stream())
            .distinct()
            .toList()
        : List.<Ground.Face>of();
    var visual = new ObjectHighlight.Visual(
        capture.boxes.subList(expectedBoxes, capture.boxes.size()),
        traceVisual,
        capture.props.subList(expectedProcessedBoxes, capture.props.size()),
        capture.assets.subList(expectedPlacement, capture.assets.size()),
        capture.models.subList(expectedMesh, capture.models.size()),
        capture.furniture.subList(expectedFurniture, capture.furniture.size()).stream()
            .map(FurnitureSubsystem.Part::key)
            .distinct()
            .toList(),
        capture.rods.subList(expectedManualProcessedBoxes, capture.rods.size()));
    // Every appended target gets this visual as its highlight, except that a mounted switch keeps
    // an existing highlight while recording.
    for (var index = expectedTrace; index < capture.targets.size(); index++) {
      var trace = capture.targets.get(index);
      if (!MountedSwitch.matches(capture.object) || !ModelDependencies.recording() || trace.highlight() == null)
        capture.targets.set(index, trace.highlight(visual));
    }
    // Records the appended ranges and mirror faces as a picture, placed at the same offset
    // position as the direct path, with the same clipping, owner and emission.
    if (recordingVisual) {
      var picture = new CapturedVisual.Picture(
          capture.boxes.subList(expectedBoxes, capture.boxes.size()),
          capture.props.subList(expectedProcessedBoxes, capture.props.size()),
          capture.models.subList(expectedMesh, capture.models.size()),
          capture.trees == null
              ? List.of()
              : capture.trees.subList(expectedTree, capture.trees.size()),
          capture.rods.subList(expectedManualProcessedBoxes, capture.rods.size()),
          capture.assets.subList(expectedPlacement, capture.assets.size()),
          capture.furniture.subList(expectedFurniture, capture.furniture.size()),
          capture.targets.subList(expectedTrace, capture.targets.size()),
          List.of(),
          List.of(),
          mirrorFaces.subList(expectedFaces, mirrorFaces.size()),
          List.of());
      var dependency =
          new CapturedVisual(
              pendingVisual,
              capture.x + FurnitureSubsystem.offset(capture.object, "X"),
              capture.y + FurnitureSubsystem.offset(capture.object, "Y"),
              capture.z + capture.object.getRenderYOffset() * 2.44949F / 96.0F,
              picture,
              List.of(),
              List.of())
              .clipping((capture.object instanceof IsoTree ? 7 : Vegetation.upright(capture.object) ? 6 : 0))
              .owned(fixtureShadow)
              .controlled(emission);
      ModelDependencies.visual(dependency);
    }
    // When the object itself has no visual, a recorded layer dependency is captured for each
    // overlay or attached sprite; the props are copied so the dependency does not read the live
    // capture list.
    if (pendingVisual == null
        && directResolved == null
        && !wallEnvelopedFixture
        && ModelDependencies.recording()
        && replacesLayers(capture.object)) {
      var processed =
          new ArrayList<Ground.Quad>(
              capture.props.subList(expectedProcessedBoxes, capture.props.size()));
      captureLayers(
          capture.object,
          capture.x,
          capture.y,
          capture.z,
          processed,
          capture.furniture.subList(expectedFurniture, capture.furniture.size()),
          capture.targets.subList(expectedTrace, capture.targets.size()));
    }
  }

  /**
   * Returns null unless recording and the source has a named sprite; the role goes in the slot
   * that capture fills with the native state.
   */
  VisualPacks.Pending pending(IsoObject source, String role) {
    return !ModelDependencies.recording()
            || source == null
            || source.getSprite() == null
            || source.getSprite().getName() == null
        ? null
        : plan.visuals().pending(source.getSprite().getName(), role, "base", source);
  }

  /**
   * Uses the square's cell and level scaled by 2.44949 when a square exists, otherwise the
   * fallbacks unscaled, then adds the render offset. Solid floors that are not roof surfaces
   * become floor overlays, and grave sprites get a ground cut before the visual is recorded.
   */
  void surface(
      VisualPacks.Pending pending,
      IsoObject source,
      float fallbackX,
      float fallbackY,
      float fallbackZ,
      CapturedVisual.Picture picture,
      List<Roofs.Tile> cover) {
    var x = fallbackX;
    var y = fallbackY;
    var z = fallbackZ;
    if (source.getSquare() != null) {
      x = source.getSquare().x;
      y = source.getSquare().y;
      z = source.getSquare().z * 2.44949F;
    }
    var visual =
        new CapturedVisual(
            pending,
            x,
            y,
            z + source.getRenderYOffset() * 2.44949F / 96.0F,
            picture,
            List.of(),
            List.of(),
            cover);
    if (source.getSprite() != null
        && source.getSprite().solidfloor
        && !WorldMirror.roofSurface(source)) visual.floorOverlay();
    if (Ground.grave(source.getSprite())) visual.groundCut(source.getSprite().getName());
    ModelDependencies.visual(visual);
  }

  /**
   * Same as the full overload with no source object, so the fallback position is always used.
   */
  boolean visual(
      String sprite,
      String role,
      float x,
      float y,
      float z,
      float rotationRadians,
      List<ModelAsset.Placement> placements) {
    return visual(sprite, role, null, x, y, z, rotationRadians, placements);
  }

  /**
   * Adds nothing and returns false for native road sprites on road-owned cells, non-solid floors,
   * raised sprites, multi-frame animations, or names without a prepared asset. Otherwise it
   * appends one placement at the given altitude with the fixed values 0 and 1.
   */
  static boolean preparedFloor(
      Map<String, ModelAsset> floors,
      IsoObject source,
      float x,
      float y,
      float altitude,
      List<ModelAsset.Placement> placements) {
    if (source != null
        && source.getSprite() != null
        && RoadSurface.owns(x, y, altitude)
        && RoadSurface.nativeRoadName(source.getSprite().getName())) return false;
    if (source == null
        || source.getSprite() == null
        || !source.getSprite().solidfloor
        || source.getRenderYOffset() != 0) return false;
    var sprite = source.getSprite();
    if (sprite.currentAnim != null && sprite.currentAnim.frames.size() > 1) return false;
    var asset = floors.get(sprite.getName());
    if (asset == null) return false;
    placements.add(
        new ModelAsset.Placement(asset, x, y, altitude, 0, 1));
    return true;
  }

  ModelAsset preparedWall(
      IsoObject source,
      boolean horizontal,
      int height,
      boolean floorVisual,
      boolean roofVisual) {
    if (source == null
        || source.getSprite() == null
        || WorldMirror.roofWall(source)
        || WorldMirror.roofTrim(source)
        || source.getRenderYOffset() != 0
        || floorVisual
        || roofVisual) return null;
    var sprite = source.getSprite();
    if (sprite.currentAnim != null && sprite.currentAnim.frames.size() > 1) return null;
    var sourceVisual = plan.visuals().cards().bindings().containsKey(sprite.getName() + "@base");
    if (sourceVisual) return null;
    var prepared = preparedComponents.get(sprite.getName());
    var wall = prepared == null ? null : horizontal ? prepared.north() : prepared.west();
    return wall != null
            && wall.opening() == height
            && PreparedNativeSurfaces.wall(source.getProperties(), horizontal) == height
        ? wall.asset()
        : null;
  }

  /**
   * Returns false only when there is no sprite or no visual; it returns true even if addPlacement
   * emitted nothing.
   */
  boolean visual(
      String sprite,
      String role,
      IsoObject source,
      float fallbackX,
      float fallbackY,
      float fallbackZ,
      float rotationRadians,
      List<ModelAsset.Placement> placements) {
    if (sprite == null) return false;
    var visual = plan.visuals().lookup(sprite, role, "base", source);
    if (visual == null) return false;
    var x = fallbackX;
    var y = fallbackY;
    var z = fallbackZ;
    var rotation = 0.0F;
    if (source != null && source.getSquare() != null) {
      x = source.getSquare().x;
      y = source.getSquare().y;
      // Only the square path adds the render offset; the fallback z is used as given.
      z = source.getSquare().z * 2.44949F + source.getRenderYOffset() * 2.44949F / 96.0F;
    }
    var firstPlacement = placements.size();
    addPlacement(visual, x, y, z, rotation, placements);
    if (Architecture.floorTile(sprite)
        || source != null
            && source.getSprite() != null
            && source.getSprite().solidfloor
            && !WorldMirror.roofSurface(source)) {
      // Floor placements appended by this call are rewritten as floor overlays at the same z.
      for (var index = firstPlacement; index < placements.size(); index++) {
        placements.set(index, Architecture.floorOverlay(placements.get(index), z));
      }
      return true;
    }
    return true;
  }

  /**
   * Handles the overlay sprite first, then each attached animation's parent sprite, each against
   * quads from fromQuad onward.
   */
  void layers(
      IsoObject source,
      float x,
      float y,
      float z,
      List<Ground.Quad> quads,
      int fromQuad,
      List<ModelAsset.Placement> placements) {
    groundLayerQuads(
        source,
        source.getOverlaySprite(),
        "overlay",
        x,
        y,
        z,
        quads,
        fromQuad,
        placements);
    var attached = source.getAttachedAnimSprite();
    if (attached == null) return;
    for (var sprite : attached) {
      groundLayerQuads(
          source,
          sprite.parentSprite,
          "attached",
          x,
          y,
          z,
          quads,
          fromQuad,
          placements);
    }
  }

  /**
   * Always false while recording; otherwise true when a visual exists for the layer's sprite name
   * and the object's native state.
   */
  boolean replacesLayer(IsoObject submitted, IsoSprite source, String role) {
    return !ModelDependencies.recording()
        && source != null
        && source.getName() != null
        && plan.visuals()
                .lookup(source.getName(), NativeVisualState.of(submitted), role, submitted)
            != null;
  }

  /**
   * True on the first overlay or attached layer that has a visual; a recording run checks pending
   * visuals and a normal run checks resolved ones.
   */
  boolean replacesLayers(IsoObject source) {
    if (ModelDependencies.recording()) {
      if (pendingLayer(source, source.getOverlaySprite(), "overlay") != null) return true;
      var attached = source.getAttachedAnimSprite();
      if (attached == null) return false;
      for (var sprite : attached) {
        if (pendingLayer(source, sprite.parentSprite, "attached") != null) return true;
      }
      return false;
    }
    if (replacesLayer(source, source.getOverlaySprite(), "overlay")) return true;
    var attached = source.getAttachedAnimSprite();
    if (attached == null) return false;
    for (var sprite : attached) {
      if (replacesLayer(source, sprite.parentSprite, "attached")) return true;
    }
    return false;
  }

  /**
   * Null for a missing layer or an unnamed sprite, so callers can skip that layer.
   */
  private VisualPacks.Pending pendingLayer(IsoObject source, IsoSprite layer, String role) {
    if (layer == null || layer.getName() == null) return null;
    return plan
        .visuals()
        .pending(layer.getName(), NativeVisualState.of(source), role, source);
  }

  private void captureLayers(
      IsoObject source,
      float x,
      float y,
      float z,
      List<Ground.Quad> quads,
      List<FurnitureSubsystem.Part> parts,
      List<WorldHit> hits) {
    captureLayer(source, source.getOverlaySprite(), "overlay", x, y, z, quads, parts, hits);
    var attached = source.getAttachedAnimSprite();
    if (attached == null) return;
    for (var sprite : attached) {
      captureLayer(
          source, sprite.parentSprite, "attached", x, y, z, quads, parts, hits);
    }
  }

  private void captureLayer(
      IsoObject source,
      IsoSprite layer,
      String role,
      float x,
      float y,
      float z,
      List<Ground.Quad> quads,
      List<FurnitureSubsystem.Part> parts,
      List<WorldHit> hits) {
    var dependency = pendingLayer(source, layer, role);
    if (dependency == null) return;
    // Textures are matched by reference, and only quads with layer above 0 count as this layer's
    // drawing.
    var texture = layer.getTextureForCurrentFrame(source.getDir(), source);
    var selectedQuads =
        quads.stream()
            .filter(quad -> quad.layer() > 0 && quad.texture() == texture)
            .toList();
    ModelDependencies.visual(
        new CapturedLayer(
            dependency,
            x,
            y,
            z,
            texture,
            role,
            selectedQuads,
            List.of(),
            parts,
            hits));
  }

  /**
   * Ground variant of layers, working on both tiles from fromTile and quads from fromQuad.
   */
  void groundLayers(
      IsoObject source,
      float x,
      float y,
      float z,
      List<Ground.Tile> tiles,
      int fromTile,
      List<Ground.Quad> quads,
      int fromQuad,
      List<ModelAsset.Placement> placements) {
    groundLayerTiles(
        source,
        source.getOverlaySprite(),
        "overlay",
        x,
        y,
        z,
        tiles,
        fromTile,
        quads,
        fromQuad,
        placements);
    var attached = source.getAttachedAnimSprite();
    if (attached == null) return;
    for (var sprite : attached) {
      groundLayerTiles(
          source,
          sprite.parentSprite,
          "attached",
          x,
          y,
          z,
          tiles,
          fromTile,
          quads,
          fromQuad,
          placements);
    }
  }

  private void groundLayerTiles(
      IsoObject source,
      IsoSprite layer,
      String role,
      float x,
      float y,
      float z,
      List<Ground.Tile> tiles,
      int fromTile,
      List<Ground.Quad> quads,
      int fromQuad,
      List<ModelAsset.Placement> placements) {
    // Recording leaves the tiles and quads in place and records those sharing the layer texture;
    // here quads of every layer value are selected.
    if (ModelDependencies.recording()) {
      var dependency = pendingLayer(source, layer, role);
      if (dependency == null) return;
      var texture = layer.getTextureForCurrentFrame(source.getDir(), source);
      var selectedQuads =
          quads
              .subList(fromQuad, quads.size())
              .stream()
              .filter(quad -> quad.texture() == texture)
              .toList();
      var selectedTiles =
          tiles
              .subList(fromTile, tiles.size())
              .stream()
              .filter(tile -> tile.texture() == texture)
              .toList();
      ModelDependencies.visual(
          new CapturedLayer(
              dependency,
              x,
              y,
              z,
              texture,
              role,
              selectedQuads,
              selectedTiles,
              List.of(),
              List.of()));
      return;
    }
    if (layer == null || layer.getName() == null) return;
    var visual = plan.visuals().lookup(layer.getName(), NativeVisualState.of(source), role, source);
    if (visual == null) return;
    var texture = layer.getTextureForCurrentFrame(source.getDir(), source);
    // Outside recording, the tiles and quads drawn with this texture are removed from the appended
    // ranges and replaced by one placement.
    tiles.subList(fromTile, tiles.size()).removeIf(tile -> tile.texture() == texture);
    quads.subList(fromQuad, quads.size()).removeIf(quad -> quad.texture() == texture);
    addPlacement(visual, x, y, z, 0.0F, placements);
  }

  private void groundLayerQuads(
      IsoObject source,
      IsoSprite layer,
      String role,
      float x,
      float y,
      float z,
      List<Ground.Quad> quads,
      int fromQuad,
      List<ModelAsset.Placement> placements) {
    // Passes only the tail view, so quads from before fromQuad are never attributed to this layer.
    if (ModelDependencies.recording()) {
      captureLayer(
          source,
          layer,
          role,
          x,
          y,
          z,
          quads.subList(fromQuad, quads.size()),
          List.of(),
          List.of());
      return;
    }
    if (layer == null || layer.getName() == null) return;
    var visual = plan.visuals().lookup(layer.getName(), NativeVisualState.of(source), role, source);
    if (visual == null) return;
    var texture = layer.getTextureForCurrentFrame(source.getDir(), source);
    // Only quads above layer 0 are removed, so base quads sharing the texture remain.
    quads.subList(fromQuad, quads.size())
        .removeIf(quad -> quad.layer() > 0 && quad.texture() == texture);
    addPlacement(visual, x, y, z, 0.0F, placements);
  }

  private static void addPlacement(
      VisualPacks.Resolved visual,
      float x,
      float y,
      float z,
      float rotationRadians,
      List<ModelAsset.Placement> placements) {
    // Visuals whose emit() is false add no placement, which callers treat as a silent success.
    if (visual.emit()) {
      placements.add(visual.placement(x, y, z, rotationRadians));
    }
  }

  @Override
  public void close() {
    // Idempotent; wallSigns closes first, then the systems close from last to first.
    if (closed) return;
    closed = true;
    wallSigns.close();
    for (var index = systems.length - 1; index >= 0; index--) systems[index].close();
  }
}
