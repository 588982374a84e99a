/*
 * Turns eligible world objects into furniture parts and assembles them into a render scene,
 * rebuilding only what changed. capture filters objects through candidate and measures their
 * bounds. It groups the tiles of a multi-tile sprite under one Key anchored at the grid origin,
 * collects cropped texture pictures, and registers collision and hit boxes. scene then reads each
 * changed chunk's part list, reindexes parts by chunk and by key, and rebuilds only the keys whose
 * parts differ. It reassembles the full scene only when some key changed, and the maps, last input
 * and last scene persist across frames until close clears them.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zombie.core.Core;
import zombie.core.properties.PropertyContainer;
import zombie.core.textures.Texture;
import zombie.iso.IsoObject;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteGrid;
import zombie.iso.sprite.IsoSpriteInstance;

final class FurnitureSubsystem implements WorldSubsystem {
    private final FurnitureBounds furnitureBounds = new FurnitureBounds();
    private final FurnitureShapes shapes;
    private final ModelInstances.Compiler modelCompiler = new ModelInstances.Compiler();
    /**
     * Per logical key, the sorted parts last built together with either a mesh or an authored
     * model placement; reused while that parts list stays equal.
     */
    private final Map<Key, Cached> cachedParts = new HashMap<>();
    /**
     * Last furniture list seen for each chunk, used to skip chunks that did not really change and
     * to find the parts to unindex when one did.
     */
    private final Map<WorldStream.Key, List<Part>> partsByChunk = new HashMap<>();
    /**
     * Parts of each key split by source chunk, because a multi-tile piece can straddle chunk
     * borders; insertion order fixes the order the scene is assembled in.
     */
    private final Map<Key, Map<WorldStream.Key, List<Part>>> partsByKey = new LinkedHashMap<>();
    /**
     * Frame input from the previous scene call, handed to changesFrom so only changed regions are
     * revisited.
     */
    private WorldInput input;
    /**
     * Returned as is when no key changed; null forces a full build on the next call.
     */
    private WorldSceneParts lastScene;

    FurnitureSubsystem() {
        this(new FurnitureShapes());
    }

    FurnitureSubsystem(FurnitureShapes shapes) {
        this.shapes = shapes;
    }

    /**
     * Wall-like flags are checked before any accepting rule, so a solid wall never qualifies;
     * mounted objects count only when they hold a container.
     */
    static boolean candidate(IsoObject object) {
        if (object == null || object.getSprite() == null) return false;
        if (WorldMirror.mounted(object) && object.getContainer() == null) return false;
        PropertyContainer properties = object.getProperties();
        if (properties == null) return false;
        if (properties.has(IsoFlagType.collideN)
                || properties.has(IsoFlagType.collideW)
                || properties.has(IsoFlagType.cutN)
                || properties.has(IsoFlagType.cutW))
            return false;
        // The name may be null, in which case only the flags, a container or IsMoveAble can admit
        // the object.
        String name = object.getSprite().getName();
        return properties.has(IsoFlagType.solid)
                || properties.has(IsoFlagType.solidtrans)
                || object.getContainer() != null
                || properties.has("IsMoveAble")
                || name != null && (name.startsWith("furniture_")
                || name.startsWith("appliances_")
                || name.startsWith("fixtures_counters_")
                || name.startsWith("fixtures_bathroom_"));
    }

    @Override
    public boolean capture(WorldObjectCapture capture) {
        // Objects that already carry a model are declined; ceiling fixtures are claimed without
        // producing a part.
        if (!candidate(capture.object) || capture.model() != null) return false;
        if (capture.session.fixtures.ceiling(capture)) return true;
        IsoObject object = capture.object;
        IsoSprite sprite = object.getSprite();
        PropertyContainer properties = object.getProperties();
        Texture texture = WorldMirror.texture(object);
        // tileScale 2 gives 1, and tileScale 1 or less gives 0.5; pixel measures are divided by
        // this.
        float scale = Math.max(1, Core.tileScale) / 2f;
        // Uses the same 2.44949 factor that the model request applies per level, divided by 96.
        float lift = object.getRenderYOffset() * 2.44949f / 96f;
        FurnitureBounds.Measurement measurement = furnitureBounds.measure(sprite, texture, scale, object.getOffsetX(), object.getOffsetY(), properties.has(IsoFlagType.halfheight));
        FurnitureBounds.Bounds bounds = measurement.bounds().move(capture.x, capture.y, capture.z + lift);
        IsoSpriteGrid spriteGrid = sprite.getSpriteGrid();
        // -1 marks an object with no grid; negative anchors then count as 0, so the key falls back
        // to the object's own tile.
        int anchorX = spriteGrid == null ? -1 : spriteGrid.getSpriteGridPosX(sprite), anchorY = spriteGrid == null ? -1 : spriteGrid.getSpriteGridPosY(sprite);
        int anchorZ = spriteGrid == null ? 0 : spriteGrid.getSpriteGridPosZ(sprite);
        String name = capture.name() == null ? "unnamed" : capture.name();
        // The key names the grid origin: a sprite at grid position (1,0) on tile (11,5) gets key x
        // 10, y 5, so every tile of one grid object shares a key, and the grid name comes from the
        // anchor sprite.
        Key key = new Key(capture.x - (anchorX < 0 ? 0 : anchorX), capture.y - (anchorY < 0 ? 0 : anchorY), capture.square.z - anchorZ,
                spriteGrid != null && (anchorX >= 0 && anchorY >= 0) && spriteGrid.getAnchorSprite() != null
                        ? spriteGrid.getAnchorSprite().getName() : name, lift, offset(object, "X"), offset(object, "Y"));
        // "furniture_seating_01_5" gives "furniture_seating_01"; a name without an underscore
        // gives an empty string, which the next line replaces with the full name.
        String type = properties.has("CustomName") ? properties.get("CustomName") : name.substring(0, Math.max(0, name.lastIndexOf('_')));
        if (type == null || type.isBlank()) type = name;
        String facing = properties.has("Facing") ? properties.get("Facing") : "S";
        List<Picture> pictures = new ArrayList<>();
        // Isometric pixel offset of this tile from the key origin, at 64 across and 32 down per
        // step and 192 per level: dx 1, dy 0 gives (64, 32), and dx 0, dy 1 gives (-64, 32).
        float baseX = (capture.x - key.x() - capture.y + key.y()) * 64f;
        float baseY = (capture.x - key.x() + capture.y - key.y()) * 32f - (capture.square.z - key.level()) * 192f;
        addPicture(pictures, texture, baseX, baseY, scale, object.getOffsetX(), object.getOffsetY());
        List<IsoSpriteInstance> instances = object.getAttachedAnimSprite();
        // Attached sprites become extra pictures shifted by their own tile offsets with the same
        // projection; fire, upright vegetation and layers the session replaces are skipped.
        if (instances != null) for (IsoSpriteInstance instance : instances) {
            if (instance.parentSprite == null
                    || NativeVisualLayers.fireAnimation(instance.parentSprite)
                    || Vegetation.uprightName(instance.parentSprite.getName())
                    || capture.session.replacesLayer(object, instance.parentSprite, "attached"))
                continue;
            addPicture(pictures, instance.parentSprite.getTextureForCurrentFrame(object.getDir(), object),
                    baseX + (instance.offX - instance.offY) * 64f, baseY + (instance.offX + instance.offY) * 32f - instance.offZ * 192f,
                    scale, object.getOffsetX(), object.getOffsetY(), "attached");
        }
        IsoSprite overlay = object.getOverlaySprite();
        if (overlay != null && !capture.session.replacesLayer(object, overlay, "overlay"))
            addPicture(pictures, overlay.getTextureForCurrentFrame(object.getDir(), object), baseX, baseY, scale, object.getOffsetX(), object.getOffsetY(), "overlay");
        // The model request sits at the key origin plus the placement offset, with height taken
        // from the level and the lift.
        ModelRequest furnitureModel = capture.session.plan.visuals().cards().furnitureRequest(object,
                key.x() + key.offsetX(), key.y() + key.offsetY(), key.level() * 2.44949f + lift);
        // expectedParts holds the grid's sprite count, at least 1, only when this sprite has a
        // grid position; otherwise it is 1.
        Part part = new Part(key, capture.x, capture.y, capture.z, type, facing,
                bounds, measurement.source(), pictures, measurement.geometry(), spriteGrid != null && anchorX >= 0 && anchorY >= 0 ? Math.max(1, spriteGrid.getSpriteCount()) : 1,
                FurnitureLettering.capture());
        // The part reaches the furniture output only for rendered objects, while the collision box
        // and hit target are registered regardless.
        if (object.getDoRender())
            capture.furniture.add(ModelDependencies.furniture(part, furnitureModel));
        // For multi-tile sprites the box is clipped to this tile's cell, so each tile contributes
        // its own slice.
        FurnitureBounds.Bounds tile = section(bounds, capture.x, capture.y, spriteGrid != null && spriteGrid.getSpriteCount() > 1);
        Geometry.Box collision = tile.box(Furniture.blocks(object, capture.square), true);
        capture.invisible.add(collision);
        // Only the hit box is shifted by the placement offset; the collision box stays at the
        // measured position.
        capture.targets.add(new WorldHit(tile.move(key.offsetX(), key.offsetY(), 0f).box(false, true), object, null, true, capture.x, capture.y, capture.z, false, null));
        return true;
    }

    /**
     * Clips the bounds to the unit cell of tile (x, y), keeping z: bounds x 10.2..12.8 with tile x
     * 11 give 11..12. If there is no overlap, the full bounds are returned rather than an empty
     * box.
     */
    static FurnitureBounds.Bounds section(FurnitureBounds.Bounds bounds, int x, int y, boolean multitile) {
        if (!multitile) return bounds;
        float x0 = Math.max(x, bounds.x0()), y0 = Math.max(y, bounds.y0());
        float x1 = Math.min(x + 1, bounds.x1()), y1 = Math.min(y + 1, bounds.y1());
        return x0 < x1 && y0 < y1 ? new FurnitureBounds.Bounds(x0, y0, bounds.z0(), x1, y1, bounds.z1()) : bounds;
    }

    static float offset(IsoObject object, String axis) {
        // Reads the mod data entry "pz3dPlacement" plus the axis; non-numbers and non-finite
        // values give 0, and other values are clamped, so 0.7 becomes 0.45 and -1 becomes -0.45.
        return object.getModData().rawget("pz3dPlacement" + axis) instanceof Number number && Float.isFinite(number.floatValue())
                ? Math.max(-0.45f, Math.min(0.45f, number.floatValue())) : 0f;
    }

    private void addPicture(List<Picture> pictures, Texture texture, float centerX, float centerY, float scale, float offsetX, float offsetY) {
        addPicture(pictures, texture, centerX, centerY, scale, offsetX, offsetY, "base");
    }

    /**
     * Position is the center plus (texture offset + crop start - object offset) / scale, and size
     * is the crop extent / scale. UVs interpolate the material's sub-rectangle by crop fraction:
     * width 128, crop 32..96 and material u 0..0.5 give u 0.125..0.375.
     */
    private void addPicture(List<Picture> pictures, Texture texture, float centerX, float centerY, float scale, float offsetX, float offsetY, String layer) {
        if (texture == null || !texture.isReady() || texture.getWidth() <= 0 || texture.getHeight() <= 0) return;
        FurnitureBounds.Crop crop = furnitureBounds.crop(texture);
        var material = Ground.Material.capture(texture);
        float uspan = material.getXEnd() - material.getXStart(), vspan = material.getYEnd() - material.getYStart();
        pictures.add(new Picture(texture, material, centerX + (texture.getOffsetX() + crop.x0() - offsetX) / scale,
                centerY + (texture.getOffsetY() + crop.y0() - offsetY) / scale, (crop.x1() - crop.x0()) / scale, (crop.y1() - crop.y0()) / scale,
                material.getXStart() + uspan * crop.x0() / texture.getWidth(), material.getYStart() + vspan * crop.y0() / texture.getHeight(),
                material.getXStart() + uspan * crop.x1() / texture.getWidth(), material.getYStart() + vspan * crop.y1() / texture.getHeight(), layer));
    }

    @Override public boolean incrementalChunks() { return true; }
    @Override public boolean prepares() { return true; }

    @Override public void finish(WorldBuildFrame frame, WorldSceneParts parts) {
        // Copies the possibly reused cached scene into the shared parts.
        WorldSceneParts cached = scene(frame);
        parts.opaque.addAll(cached.opaque);
        parts.batches.addAll(cached.batches);
        parts.materials.putAll(cached.materials);
        parts.furniture.putAll(cached.furniture);
        parts.models.addAll(cached.models);
    }

    @Override public WorldSceneParts scene(WorldBuildFrame frame) {
        // Keys whose gathered parts may differ, kept in first-seen order.
        LinkedHashSet<Key> affected = new LinkedHashSet<>();
        for (WorldStream.Key region : frame.input().changesFrom(input)) {
            WorldStream.Chunk chunk = frame.input().regions.get(region);
            List<Part> next = chunk == null ? List.of() : chunk.furniture();
            List<Part> old = partsByChunk.get(region);
            // Record equality compares whole part lists, so an unchanged chunk is skipped
            // entirely.
            if (Objects.equals(old, next)) continue;
            // The old parts are unindexed from this region first, so moved or removed pieces lose
            // stale entries; a key left with no region is dropped.
            if (old != null) for (Part part : old) {
                Map<WorldStream.Key, List<Part>> regions = partsByKey.get(part.key());
                if (regions != null) {
                    regions.remove(region);
                    if (regions.isEmpty()) partsByKey.remove(part.key());
                }
                affected.add(part.key());
            }
            // Empty chunks are removed, so partsByChunk only holds chunks with furniture.
            if (next.isEmpty()) partsByChunk.remove(region);
            else {
                partsByChunk.put(region, next);
                LinkedHashMap<Key, List<Part>> byKey = new LinkedHashMap<>();
                for (Part part : next)
                    byKey.computeIfAbsent(part.key(), ignored -> new ArrayList<>()).add(part);
                for (Map.Entry<Key, List<Part>> entry : byKey.entrySet()) {
                    partsByKey.computeIfAbsent(entry.getKey(), ignored -> new LinkedHashMap<>())
                            .put(region, List.copyOf(entry.getValue()));
                    affected.add(entry.getKey());
                }
            }
        }
        // Becomes the baseline for the next changesFrom call.
        input = frame.input();
        boolean structure = lastScene == null;
        for (Key key : affected) {
            Map<WorldStream.Key, List<Part>> regions = partsByKey.get(key);
            // A key with no remaining parts loses its cache, and this counts as a structural
            // change only if something was cached.
            if (regions == null) {
                structure |= cachedParts.remove(key) != null;
                continue;
            }
            List<Part> logical = new ArrayList<>();
            for (List<Part> regional : regions.values()) logical.addAll(regional);
            // Sorting by diagonal x+y, then x, then z makes the order independent of region
            // iteration and comparable with the cache: tile (2,3) comes before (4,2) because 5 <
            // 6.
            logical.sort(Comparator.comparingDouble((Part part) -> part.x() + part.y())
                    .thenComparingInt(Part::x)
                    .thenComparingDouble(Part::z));
            Cached before = cachedParts.get(key);
            if (before != null && before.parts().equals(logical)) continue;
            // An authored placement is used only when the first part has one, the geometry is
            // complete and every part shares it; otherwise shapes builds a mesh from all the
            // parts.
            ModelAsset.Placement authored = logical.getFirst().model();
            boolean complete = authored != null && FurnitureGeometry.complete(logical)
                    && logical.stream().allMatch(part -> authored.equals(part.model()));
            cachedParts.put(key, new Cached(List.copyOf(logical),
                    complete ? null : shapes.build(logical), complete ? authored.authored(key) : null));
            structure = true;
        }
        // With no key changed, the previous scene object is returned.
        if (!structure) return lastScene;
        WorldSceneParts scene = new WorldSceneParts(new ArrayList<>());
        LinkedHashMap<WorldStream.Key, List<ModelAsset.Placement>> regions = new LinkedHashMap<>();
        // A rebuild walks every key, not only the affected ones.
        for (Key key : partsByKey.keySet()) {
            Cached cached = cachedParts.get(key);
            if (cached.model() != null) {
                // Model placements are grouped into 8-by-8-tile regions; floorDiv maps x -1 to
                // region -1, not 0.
                regions.computeIfAbsent(new WorldStream.Key(Math.floorDiv(key.x(), 8),
                        Math.floorDiv(key.y(), 8)), ignored -> new ArrayList<>()).add(cached.model());
                continue;
            }
            scene.furniture.put(key, cached.mesh());
            scene.opaque.add(cached.mesh().opaque());
            scene.batches.addAll(cached.mesh().pictures());
            // Every picture texture and lettering atlas is registered in materials.
            for (Part part : cached.parts()) {
                for (Picture picture : part.pictures())
                    scene.materials.put(picture.texture(), picture.material());
                if (part.lettering() != null)
                    scene.materials.put(part.lettering().texture(), part.lettering().material());
            }
        }
        for (Map.Entry<WorldStream.Key, List<ModelAsset.Placement>> region : regions.entrySet())
            scene.models.addAll(modelCompiler.region(region.getKey(), region.getValue()).groups());
        // The compiler keeps only the regions that still hold models.
        modelCompiler.retain(regions.keySet());
        return lastScene = scene;
    }

    /**
     * Everything is cleared, so the next scene call starts with no last scene and rebuilds all
     * keys.
     */
    @Override public void close() { furnitureBounds.clear(); cachedParts.clear(); partsByChunk.clear(); partsByKey.clear(); modelCompiler.clear(); input = null; lastScene = null; }

    /**
     * One cropped quad in pixels relative to the key origin, with its UV rectangle; this code uses
     * the layers "base", "attached" and "overlay".
     */
    record Picture(Texture texture, Ground.Material material, float x, float y, float width, float height, float u0, float v0, float u1, float v1, String layer) {
        Picture(Texture texture, Ground.Material material, float x, float y, float width, float height, float u0, float v0, float u1, float v1) {
            this(texture, material, x, y, width, height, u0, v0, u1, v1, "base");
        }
    }

    /**
     * Identity of one logical piece; lift and placement offsets are part of it, so the same grid
     * at a different lift or offset stays separate. The short constructor sets both offsets to 0.
     */
    record Key(int x, int y, int level, String grid, float lift, float offsetX, float offsetY) {
        Key(int x, int y, int level, String grid, float lift) {
            this(x, y, level, grid, lift, 0f, 0f);
        }
    }

    /**
     * One captured tile of a piece; model stays null unless set through model().
     */
    record Part(Key key, int x, int y, float z, String type, String facing, FurnitureBounds.Bounds bounds,
                String source, List<Picture> pictures, List<FurnitureGeometry.Box> geometry, int expectedParts,
                FurnitureLettering.Atlas lettering, ModelAsset.Placement model) {
        Part(Key key, int x, int y, float z, String type, String facing, FurnitureBounds.Bounds bounds,
             String source, List<Picture> pictures, List<FurnitureGeometry.Box> geometry, int expectedParts,
             FurnitureLettering.Atlas lettering) {
            this(key, x, y, z, type, facing, bounds, source, pictures, geometry, expectedParts, lettering, null);
        }
        Part(Key key, int x, int y, float z, String type, String facing, FurnitureBounds.Bounds bounds,
             String source, List<Picture> pictures, List<FurnitureGeometry.Box> geometry, int expectedParts) {
            this(key, x, y, z, type, facing, bounds, source, pictures, geometry, expectedParts, null);
        }
        /**
         * List.copyOf makes the lists immutable and rejects null elements, so the equality checks
         * in scene compare stable values.
         */
        Part {
            pictures = List.copyOf(pictures);
            geometry = List.copyOf(geometry);
        }
        /**
         * Returns a copy with only the placement replaced.
         */
        Part model(ModelAsset.Placement next) {
            return new Part(key, x, y, z, type, facing, bounds, source, pictures, geometry, expectedParts, lettering, next);
        }
        /**
         * Returns a copy with only the pictures replaced; the compact constructor copies the new
         * list.
         */
        Part pictures(List<Picture> next) {
            return new Part(key, x, y, z, type, facing, bounds, source, next, geometry, expectedParts, lettering, model);
        }
        /**
         * Short form with no geometry, one expected part and no lettering.
         */
        Part(Key key, int x, int y, float z, String type, String facing, FurnitureBounds.Bounds bounds, String source, List<Picture> pictures) {
            this(key, x, y, z, type, facing, bounds, source, pictures, List.of(), 1);
        }
    }

    /**
     * As scene builds it, either mesh or model is set and the other is null.
     */
    record Cached(List<Part> parts, FurnitureShapes.Mesh mesh, ModelAsset.Placement model) {}
}
