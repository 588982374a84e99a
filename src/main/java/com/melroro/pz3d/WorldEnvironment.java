/*
 * Caches roof reconstruction and vegetation clip volumes derived from one set of roof, ceiling and
 * enclosure lists, computing each on first request.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.Map;

final class WorldEnvironment {
    private final List<Roofs.Tile> tiles;
    private final List<Roofs.Ceiling> ceilings;
    private final List<Enclosure.Cell> cells;
    private RoofReconstruction.Prepared roofs;
    private Map<VegetationClip.XY, List<VegetationClip.Volume>>
            volumeCache;

    WorldEnvironment(List<Roofs.Tile> roofTiles,
                     List<Roofs.Ceiling> floorTiles,
                     List<Enclosure.Cell> enclosures) {
        tiles = roofTiles;
        ceilings = floorTiles;
        cells = enclosures;
    }

    boolean matches(List<Roofs.Tile> roofTiles,
                    List<Roofs.Ceiling> floorTiles,
                    List<Enclosure.Cell> enclosures) {
        // Identity comparison: a caller can reuse this instance only when handed the very same
        // list objects.
        return tiles == roofTiles && ceilings == floorTiles && cells == enclosures;
    }

    synchronized RoofReconstruction.Prepared roof() {
        if (roofs == null) roofs = RoofReconstruction.prepare(tiles, ceilings);
        return roofs;
    }

    synchronized Map<VegetationClip.XY, List<VegetationClip.Volume>> volumes() {
        // Volumes depend on the prepared roofs; the nested synchronized call reuses the lock
        // already held.
        if (volumeCache == null)
            volumeCache = VegetationClip.volumes(cells, roof().panels());
        return volumeCache;
    }
}
