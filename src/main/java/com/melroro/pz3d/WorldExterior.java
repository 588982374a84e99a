/*
 * Classifies tiles as inside or outside rooms using one 65,536-bit set per 256-by-256 cell and
 * level, built once in the constructor from room rectangles. inside answers one tile; visible and
 * usage also look at the tile's north neighbour (y - 1) and west neighbour (x - 1) to tell whether
 * exterior-facing geometry can be seen. capture derives north, west and roof geometry bits from
 * sprite properties and names, and resource checks those geometry bits against the usage bits that
 * usage gathered.
 */
package com.melroro.pz3d;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.SpriteDetails.IsoObjectType;
import zombie.iso.sprite.IsoSpriteManager;

/**
 * Exterior classifier built from per-cell room occupancy.
 *
 * <p>Tiles covered by a room rectangle count as inside; everything else counts as outdoors.</p>
 */
final class WorldExterior {
    /**
     * Geometry mask bits, produced by capture and tested by visible and resource.
     */
    static final int NORTH = 1;
    static final int WEST = 2;
    static final int ROOF = 4;

    /**
     * Usage bits gathered by usage; OUTDOOR_USE has the same value as NORTH, so the two bit sets
     * must not be mixed.
     */
    static final int OUTDOOR_USE = 1;
    static final int NORTH_USE = 1 << 1;
    static final int WEST_USE = 1 << 2;

    /**
     * Keyed by packed cell coordinates, then by level; bit index is localY * 256 + localX.
     */
    private final Map<Long, Map<Integer, BitSet>> occupancy;

    WorldExterior(Map<UtilityMap.Cell, List<WorldRoomPack.Rect>> roomsByCell) {
        var byCell = new HashMap<Long, Map<Integer, BitSet>>();
        for (var entry : roomsByCell.entrySet()) {
            // The cell origin is the cell coordinate times 256, e.g. cell (3, -1) starts at (768,
            // -256).
            var originX = entry.getKey().x() << 8;
            var originY = entry.getKey().y() << 8;
            var levels = new HashMap<Integer, BitSet>();
            for (var rect : entry.getValue()) {
                // Rectangles are half-open [x0, x1) by [y0, y1), so x1 or y1 may equal the cell's
                // far edge but nothing may reach past it.
                if (rect.x0() < originX || rect.y0() < originY
                        || rect.x1() > originX + 256 || rect.y1() > originY + 256) {
                    throw new IllegalArgumentException("Room occupancy outside its cell");
                }
                var bits = levels.computeIfAbsent(rect.level(), ignored -> new BitSet(65_536));
                // Each row sets one contiguous run: in cell (3, -1), a rectangle with x0 = 770, x1
                // = 773 and local row 6 sets bits 1538 to 1540.
                for (var y = rect.y0() - originY; y < rect.y1() - originY; y++) {
                    bits.set(y * 256 + rect.x0() - originX, y * 256 + rect.x1() - originX);
                }
            }
            byCell.put(cellKey(entry.getKey().x(), entry.getKey().y()), Map.copyOf(levels));
        }
        occupancy = Map.copyOf(byCell);
    }

    boolean inside(int x, int y, int level) {
        // floorDiv and floorMod send negative coordinates to the correct cell, e.g. x = -1 maps to
        // cell -1, local column 255.
        var levels = occupancy.get(cellKey(Math.floorDiv(x, 256), Math.floorDiv(y, 256)));
        // A cell or level without rooms counts as outdoors.
        if (levels == null) {
            return false;
        }
        var bits = levels.get(level);
        return bits != null && bits.get(Math.floorMod(y, 256) * 256 + Math.floorMod(x, 256));
    }

    /** Whether any of the requested exterior geometry affects this resource. */
    boolean visible(WorldSource source, int usage) {
        // Takes geometry bits: an outdoor tile or a roof request is always visible; an indoor tile
        // is visible only if a requested north or west side borders an outdoor tile.
        if (!inside(source.x(), source.y(), source.level()) || (usage & ROOF) != 0) {
            return true;
        }
        return ((usage & NORTH) != 0 && !inside(source.x(), source.y() - 1, source.level()))
                || ((usage & WEST) != 0 && !inside(source.x() - 1, source.y(), source.level()));
    }

    /** Accumulates per-sprite usage flags from the occupancy around each source. */
    void usage(Collection<WorldSource> sources, Map<String, Integer> flagsBySprite) {
        for (var source : sources) {
            // Once a sprite has OUTDOOR_USE it is skipped, since resource already accepts every
            // geometry mask for that bit.
            var current = flagsBySprite.getOrDefault(source.sprite(), 0).intValue();
            if ((current & OUTDOOR_USE) != 0) {
                continue;
            }
            var next = current;
            if (!inside(source.x(), source.y(), source.level())) {
                next |= OUTDOOR_USE;
            } else {
                if (!inside(source.x(), source.y() - 1, source.level())) {
                    next |= NORTH_USE;
                }
                if (!inside(source.x() - 1, source.y(), source.level())) {
                    next |= WEST_USE;
                }
            }
            // Every sprite seen is recorded, even with a value of 0.
            if (next != current || !flagsBySprite.containsKey(source.sprite())) {
                flagsBySprite.put(source.sprite(), next);
            }
        }
    }

    /** Whether a resource's geometry mask is affected by the requested usage flags. */
    static boolean resource(int requested, int loaded) {
        // requested holds usage bits and loaded holds geometry bits: requested NORTH_USE with
        // loaded NORTH is true, but with loaded WEST only it is false.
        return ((requested & OUTDOOR_USE) != 0 || (loaded & ROOF) != 0)
                || ((requested & NORTH_USE) != 0 && (loaded & NORTH) != 0)
                || ((requested & WEST_USE) != 0 && (loaded & WEST) != 0);
    }

    /** Maps each named sprite to its north, west and roof geometry flags; sprites without any are left out. */
    static Map<String, Integer> capture(Collection<String> names) {
        var result = new HashMap<String, Integer>();
        for (var name : names) {
            // Names missing from the sprite manager's named map are skipped.
            var sprite = IsoSpriteManager.instance.namedMap.get(name);
            if (sprite == null) {
                continue;
            }
            var properties = sprite.getProperties();
            var type = sprite.getType();
            var bits = 0;
            if (properties.has(IsoFlagType.WallN) || properties.has(IsoFlagType.cutN)
                    || properties.has(IsoFlagType.DoorWallN) || properties.has(IsoFlagType.WindowN)
                    || properties.has(IsoFlagType.doorN) || properties.has(IsoFlagType.HoppableN)
                    || type == IsoObjectType.doorN || type == IsoObjectType.windowFN) {
                bits |= NORTH;
            }
            if (properties.has(IsoFlagType.WallW) || properties.has(IsoFlagType.cutW)
                    || properties.has(IsoFlagType.DoorWallW) || properties.has(IsoFlagType.WindowW)
                    || properties.has(IsoFlagType.doorW) || properties.has(IsoFlagType.HoppableW)
                    || type == IsoObjectType.doorW || type == IsoObjectType.windowFW) {
                bits |= WEST;
            }
            // Roof geometry is recognised by the eave flag or by the "roofs_" or "roof_" name
            // prefix.
            if (properties.has(IsoFlagType.isEave)
                    || name.startsWith("roofs_") || name.startsWith("roof_")) {
                bits |= ROOF;
            }
            if (bits != 0) {
                result.put(name, bits);
            }
        }
        return Map.copyOf(result);
    }

    private static long cellKey(int x, int y) {
        // Puts x in the high 32 bits and y in the low 32; the mask stops a negative y from
        // sign-extending over x, so (3, -1) packs to 0x00000003FFFFFFFF.
        return ((long) x << 32) | (y & 0xffff_ffffL);
    }
}
