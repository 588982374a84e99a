/*
 * Bundles the chunk list, world origin offsets and the roof, ceiling, indoor and network lists
 * into one record. The shorter constructor derives the environment from the roof, ceiling and
 * indoor lists and captures input from the chunks.
 */
package com.melroro.pz3d;

import java.util.List;

/** Snapshot of captured world geometry handed to mesh building. */
record WorldBuildFrame(List<WorldStream.Chunk> chunks,
        float ox, float oy, float oz,
        List<Roofs.Tile> roofs,
        List<Roofs.Ceiling> ceilings,
        List<Enclosure.Cell> indoor,
        List<UtilityNetwork.Edge> legacyNetwork,
        WorldEnvironment environment,
        WorldInput input) {
    WorldBuildFrame(List<WorldStream.Chunk> chunks,
            float ox, float oy, float oz,
            List<Roofs.Tile> roofs,
            List<Roofs.Ceiling> ceilings,
            List<Enclosure.Cell> indoor,
            List<UtilityNetwork.Edge> legacyNetwork) {
        this(chunks, ox, oy, oz, roofs, ceilings, indoor, legacyNetwork,
                new WorldEnvironment(roofs, ceilings, indoor),
                WorldInput.capture(null, chunks));
    }
}
