/*
 * Turns outdoor lighting objects into render data. emitter gives the world position of a lamp's
 * light, and capture adds upright sprite quads, plus hit boxes for light switches. Both read the
 * sprite index through id. Fixtures that span two levels are tied together through outdoorGroup
 * and findAdjacent, so an upper part's sprite bottom or quad is taken from the base on the level
 * below. plane is the shared placement rule, so emitters and quads agree on where a sprite stands
 * in the world.
 */
package com.melroro.pz3d;

import java.util.List;

import zombie.core.textures.Texture;
import zombie.iso.IsoDirections;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoLightSwitch;

/**
 * Recognizes the street lighting sprites of the game's {@code lighting_outdoor_01} sheet, places
 * their light emitters from the sprite pixels, and captures their sprite quads, with hit boxes for
 * light switches.
 *
 * <p>The numeric ids are the sprite indices within that sheet.
 */
final class StreetFixtures {

    private StreetFixtures() {}

    /**
     * World position of a lamp's light; spot is true only for ids 8 to 11.
     */
    static record Emitter(float x, float y, float z, boolean spot) {}

    /**
     * Looks up the light's pixel within the sprite by id. It returns null for any other id, and
     * when the square or a ready texture is missing. For an upper part whose base stands one level
     * down, the base's sprite bottom is used, so the height is measured from the same ground line
     * the base quad uses.
     */
    static Emitter emitter(IsoObject object) {
        int id = id(spriteName(object), "lighting_outdoor_01");
        final float x, y;
        final boolean spot;
        switch (id) {
            case 0 -> { x = 63; y = 17; spot = false; }
            case 1 -> { x = 63; y = 24; spot = false; }
            case 2 -> { x = 63; y = 31; spot = false; }
            case 3 -> { x = 65; y = 49; spot = false; }
            case 5 -> { x = 64; y = 70; spot = false; }
            case 8 -> { x = 108; y = 24; spot = true; }
            case 9 -> { x = 100; y = 66; spot = true; }
            case 10 -> { x = 23; y = 66; spot = true; }
            case 11 -> { x = 17; y = 24; spot = true; }
            default -> { return null; }
        }
        IsoGridSquare square = object.getSquare();
        Texture texture = texture(object);
        if (square == null || texture == null) return null;
        // Offset plus height gives the bottom edge of the trimmed image, in pixels of the
        // untrimmed frame.
        float spriteBottom = texture.getOffsetY() + texture.getHeight();
        int base = outdoorGroup(id);
        // Looks one level down for the base this id rests on; ids without a base skip the lookup.
        IsoObject below = base < 0 ? null : findAdjacent(object, -1, base, false);
        Texture belowTexture = below == null ? null : texture(below);
        if (belowTexture != null)
            spriteBottom = belowTexture.getOffsetY() + belowTexture.getHeight();
        // The level index is scaled by the same per-level height that capture adds for the part
        // one level up.
        return emitter(texture, square.x, square.y, square.z * 2.44949f, spriteBottom, x, y, spot);
    }

    /**
     * The light's x comes from the source pixel's distance to the trimmed left edge, and its z
     * from the pixel's height above spriteBottom, both times the texture's scale. For example,
     * with a 128-pixel-wide frame, spriteBottom 200 and sourceY 17, z is worldBaseZ + 183 ×
     * 0.0127577605 ≈ worldBaseZ + 2.33. y is the quad's plane, so the light sits on the sprite.
     */
    static Emitter emitter(Texture texture, float worldX, float worldY, float worldBaseZ,
                           float spriteBottom, float sourceX, float sourceY, boolean spot) {
        Ground.Quad body = plane(texture, worldX, worldY, worldBaseZ, spriteBottom);
        // Same scale as plane: a frame 256 pixels wide gets half the factor of a 128-pixel one.
        float scale = 0.0127577605f * (128f / texture.getWidthOrig());
        return new Emitter(body.x0() + (sourceX - texture.getOffsetX()) * scale, body.y0(),
            worldBaseZ + (spriteBottom - sourceY) * scale, spot);
    }

    /**
     * Parses names of the form prefix_n or prefix_on_n into n, so lit and unlit variants share an
     * id; any other shape gives -1. For example, lighting_outdoor_01_on_8 gives 8, and
     * lighting_outdoor_01_x gives -1.
     */
    static int id(String spriteName, String prefix) {
        if (spriteName == null) return -1;
        if (prefix == null)
            if (spriteName.startsWith("null_")) throw new NullPointerException();
            else return -1;
        int start = prefix.length();
        // The length test comes first so charAt never reads past the end of the name.
        if (spriteName.length() <= start || spriteName.charAt(start) != '_'
                || !spriteName.startsWith(prefix)) return -1;
        start++;
        if (spriteName.startsWith("on_", start)) start += 3;
        // Parses the tail in place without a substring; a non-numeric tail is caught and gives -1.
        try { return Integer.parseInt(spriteName, start, spriteName.length(), 10); }
        catch (NumberFormatException ignored) { return -1; }
    }

    /**
     * True for five sprite ids of the street decoration sheet; a name from any other sheet gives
     * -1 and so false.
     */
    static boolean decal(String spriteName) {
        int id = id(spriteName, "street_decoration_01");
        return id == 13 || id == 14 || id == 15
            || id == 29 || id == 30;
    }

    private static String spriteName(IsoObject object) {
        return object.getSprite() == null ? null : object.getSprite().getName();
    }

    /**
     * Uses the north-facing current frame. A texture that is not ready is treated as absent, so
     * callers skip the object instead of measuring it.
     */
    private static Texture texture(IsoObject object) {
        Texture texture = object.getSprite() == null ? null
            : object.getSprite().getTextureForCurrentFrame(IsoDirections.N);
        return texture == null || !texture.isReady() ? null : texture;
    }

    /** Sprite id of the lower part that a stacked fixture part stands on, or -1. */
    private static int outdoorGroup(int id) {
        // Ids 5 to 7 rest on 4; ids 8 to 15 and 18 to 23 rest on 16; every other id has no base.
        // && binds tighter than ||, so both ranges are tested before the conditional picks 16.
        return id >= 5 && id <= 7 ? 4 : id >= 8 && id <= 15 || id >= 18 && id <= 23 ? 16 : -1;
    }

    /**
     * Returns the first matching object, in the square's order, on the square dz levels away. With
     * target false the candidate's own id must equal id, and id 16 also accepts 17. With target
     * true the candidate's base must be id, and id 17 also accepts parts based on 16. Returns null
     * when the square, its cell or the adjacent square is missing.
     */
    private static IsoObject findAdjacent(IsoObject object, int dz, int id, boolean target) {
        IsoGridSquare square = object.getSquare();
        if (square == null || square.getCell() == null) return null;
        IsoGridSquare adjacent = square.getCell().getGridSquare(square.x, square.y, square.z + dz);
        if (adjacent == null) return null;
        for (int i = 0; i < adjacent.getObjects().size(); i++) {
            IsoObject candidate = (IsoObject) adjacent.getObjects().get(i);
            int candidateId = id(spriteName(candidate), "lighting_outdoor_01");
            if (target ? (outdoorGroup(candidateId) == id || id == 17 && outdoorGroup(candidateId) == 16)
                    : candidateId == id || id == 16 && candidateId == 17) return candidate;
        }
        return null;
    }

    /**
     * Returns false only for objects outside ids 0 to 23 of the lighting sheet. True means the
     * object was handled, even when nothing was added because its texture is not ready or its base
     * draws it.
     */
    static boolean capture(List<Ground.Quad> quads, List<WorldHit> hits, IsoObject object,
                           float worldX, float worldY, float worldBaseZ) {
        int id = id(spriteName(object), "lighting_outdoor_01");
        if (id < 0 || id > 23) return false;
        int base = outdoorGroup(id);
        // An upper part with its base directly below is drawn by that base, so it is not added
        // twice.
        if (base >= 0 && findAdjacent(object, -1, base, false) != null) return true;
        Texture texture = texture(object);
        if (texture == null) return true;
        float spriteBottom = texture.getOffsetY() + texture.getHeight();
        addPart(quads, hits, object, texture, worldX, worldY, worldBaseZ, spriteBottom);
        // Base ids 4, 16 and 17 also draw the matching upper part one level up. It is raised by
        // one level height but measured from the base's spriteBottom, so both parts share one
        // ground line.
        if (id == 4 || id == 16 || id == 17) {
            IsoObject above = findAdjacent(object, 1, id, true);
            Texture aboveTexture = above == null ? null : texture(above);
            if (aboveTexture != null)
                addPart(quads, hits, above, aboveTexture, worldX, worldY, worldBaseZ + 2.44949f,
                    spriteBottom);
        }
        return true;
    }

    /**
     * Builds an upright quad in the x-z plane at the square's middle y. The trimmed image is
     * placed by its offset from the centre of the untrimmed frame. For example, with widthOrig
     * 128, offsetX 40 and width 48, the left edge is worldX + 0.5 − 24 × 0.01276 ≈ worldX + 0.19,
     * and the quad is about 0.61 wide. Its bottom z rises above worldBaseZ by however far this
     * image ends above spriteBottom, so it is zero when they match.
     */
    static Ground.Quad plane(Texture texture, float worldX, float worldY, float worldBaseZ,
                             float spriteBottom) {
        float scale = 0.0127577605f * (128f / texture.getWidthOrig());
        float width = texture.getWidth() * scale;
        float left = worldX + 0.5f
            + (texture.getOffsetX() - texture.getWidthOrig() * .5f) * scale;
        float lower = worldY + 0.5f;
        float upper = worldBaseZ
            + (spriteBottom - texture.getOffsetY() - texture.getHeight()) * scale;
        return new Ground.Quad(left, lower, left + width, lower, upper, texture.getHeight() * scale,
            texture);
    }

    /**
     * Adds the quad. For light switches it also adds a hit box 0.04 thick around the quad's plane,
     * covering the quad's full width and height, with the quad itself as the hit's visual.
     */
    private static void addPart(List<Ground.Quad> quads, List<WorldHit> hits, IsoObject object,
                                Texture texture, float worldX, float worldY, float worldBaseZ,
                                float spriteBottom) {
        Ground.Quad quad = plane(texture, worldX, worldY, worldBaseZ, spriteBottom);
        quads.add(quad);
        if (object instanceof IsoLightSwitch)
            hits.add(new WorldHit(new Geometry.Box(quad.x0(), quad.y0() - .02f, quad.z(), quad.x1(),
                    quad.y0() + .02f, quad.z() + quad.height(), 0f, 0f, 0f, false, false), object, null,
                    true, worldX, worldY, worldBaseZ, false, null).visual(List.of(), List.of(quad)));
    }
}
