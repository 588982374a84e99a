/*
 * Memoises BuildingGeometry.chunk per chunk key. get first gathers the building layouts that touch
 * or border the chunk, then compares the sources, context, layouts and every style and visual the
 * last build looked up against the stored Entry. On a match it returns the stored chunk; otherwise
 * it rebuilds, snapshots those inputs and replaces the entry. retain drops entries for keys no
 * longer wanted and restarts the hit and miss counts.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Reuses chunk geometry until its sources, context, nearby layouts, styles or visual bindings change. */
final class BuildingGeometryCache {
    /**
     * sprites and styles are parallel arrays, as are bindings and models, holding each lookup
     * result seen at build time.
     */
    private record Entry(
            List<WorldSource> sources,
            List<WorldSource> context,
            List<BuildingMap.Layout> layouts,
            String[] sprites,
            BuildingStyle[] styles,
            String[] bindings,
            VisualPacks.Resolved[] models,
            WorldStream.Chunk chunk
    ) {
        /**
         * Compares by equals, so a name that was missing then and is still missing counts as
         * unchanged.
         */
        boolean matches(Map<String, BuildingStyle> currentStyles, Map<String, VisualPacks.Resolved> currentVisuals) {
            for (var index = 0; index < sprites.length; index++) {
                if (!Objects.equals(styles[index], currentStyles.get(sprites[index]))) return false;
            }
            for (var index = 0; index < bindings.length; index++) {
                if (!Objects.equals(models[index], currentVisuals.get(bindings[index]))) return false;
            }
            return true;
        }
    }

    private final Map<WorldStream.Key, Entry> entries = new HashMap<>();
    /**
     * Counts since the last retain call.
     */
    int hits;
    int misses;

    void retain(Set<WorldStream.Key> keys) {
        entries.keySet().retainAll(keys);
        hits = 0;
        misses = 0;
    }

    WorldStream.Chunk get(
            WorldStream.Key key,
            List<WorldSource> sources,
            Map<String, BuildingStyle> styles,
            List<BuildingMap.Layout> allBuildings,
            Map<String, VisualPacks.Resolved> resolvedVisuals
    ) {
        // Uses the sources as their own context, as in BuildingGeometry.
        return get(key, sources, styles, allBuildings, resolvedVisuals, sources);
    }

    WorldStream.Chunk get(
            WorldStream.Key key,
            List<WorldSource> sources,
            Map<String, BuildingStyle> styles,
            List<BuildingMap.Layout> allBuildings,
            Map<String, VisualPacks.Resolved> resolvedVisuals,
            List<WorldSource> context
    ) {
        var minX = key.x() * 8;
        var minY = key.y() * 8;
        var nearby = new ArrayList<BuildingMap.Layout>();
        for (var building : allBuildings) {
            // A building is linked when its bounds, grown by one cell, overlap the chunk, or when
            // any room overlaps it. With minX=16, a building ending at x2=15 is linked because
            // 15+1 >= 16.
            var linked = building.x() - 1 < minX + 8 && building.x2() + 1 >= minX
                    && building.y() - 1 < minY + 8 && building.y2() + 1 >= minY;
            for (var room : building.rooms()) linked = linked || room.x() < minX + 8 && room.x() + room.width() > minX
                    && room.y() < minY + 8 && room.y() + room.height() > minY;
            if (linked) nearby.add(building);
        }
        var cached = entries.get(key);
        if (cached != null && cached.sources.equals(sources) && cached.context.equals(context)
                && cached.layouts.equals(nearby) && cached.matches(styles, resolvedVisuals)) {
            hits++;
            return cached.chunk;
        }
        misses++;
        // Styles are recorded for context and chunk sources, because neighbour floor checks read
        // context styles. Visual bindings come only from chunk sources, the only ones whose
        // visuals are looked up.
        var sprites = new LinkedHashSet<String>();
        var visuals = new LinkedHashSet<String>();
        for (var source : context) sprites.add(source.sprite());
        for (var source : sources) {
            sprites.add(source.sprite());
            visuals.add(source.sprite() + "@" + source.state());
        }
        var spriteNames = sprites.toArray(String[]::new);
        var bindingNames = visuals.toArray(String[]::new);
        var styleValues = new BuildingStyle[spriteNames.length];
        var visualValues = new VisualPacks.Resolved[bindingNames.length];
        for (var index = 0; index < spriteNames.length; index++) styleValues[index] = styles.get(spriteNames[index]);
        for (var index = 0; index < bindingNames.length; index++) visualValues[index] = resolvedVisuals.get(bindingNames[index]);
        // Only nearby layouts go to the builder, so changes to distant buildings neither alter
        // this chunk nor defeat the cache.
        var chunk = BuildingGeometry.chunk(key, sources, styles, nearby, resolvedVisuals, context);
        entries.put(key, new Entry(sources, List.copyOf(context), List.copyOf(nearby), spriteNames, styleValues, bindingNames, visualValues, chunk));
        return chunk;
    }
}
