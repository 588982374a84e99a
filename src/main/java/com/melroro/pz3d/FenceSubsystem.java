/*
 * Adapts woven fences to the world-subsystem interface: `capture` passes the captured object, its
 * position and the rod and box lists to `WovenFence.standalone`, and `panel` forwards unchanged.
 */
package com.melroro.pz3d;

import java.util.List;

final class FenceSubsystem implements WorldSubsystem {
    @Override
    public boolean capture(WorldObjectCapture capture) {
        return WovenFence.standalone(capture.rods, capture.boxes, capture.object, capture.x, capture.y, capture.z);
    }

    boolean panel(List<UtilityWires.Rod> rods, String spriteName, float x, float y, float z, boolean xEdge) {
        return WovenFence.panel(rods, spriteName, x, y, z, xEdge);
    }
}
