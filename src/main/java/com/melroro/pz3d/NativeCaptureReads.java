/*
 * A capture opens a scope with begin() in a try-with-resources block; square() then looks up grid
 * squares through the active scope so each read marks its block, and conservative() marks
 * everything. The scope is per thread and cannot nest, and close() accepts only the current owner.
 */
package com.melroro.pz3d;

import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;

/**
 * Records which 8x8 blocks around an origin block are read during a capture, as a 3x3 bit mask.
 * Any read outside that window sets every bit.
 */
final class NativeCaptureReads implements AutoCloseable {
    private static final ThreadLocal<NativeCaptureReads> active = new ThreadLocal<>();

    /**
     * Origin in 8-square block coordinates.
     */
    private final int originX, originY;
    // Starts with the centre block's bit.
    private int mask = 16;

    NativeCaptureReads(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    int mask() {
        return mask;
    }

    void note(int x, int y) {
        // 511 means all nine bits are set, so further reads cannot change the mask.
        if (mask == 511) {
            return;
        }
        int cx = Math.floorDiv(x, 8) - originX;
        int cy = Math.floorDiv(y, 8) - originY;
        if (Math.abs(cx) > 1 || Math.abs(cy) > 1) {
            mask = 511;
            return;
        }
        // Example: a read one block east in the origin row gives cx 1 and cy 0, bit 5, value 32.
        mask |= 1 << (cy + 1) * 3 + cx + 1;
    }

    NativeCaptureReads begin() {
        if (active.get() != null) {
            throw new IllegalStateException("Nested native capture reads");
        }
        active.set(this);
        return this;
    }

    @Override
    public void close() {
        if (active.get() != this) {
            throw new IllegalStateException("Native capture read scope owner");
        }
        active.set(null);
    }

    static IsoGridSquare square(IsoCell cell, int x, int y, int z) {
        var reads = active.get();
        if (reads != null) {
            reads.note(x, y);
        }
        return cell.getGridSquare(x, y, z);
    }

    static void conservative() {
        var reads = active.get();
        if (reads != null) {
            reads.mask = 511;
        }
    }
}
