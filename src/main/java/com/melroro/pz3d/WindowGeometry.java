/*
 * Adds simple geometry for a native window. Smashed or unsupported styles become one flat face
 * with the fallback texture; the others become a frame of coloured boxes plus one glass face. The
 * style index, read from the sprite name, picks the colour and bar layout, and addBox lays each
 * bar along x for north windows and along y otherwise.
 */
package com.melroro.pz3d;

import java.util.List;

import zombie.core.textures.Texture;
import zombie.iso.objects.IsoWindow;
import zombie.iso.sprite.IsoSprite;

final class WindowGeometry {
  static void add(List<Geometry.Box> boxes, List<Ground.Face> faces, IsoWindow w, Texture fallback,
      float x, float y, float z, boolean north) {
    // Without a fallback texture nothing is added.
    if (fallback == null)
      return;
    var sprite = w.getSprite();
    var style = StreetFixtures.id(sprite == null ? null : sprite.getName(), "fixtures_windows_01");
    // Styles below 0, from 40 to 55, and from 64 up fall back to the flat face.
    if (w.isSmashed() || style < 0 || style >= 40 && style < 56 || style >= 64) {
      faces.add(new Ground.Face(x, y, z, north, 0, fallback,
        3, 1));
      return;
    }
    // Opening bounds are in window-local units; radius is the bar thickness and half is each bar's
    // half-depth.
    var opening = new Opening(.095F, .905F, .845F, 2.055F);
    var radius = .027F;
    var half = .092F;
    // Styles 8–15 and 24–31 use the first colour triple, 32–39 the second, and all others the
    // third.
    var material = style >= 8 && style < 16 || style >= 24 && style < 32 ? new float[] {.88F, .875F, .84F}
      : style >= 32 && style < 40 ? new float[] {.22F, .24F, .235F} : new float[] {.31F, .21F, .12F};
    addBox(boxes, x, y, z, north, opening.left, opening.left + radius, opening.bottom, opening.top, half, material);
    addBox(boxes, x, y, z, north, opening.right - radius, opening.right, opening.bottom, opening.top, half, material);
    addBox(boxes, x, y, z, north, opening.left, opening.right, opening.bottom, opening.bottom + radius, half, material);
    addBox(boxes, x, y, z, north, opening.left, opening.right, opening.top - radius, opening.top, half, material);
    // With these bounds middle is 1.45, halfway between 0.845 and 2.055.
    var middle = (opening.bottom + opening.top) * .5F;
    // Styles 56–63 get one central vertical bar; lower styles get a middle rail instead.
    if (style >= 56)
      addBox(boxes, x, y, z, north, (opening.left + opening.right) * .5F - radius * .5F,
        (opening.left + opening.right) * .5F + radius * .5F, opening.bottom, opening.top, half, material);
    else {
      addBox(boxes, x, y, z, north, opening.left, opening.right, middle - radius * .5F, middle + radius * .5F, half,
        material);
      // Below 24 a thinner mullion is added, starting at the middle rail when the window is open;
      // styles 8–23 also get a rail halfway between middle and top.
      if (style < 24) {
        var mullion = (opening.left + opening.right) * .5F;
        addBox(boxes, x, y, z, north, mullion - radius * .35F, mullion + radius * .35F,
          w.IsOpen() ? middle : opening.bottom, opening.top, half * .8F, material);
        if (style >= 8) {
          var upper = (middle + opening.top) * .5F;
          addBox(boxes, x, y, z, north, opening.left, opening.right, upper - radius * .3F, upper + radius * .3F,
            half * .8F, material);
        }
      }
    }
    // The glass face is inset by the bar thickness and, for an open window, covers only the upper
    // half.
    faces.add(new Ground.Face(x, y, z, north, 0, fallback, 0x22, 1, null, 0,
      opening.left + radius, opening.right - radius, w.IsOpen() ? middle : opening.bottom + radius,
      opening.top - radius));
  }
  /**
   * Left and right run along the wall, depth extends to both sides of it, and bottom and top are
   * offsets from z.
   */
  private static void addBox(List<Geometry.Box> boxes, float x, float y, float z, boolean north,
      float left, float right, float bottom, float top, float depth, float[] rgb) {
    boxes.add(north
      ? new Geometry.Box(x + left, y - depth, z + bottom, x + right, y + depth, z + top, rgb[0],
        rgb[1], rgb[2], false, false)
      : new Geometry.Box(x - depth, y + left, z + bottom, x + depth, y + right, z + top, rgb[0],
        rgb[1], rgb[2], false, false));
  }
  private WindowGeometry() {
  }
  record Opening(float left, float right, float bottom, float top) {
  }
}
