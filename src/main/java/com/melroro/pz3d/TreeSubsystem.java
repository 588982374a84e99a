/*
 * Captures world trees as trunk records and other upright vegetation as ground quads. It adds hit
 * targets for vegetation that can be cut, removed or carries growth data. Per chunk it caches a
 * trunk mesh and foliage detail batches, keyed by the chunk key together with the trunks, props
 * and material signature. begin refreshes clip volumes only when the frame hands over different
 * roof, ceiling or indoor lists, and the filter methods pass detail batches through a clip cache
 * fed with those volumes.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.krka.kahlua.vm.KahluaTable;

import zombie.core.properties.PropertyContainer;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoTree;

/// World subsystem that captures trees and upright vegetation and builds their chunk meshes.
final class TreeSubsystem implements WorldSubsystem {
  private final ModuleCache<float[]> meshCache = new ModuleCache<>();
  private final ModuleCache<List<Ground.Batch>> detailCache = new ModuleCache<>();
  private final VegetationClipCache clipCache = new VegetationClipCache();
  /**
   * Clip volumes from the last refresh; empty until begin first runs and again after close.
   */
  private Map<VegetationClip.XY, List<VegetationClip.Volume>> volumes = Map.of();
  /**
   * Lists from the last refresh, compared by reference in begin.
   */
  private List<Roofs.Tile> roofs;
  private List<Roofs.Ceiling> ceilings;
  private List<Enclosure.Cell> indoor;

  /// Captures trees as trunks and other upright vegetation as props; anything else is left to other subsystems.
  @Override
  public boolean capture(WorldObjectCapture c) {
    boolean tree = c.object instanceof IsoTree;
    // Returning false leaves the object for other subsystems.
    if (!tree && !Vegetation.upright(c.object)) return false;
    if (tree) {
      // When the session replaces a tree's layers, the tree is captured as flat props instead of a
      // trunk, and it gets no hit target.
      if (c.session.replacesLayers(c.object)) {
        Vegetation.capture(c.props, c.object, c.x, c.y, c.z, true, false);
        return true;
      }
      // Size is clamped to 1 through 8, and the +0.5 offsets place the trunk at the center of its
      // tile.
      int size = Math.clamp(((IsoTree) c.object).getSize(), 1, 8);
      c.trees.add(new Vegetation.Trunk(c.x + 0.5f, c.y + 0.5f, c.z, 0f, 0f, size, TreeSpecies.id(c.name())));
    } else {
      // The prop count before capture lets targets box only the quads this object added.
      int before = c.props.size();
      Vegetation.capture(c.props, c.object, c.x, c.y, c.z, false, false);
      if (selectable(c.object)) targets(c, before);
    }
    return true;
  }

  /// Whether the object can be cut or removed, or carries growth mod data.
  static boolean selectable(IsoObject object) {
    PropertyContainer properties = object.getProperties();
    // Null properties skip the flag check and fall through to the mod-data test.
    if (properties != null && (properties.has(IsoFlagType.canBeCut)
      || properties.has(IsoFlagType.canBeRemoved))) return true;

    if (!object.hasModData()) return false;
    KahluaTable data = object.getModData();
    // All three growth keys must be present for the object to count as selectable.
    return data.rawget("state") != null && data.rawget("nbOfGrow") != null && data.rawget("health") != null;
  }

  /// Adds a hit target boxing the quads captured since index `before`.
  static void targets(WorldObjectCapture c, int before) {
    if (c.props.size() == before) return;
    List<Ground.Quad> quads = c.props.subList(before, c.props.size());
    float x0 = Float.POSITIVE_INFINITY;
    float y0 = x0;
    float z0 = x0;
    float x1 = -x0;
    float y1 = -x0;
    float z1 = -x0;
    for (Ground.Quad quad : quads) {
      x0 = Math.min(x0, Math.min(quad.x0(), quad.x1()));
      y0 = Math.min(y0, Math.min(quad.y0(), quad.y1()));
      z0 = Math.min(z0, quad.z());
      x1 = Math.max(x1, Math.max(quad.x0(), quad.x1()));
      y1 = Math.max(y1, Math.max(quad.y0(), quad.y1()));
      z1 = Math.max(z1, quad.z() + quad.height());
    }
    // Pads the box by 0.025 on each horizontal side; vertically it spans from the lowest quad base
    // to the highest quad top.
    Geometry.Box box = new Geometry.Box(x0 - 0.025f, y0 - 0.025f, z0,
      x1 + 0.025f, y1 + 0.025f, z1, 0f, 0f, 0f, false, false);
    c.targets.add(new WorldHit(box, c.object, null, false,
      c.x, c.y, c.z, false, null).visual(List.of(), quads));
  }

  /// Adds the object's floor attachments to the given ground quads.
  void floor(List<Ground.Quad> out, IsoObject object, float x, float y, float worldZ) {
    Vegetation.floorAttachments(out, object, x, y, worldZ);
  }

  /// Refreshes the clip volumes when the frame's roofs, ceilings or indoor cells change.
  @Override
  public void begin(WorldBuildFrame frame, Object durable) {
    // Only different list objects trigger a refresh, because the comparison uses reference
    // equality.
    if (roofs == frame.roofs() && ceilings == frame.ceilings() && indoor == frame.indoor()) return;
    long elapsed = Telemetry.start();
    long allocation = Telemetry.allocatedBytes();
    volumes = frame.environment().volumes();
    clipCache.update(volumes);
    roofs = frame.roofs();
    ceilings = frame.ceilings();
    indoor = frame.indoor();
    Telemetry.time(Telemetry.Stage.VEGETATION_VOLUMES, elapsed);
    Telemetry.allocation(Telemetry.Stage.VEGETATION_VOLUMES, allocation);
  }

  /**
   * The trunk mesh goes to the opaque list. Each prop quad that has foliage becomes a kind-7
   * detail batch built from the quad and its texture's material, and quads without foliage add
   * nothing here.
   */
  @Override
  public void chunk(WorldStream.Chunk source, WorldChunkMesh out) {
    out.opaque.add(meshCache.get(source.key(), source.trunks(), () -> Vegetation.mesh(source.trunks())));
    out.details.addAll(detailCache.get(source.key(),
      List.of(source.props(), WorldMirror.materialSignature(source.materials())), () -> {
        var batches = new ArrayList<Ground.Batch>();
        for (var quad : source.props()) if (quad.foliage() != null)
          batches.add(new Ground.Batch(quad.texture(), Foliage.mesh(quad,
            source.materials().get(quad.texture())), quad.layer(), 7));
        return List.copyOf(batches);
      }));
  }

  @Override
  public long filterRevision() {
    return clipCache.revision();
  }

  @Override
  public Set<Ground.Batch> filterChanges() {
    return clipCache.changes();
  }

  @Override
  public Ground.Batch filter(Ground.Batch batch) {
    return clipCache.get(batch);
  }

  @Override
  public boolean retainsBatch(Ground.Batch batch) {
    // Kind 7 is the foliage batch built in chunk.
    return batch.kind() == 6 || batch.kind() == 7;
  }

  @Override
  public void retain(Set<WorldStream.Key> retained, Set<Ground.Batch> details) {
    meshCache.retain(retained);
    detailCache.retain(retained);
    clipCache.retain(details);
  }

  @Override
  public void close() {
    meshCache.clear();
    detailCache.clear();
    // An empty set leaves the clip cache nothing to keep.
    clipCache.retain(Set.of());
    volumes = Map.of();
    // Nulled lists make the next begin refresh, unless that frame's lists are also null.
    roofs = null;
    ceilings = null;
    indoor = null;
  }

  @Override
  public boolean incrementalChunks() {
    return true;
  }

  @Override
  public boolean prepares() {
    return true;
  }
}
