/*
 * Builds a framed picture that sits on a piece of furniture. plane picks either the top face, for
 * pieces at most TOP_HEIGHT tall above their base, or a side face. layout tilts and shrinks that
 * plane into a board and places a tape strip and a caption on it, using offsets hashed from the
 * part key and a salt. add turns the result into opaque frame quads plus textured picture and
 * lettering batches. The tilt, offsets and caption variant depend only on the key's hashCode.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.Objects;

import org.joml.Vector3f;

final class FurniturePhoto {
    /**
     * Height above the base at or below which the picture goes on the top face instead of a side.
     */
    static final float TOP_HEIGHT = 0.95f;

    /**
     * Rectangle in board coordinates: x and y are its centre, width and height its full size, and
     * degrees a counter-clockwise turn about the centre.
     */
    record Rect(float x, float y, float width, float height, float degrees) {
        /**
         * Maps a corner given as horizontal and vertical in -1..1 to the world: scales it to half
         * the size, rotates it by degrees, offsets it by the centre and hands it to the plane;
         * with degrees 0, width 0.4 and horizontal 1 the point lies 0.2 right of x.
         */
        Vector3f point(Plane plane, float horizontal, float vertical, float depth) {
            float angle = (float) Math.toRadians(degrees);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float halfX = horizontal * width / 2;
            float halfY = vertical * height / 2;
            return plane.point(x + cos * halfX - sin * halfY, y + sin * halfX + cos * halfY, depth);
        }
    }

    /**
     * Surface frame in which right and up span the face and normal points out of it; width and
     * height give the usable size, and top marks the horizontal case.
     */
    record Plane(Vector3f center, Vector3f right, Vector3f up, Vector3f normal,
                         float width, float height, boolean top) {
        /**
         * Returns center + x·right + y·up + depth·normal, so a positive depth lifts the point off
         * the surface along the normal.
         */
        Vector3f point(float x, float y, float depth) {
            return new Vector3f(center).fma(x, right).fma(y, up).fma(depth, normal);
        }
    }

    /**
     * Board plane after tilt and shrink, with the tape and caption rectangles in its coordinates
     * and a caption variant in 0..5.
     */
    record Layout(Plane plane, Rect tape, Rect caption, int variant) {
    }

    /**
     * Names the side to the right of a facing: E gives N, N gives W, S gives E, and anything else
     * gives S; null counts as S and so gives E.
     */
    static String rightFace(String facing) {
        return switch (facing == null ? "S" : facing) {
            case "E" -> "N";
            case "N" -> "W";
            case "S" -> "E";
            default -> "S";
        };
    }

    // Mixes the key hash with the salt into a well-spread integer.
    static int variation(FurnitureSubsystem.Key key, int salt) {
        int value = key.hashCode() + salt * 0x9E3779B9;
        value = (value ^ value >>> 16) * 0x7FEB352D;
        value = (value ^ value >>> 15) * 0x846CA68B;
        return value ^ value >>> 16;
    }

    /**
     * Turns the top 24 bits of the hash into a value in -1..1: 0 maps to -1 and 16777215 maps to
     * +1.
     */
    static float jitter(FurnitureSubsystem.Key key, int salt) {
        return (variation(key, salt) >>> 8) / 8388607.5f - 1;
    }

    static Layout layout(Plane plane, FurnitureSubsystem.Key key) {
        // Top surfaces start a quarter turn around, and every plane is tilted by up to 3.5 degrees
        // either way.
        float tilt = (float) Math.toRadians((plane.top() ? 90 : 0) + 3.5f * jitter(key, 1));
        float cos = (float) Math.cos(tilt);
        float sin = (float) Math.sin(tilt);
        float width = plane.width();
        float height = plane.height();
        float used = 1.14f;
        // Shrinks the board so that its tilted outline, with height padded by 1.14, still fits the
        // plane; for a top plane of 0.6 by 0.64 turned exactly 90 degrees, fit is min(1,
        // 0.6/0.7296, 0.64/0.6) ≈ 0.822.
        float fit = Math.min(1, Math.min(
                width / (Math.abs(cos) * width + Math.abs(sin) * height * used),
                height / (Math.abs(sin) * width + Math.abs(cos) * height * used)));
        // Rotates right and up by the tilt within the original plane, keeping the centre and
        // normal.
        Plane board = new Plane(plane.center(), new Vector3f(plane.right()).mul(cos).fma(sin, plane.up()),
                new Vector3f(plane.up()).mul(cos).fma(-sin, plane.right()), plane.normal(), width * fit, height * fit,
                plane.top());
        width = board.width();
        height = board.height();
        // Limits the tape's turn so its end rises at most 0.045 of the board height over its
        // half-length of 0.17 of the width, and never more than 5 degrees.
        float maximum = Math.min(5, (float) Math.toDegrees(Math.atan(height * 0.045f / (width * 0.17f))));
        // Centres the tape near y = height / 2 so it straddles the board's top edge.
        Rect tape = new Rect(width * 0.008f * jitter(key, 2), height * (0.495f + 0.004f * jitter(key, 3)),
                width * 0.34f, height * 0.13f, maximum * jitter(key, 4));
        float degrees = 15 + 1.5f * jitter(key, 5);
        float captionWidth = width * 0.5f;
        float captionHeight = captionWidth * 0.5f;
        float angle = (float) Math.toRadians(degrees);
        // Half extents of the caption's axis-aligned outline once it is turned by degrees.
        float bounds = ((float) Math.cos(angle) * captionWidth + (float) Math.sin(angle) * captionHeight) / 2;
        float boundsHeight = ((float) Math.sin(angle) * captionWidth + (float) Math.cos(angle) * captionHeight) / 2;
        float margin = Math.min(width, height) * 0.015f;
        // Shrinks the caption only if that outline would exceed half the board minus the margin.
        float captionFit = Math.min(1, Math
                .min((width / 2 - margin) / bounds, (height / 2 - margin) / boundsHeight));
        captionWidth *= captionFit;
        captionHeight *= captionFit;
        bounds *= captionFit;
        boundsHeight *= captionFit;
        // Rightmost and lowest centre positions that keep the caption outline one margin away from
        // the right and bottom edges.
        float rightLimit = width / 2 - margin - bounds;
        float upperLimit = -height / 2 + margin + boundsHeight;
        // Aims the caption at the lower right, about 0.21 of the width right and 0.37 of the
        // height down, then clamps it to those limits.
        Rect caption = new Rect(Math.min(rightLimit, width * (0.21f + 0.008f * jitter(key, 6))),
                Math.max(upperLimit, height * (-0.37f + 0.005f * jitter(key, 7))),
                captionWidth, captionHeight, degrees);
        // Picks one of six 1/8-wide strips of the lettering texture.
        return new Layout(board, tape, caption, Math.floorMod(variation(key, 8), 6));
    }

    /**
     * Uses the piece's own bottom as the base.
     */
    static Plane plane(FurnitureBounds.Bounds bounds, String facing) {
        return plane(bounds, facing, bounds.z0());
    }

    static Plane plane(FurnitureBounds.Bounds bounds, String facing, float baseZ) {
        float width = bounds.x1() - bounds.x0();
        float depth = bounds.y1() - bounds.y0();
        float height = bounds.z1() - bounds.z0();
        // Low pieces get the picture on top, centred on the top face with right along +x and up
        // along -y, sized to 76% of the footprint but at most 0.6 by 0.64.
        if (bounds.z1() - baseZ <= TOP_HEIGHT) {
            return new Plane(new Vector3f((bounds.x0() + bounds.x1()) / 2, (bounds.y0() + bounds.y1()) / 2,
                    bounds.z1()), new Vector3f(1, 0, 0), new Vector3f(0, -1, 0), new Vector3f(0, 0, 1),
                    Math.min(0.6f, width * 0.76f), Math.min(0.64f, depth * 0.76f), true);
        }
        // Side pictures sit at 64% of the piece's height, on the face chosen by rightFace.
        Vector3f center = new Vector3f((bounds.x0() + bounds.x1()) / 2, (bounds.y0() + bounds.y1()) / 2,
                bounds.z0() + height * 0.64f);
        Vector3f right;
        Vector3f normal;
        float availableWidth;
        switch (rightFace(facing)) {
            case "E" -> {
                center.x = bounds.x1();
                right = new Vector3f(0, 1, 0);
                normal = new Vector3f(1, 0, 0);
                availableWidth = depth;
            }
            case "N" -> {
                center.y = bounds.y0();
                right = new Vector3f(1, 0, 0);
                normal = new Vector3f(0, -1, 0);
                availableWidth = width;
            }
            case "W" -> {
                center.x = bounds.x0();
                right = new Vector3f(0, -1, 0);
                normal = new Vector3f(-1, 0, 0);
                availableWidth = depth;
            }
            default -> {
                center.y = bounds.y1();
                right = new Vector3f(-1, 0, 0);
                normal = new Vector3f(0, 1, 0);
                availableWidth = width;
            }
        }
        // Right is flipped before use, so on the E face it runs along -y; the board is 76% of the
        // face width up to 0.56 and 40% of the height up to 0.64.
        return new Plane(center, right.negate(), new Vector3f(0, 0, 1), normal,
                Math.min(0.56f, availableWidth * 0.76f), Math.min(0.64f, height * 0.4f), false);
    }

    static void add(List<FurnitureSubsystem.Part> parts, FurnitureBounds.Bounds bounds, List<float[]> opaque,
                    List<Ground.Batch> pictures) {
        // Takes the first part's facing and height as the base for choosing top or side.
        add(parts, plane(bounds, parts.getFirst().facing(), parts.getFirst().z()), opaque, pictures);
    }

    /**
     * Parts must not be empty, since the first part supplies the layout key; pictures from every
     * part are gathered and nothing is added if there are none.
     */
    static void add(List<FurnitureSubsystem.Part> parts, Plane placed, List<float[]> opaque,
                            List<Ground.Batch> output) {
        List<FurnitureSubsystem.Picture> values = parts.stream().flatMap(part -> part.pictures().stream()).toList();
        if (values.isEmpty()) {
            return;
        }
        Layout printed = layout(placed, parts.getFirst().key());
        Plane plane = printed.plane();
        float width = plane.width();
        float height = plane.height();
        // Bounding box of all pictures in their source coordinates, so they are fitted into the
        // board window as one group.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (FurnitureSubsystem.Picture item : values) {
            minX = Math.min(minX, item.x());
            minY = Math.min(minY, item.y());
            maxX = Math.max(maxX, item.x() + item.width());
            maxY = Math.max(maxY, item.y() + item.height());
        }
        // The margin is 5.5% of the shorter side, and the bottom caption strip is 28% of the
        // height but at least 2.5 margins; a 0.6 by 0.5 board gives margin 0.0275, strip 0.14 and
        // a window of 0.545 by 0.3325.
        float margin = Math.min(width, height) * 0.055f;
        float label = Math.max(margin * 2.5f, height * 0.28f);
        float usableWidth = width - margin * 2;
        float usableHeight = height - label - margin;
        // A light outer card goes at depth 0.004, then the dark window just above it at 0.005,
        // inset by the margin and starting above the caption strip.
        opaque.add(cornerQuad(plane, -width / 2, -height / 2, width / 2, height / 2, 0.004f, 0.94f, 0.925f, 0.87f));
        opaque.add(
                cornerQuad(plane, -width / 2 + margin, -height / 2 + label, width / 2 - margin, height / 2 - margin,
                        0.005f, 0.19f, 0.22f, 0.23f));
        // One uniform scale keeps the group's aspect ratio, set by whichever window side is
        // tighter.
        float scale = Math.min(usableWidth / (maxX - minX), usableHeight / (maxY - minY));
        float sourceCenterX = (minX + maxX) / 2;
        float sourceCenterY = (minY + maxY) / 2;
        // Window centre in board y, midway between -height/2 + label and height/2 - margin;
        // 0.05625 in the example above.
        float windowCenterY = (label - margin) / 2;
        int index = 0;
        for (FurnitureSubsystem.Picture item : values) {
            float left = (item.x() - sourceCenterX) * scale;
            float right = left + item.width() * scale;
            // Source y grows downward (item.y is the top edge), so it is subtracted to run up the
            // board.
            float upper = windowCenterY - (item.y() - sourceCenterY) * scale;
            float lower = upper - item.height() * scale;
            float[] vertices = new float[60];
            int cursor = 0;
            // Two triangles over corners 0-1-2 and 0-2-3; corners 1 and 2 are on the right, and 2
            // and 3 are on top.
            for (int corner : new int[]{0, 1, 2, 0, 2, 3}) {
                boolean east = corner == 1 || corner == 2;
                boolean north = corner >= 2;
                // Each later picture sits 0.00008 higher, so overlapping pictures get distinct
                // depths.
                Vector3f vertex = plane.point(east ? right : left, north ? upper : lower, 0.006f + index * 0.00008f);
                vertices[cursor++] = vertex.x;
                vertices[cursor++] = vertex.y;
                vertices[cursor++] = vertex.z;
                // Ten floats per vertex: position, this corner's texture coordinate, the picture's
                // u0 v0 u1 v1 bounds, and the value 3 that matches the batch's last argument.
                vertices[cursor++] = east ? item.u1() : item.u0();
                vertices[cursor++] = north ? item.v0() : item.v1();
                vertices[cursor++] = item.u0();
                vertices[cursor++] = item.v0();
                vertices[cursor++] = item.u1();
                vertices[cursor++] = item.v1();
                vertices[cursor++] = 3;
            }
            // Layers count up from 20 in picture order.
            output.add(new Ground.Batch(item.texture(), vertices, 20 + index++, 3));
        }
        // The tape is drawn at depth 0.02, above the pictures and the caption.
        opaque.add(rectQuad(plane, printed.tape(), 0.02f, 0.72f, 0.66f, 0.45f));
        // The caption uses the first part that has a lettering atlas; without one, the photo keeps
        // its tape but gets no caption.
        FurnitureLettering.Atlas stencil =
                parts.stream().map(FurnitureSubsystem.Part::lettering).filter(Objects::nonNull).findFirst()
                        .orElse(null);
        if (stencil == null) {
            return;
        }
        float[] letters = new float[60];
        int position = 0;
        // Selects the variant's strip of the atlas along v; for example, variant 2 covers 0.25 to
        // 0.375.
        float textLeft = printed.variant() / 8f;
        float textRight = (printed.variant() + 1) / 8f;
        for (int corner : new int[]{0, 1, 2, 0, 2, 3}) {
            boolean east = corner == 1 || corner == 2;
            boolean north = corner >= 2;
            Vector3f vertex = printed.caption()
                    .point(plane, east ? 1 : -1, north ? 1 : -1, 0.009f + values.size() * 0.00008f);
            letters[position++] = vertex.x;
            letters[position++] = vertex.y;
            letters[position++] = vertex.z;
            // Here u spans the full texture across the caption while v selects the strip, with the
            // top edge at textLeft.
            letters[position++] = east ? 1 : 0;
            letters[position++] = north ? textLeft : textRight;
            letters[position++] = 0;
            letters[position++] = textLeft;
            letters[position++] = 1;
            letters[position++] = textRight;
            letters[position++] = 8;
        }
        output.add(new Ground.Batch(stencil.texture(), letters, 25, 8));
    }

    /**
     * Axis-aligned rectangle given by two corners, passed on as an unrotated Rect.
     */
    private static float[] cornerQuad(Plane plane, float x0, float y0, float x1, float y1, float depth,
                                      float red, float green, float blue) {
        return rectQuad(plane, new Rect((x0 + x1) / 2, (y0 + y1) / 2, x1 - x0, y1 - y0, 0), depth, red,
                green, blue);
    }

    /**
     * Nine floats per vertex (position, plane normal, RGB colour), six vertices in all.
     */
    private static float[] rectQuad(Plane plane, Rect rectangle, float depth, float red, float green, float blue) {
        float[] vertices = new float[54];
        int index = 0;
        // When right × up points against the normal, the corner order is reversed so that the
        // triangles keep the same winding as seen from the normal side.
        boolean mirrored = new Vector3f(plane.right()).cross(plane.up()).dot(plane.normal()) < 0;
        int[] order = mirrored ? new int[]{0, 2, 1, 0, 3, 2} : new int[]{0, 1, 2, 0, 2, 3};
        for (int corner : order) {
            boolean east = corner == 1 || corner == 2;
            boolean north = corner >= 2;
            Vector3f vertex = rectangle.point(plane, east ? 1 : -1, north ? 1 : -1, depth);
            vertices[index++] = vertex.x;
            vertices[index++] = vertex.y;
            vertices[index++] = vertex.z;
            vertices[index++] = plane.normal().x;
            vertices[index++] = plane.normal().y;
            vertices[index++] = plane.normal().z;
            vertices[index++] = red;
            vertices[index++] = green;
            vertices[index++] = blue;
        }
        return vertices;
    }

    private FurniturePhoto() {
    }
}
