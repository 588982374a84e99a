/*
 * Answers which road instances may be visible from a camera. The constructor checks the flat
 * eight-float records, orders instances along a Z-order curve of their grid cells and builds a
 * binary tree of axis-aligned boxes over that order, with leaves of at most 32 instances. select
 * compares its inputs with those of the last call and returns early when nothing changed.
 * Otherwise it clears selected and walks the tree, pruning subtrees whose box fails the WorldWarp
 * frustum test and setting the original index of every instance in each surviving leaf. Callers
 * read selected after each select.
 */
package com.melroro.pz3d;

import static java.lang.Float.floatToIntBits;
import static java.lang.Math.abs;
import static java.lang.Math.floor;
import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.Arrays;
import java.util.BitSet;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** Conservative visible road-instance query over a Z-order sorted bounding tree. */
final class RoadVisibility {

    /**
     * Spread the low 16 bits of a value to even bit positions.
     *
     * @param value value whose low 16 bits are used.
     * @return Morton lane bits.
     */
    private static int spreadBits(int value) {
        // Only the low 16 bits survive, so the constructor shifts signed cell coordinates into
        // 0..65535 first; each step doubles the gaps between bit groups, so 3 (binary 11) becomes
        // 5 (binary 101).
        value &= 0xffff;
        value = (value | value << 8) & 0x00ff00ff;
        value = (value | value << 4) & 0x0f0f0f0f;
        value = (value | value << 2) & 0x33333333;
        return (value | value << 1) & 0x55555555;
    }
    /**
     * Eight floats per instance, so record i starts at 8*i; the constructor keeps the caller's
     * array rather than a copy.
     */
    private final float[] instances;
    /**
     * Instance indexes in Z-order; every tree node covers a contiguous range of this array.
     */
    private final int[] order;
    /**
     * Null when there are no instances, and select then leaves selected empty.
     */
    private final Node root;

    /**
     * A leaf has both children null and covers at most 32 entries of order; an inner node's box is
     * the union of its children's boxes.
     */
    private static final class Node {
        final float x0;
        final float y0;
        final float x1;
        final float y1;
        final int from;
        final int until;
        final Node left;
        final Node right;

        Node(float x0, float y0, float x1, float y1, int from, int until, Node left, Node right) {
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.from = from;
            this.until = until;
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Copy of the last queried matrix; with lastX, lastY, lastZ, boundsGeneration and active it
     * forms the cache key that select checks.
     */
    private final Matrix4f lastMatrix = new Matrix4f();

    private final FrustumIntersection frustum = new FrustumIntersection();
    private float lastX;
    private float lastY;
    private float lastZ;
    private long boundsGeneration = Long.MIN_VALUE;
    private boolean active;
    private boolean initialized;

    /**
     * Indexed by original instance index, not by position in order, and only meaningful after
     * select.
     */
    final BitSet selected = new BitSet();

    /**
     * queries counts full walks, reuses counts early returns, nodeTests counts frustum tests and
     * nodes counts built tree nodes.
     */
    long queries;
    long reuses;
    long nodeTests;
    int nodes;

    /**
     * @param instances eight-float road instance records.
     */
    RoadVisibility(float[] instances) {
        if (instances.length % 8 != 0) {
            throw new IllegalArgumentException("Invalid road instance records");
        }
        this.instances = instances;
        int count = instances.length / 8;
        long[] keys = new long[count];
        order = new int[count];
        for (int instance = 0; instance < count; instance++) {
            int base = instance * 8;
            for (int value = 0; value < 8; value++) {
                if (!Float.isFinite(instances[base + value])) {
                    throw new IllegalArgumentException("Nonfinite road instance");
                }
            }
            // Zero-length axis vectors are rejected because buildNode divides each axis by its
            // largest absolute component.
            if (max(abs(instances[base + 2]), abs(instances[base + 3])) == 0F
                    || max(abs(instances[base + 4]), abs(instances[base + 5])) == 0F) {
                throw new IllegalArgumentException("Empty road instance");
            }
            // This is the cell of the record's midpoint on an 8-unit grid, and the midpoint is the
            // position plus half of both axis vectors. Adding 32768 lets cells from -32768 to
            // 32767 fit the 16 bits that spreadBits keeps. For example, x 100 with axis x parts 4
            // and 2 gives floor(103/8) + 32768 = 32780.
            int x = (int) floor((instances[base] + (instances[base + 2] + instances[base + 4]) * 0.5F) / 8F) + 32_768;
            int y = (int) floor((instances[base + 1] + (instances[base + 3] + instances[base + 5]) * 0.5F) / 8F) + 32_768;
            // The Morton code goes in the high half and the instance index in the low half, so
            // sorting orders by curve position with ties broken by index, and the low 32 bits
            // recover the index.
            keys[instance] = ((long) (spreadBits(x) | spreadBits(y) << 1) << 32) | instance & 0xffff_ffffL;
        }
        Arrays.sort(keys);
        for (int index = 0; index < count; index++) {
            order[index] = (int) keys[index];
        }
        root = count == 0 ? null : buildNode(0, count);
    }

    /**
     * @param from inclusive sorted instance offset.
     * @param until exclusive sorted instance offset.
     * @return tree node spanning the range.
     */
    private Node buildNode(int from, int until) {
        nodes++;
        if (until - from <= 32) {
            float x0 = Float.POSITIVE_INFINITY;
            float y0 = x0;
            float x1 = Float.NEGATIVE_INFINITY;
            float y1 = x1;
            for (int offset = from; offset < until; offset++) {
                int base = order[offset] * 8;
                float majorLength = max(abs(instances[base + 2]), abs(instances[base + 3]));
                float minorLength = max(abs(instances[base + 4]), abs(instances[base + 5]));
                // Dividing by the largest absolute component makes that component exactly plus or
                // minus one, so one step covers one unit along the dominant direction.
                float majorX = instances[base + 2] / majorLength;
                float majorY = instances[base + 3] / majorLength;
                float minorX = instances[base + 4] / minorLength;
                float minorY = instances[base + 5] / minorLength;
                // The start moves back one step along each axis and the box then extends length+2
                // steps, which pads it by one step on every side. For example, x 10 with major
                // (4,0) and minor (0,2) gives x from 9 to 15.
                float centerX = instances[base] - majorX - minorX;
                float centerY = instances[base + 1] - majorY - minorY;
                x0 = min(x0, centerX + min(0F, majorX * (majorLength + 2F)) + min(0F, minorX * (minorLength + 2F)));
                x1 = max(x1, centerX + max(0F, majorX * (majorLength + 2F)) + max(0F, minorX * (minorLength + 2F)));
                y0 = min(y0, centerY + min(0F, majorY * (majorLength + 2F)) + min(0F, minorY * (minorLength + 2F)));
                y1 = max(y1, centerY + max(0F, majorY * (majorLength + 2F)) + max(0F, minorY * (minorLength + 2F)));
            }
            return new Node(x0, y0, x1, y1, from, until, null, null);
        }
        // The unsigned shift halves the sum without int overflow, and each half stays a contiguous
        // Z-order range.
        int middle = from + until >>> 1;
        Node left = buildNode(from, middle);
        Node right = buildNode(middle, until);
        // Because the parent box is the union of both child boxes, pruning at a parent cannot drop
        // an instance whose own box would pass.
        return new Node(
                min(left.x0, right.x0),
                min(left.y0, right.y0),
                max(left.x1, right.x1),
                max(left.y1, right.y1),
                from,
                until,
                left,
                right);
    }

    /**
     * @param matrix camera projection-view matrix.
     * @param originX camera origin x.
     * @param originY camera origin y.
     * @param worldScale vertical origin offset.
     */
    void select(Matrix4f matrix, float originX, float originY, float worldScale) {
        // Bounds generation and warp state are part of the cache key, so a change in either forces
        // a fresh walk even when the camera has not moved.
        long inputGeneration = WorldWarp.boundsInputGeneration();
        boolean warped = WorldWarp.active();
        // floatToIntBits compares bit patterns, so 0.0 and -0.0 differ while identical NaN
        // patterns match.
        if (initialized
                && lastMatrix.equals(matrix)
                && floatToIntBits(lastX) == floatToIntBits(originX)
                && floatToIntBits(lastY) == floatToIntBits(originY)
                && floatToIntBits(lastZ) == floatToIntBits(worldScale)
                && boundsGeneration == inputGeneration
                && active == warped) {
            reuses++;
            return;
        }
        // The key is stored before the finiteness check, so repeating the same non-finite call
        // reuses the all-selected result.
        lastMatrix.set(matrix);
        lastX = originX;
        lastY = originY;
        lastZ = worldScale;
        boundsGeneration = inputGeneration;
        active = warped;
        initialized = true;
        queries++;
        selected.clear();
        if (!matrix.isFinite()
                || !Float.isFinite(originX)
                || !Float.isFinite(originY)
                || !Float.isFinite(worldScale)) {
            // When the input is not finite, every instance is selected instead of testing against
            // a frustum.
            selected.set(0, instances.length / 8);
            return;
        }
        frustum.set(matrix);
        if (root != null) {
            collectVisible(root);
        }
    }

    private void collectVisible(Node node) {
        nodeTests++;
        // The box is moved into origin-relative coordinates and widened by 0.01 on each side; z is
        // a thin slab around 0.002 minus lastZ.
        if (!WorldWarp.visible(
                frustum,
                node.x0 - lastX - 0.01F,
                node.y0 - lastY - 0.01F,
                0.002F - lastZ - 0.01F,
                node.x1 - lastX + 0.01F,
                node.y1 - lastY + 0.01F,
                0.002F - lastZ + 0.01F,
                false)) {
            return;
        }
        // buildNode creates children only in pairs, so a null left child marks a leaf.
        if (node.left == null) {
            for (int offset = node.from; offset < node.until; offset++) {
                selected.set(order[offset]);
            }
            return;
        }
        collectVisible(node.left);
        collectVisible(node.right);
    }
}
