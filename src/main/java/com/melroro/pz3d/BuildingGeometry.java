/*
 * Turns the sprite sources of one 8×8 chunk into renderable geometry: wall boxes, floor slabs,
 * ground tiles, textured faces, roof tiles, ceilings and model placements. Sources are first
 * indexed by cell, including neighbouring context, so the anonymous SourceCells view can answer
 * floor, room and neighbour queries for Architecture. Each source is then classified by its
 * BuildingStyle and resolved visual, and a second pass over the building rooms adds ceilings. All
 * results, together with a content hash used as the revision, are packed into one
 * WorldStream.Chunk.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import zombie.core.textures.Texture;
import zombie.iso.SpriteDetails.IsoObjectType;

/** Builds the geometry of one world chunk from its building sources. */
final class BuildingGeometry {
    private BuildingGeometry() {
    }

    /**
     * Uses the chunk's own sources as the context, so neighbour lookups see nothing outside the
     * chunk.
     */
    static WorldStream.Chunk chunk(
            WorldStream.Key key,
            List<WorldSource> sources,
            Map<String, BuildingStyle> styles,
            List<BuildingMap.Layout> buildings,
            Map<String, VisualPacks.Resolved> resolvedVisuals
    ) {
        return chunk(key, sources, styles, buildings, resolvedVisuals, sources);
    }

    static WorldStream.Chunk chunk(
            WorldStream.Key key,
            List<WorldSource> sources,
            Map<String, BuildingStyle> styles,
            List<BuildingMap.Layout> buildings,
            Map<String, VisualPacks.Resolved> resolvedVisuals,
            List<WorldSource> context
    ) {
        var walls = new ArrayList<Geometry.Box>();
        var floors = new ArrayList();
        var ground = new ArrayList<Ground.Tile>();
        var faces = new ArrayList<Ground.Face>();
        var textureLayers = new IdentityHashMap<Texture, Ground.Material>();
        var roofTiles = new ArrayList<Roofs.Tile>();
        var roofCeilings = new ArrayList<Roofs.Ceiling>();
        var floorCells = new HashSet<String>();
        var wallCells = new HashSet<String>();
        var models = new ArrayList<ModelAsset.Placement>();
        var materialSources = new HashMap<String, List<WorldSource>>();
        // Keys are "x:y:level"; several sources on one cell share one list, and context may reach
        // beyond the chunk so edge cells can see their neighbours.
        for (var source : context) {
            materialSources.computeIfAbsent(source.x() + ":" + source.y() + ":" + source.level(), ignored -> new ArrayList<>()).add(source);
        }
        // Passed to Architecture.slab and Architecture.source. A cell counts as floor when any of
        // its sources is styled as floor and not roof; inside uses half-open room bounds, so a
        // room at x=4 with width 3 covers x 4, 5 and 6.
        var structure = new Architecture.SourceCells() {
            @Override
            public List<WorldSource> at(int x, int y, int level) {
                return materialSources.getOrDefault(x + ":" + y + ":" + level, List.of());
            }

            @Override
            public boolean floor(int x, int y, int level) {
                for (var source : at(x, y, level)) {
                    var material = styles.get(source.sprite());
                    if (material != null && material.floor() && !material.roof()) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public boolean inside(int x, int y, int level) {
                for (var building : buildings) {
                    for (var room : building.rooms()) {
                        if (room.level() == level && x >= room.x() && x < room.x() + room.width() && y >= room.y() && y < room.y() + room.height()) return true;
                    }
                }
                return false;
            }
        };
        for (var source : sources) {
            var material = styles.get(source.sprite());
            // Sources with no style produce no geometry at all.
            if (material == null) continue;
            var x = source.x();
            var y = source.y();
            var level = source.level();
            // Elevation is the level times a fixed step: level 2 gives 4.89898.
            var elevation = level * 2.44949f;
            var cell = x + ":" + y + ":" + level;
            // Long.MIN_VALUE stands for no containing building; the first building whose contains
            // accepts the source wins.
            long roofLayout = Long.MIN_VALUE;
            for (var building : buildings) {
                if (building.contains(source)) {
                    roofLayout = building.id();
                    break;
                }
            }
            // Keyed by texture identity, so a later style with the same texture replaces the
            // material.
            if (material.texture() != null && material.material() != null) textureLayers.put(material.texture(), material.material());
            var visual = resolvedVisuals.get(source.sprite() + "@" + source.state());
            if (visual != null && material.roof()) roofTiles.add(new Roofs.Tile(x, y, level, roofLayout, null, 0, false, true));
            // Sources with a resolved visual skip all slab, wall and face code; they only emit a
            // model when asked to and mark their floor cell, which still suppresses ceilings below
            // it.
            if (visual != null) {
                var faceOffset = 0f;
                if (visual.emit()) models.add(visual.placement(x, y, elevation, faceOffset));
                if (material.floor()) floorCells.add(cell);
                continue;
            }
            // Set.add returns false for a cell already taken, so several floor sources on one cell
            // yield a single slab and ground tile.
            if (material.floor() && floorCells.add(cell)) {
                floors.add(Architecture.slab(x, y, level, structure, models));
                ground.add(new Ground.Tile(x, y, elevation, material.texture(), false));
            }
            if (material.type() == IsoObjectType.stairsBN || material.type() == IsoObjectType.stairsMN || material.type() == IsoObjectType.stairsTN
                    || material.type() == IsoObjectType.stairsBW || material.type() == IsoObjectType.stairsMW || material.type() == IsoObjectType.stairsTW) {
                WorldMirror.stairs(walls, x, y, elevation, material.type());
            }
            // Gables and roofs without a visual emit nothing beyond a possible stair piece.
            if (material.gable() || material.roof()) continue;
            // When Architecture.source returns true, it has taken the source, and no door, window
            // or wall geometry is added here.
            if (Architecture.source(source, structure, models)) continue;
            if (material.window() || material.door()) {
                // Open or broken doors and windows leave the edge without a face.
                if (source.state().equals("open") || source.state().equals("broken")) continue;
                if (material.texture() == null) continue;
                var north = material.north();
                // A single face on the source's facing edge; windows and doors get different inset
                // parameters, chosen by material.window().
                faces.add(new Ground.Face(x, y, elevation, north, 0.04f, material.texture(), 2,
                        1, north ? material.northSurface() : material.westSurface(), 1, material.window() ? 0.1f : 0f,
                        material.window() ? 0.9f : 1f, material.window() ? 0.85f : 0f, 2.05f));
                continue;
            }
            // North edge first, then west; each edge is handled on its own.
            for (var north : new boolean[]{true, false}) {
                if (!(north ? material.wallN() : material.wallW())) continue;
                // The "cell:true" or "cell:false" key stops two sources from building the same
                // edge twice.
                if (!wallCells.add(cell + ":" + north)) continue;
                var width = north ? material.openingN() : material.openingW();
                // Full-height walls first try a structural kit model; when one exists it replaces
                // the box and faces and records a boundary whose flag marks a nonzero opening.
                if (!material.low()) {
                    var kit = Architecture.structural(source.sprite(), north, width, x, y, elevation, null);
                    if (kit != null) {
                        models.add(new ModelAsset.Placement(kit, x, y, elevation, 0f, 1f)
                                .boundary(new Geometry.Boundary(x, y, elevation, north, width != 0)));
                        continue;
                    }
                }
                // Low walls become a thin plane; other walls become a box wall with the opening
                // width.
                if (material.low()) {
                    walls.add(WorldMirror.plane(x, y, elevation, north, 0f, 1f, 0f, 1.15f, 0.075f, true));
                } else Geometry.wall(walls, x, y, elevation, north, width, false);
                // Textured walls get a face on each side, offset by -0.079 and +0.079 from the
                // edge.
                if (material.texture() != null) for (var side : new int[]{-1, 1}) {
                    faces.add(new Ground.Face(x, y, elevation, north, side * 0.079f, material.texture(), 2,
                            0, north ? material.northSurface() : material.westSurface(), side, 0f, 1f,
                            0f, 2.44949f));
                }
            }
        }
        // A key with x=3 covers cells 24 to 31.
        var minX = key.x() * 8;
        var minY = key.y() * 8;
        var ceilings = new HashSet<String>();
        // Each room cell clipped to the chunk gets a ceiling one level up, unless a higher room of
        // the same building covers it, the next level has a floor, or an overlapping room already
        // added it.
        for (var building : buildings) for (var room : building.rooms()) {
            for (var y = Math.max(minY, room.y()); y < Math.min(minY + 8, room.y() + room.height()); y++) {
                for (var x = Math.max(minX, room.x()); x < Math.min(minX + 8, room.x() + room.width()); x++) {
                    var occupied = false;
                    for (var upper : building.rooms()) {
                        if (upper.level() > room.level() && x >= upper.x() && x < upper.x() + upper.width()
                                && y >= upper.y() && y < upper.y() + upper.height()) {
                            occupied = true;
                            break;
                        }
                    }
                    if (occupied || floorCells.contains(x + ":" + y + ":" + (room.level() + 1)) || !ceilings.add(x + ":" + y + ":" + room.level())) continue;
                    roofCeilings.add(new Roofs.Ceiling(x, y, room.level() + 1, building.id()));
                }
            }
        }
        // Objects.hash returns an int, which is widened to long.
        long revision = Objects.hash(sources, walls, floors, roofTiles, roofCeilings, ground, faces, models, textureLayers);
        // Slots this builder does not fill get empty lists; floorCells.size() gives the floor cell
        // count.
        return new WorldStream.Chunk(key, revision, walls, floors, List.of(), ground, faces, List.of(), textureLayers, List.of(), roofTiles, roofCeilings, List.of(),
                floorCells.size(), List.of(), List.of(), models, List.of(), sources);
    }
}
