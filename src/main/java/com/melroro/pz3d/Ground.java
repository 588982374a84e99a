/*
 * Turns floor tiles, wall faces and prop quads into flat float arrays of ten floats per vertex:
 * position shifted by dx, dy, dz, atlas UV, the sprite's atlas rectangle (xStart, yStart, xEnd,
 * yEnd) and a per-vertex kind flag. Texture values are first captured once into an identity-keyed
 * Material map, and every builder then looks textures up there. Items whose Key (texture id,
 * layer, kind, owner, tint) is equal land in one Batch. Tiles take their UVs from diamond(), faces
 * from wallUv() and props from the full atlas rectangle. texture() and attachments() turn
 * IsoObjects into Tiles, and withProps() appends prop and foliage batches to batches already
 * built.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zombie.core.textures.Texture;
import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteInstance;

/**
 * Builds vertex batches for floor tiles, wall faces and props, grouped by
 * atlas texture and layer.
 */
final class Ground {
    /**
     * Colour carried in Key and Batch, so faces with different tints never share a batch; WHITE is
     * the default wherever none is given.
     */
    record Tint(float r, float g, float b) {
        static final Tint WHITE = new Tint(1, 1, 1);
    }

    /**
     * A floor diamond at tile origin x, y and height z. A non-null coverage holds tile-local x, y
     * pairs, one pair per output vertex; null means the whole tile as UNIT_QUAD_UV. A null texture
     * gives a blank tile.
     */
    record Tile(float x, float y, float z, Texture texture, boolean overlay, int layer, boolean lawn, boolean inset, float[] coverage) {
        Tile(float x, float y, float z, Texture texture, boolean overlay, int layer, boolean lawn, boolean inset) {
            this(x, y, z, texture, overlay, layer, lawn, inset, null);
        }

        Tile(float x, float y, float z, Texture texture, boolean overlay, int layer, boolean lawn) {
            // Unless stated, base floors (overlay false) are inset and overlays are not.
            this(x, y, z, texture, overlay, layer, lawn, !overlay);
        }

        Tile(float x, float y, float z, Texture texture, boolean overlay, int layer) {
            this(x, y, z, texture, overlay, layer, false);
        }

        Tile(float x, float y, float z, Texture texture, boolean overlay) {
            // The default layer is 1 for overlays and 0 for base floors.
            this(x, y, z, texture, overlay, overlay ? 1 : 0);
        }
    }

    /**
     * An upright prop rectangle from (x0, y0) to (x1, y1) standing at z and rising by height.
     * vegetation picks batch kind 6 over 5. A non-null foliage also yields a Foliage mesh in
     * withProps. owner is part of the batch key.
     */
    record Quad(float x0, float y0, float x1, float y1, float z, float height, Texture texture, int layer, boolean vegetation, Foliage.Profile foliage, FixtureShadow.Owner owner) {
        Quad(float x0, float y0, float x1, float y1, float z, float height, Texture texture, int layer, boolean vegetation, Foliage.Profile foliage) {
            this(x0, y0, x1, y1, z, height, texture, layer, vegetation, foliage, null);
        }

        /**
         * Returns a copy with only the owner replaced.
         */
        Quad owned(FixtureShadow.Owner owner) {
            return new Quad(x0, y0, x1, y1, z, height, texture, layer, vegetation, foliage, owner);
        }

        Quad(float x0, float y0, float x1, float y1, float z, float height, Texture texture, int layer, boolean vegetation) {
            this(x0, y0, x1, y1, z, height, texture, layer, vegetation, null);
        }

        Quad(float x0, float y0, float x1, float y1, float z, float height, Texture texture, int layer) {
            this(x0, y0, x1, y1, z, height, texture, layer, false);
        }

        Quad(float x0, float y0, float x1, float y1, float z, float height, Texture texture) {
            this(x0, y0, x1, y1, z, height, texture, 0);
        }
    }

    /**
     * The texture values used by batching, captured once per texture.
     */
    record Material(Object getTextureId, float getWidthOrig, float getHeightOrig,
                    float getOffsetX, float getOffsetY, float getWidth, float getHeight,
                    float getXStart, float getYStart, float getXEnd, float getYEnd) {
        /**
         * Reads each Texture getter once; the record's accessors carry the same names as those
         * getters.
         */
        static Material capture(Texture texture) {
            return new Material(texture.getTextureId(), texture.getWidthOrig(),
                    texture.getHeightOrig(), texture.getOffsetX(), texture.getOffsetY(),
                    texture.getWidth(), texture.getHeight(), texture.getXStart(),
                    texture.getYStart(), texture.getXEnd(), texture.getYEnd());
        }
    }

    /**
     * Record equality decides grouping: two items share a batch only when all five components
     * match. atlas is a texture id, so distinct Texture objects with the same id merge, and the
     * batch keeps the first item's texture.
     */
    private record Key(Object atlas, int layer, int kind, FixtureShadow.Owner owner, Tint tint) {
        Key(Object atlas, int layer, int kind) {
            this(atlas, layer, kind, null, Tint.WHITE);
        }

        Key(Object atlas, int layer, int kind, FixtureShadow.Owner owner) {
            this(atlas, layer, kind, owner, Tint.WHITE);
        }
    }

    /**
     * A vertical face along a tile edge.
     *
     * {@code north} selects the edge direction; {@code offset} places the face
     * across the tile. A positive {@code depth} adds edge geometry to the face.
     */
    record Face(float x, float y, float z, boolean north, float offset, Texture texture, int kind, int layer, WallSurface surface, int side, float u0, float u1, float lo, float hi, float depth, Geometry.Boundary boundary, Tint tint, boolean exactBounds) {
        /**
         * exactBounds defaults to false, so a u0 of 0 or a u1 of 1 is widened in batches().
         */
        Face(float x, float y, float z, boolean north, float offset, Texture texture, int kind, int layer, WallSurface surface, int side, float u0, float u1, float lo, float hi, float depth, Geometry.Boundary boundary, Tint tint) {
            this(x, y, z, north, offset, texture, kind, layer, surface, side, u0, u1, lo, hi, depth, boundary, tint, false);
        }

        /**
         * Copy with exactBounds set, which turns off that widening.
         */
        Face exact() {
            return new Face(x, y, z, north, offset, texture, kind, layer, surface, side, u0, u1, lo, hi, depth, boundary, tint, true);
        }

        Face(float x, float y, float z, boolean north, float offset, Texture texture, int kind, int layer, WallSurface surface, int side, float u0, float u1, float lo, float hi, float depth, Geometry.Boundary boundary) {
            this(x, y, z, north, offset, texture, kind, layer, surface, side, u0, u1, lo, hi, depth, boundary, Tint.WHITE);
        }

        Face tint(Tint tint) {
            return new Face(x, y, z, north, offset, texture, kind, layer, surface, side, u0, u1, lo, hi, depth, boundary, tint, exactBounds);
        }

        Face(float x, float y, float z, boolean north, float offset, Texture texture, int kind, int layer, WallSurface surface, int side, float u0, float u1, float lo, float hi, float depth) {
            this(x, y, z, north, offset, texture, kind, layer, surface, side, u0, u1, lo, hi, depth, null);
        }

        Face boundary(Geometry.Boundary boundary) {
            return new Face(x, y, z, north, offset, texture, kind, layer, surface, side, u0, u1, lo, hi, depth, boundary, tint, exactBounds);
        }

        Face(float x, float y, float z, boolean north, float offset, Texture texture, int kind, int layer, WallSurface surface, int side, float u0, float u1, float lo, float hi) {
            this(x, y, z, north, offset, texture, kind, layer, surface, side, u0, u1, lo, hi, 0);
        }

        /**
         * Full width (u 0 to 1), full height (lo 0 to hi 2.44949), no surface, side 0 and, through
         * the 15-argument constructor, depth 0: no flipped winding and no edge geometry.
         */
        Face(float x, float y, float z, boolean north, float offset, Texture texture, int kind, int layer) {
            this(x, y, z, north, offset, texture, kind, layer, null, 0, 0, 1, 0, 2.44949f);
        }
    }

    /**
     * vertices holds ten floats per vertex. kind is 0 or 1 for tiles, 5 or 6 for props, 7 for
     * foliage, and a face's kind modulo 10.
     */
    record Batch(Texture texture, float[] vertices, int layer, int kind, Tint tint) {
        Batch(Texture texture, float[] vertices, int layer, int kind) {
            this(texture, vertices, layer, kind, Tint.WHITE);
        }
    }

    /** Captures the material of every texture used, keyed by texture identity. */
    static Map<Texture, Material> materials(List<Tile> tiles, List<Face> faces, List<Quad> quads) {
        // Identity keys mean equal but distinct Texture objects are captured separately.
        // computeIfAbsent captures each texture only once. Only tile textures are null-checked.
        var materials = new IdentityHashMap<Texture, Material>();
        for (var tile : tiles) {
            if (tile.texture() != null) materials.computeIfAbsent(tile.texture(), Material::capture);
        }
        for (var face : faces) materials.computeIfAbsent(face.texture(), Material::capture);
        for (var quad : quads) materials.computeIfAbsent(quad.texture(), Material::capture);
        return Collections.unmodifiableMap(materials);
    }

    /** Whether the sprite is one of the cemetery grave tiles. */
    static boolean grave(IsoSprite sprite) {
        if (sprite == null || sprite.getName() == null) return false;
        var name = sprite.getName();
        var prefix = "location_community_cemetary_01_";
        if (!name.startsWith(prefix)) return false;
        try {
            // The whole suffix must parse as an int. Suffix "33" gives true, "36" false, and a
            // non-numeric suffix lands in the catch and gives false.
            var frame = Integer.parseInt(name.substring(prefix.length()));
            return frame >= 32 && frame <= 35 || frame >= 40 && frame <= 43;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /** Whether the sprite is flagged as a grass floor. */
    static boolean lawn(IsoSprite sprite) {
        return sprite != null
                && sprite.getProperties() != null
                && sprite.getProperties().has("grassFloor");
    }

    static Texture texture(IsoObject object) {
        IsoSprite sprite = object.getSprite();
        var texture = sprite == null ? null : sprite.getTextureForCurrentFrame(object.getDir(), object);
        // null covers no sprite, no frame texture and a texture not yet ready, so callers can
        // treat null as "skip".
        return texture == null || !texture.isReady() ? null : texture;
    }

    /**
     * Appends one overlay Tile per usable attached animation sprite, then one for the overlay
     * sprite, each on the next layer, and returns the next unused layer. Starting at layer 3 with
     * two usable animation sprites and a usable overlay gives tiles on layers 3, 4 and 5 and
     * returns 6.
     */
    static int attachments(List<Tile> tiles, IsoObject object, float x, float y, float z, int layer) {
        var anim = object.getAttachedAnimSprite();
        IsoSprite overlay = object.getOverlaySprite();
        // With nothing attached, the layer comes back untouched.
        if ((anim == null || anim.isEmpty()) && overlay == null) return layer;
        // Identity set, so a sprite listed twice, or an overlay already among the animation
        // sprites, is drawn once.
        Set<IsoSprite> seen = Collections.newSetFromMap(new IdentityHashMap<IsoSprite, Boolean>());
        if (anim != null) {
            for (IsoSpriteInstance instance : anim) {
                IsoSprite sprite = instance.parentSprite;
                if (sprite == null || NativeVisualLayers.fireAnimation(sprite)) continue;
                if (Vegetation.uprightName(sprite.getName())) continue;
                if (!seen.add(sprite)) continue;
                // Where RoadSurface owns this position, native road sprites are left out.
                if (RoadSurface.owns(x, y, z) && RoadSurface.nativeRoadName(sprite.getName()))
                    continue;
                var texture = sprite.getTextureForCurrentFrame(object.getDir(), object);
                if (texture == null || !texture.isReady()) continue;
                // layer advances only when a tile is actually added.
                tiles.add(new Tile(x, y, z, texture, true, layer++, lawn(sprite)));
            }
        }
        if (overlay != null && seen.add(overlay) && !Vegetation.uprightName(overlay.getName())) {
            if (RoadSurface.owns(x, y, z) && RoadSurface.nativeRoadName(overlay.getName()))
                return layer;
            var texture = overlay.getTextureForCurrentFrame(object.getDir(), object);
            if (texture != null && texture.isReady()) {
                tiles.add(new Tile(x, y, z, texture, true, layer++, lawn(overlay)));
            }
        }
        return layer;
    }

    /**
     * Returns 0 for every layer.
     */
    static float depthSlope(int layer) {
        return 0;
    }

    static List<Batch> withProps(List<Batch> batches, List<Quad> props, float dx, float dy, float dz) {
        // Materials are captured from the props alone.
        return withProps(batches, props, dx, dy, dz, materials(List.of(), List.of(), props));
    }

    static List<Batch> withProps(List<Batch> batches, List<Quad> props, float dx, float dy, float dz, Map<Texture, Material> materials) {
        return withProps(batches, props, dx, dy, dz, materials, true);
    }

    /**
     * The result is the given batches, then one batch per prop group in first-seen order, then
     * foliage meshes in prop order; nothing is sorted here. Every prop texture must be in
     * materials, or the lookup yields null and throws.
     */
    static List<Batch> withProps(List<Batch> batches, List<Quad> props, float dx, float dy, float dz, Map<Texture, Material> materials, boolean vegetation) {
        var out = new ArrayList<>(batches);
        var grouped = new LinkedHashMap<Key, List<Quad>>();
        for (var prop : props) {
            grouped.computeIfAbsent(new Key(materials.get(prop.texture()).getTextureId(), prop.layer(), prop.vegetation() ? 6 : 5, prop.owner()), k -> new ArrayList<>()).add(prop);
        }
        for (var group : grouped.values()) {
            // 60 floats per prop: six vertices of ten floats.
            var v = new float[group.size() * 60];
            int p = 0;
            for (var prop : group) {
                var texture = materials.get(prop.texture());
                // Corner 0 is (x0, y0) at the bottom, 1 is (x1, y1) at the bottom, 2 is (x1, y1)
                // at the top and 3 is (x0, y0) at the top. The triangles are 0-1-2 and 0-2-3.
                for (int c : new int[]{0, 1, 2, 0, 2, 3}) {
                    int right = c == 1 || c == 2 ? 1 : 0;
                    int top = c >= 2 ? 1 : 0;
                    v[p++] = (right != 0 ? prop.x1() : prop.x0()) - dx;
                    v[p++] = (right != 0 ? prop.y1() : prop.y0()) - dy;
                    v[p++] = prop.z() + (top != 0 ? prop.height() : 0) - dz;
                    v[p++] = right != 0 ? texture.getXEnd() : texture.getXStart();
                    // Top corners take yStart and bottom corners yEnd.
                    v[p++] = top != 0 ? texture.getYStart() : texture.getYEnd();
                    v[p++] = texture.getXStart();
                    v[p++] = texture.getYStart();
                    v[p++] = texture.getXEnd();
                    v[p++] = texture.getYEnd();
                    // Props with foliage are flagged 26 per vertex, even though their batch kind
                    // stays 5 or 6.
                    v[p++] = prop.foliage() != null ? 26 : prop.vegetation() ? 6 : 5;
                }
            }
            // owner is part of the key, so the first prop's owner is the owner of every prop in
            // the group.
            FixtureShadow.remember(v, group.get(0).owner());
            out.add(new Batch(group.get(0).texture(), v, group.get(0).layer(), group.get(0).vegetation() ? 6 : 5));
        }
        for (var prop : props) {
            // Foliage meshes are skipped when vegetation is false or the prop has no profile.
            if (!vegetation || prop.foliage() == null) continue;
            var mesh = Foliage.mesh(prop, materials.get(prop.texture()));
            // The mesh is shifted in place, three position floats at the start of each ten. With a
            // zero offset the loop is skipped.
            if (dx != 0 || dy != 0 || dz != 0) {
                for (int v = 0; v < mesh.length; v += 10) {
                    mesh[v] -= dx;
                    mesh[v + 1] -= dy;
                    mesh[v + 2] -= dz;
                }
            }
            out.add(new Batch(prop.texture(), mesh, prop.layer(), 7));
        }
        return List.copyOf(out);
    }

    static List<Batch> batches(List<Tile> tiles, float dx, float dy, float dz) {
        return batches(tiles, List.of(), dx, dy, dz);
    }

    static List<Batch> batches(List<Tile> tiles, List<Face> faces, float dx, float dy, float dz) {
        // Materials are captured from tiles and faces only.
        return batches(tiles, faces, dx, dy, dz, materials(tiles, faces, List.of()));
    }

    static List<Batch> batches(List<Tile> tiles, List<Face> faces, float dx, float dy, float dz, Map<Texture, Material> materials) {
        // Diamond UVs depend only on the material and the inset kind, so cache
        // them when tiles outnumber materials.
        var insets = tiles.size() > materials.size() ? new java.util.IdentityHashMap<Material, float[][]>() : null;
        var grouped = new LinkedHashMap<Key, List<Tile>>();
        for (var tile : tiles) {
            // Blank tiles get a null atlas, so all blank tiles with the same layer and overlay
            // flag share one batch.
            grouped.computeIfAbsent(new Key(tile.texture() == null ? null : materials.get(tile.texture()).getTextureId(), tile.layer(), tile.overlay() ? 1 : 0), k -> new ArrayList<>()).add(tile);
        }
        var out = new ArrayList<Batch>();
        for (var group : grouped.values()) {
            int vertices = 0;
            // A tile without coverage emits 6 vertices; one with coverage emits one vertex per x,
            // y pair.
            for (var tile : group) vertices += tile.coverage() == null ? 6 : tile.coverage().length / 2;
            var v = new float[vertices * 10];
            int p = 0;
            for (var tile : group) {
                var texture = tile.texture() == null ? null : materials.get(tile.texture());
                // 0 means no inset, 1 an inset base floor and 2 an inset overlay; this indexes the
                // three cache slots per material.
                int tileKind = tile.inset() ? tile.overlay() ? 2 : 1 : 0;
                float[][] tileCache = texture == null || insets == null ? null
                        : insets.computeIfAbsent(texture, m -> new float[3][]);
                // Blank tiles use the all-zero diamond, so diamond() is never reached with a null
                // material.
                float[] tileUv = texture == null ? BLANK_DIAMOND_UV
                        : tileCache == null ? null : tileCache[tileKind];
                if (tileUv == null) {
                    tileUv = diamond(texture.getWidthOrig(), texture.getHeightOrig(), texture.getOffsetX(), texture.getOffsetY(), texture.getWidth(), texture.getHeight(), texture.getXStart(), texture.getYStart(), texture.getXEnd(), texture.getYEnd());
                    if (tile.inset()) {
                        // The centre is the midpoint of the nw and se corners.
                        float cx = (tileUv[0] + tileUv[4]) * 0.5f;
                        float cy = (tileUv[1] + tileUv[5]) * 0.5f;
                        // Pull the corners toward the centre; overlays are inset
                        // further than base floors.
                        float scale = (tile.overlay() ? 8f : 4f) / texture.getWidthOrig();
                        for (int i = 0; i < 8; i += 2) {
                            tileUv[i] += (cx - tileUv[i]) * scale;
                            tileUv[i + 1] += (cy - tileUv[i + 1]) * scale;
                        }
                    }
                    // Cached arrays are shared by later tiles of the same material and kind, so
                    // they are never changed after this point.
                    if (tileCache != null) tileCache[tileKind] = tileUv;
                }
                float[] coverage = tile.coverage() == null ? UNIT_QUAD_UV : tile.coverage();
                for (int c = 0; c < coverage.length; c += 2) {
                    float x = coverage[c];
                    float y = coverage[c + 1];
                    v[p++] = tile.x() + x - dx;
                    v[p++] = tile.y() + y - dy;
                    v[p++] = tile.z() - dz;
                    // UV = nw + x·(ne − nw) + y·(sw − nw). So (0,0) maps to nw, (1,0) to ne, (0,1)
                    // to sw and (1,1) to ne + sw − nw; se is used only for the inset centre.
                    v[p++] = tileUv[0] + (tileUv[2] - tileUv[0]) * x + (tileUv[6] - tileUv[0]) * y;
                    v[p++] = tileUv[1] + (tileUv[3] - tileUv[1]) * x + (tileUv[7] - tileUv[1]) * y;
                    v[p++] = texture == null ? 0 : texture.getXStart();
                    v[p++] = texture == null ? 0 : texture.getYStart();
                    v[p++] = texture == null ? 1 : texture.getXEnd();
                    v[p++] = texture == null ? 1 : texture.getYEnd();
                    // Flag values: 0 base, 1 overlay, plus 20 for lawn, giving 0, 1, 20 or 21.
                    v[p++] = (tile.overlay() ? 1 : 0) + (tile.lawn() ? 20 : 0);
                }
            }
            var first = group.get(0);
            // The batch kind is 1 for overlays and 0 for base floors.
            out.add(new Batch(first.texture(), v, first.layer(), first.overlay() ? 1 : 0));
        }
        var faceGroups = new LinkedHashMap<Key, List<Face>>();
        for (var face : faces) {
            // Faces are keyed with their tint and a null owner.
            faceGroups.computeIfAbsent(new Key(materials.get(face.texture()).getTextureId(), face.layer(), face.kind(), null, face.tint()), k -> new ArrayList<>()).add(face);
        }
        for (var group : faceGroups.values()) {
            var v = new float[group.size() * 60];
            int p = 0;
            // Allocated only if some face in the group has a boundary, at 24 floats per face. Each
            // vertex of every face in such a group is then passed to BoundaryMesh.put by its
            // vertex index p / 10, faces without a boundary included.
            var topology = group.stream().anyMatch(face -> face.boundary() != null)
                    ? new float[group.size() * 24] : null;
            for (var face : group) {
                var texture = materials.get(face.texture());
                // wallUv gives the UVs of the fixed full-size corners.
                var uv = wallUv(texture, face.north(), face.surface());
                // Unless exact bounds are asked for, full-width faces are widened
                // slightly so neighbouring faces overlap at their shared edge.
                float baseU0 = !face.exactBounds() && face.u0() == 0 ? -0.0015f : face.u0();
                float baseU1 = !face.exactBounds() && face.u1() == 1 ? 1.0015f : face.u1();
                float[] pu = new float[]{baseU0, baseU1, baseU1, baseU0};
                // pu and pz follow wallUv's corner order: (u0, lo), (u1, lo), (u1, hi), (u0, hi).
                float[] pz = new float[]{face.lo(), face.lo(), face.hi(), face.hi()};
                // Faces on the flipped side get the reverse winding.
                boolean flip = face.side() != 0 && (face.north() ? face.side() > 0 : face.side() < 0);
                // A north face with side 1 flips; a non-north face with side 1 does not; side 0
                // never flips.
                for (int c : flip ? new int[]{0, 2, 1, 0, 3, 2} : new int[]{0, 1, 2, 0, 2, 3}) {
                    if (topology != null) BoundaryMesh.put(topology, p / 10, face.boundary(), dx, dy, dz);
                    // North faces run along x at y + offset; other faces run along y at x +
                    // offset.
                    v[p++] = face.x() + (face.north() ? pu[c] : face.offset()) - dx;
                    v[p++] = face.y() + (face.north() ? face.offset() : pu[c]) - dy;
                    v[p++] = face.z() + pz[c] - dz;
                    v[p++] = uv[c * 2];
                    v[p++] = uv[c * 2 + 1];
                    v[p++] = texture.getXStart();
                    v[p++] = texture.getYStart();
                    v[p++] = texture.getXEnd();
                    v[p++] = texture.getYEnd();
                    // Faces with a non-zero side add 10 to their kind flag.
                    v[p++] = face.kind() + (face.side() == 0 ? 0 : 10);
                }
            }
            // Called for every group, with null topology when no face has a boundary.
            BoundaryMesh.remember(v, topology);
            var first = group.get(0);
            // The batch kind is the first face's kind modulo 10, dropping any tens digit.
            out.add(new Batch(first.texture(), v, first.layer(), first.kind() % 10, first.tint()));
            // Faces with depth also get their edge geometry.
            for (var face : group) {
                if (face.depth() > 0) {
                    // Each face with depth gets its own edge batch; these are not merged across
                    // faces.
                    float[] edges = FenceGeometry.edges(face, materials.get(face.texture()), dx, dy, dz);
                    BoundaryMesh.remember(edges, 10, face.boundary(), dx, dy, dz);
                    out.add(new Batch(face.texture(), edges, face.layer(), face.kind() % 10, face.tint()));
                }
            }
        }
        // List.sort is stable, so within a layer, tile batches stay ahead of face batches and
        // groups keep their first-seen order.
        out.sort(Comparator.comparingInt(Batch::layer));
        return List.copyOf(out);
    }

    /**
     * Two triangles, (0,0), (1,0), (1,1) and (0,0), (1,1), (0,1), covering the unit tile.
     */
    private static final float[] UNIT_QUAD_UV = {0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1};

    /** Diamond UVs for tiles with no texture. */
    private static final float[] BLANK_DIAMOND_UV = new float[8];

    /**
     * Source pixel of a wall texture at horizontal position {@code u} and
     * height {@code z}; {@code north} selects the direction along x.
     */
    static float[] wallPixel(float widthOrig, float heightOrig, boolean north, float u, float z) {
        // With widthOrig 128 and heightOrig 256: u 0, z 0 gives (64, 192); u 1 on a north face
        // gives (128, 224); u 0 at z 2.44949 gives y 192 − 192 = 0.
        return new float[]{
                widthOrig / 2 + (north ? 1 : -1) * u * widthOrig / 2,
                heightOrig - widthOrig / 2 + u * widthOrig / 4 - z / 2.44949f * 192f * (widthOrig / 128)
        };
    }

    /** Atlas UVs of the four wall corners. */
    static float[] wallUv(Texture t, boolean north) {
        // Captures a fresh Material on each call.
        return wallUv(Material.capture(t), north);
    }

    static float[] wallUv(Material t, boolean north) {
        return wallUv(t, north, null);
    }

    static float[] wallUv(Material t, boolean north, WallSurface surface) {
        // Corners in order: bottom at u 0, bottom at u 1, top at u 1, top at u 0.
        float[] u = {0, 1, 1, 0};
        float[] z = {0, 0, 2.44949f, 2.44949f};
        var out = new float[8];
        for (int c = 0; c < 4; c++) {
            var px = surface == null
                    ? wallPixel(t.getWidthOrig(), t.getHeightOrig(), north, u[c], z[c])
                    : new float[] {
                            surface.px(u[c]), surface.py(u[c], z[c] / 2.44949f)
                    };
            // Subtracting the offset and dividing by width gives the pixel's fraction of the
            // stored image, which is then scaled across the atlas span. With offsetX 0 and width
            // 64, pixel 32 lands halfway between xStart and xEnd.
            out[2 * c] = t.getXStart() + ((px[0] - t.getOffsetX()) / t.getWidth()) * (t.getXEnd() - t.getXStart());
            out[2 * c + 1] = t.getYStart() + ((px[1] - t.getOffsetY()) / t.getHeight()) * (t.getYEnd() - t.getYStart());
        }
        return out;
    }

    /**
     * Atlas UV at {@code {nw, ne, se, sw}} of the tile diamond, given the
     * texture's source geometry and its placement in the atlas.
     */
    static float[] diamond(float widthOrig, float heightOrig, float offsetX, float offsetY, float width, float height, float xStart, float yStart, float xEnd, float yEnd) {
        // With widthOrig 64 and heightOrig 128, the pixels are nw (32, 96), ne (64, 112), se (32,
        // 128) and sw (0, 112); each is then mapped into the atlas like a wall pixel.
        float h2 = widthOrig / 2f;
        float here = heightOrig - widthOrig / 4f;
        float xSpan = xEnd - xStart, ySpan = yEnd - yStart;
        return new float[]{
                xStart + ((h2 - offsetX) / width) * xSpan, yStart + ((heightOrig - widthOrig / 2f - offsetY) / height) * ySpan, // nw vertex
                xStart + ((widthOrig - offsetX) / width) * xSpan, yStart + ((here - offsetY) / height) * ySpan, // ne vertex
                xStart + ((h2 - offsetX) / width) * xSpan, yStart + ((heightOrig - offsetY) / height) * ySpan, // se vertex
                xStart + ((0 - offsetX) / width) * xSpan, yStart + ((here - offsetY) / height) * ySpan // sw vertex
        };
    }

    /**
     * Static helpers only; never instantiated.
     */
    private Ground() {
    }
}
