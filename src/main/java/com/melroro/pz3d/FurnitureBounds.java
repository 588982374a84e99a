/*
 * Estimates world-axis bounding boxes for furniture sprites. `measure` tries native depth geometry
 * from `TileGeometryManager` first. Failing that, it fits bounds to the opaque extent of the
 * sprite's texture, and failing both it uses a fixed box. Native lookups are cached per sheet name
 * and texture crops per texture, and `clear` empties both caches. Each result is a `Measurement`
 * that records which of the three sources produced it.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import zombie.core.textures.Texture;
import zombie.iso.sprite.IsoSprite;
import zombie.tileDepth.TileGeometryFile;
import zombie.tileDepth.TileGeometryManager;

final class FurnitureBounds {
  /**
   * Divisor in fit that turns the solved pixel rise into the height of the box.
   */
  static final float PIXELS_UP = 78.38366f;
  /**
   * An empty Optional marks a sheet already found to have no geometry, so the manager is not asked
   * again for it.
   */
  private final Map<String, Optional<FurnitureGeometry.Native>> nativeShapeCache = new HashMap<>();
  /**
   * Weak keys let an entry go once its Texture is unreachable elsewhere; the cache spares crop a
   * full texel scan per call.
   */
  private final Map<Texture, Crop> cropCache = new WeakHashMap<>();

  /** Captures a thin crop excluding empty source texels. */
  record Crop(int x0, int y0, int x1, int y1, float maxX, float maxY, float minX, float minY) {}

  /** World-axis location and extent. */
  record Bounds(float x0, float y0, float z0, float x1, float y1, float z1) {
    Bounds move(float x, float y, float z) {
      return new Bounds(x0 + x, y0 + y, z0 + z, x1 + x, y1 + y, z1 + z);
    }

    Bounds union(Bounds other) {
      return new Bounds(
          Math.min(x0, other.x0), Math.min(y0, other.y0), Math.min(z0, other.z0),
          Math.max(x1, other.x1), Math.max(y1, other.y1), Math.max(z1, other.z1));
    }

    Geometry.Box box(boolean top, boolean table) {
      return new Geometry.Box(x0, y0, z0, x1, y1, z1, .53f, .49f, .42f, top, table);
    }

    /**
     * A NaN or infinite coordinate makes the sum non-finite; each extent must exceed 0.01 and stay
     * under 16, 16 and 12 on x, y and z.
     */
    boolean valid() {
      float sum = x0 + y0 + z0 + x1 + y1 + z1;
      return Float.isFinite(sum) && x1 - x0 > .01f && y1 - y0 > .01f && z1 - z0 > .01f
          && x1 - x0 < 16f && y1 - y0 < 16f && z1 - z0 < 12f;
    }
  }

  /**
   * Scans every texel once, tracking the opaque bounding rectangle and the extremes of y + x/2 and
   * y − x/2.
   */
  Crop crop(Texture texture) {
    Crop cached = cropCache.get(texture);
    if (cached != null) return cached;
    int left = texture.getWidth(), top = texture.getHeight(), right = 0, bottom = 0;
    // A projected DTT silhouette's largest u+v / u−v bounds are corners, not
    // necessarily pixel-block corners, so texels contribute all four corners.
    float footMax = -Float.MAX_VALUE, eyeMax = -Float.MAX_VALUE;
    float footMin = Float.MAX_VALUE, eyeMin = Float.MAX_VALUE;
    for (int y = 0; y < texture.getHeight(); y++) {
      for (int x = 0; x < texture.getWidth(); x++) {
        if (SurfacePixels.opaque(texture, x, y)) {
          left = Math.min(left, x);
          top = Math.min(top, y);
          right = Math.max(right, x + 1);
          bottom = Math.max(bottom, y + 1);
          // Each sum uses the texel corner that maximises or minimises it; a lone opaque texel at
          // (4,2) gives left 4, top 2, right 5, bottom 3, footMax 5.5, eyeMax 1, footMin 4 and
          // eyeMin −0.5.
          footMax = Math.max(footMax, y + 1 + (x + 1) * .5f);
          eyeMax = Math.max(eyeMax, y + 1 - x * .5f);
          footMin = Math.min(footMin, y + x * .5f);
          eyeMin = Math.min(eyeMin, y - (x + 1) * .5f);
        }
      }
    }
    // Right starts at 0 and left at the width, so this holds only when no texel was opaque.
    if (right <= left || bottom <= top) {
      left = 0;
      top = 0;
      right = texture.getWidth();
      bottom = texture.getHeight();
      // No opaque texel means the whole surface is the only extent.
      footMax = bottom + right * .5f;
      eyeMax = bottom;
      footMin = 0;
      eyeMin = -right * .5f;
    }
    // Positional: maxX takes footMax, maxY eyeMax, minX footMin and minY eyeMin.
    Crop crop = new Crop(left, top, right, bottom, footMax, eyeMax, footMin, eyeMin);
    cropCache.put(texture, crop);
    return crop;
  }

  /** Native volumes are authoritative; fallbacks recover from the DTT silhouette. */
  Measurement measure(IsoSprite sprite, Texture texture, float zoom, float originX,
      float originY, boolean flat) {
    FurnitureGeometry.Native natural = nativeShape(sprite);
    if (natural != null) return new Measurement(natural.bounds(), "native-depth", natural.boxes());
    if (texture != null) {
      Bounds measured = fit(crop(texture),
          texture.getOffsetX() - originX, texture.getOffsetY() - originY, zoom);
      if (measured.valid()) return new Measurement(measured, "silhouette-estimate");
    }
    // Neither source gave a valid box, so this uses a fixed box inset 0.08 from a one-tile
    // footprint, 0.8 high when flat and 1.2 otherwise.
    return new Measurement(new Bounds(.08f, .08f, 0, .92f, .92f, flat ? .8f : 1.2f), "metadata-fallback");
  }

  /** Solves each fixed-height anchored silhouette edge for its minimum local height. */
  static Bounds fit(Crop crop, float offsetX, float offsetY, float zoom) {
    // Pixel sums are divided by 64·zoom; with zoom 1, zero offsets, crop x0 0, x1 128, maxX 128
    // and maxY 64, this gives footprintMax 2, footprintDepth 1, x0 1 and y0 0.
    float footprintMax = (crop.maxX + offsetY + offsetX * .5f) / (64f * zoom);
    float footprintDepth = (crop.maxY + offsetY - offsetX * .5f) / (64f * zoom);
    float x0 = footprintDepth + (((float) crop.x0 + offsetX) / (64f * zoom));
    float y0 = footprintMax - ((((float) crop.x1 + offsetX) / (64f * zoom)));
    // Rejects a near edge below −0.25, or a footprint where one side exceeds four times the other.
    if (x0 < -.25f || y0 < -.25f || footprintMax - x0 > 4f * (footprintDepth - y0)
        || footprintDepth - y0 > 4f * (footprintMax - x0)) {
      float negativeX = Math.max(0, Math.min(.8f, x0));
      float negativeY = Math.max(0, Math.min(.8f, y0));
      // Impossible origin residues are rejected, but a positive edge belongs to
      // real furniture; do not clamp it to a 0.8-tile synthetic box.
      footprintMax = Math.max(1, footprintMax);
      footprintDepth = Math.max(1, footprintDepth);
      // The far edges are at least 1 by now; the near edges are recomputed from them and clamped
      // to between 0 and the first estimate capped at 0.8.
      x0 = Math.max(0, Math.min(negativeX, footprintDepth + (((float) crop.x0 + offsetX) / (64f * zoom))));
      y0 = Math.max(0, Math.min(negativeY, footprintMax - (((float) crop.x1 + offsetX) / (64f * zoom))));
    }
    // Continuing the example with minX 40 and minY −70: max(64−40, 0+70) = 70 pixels, over 78.38
    // gives about 0.89; at least 0.06 is kept.
    float height = Math.max(64f * x0 - (crop.minX + offsetY + offsetX * .5f) / zoom,
        64f * y0 - (crop.minY + offsetY - offsetX * .5f) / zoom) / PIXELS_UP;
    return new Bounds(x0, y0, 0, footprintMax, footprintDepth, Math.max(.06f, height));
  }

  /** Recovers cached PZ 3D depth geometry, or null for a sprite without one. */
  FurnitureGeometry.Native nativeShape(IsoSprite sprite) {
    if (sprite == null) return null;
    // The depth texture's name takes precedence as the cache key.
    String sheet = sprite.depthTexture == null ? sprite.getName() : sprite.depthTexture.getName();
    if (sheet == null) return null;
    Optional<FurnitureGeometry.Native> cached = nativeShapeCache.get(sheet);
    if (cached != null) return cached.orElse(null);
    TileGeometryManager manager = TileGeometryManager.getInstance();
    ArrayList<String> mods = manager.getModIDs();
    // Returns without caching, so a later call retries once mods are registered.
    if (mods.isEmpty()) return null;
    FurnitureGeometry.Native shape = null;
    int separator = sheet.lastIndexOf('_');
    try {
      // A sheet such as "foo_19" splits into base "foo", angle 3 and remaining 2; a name with no
      // numeric suffix throws and leaves shape null.
      int property = Integer.parseInt(sheet.substring(separator + 1));
      String base = sheet.substring(0, separator);
      int angle = property % 8, remaining = property / 8;
      // Mods are tried last to first, and the first with a non-empty geometry list wins.
      for (int i = mods.size() - 1; i >= 0; i--) {
        List<TileGeometryFile.Geometry> geometry = manager.getGeometry(mods.get(i), base, angle, remaining);
        if (geometry != null && !geometry.isEmpty()) {
          shape = FurnitureGeometry.capture(geometry);
          break;
        }
      }
    } catch (NumberFormatException ignored) {
    } catch (IndexOutOfBoundsException ignored) {
    }
    nativeShapeCache.put(sheet, Optional.ofNullable(shape));
    return shape;
  }

  /** World-axis bounds of the captured native geometry, or null. */
  static Bounds fromNative(List<TileGeometryFile.Geometry> parts) {
    FurnitureGeometry.Native captured = FurnitureGeometry.capture(parts);
    return captured == null ? null : captured.bounds();
  }

  void clear() {
    nativeShapeCache.clear();
    cropCache.clear();
  }

  /** Fitted bounds plus the provenance of the measurement. */
  record Measurement(Bounds bounds, String source, List<FurnitureGeometry.Box> geometry) {
    Measurement {
      // Gives an immutable copy, so later changes to the caller's list do not reach the record.
      geometry = List.copyOf(geometry);
    }

    Measurement(Bounds bounds, String source) {
      this(bounds, source, List.of());
    }
  }
}
