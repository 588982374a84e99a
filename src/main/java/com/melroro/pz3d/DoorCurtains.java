package com.melroro.pz3d;

import java.util.List;

import zombie.core.textures.Texture;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoDoor;

/** Native door curtains: the curtain sprite drawn on the door line, on the sheet square's side. */
final class DoorCurtains {
    /** Curtains hang 0.06 off the door line, outside the 0.035 leaf, up to the 2.05 door head. */
    static void capture(List<Ground.Face> faces, List<WorldHit> hits, IsoDoor door,
                        DoorGeometry.Placement placement, float z) {
        IsoObject curtain = door.HasCurtains();
        IsoGridSquare sheet = door.getSheetSquare();
        Texture texture = curtain == null ? null : WorldMirror.texture(curtain);
        if (texture == null || sheet == null) return;
        float x = placement.x(), y = placement.y();
        boolean north = placement.north();
        // The sheet square's centre past the door line puts the curtain on the positive side.
        int side = (north ? sheet.y + .5f - y : sheet.x + .5f - x) > 0f ? 1 : -1;
        int first = faces.size();
        faces.add(new Ground.Face(x, y, z, north, side * 0.06F, texture, 2, 1,
                WallSurface.fitted(texture, north), side, 0.0F, 1.0F, 0.0F, 2.05F));
        Geometry.Box box = WorldMirror.plane(x + (north ? 0 : side * 0.06F), y + (north ? side * 0.06F : 0),
                z, north, 0.0F, 1.0F, 0.0F, 2.05F, 0.02F, false);
        // The "DoorCurtain" material makes a pick on it choose the curtain action of the door.
        hits.add(new WorldHit(box, door, null, north, x, y, z, false, "DoorCurtain")
                .visual(faces.subList(first, faces.size()), List.of()));
    }

    private DoorCurtains() {
    }
}
