/*
 * Converts between world heights and engine levels at 2.44949 world units per level, and moves an
 * IsoMovingObject only onto a matching grid square. sync looks up the square at the floored x and
 * y and the level, and apply checks that square's coordinates before setting forced x and y,
 * height, and current and moving square. externallyMoved compares the object with Controller's
 * stored position.
 */
package com.melroro.pz3d;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;

final class PositionBridge {
    /** Converts a world height (2.44949 units per level) to the engine's level height, snapping near-integers. */
    static float nativeHeight(float worldZ) {
        if (!Float.isFinite(worldZ)) throw new IllegalArgumentException("Non-finite height");
        float value = worldZ / 2.44949F;
        float rounded = Math.round(value);
        // Snapping keeps floor from dropping a level. A value of 0.99997 becomes 1, not 0.
        return Math.abs(value - rounded) < 0.0001f ? rounded : value;
    }

    static int level(float worldZ) {
        return (int) Math.floor(nativeHeight(worldZ));
    }

    static boolean externallyMoved(IsoMovingObject player, Controller controller) {
        // The thresholds are 2 tiles horizontally or 0.6 of a level vertically (1.4696941 /
        // 2.44949).
        return Math.hypot(player.getX() - controller.x, player.getY() - controller.y) > 2
                || Math.abs(player.getZ() * 2.44949F - controller.z)
                > 1.4696941F;
    }

    /** Applies an already resolved terrain query. */
    static boolean sync(IsoMovingObject player, IsoCell cell,
                        float x, float y, float worldZ) {
        if (!Float.isFinite(x) || !Float.isFinite(y)) throw new IllegalArgumentException("Non-finite position");
        // A null cell or a missing square makes apply return false without moving the player.
        return apply(player, cell == null ? null : cell.getGridSquare((int) Math.floor(x),
                (int) Math.floor(y), level(worldZ)), x, y, worldZ);
    }

    /** Applies only a square whose identity matches the supplied coordinates. */
    static boolean apply(IsoMovingObject player, IsoGridSquare square, float x, float y, float worldZ) {
        if (square == null) return false;
        float nativeHeight = nativeHeight(worldZ);
        if (square.getX() != (int) Math.floor(x) || square.getY() != (int) Math.floor(y)
                || square.getZ() != (int) Math.floor(nativeHeight))
            throw new IllegalArgumentException("Position does not belong to validated square");
        player.setForceX(x);
        player.setForceY(y);
        player.setZ(nativeHeight);
        player.setCurrentSquare(square);
        player.setMovingSquare(square);
        return true;
    }

    private PositionBridge() {
    }
}
