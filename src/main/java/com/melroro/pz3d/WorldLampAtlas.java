package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

/**
 * The lamp index of a whole source atlas, kept in one file named after its recipe. A cached map
 * never calls its input, so a reused map reports no rebuilt cells.
 */
final class WorldLampAtlas {
    record Prepared(WorldLampIndex index, int cells, int rebuilt, long bytes, long nanos) {
    }

    static Prepared prepareWhole(Path directory, String recipe, Set<UtilityMap.Cell> cells,
                                 WorldLampIndex.Input input, WorldSourceAtlas.Progress progress) throws IOException {
        var prepared = WorldLampIndex.prepare(directory.resolve(recipe + ".pzl"), recipe, input);
        progress.report(cells.size(), cells.size());
        return new Prepared(prepared.index(), cells.size(), prepared.cached() ? 0 : cells.size(),
                prepared.bytes(), prepared.nanos());
    }

    private WorldLampAtlas() {
    }
}
