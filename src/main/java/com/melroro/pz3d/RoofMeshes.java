/*
 * Turns prepared roof input into one mesh per 8-by-8 chunk of panel cells. It keeps the previous
 * chunk map and prepared input, so a chunk reuses its old mesh when its panel count matches and
 * every panel passes Prepared.same against the last input. Each update replaces the map with only
 * the chunks present now, dropping the rest. clear forgets everything, so the next update rebuilds
 * every chunk.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Chunked roof mesh cache that reuses chunks whose panels and neighbours are unchanged. */
final class RoofMeshes {

    /**
     * cells is the panel count at build time, a cheap first check before the per-panel comparison.
     */
    private record Entry(int cells, Roofs.Mesh mesh) {
    }
    private Map<WorldStream.Key, Entry> chunks = Map.of();
    private RoofReconstruction.Prepared previous;
    private List<Roofs.Mesh> meshes = List.of();
    int rebuilt;
    int reused;

    /**
     * @param tiles planed roof cells.
     * @param ceilings fallback roof cells.
     * @return chunk meshes.
     */
    List<Roofs.Mesh> update(List<Roofs.Tile> tiles, List<Roofs.Ceiling> ceilings) {
        return update(RoofReconstruction.prepare(tiles, ceilings));
    }

    /**
     * @param prepared prepared roof reconstruction input.
     * @return chunk meshes.
     */
    List<Roofs.Mesh> update(RoofReconstruction.Prepared prepared) {
        var grouped = new LinkedHashMap<WorldStream.Key, List<RoofReconstruction.Cell>>();
        for (var panel : prepared.panels().keySet()) {
            // floorDiv keeps negative cells in the right chunk, so x = -1 maps to chunk -1, not 0;
            // z is ignored, so all levels of a column share one chunk.
            grouped.computeIfAbsent(
                            new WorldStream.Key(Math.floorDiv(panel.x(), 8), Math.floorDiv(panel.y(), 8)),
                            ignored -> new ArrayList<>())
                    .add(panel);
        }
        var next = new LinkedHashMap<WorldStream.Key, Entry>();
        var result = new ArrayList<Roofs.Mesh>(grouped.size());
        reused = rebuilt = 0;
        for (var entry : grouped.entrySet()) {
            var panels = entry.getValue();
            var old = chunks.get(entry.getKey());
            boolean reuse = previous != null && old != null && old.cells == panels.size();
            if (reuse) {
                for (var panel : panels) {
                    // same also compares the four neighbours, so a chunk rebuilds when an adjacent
                    // panel appears or disappears, even across a chunk border, since emit adds
                    // edge walls only where no neighbour panel exists.
                    if (!prepared.same(panel, previous)) {
                        reuse = false;
                        break;
                    }
                }
            }
            // Zero offsets leave the emitted vertices in world coordinates.
            var value = reuse ? old : new Entry(panels.size(), RoofReconstruction.emit(prepared, panels, 0F, 0F, 0F));
            if (reuse) reused++; else rebuilt++;
            next.put(entry.getKey(), value);
            result.add(value.mesh);
        }
        chunks = next;
        previous = prepared;
        meshes = List.copyOf(result);
        return meshes;
    }

    void clear() {
        chunks = Map.of();
        previous = null;
        meshes = List.of();
        reused = rebuilt = 0;
    }
}
