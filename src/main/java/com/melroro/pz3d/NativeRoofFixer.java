package com.melroro.pz3d;

import zombie.iso.IsoCell;
import zombie.iso.IsoChunk;
import zombie.iso.IsoGridSquare;

/**
 * Marks squares of a chunk as roofed when a floor lies above them, before the capture reads
 * haveRoof for ceilings and conservative reads. A roof already set is never cleared.
 */
final class NativeRoofFixer {
    static void prepare(IsoCell cell, IsoChunk chunk) {
        if (cell == null || chunk == null || !chunk.loaded) return;
        for (IsoGridSquare square : chunk.squares) {
            if (square == null || square.haveRoof) continue;
            for (int level = square.z + 1; level <= chunk.getMaxLevel(); level++) {
                IsoGridSquare above = cell.getGridSquare(square.x, square.y, level);
                if (above != null && above.getFloor() != null) {
                    square.haveRoof = true;
                    break;
                }
            }
        }
    }

    private NativeRoofFixer() {
    }
}
