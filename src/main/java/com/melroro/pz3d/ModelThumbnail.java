/*
 * Rasterizes a model's triangles on the CPU into an RGBA image of size by size pixels, viewed from
 * one of four quarter-turn angles. It projects all vertices once to fit their bounds in the image,
 * then fills each triangle with a depth test and one shading factor per triangle. Colors come from
 * nearest texel sampling or from the material color. When the pixel coverage exceeds a limit,
 * render retries at a halved size and scales the result back up.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.util.Arrays;

/** Small CPU rasterizer drawing a depth-tested isometric preview of a model. */
final class ModelThumbnail {
    /** Thrown when a preview would cover too many pixels at the requested size. */
    private static final class TooComplex extends IOException { }

    /**
     * quarterTurns may be any int, since it is reduced with floorMod.
     */
    static byte[] render(ModelAsset.Data data, int size, int quarterTurns)
            throws IOException {
        if (size < 32 || size > 512) throw new IllegalArgumentException("Preview size");
        // Halves the size after each failure but never goes below 32; 100 tries 100, 50, then 32.
        // A failure at 32 is rethrown.
        for (int requested = size;; requested = Math.max(32, requested / 2)) {
            try {
                var high = rasterize(data, requested, quarterTurns);
                if (requested == size) return high;
                var low = new byte[size * size * 4];
                for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                    // Nearest-neighbor upscale: for size 100 from 50, x = 3 reads source column 3
                    // * 50 / 100 = 1.
                    int source = ((y * requested / size) * requested
                            + x * requested / size) * 4;
                    System.arraycopy(high, source, low, (y * size + x) * 4, 4);
                }
                return low;
            } catch (TooComplex ex) {
                if (requested == 32) throw ex;
            }
        }
    }

    private static byte[] rasterize(
            ModelAsset.Data data, int size, int quarterTurns) throws IOException {
        // A base yaw of -pi/4 plus a quarter turn per step; floorMod maps -1 to 3.
        double yaw = -Math.PI / 4 + Math.floorMod(quarterTurns, 4) * Math.PI / 2;
        double cos = Math.cos(yaw), sin = Math.sin(yaw);
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (var part : data.parts()) {
            var vertex = part.vertices();
            // Vertices are 8 floats: position at 0 to 2, a vector at 3 to 5 used for shading, and
            // texture coordinates at 6 and 7.
            for (int i = 0; i < vertex.length; i += 8) {
                double x = -sin * vertex[i] + cos * vertex[i + 1];
                double y = 0.5 * (cos * vertex[i] + sin * vertex[i + 1])
                        - 0.8660254 * vertex[i + 2];
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
            }
        }
        // Fit the projected bounds into the preview, leaving a 12-pixel margin on each side.
        double span = Math.max(maxX - minX, maxY - minY);
        // Empty parts leave infinite bounds and a non-finite span; a flat point cloud gives a span
        // near zero. Both cases are rejected.
        if (!Double.isFinite(span) || span < 1e-12)
            throw new IOException("Model has no visible geometry");
        // Example: size 128 and span 2 gives scale 52, and the offsets then center the bounds.
        double scale = (size - 24) / span;
        double offsetX = size * 0.5 - (minX + maxX) * 0.5 * scale;
        double offsetY = size * 0.5 - (minY + maxY) * 0.5 * scale;
        var out = new byte[size * size * 4];
        var depth = new float[size * size];
        // Larger nearness is closer, so starting at negative infinity lets the first covered
        // fragment win.
        Arrays.fill(depth, Float.NEGATIVE_INFINITY);
        long projectedPixels = 0;
        double[] x = new double[3], y = new double[3], z = new double[3];
        for (var part : data.parts()) {
            var vertex = part.vertices();
            // Each triangle spans 24 floats, that is three vertices.
            for (int triangle = 0; triangle < vertex.length; triangle += 24) {
                // Checked once per triangle; isInterrupted leaves the flag set.
                if (Thread.currentThread().isInterrupted())
                    throw new IOException("Preview cancelled");
                for (int corner = 0; corner < 3; corner++) {
                    int offset = triangle + corner * 8;
                    x[corner] = offsetX + scale
                            * (-sin * vertex[offset] + cos * vertex[offset + 1]);
                    y[corner] = offsetY + scale * (0.5 * (cos * vertex[offset]
                            + sin * vertex[offset + 1]) - 0.8660254 * vertex[offset + 2]);
                    z[corner] = 0.8660254 * (cos * vertex[offset]
                            + sin * vertex[offset + 1]) + 0.5 * vertex[offset + 2];
                }
                // Twice the signed screen area; triangles with near-zero area are skipped.
                double surface = edgeFunction(x[0], y[0], x[1], y[1], x[2], y[2]);
                if (Math.abs(surface) < 1e-9) continue;
                int minXi = Math.max(0, (int) Math.floor(Math.min(x[0], Math.min(x[1], x[2]))));
                int maxXi = Math.min(size - 1, (int) Math.ceil(Math.max(x[0], Math.max(x[1], x[2]))));
                int minYi = Math.max(0, (int) Math.floor(Math.min(y[0], Math.min(y[1], y[2]))));
                int maxYi = Math.min(size - 1, (int) Math.ceil(Math.max(y[0], Math.max(y[1], y[2]))));
                // Sums each triangle's clipped bounding box; past 16,000,000 the whole attempt is
                // abandoned so a smaller size can be tried.
                projectedPixels += (long) (maxXi - minXi + 1) * (maxYi - minYi + 1);
                if (projectedPixels > 16_000_000) throw new TooComplex();
                // Uses the first vertex's vector only, with fixed weights. The absolute value
                // lights both facings alike, and the 0.4 floor keeps faces from going black.
                double lambert = 0.4 + 0.6 * Math.abs(vertex[triangle + 3] * .35
                        + vertex[triangle + 4] * .25 + vertex[triangle + 5] * .9027735);
                for (int py = minYi; py <= maxYi; py++) for (int px = minXi; px <= maxXi; px++) {
                    // Barycentric weights at the pixel center. Dividing by the signed area makes
                    // them non-negative inside for either winding.
                    double a = edgeFunction(x[1], y[1], x[2], y[2], px + .5, py + .5) / surface;
                    double b = edgeFunction(x[2], y[2], x[0], y[0], px + .5, py + .5) / surface;
                    double c = 1 - a - b;
                    if (a < 0 || b < 0 || c < 0) continue;
                    int pixel = py * size + px;
                    float nearness = (float) (a * z[0] + b * z[1] + c * z[2]);
                    // A strict test: on equal depth, the earlier fragment stays.
                    if (nearness <= depth[pixel]) continue;
                    var pixels = part.pixels();
                    int red, green, blue, alpha;
                    if (pixels == null) {
                        var material = part.material();
                        red = (int) (255 * material.r());
                        green = (int) (255 * material.g());
                        blue = (int) (255 * material.b());
                        alpha = (int) (255 * material.alpha());
                    } else {
                        // v is flipped, and the fractional parts wrap the coordinates: u = 1.25
                        // samples at 0.25 * width. Math.min keeps the index inside the image.
                        double u = a * vertex[triangle + 6] + b * vertex[triangle + 14]
                                + c * vertex[triangle + 22];
                        double v = 1 - (a * vertex[triangle + 7] + b * vertex[triangle + 15]
                                + c * vertex[triangle + 23]);
                        int texelX = Math.min(pixels.width() - 1,
                                (int) ((u - Math.floor(u)) * pixels.width()));
                        int texelY = Math.min(pixels.height() - 1,
                                (int) ((v - Math.floor(v)) * pixels.height()));
                        int texel = (texelY * pixels.width() + texelX) * 4;
                        var rgba = pixels.rgba();
                        red = rgba[texel] & 255; green = rgba[texel + 1] & 255;
                        blue = rgba[texel + 2] & 255; alpha = rgba[texel + 3] & 255;
                    }
                    // Nearly transparent texels write neither color nor depth, so geometry behind
                    // them still shows.
                    if (alpha < 16) continue;
                    depth[pixel] = nearness;
                    int color = pixel * 4;
                    out[color] = (byte) Math.clamp((int) (red * lambert), 0, 255);
                    out[color + 1] = (byte) Math.clamp((int) (green * lambert), 0, 255);
                    out[color + 2] = (byte) Math.clamp((int) (blue * lambert), 0, 255);
                    // Alpha is stored unshaded; uncovered pixels stay all zero.
                    out[color + 3] = (byte) alpha;
                }
            }
        }
        return out;
    }

    private static double edgeFunction(
            double ax, double ay, double bx, double by, double px, double py) {
        // Its sign tells on which side of the line from a to b the point p lies.
        return (px - ax) * (by - ay) - (py - ay) * (bx - ax);
    }

    private ModelThumbnail() { }
}
