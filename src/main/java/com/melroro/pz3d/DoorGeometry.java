package com.melroro.pz3d;

import java.util.List;

import zombie.core.textures.Texture;
import zombie.iso.IsoDirections;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDoor;
import zombie.iso.objects.IsoThumpable;

final class DoorGeometry {
  record Placement(float x, float y, boolean north) {}

  static Placement placement(float x, float y, IsoDirections facing) {
    // East- and south-facing doors sit on the far edge of their tile.
    boolean north = facing == IsoDirections.N || facing == IsoDirections.S;
    return new Placement(x + (facing == IsoDirections.E ? 1 : 0),
        y + (facing == IsoDirections.S ? 1 : 0), north);
  }

  /**
   * Does nothing without a tile. Any door that is not an IsoDoor must be an IsoThumpable, or the
   * cast throws.
   */
  static void open(List<Geometry.Box> boxes, List<Ground.Face> faces, List<WorldHit> hits,
      IsoObject door, Texture tile, float gridX, float gridY, float z) {
    if (tile == null) return;
    var placement = placement(gridX, gridY, (door instanceof IsoDoor doorObject)
        ? doorObject.getSpriteEdge(false) : ((IsoThumpable) door).getSpriteEdge(false));
    boolean along = placement.north;
    boolean garage = door.getProperties() != null && door.getProperties().has("GarageDoor");
    // Garage and wide doors span 2.44949, other doors 2.05. With inset 0 the faces and pick plane
    // use the full width.
    float width = garage || WorldMirror.wideDoor(door) ? 2.44949f : 2.05f,
        thickness = 0.037f, inset = 0;
    // Garage doors use the texture's native face; other doors are fitted to the opening.
    var surface = garage ? WallSurface.nativeFace(tile, along, false) : WallSurface.fitted(tile, along);
    // The face count before adding is recorded so the hit gets only the faces this door adds.
    int from = faces.size();
    // One face on each side of the door plane.
    for (int side : new int[] { -1, 1 })
      faces.add(new Ground.Face(placement.x, placement.y, z, along, side * thickness,
          tile, 3, 1, surface, side, 0.0f, 1.0f, inset, width - inset * 2.0f));
    SurfaceVolume.add(boxes, tile, surface, placement.x, placement.y, z, along,
        0.0f, 1.0f, width, 0.035f);

    // Pick plane matching the opening, used for hit testing.
    var pick = WorldMirror.plane(placement.x, placement.y, z, along, 0.0f, 1.0f, inset,
        width - inset * 2, thickness, false);
    hits.add(new WorldHit(pick, door, tile, along, placement.x, placement.y, z,
        true, null).visual(faces.subList(from, faces.size()), List.of()));
  }

  private DoorGeometry() {}
}
