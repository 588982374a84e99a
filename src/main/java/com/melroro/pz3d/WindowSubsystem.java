package com.melroro.pz3d;

import java.util.List;

import zombie.core.textures.Texture;
import zombie.iso.objects.IsoWindow;

/** Captures window geometry into the world's boxes and faces. */
final class WindowSubsystem implements WorldSubsystem {
    /**
     * Forwards to WindowGeometry unchanged; the offsets and the north flag are not interpreted
     * here.
     */
    void capture(List<Geometry.Box> boxes, List<Ground.Face> faces,
            IsoWindow window, Texture texture, float ox, float oy, float oz, boolean north) {
        WindowGeometry.add(boxes, faces, window, texture, ox, oy, oz, north);
    }
}
