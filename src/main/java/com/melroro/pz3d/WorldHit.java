/*
 * Describes a pickable object: its bounds, the object, and optional texture, wall faces, quads,
 * model placement, highlight and collision box. Each wither returns a copy with one field
 * replaced. pick finds the nearest visible surface along a ray, in this order: the animated model
 * pose, a masked box for plain objects, or the nearest face or quad. ray first skips smashed
 * unbarricaded windows and metal wire, then uses pick or the box test. Both return a distance or
 * positive infinity.
 */
package com.melroro.pz3d;

import java.util.List;

import zombie.core.textures.Texture;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoLightSwitch;
import zombie.iso.objects.IsoWindow;

/** A picked object's bounds together with the visual data used for exact ray tests. */
record WorldHit(Geometry.Box box, IsoObject object, Texture texture, boolean north,
        float x, float y, float z, boolean cutout, String material,
        List<Ground.Face> faces, List<Ground.Quad> quads, ModelAsset.Placement model,
        ObjectHighlight.Visual highlight, Geometry.Box collision) {
    /**
     * Leaves faces and quads empty and model, highlight and collision null.
     */
    WorldHit(Geometry.Box box, IsoObject object, Texture texture, boolean north,
            float x, float y, float z, boolean cutout, String material) {
        this(box, object, texture, north, x, y, z, cutout, material, List.of(), List.of(), null, null);
    }

    WorldHit(Geometry.Box box, IsoObject object, Texture texture, boolean north,
            float x, float y, float z, boolean cutout, String material,
            List<Ground.Face> faces, List<Ground.Quad> quads,
            ModelAsset.Placement model, ObjectHighlight.Visual highlight) {
        this(box, object, texture, north, x, y, z, cutout, material, faces, quads, model, highlight, null);
    }

    /**
     * Copies the given lists so later changes to them do not reach the hit.
     */
    WorldHit visual(List<Ground.Face> visualFaces, List<Ground.Quad> visualQuads) {
        return new WorldHit(box, object, texture, north, x, y, z, cutout, material,
                List.copyOf(visualFaces), List.copyOf(visualQuads), model, highlight, collision);
    }

    WorldHit model(ModelAsset.Placement placement) {
        return new WorldHit(box, object, texture, north, x, y, z, cutout, material,
                faces, quads, placement, highlight, collision);
    }

    WorldHit box(Geometry.Box exactBox) {
        return new WorldHit(exactBox, object, texture, north, x, y, z, cutout, material,
                faces, quads, model, highlight, collision);
    }

    WorldHit highlight(ObjectHighlight.Visual visual) {
        return new WorldHit(box, object, texture, north, x, y, z, cutout, material,
                faces, quads, model, visual, collision);
    }

    WorldHit collision(Geometry.Box playerBox) {
        return new WorldHit(box, object, texture, north, x, y, z, cutout, material,
                faces, quads, model, highlight, playerBox);
    }

    /** Returns the distance to the nearest opaque visual hit, or infinity if there is none. */
    float pick(float rayX, float rayY, float rayZ, float dirX, float dirY, float dirZ,
            float maxDistance) {
        if (model != null) {
            // The current pose comes from the system clock; when it is the placement itself, the
            // stored box serves as bounds, otherwise the animated bounds are used.
            var pose = OpeningAnimations.pose(model, System.nanoTime());
            var bounds = pose == model ? box : OpeningAnimations.bounds(pose);
            // Missing the bounds rules out a hit before the finer switch test runs.
            if (!Float.isFinite(bounds.ray(rayX, rayY, rayZ, dirX, dirY, dirZ, maxDistance))) {
                return Float.POSITIVE_INFINITY;
            }
            return MountedSwitch.pick(pose, rayX, rayY, rayZ, dirX, dirY, dirZ, maxDistance,
                    object instanceof IsoLightSwitch);
        }
        if (faces.isEmpty() && quads.isEmpty()) {
            var distance = box.ray(rayX, rayY, rayZ, dirX, dirY, dirZ, maxDistance);
            // Without faces or quads, only a cutout with a texture needs its mask sampled at the
            // hit point.
            if (!Float.isFinite(distance) || !cutout || texture == null) {
                return distance;
            }
            // North walls measure along x and others along y, e.g. a north wall at x = 10 hit at x
            // = 10.25 gives 0.25.
            var originU = north ? rayX + dirX * distance - x : rayY + dirY * distance - y;
            return covered(texture, north, originU, rayZ + dirZ * distance - z, null)
                    ? distance : Float.POSITIVE_INFINITY;
        }

        var best = Float.POSITIVE_INFINITY;
        for (var index = 0; index < faces.size(); index++) {
            best = Math.min(best,
                    pickFace(faces.get(index), rayX, rayY, rayZ, dirX, dirY, dirZ, maxDistance));
        }
        for (var index = 0; index < quads.size(); index++) {
            var quad = quads.get(index);
            var ex = quad.x1() - quad.x0();
            var ey = quad.y1() - quad.y0();
            // Each quad is a vertical rectangle over the segment (x0, y0) to (x1, y1), rising
            // height from z; a near-zero XY cross product means the ray runs parallel to it.
            var denominator = dirX * ey - dirY * ex;
            if (Math.abs(denominator) < 1.0e-7f) {
                continue;
            }
            // Ray from (1, -1, 1.5) heading (0, 1, 0) against a quad from (0, 0) to (2, 0), z 0,
            // height 3: denominator -2, distance 1, across 0.5, up 0.5.
            var distance = ((quad.x0() - rayX) * ey - (quad.y0() - rayY) * ex) / denominator;
            var across = ((rayX + dirX * distance - quad.x0()) * ex
                    + (rayY + dirY * distance - quad.y0()) * ey) / (ex * ex + ey * ey);
            var up = (rayZ + dirZ * distance - quad.z()) / quad.height();
            if (distance < 0.0f || distance > maxDistance || across < 0.0f || across > 1.0f
                    || up < 0.0f || up > 1.0f) {
                continue;
            }
            var skin = quad.texture();
            // Samples the texel at offset plus fraction times (size - 1) plus half a pixel; up is
            // flipped, so the top of the quad reads row 0.
            if (WallSurface.opaque(skin,
                    skin.getOffsetX() + across * (skin.getWidth() - 1) + .5f,
                    skin.getOffsetY() + (1 - up) * (skin.getHeight() - 1) + .5f)) {
                best = Math.min(best, distance);
            }
        }
        return best;
    }

    /** Intersects one planar wall face in its native orientation and rectangular world extent. */
    static float pickFace(Ground.Face face, float rayX, float rayY, float rayZ,
            float dirX, float dirY, float dirZ, float maxDistance) {
        // A face is an axis-aligned plane at y (north) or x plus offset; a nonzero side makes it
        // one-sided, e.g. side 1 accepts only rays moving in the negative axial direction.
        var axialDirection = face.north() ? dirY : dirX;
        if (Math.abs(axialDirection) < 1.0e-7f
                || face.side() != 0 && axialDirection * face.side() >= 0.0f) {
            return Float.POSITIVE_INFINITY;
        }
        var planeAxis = face.north() ? face.y() : face.x();
        var rayAxis = face.north() ? rayY : rayX;
        var distance = (planeAxis + face.offset() - rayAxis) / axialDirection;
        var alongX = face.north() ? rayX + dirX * distance - face.x() : rayY + dirY * distance - face.y();
        // u maps the along-wall position into [u0, u1], and v the height above z into [lo, hi];
        // outside either range is a miss.
        var u = (alongX - face.u0()) / (face.u1() - face.u0());
        var v = (rayZ + dirZ * distance - face.z() - face.lo()) / (face.hi() - face.lo());
        if (distance < 0.0f || distance > maxDistance || u < 0.0f || u > 1.0f || v < 0.0f || v > 1.0f) {
            return Float.POSITIVE_INFINITY;
        }
        // A face without its own surface mapping uses the texture's native wall mapping.
        var surface = face.surface() == null
                ? WallSurface.nativeFace(face.texture(), face.north(), false) : face.surface();
        return WallSurface.opaque(face.texture(), surface.px(u), surface.py(u, v))
                ? distance : Float.POSITIVE_INFINITY;
    }

    /** Ray test that ignores smashed unbarricaded windows and wire mesh, and respects cutout masks. */
    float ray(float rayX, float rayY, float rayZ, float dirX, float dirY, float dirZ, float maxDistance) {
        // The window check comes first, so it applies even to model hits.
        if (object instanceof IsoWindow window && window.isSmashed() && !window.isBarricaded()) {
            return Float.POSITIVE_INFINITY;
        }
        if (model != null) {
            return pick(rayX, rayY, rayZ, dirX, dirY, dirZ, maxDistance);
        }
        if ("MetalWire".equals(material)) {
            return Float.POSITIVE_INFINITY;
        }
        // Only cutouts with faces take the exact face test; a cutout with quads only falls through
        // to the masked box test.
        if (cutout && !faces.isEmpty()) {
            return pick(rayX, rayY, rayZ, dirX, dirY, dirZ, maxDistance);
        }
        var distance = box.ray(rayX, rayY, rayZ, dirX, dirY, dirZ, maxDistance);
        if (!Float.isFinite(distance) || !cutout) {
            return distance;
        }
        var u = north ? rayX + dirX * distance - x : rayY + dirY * distance - y;
        var v = rayZ + dirZ * distance - z;
        return covered(texture, north, u, v, material) ? distance : Float.POSITIVE_INFINITY;
    }

    /** Samples the texture's mask at the wall point; a texture without a mask counts as covered. */
    static boolean covered(Texture texture, boolean north, float fromCorner, float fromFloor,
            String material) {
        // Metal wire never covers; a missing texture or mask always covers.
        if ("MetalWire".equals(material)) {
            return false;
        }
        if (texture == null || texture.getMask() == null) {
            return true;
        }
        // Ground.wallPixel gives a position in the untrimmed texture; subtracting the offsets maps
        // it into the stored pixels, and points outside them count as not covered.
        var pixel = Ground.wallPixel(texture.getWidthOrig(), texture.getHeightOrig(),
                north, fromCorner, fromFloor);
        var px = (int) Math.floor(pixel[0] - texture.getOffsetX());
        var py = (int) Math.floor(pixel[1] - texture.getOffsetY());
        return px >= 0 && py >= 0 && px < texture.getWidth() && py < texture.getHeight()
                && texture.getMask().get(px, py);
    }
}
