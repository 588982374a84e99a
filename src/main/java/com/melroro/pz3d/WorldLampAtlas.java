package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * The lamp index of a whole source atlas, kept in one file named after its recipe. A cached map
 * never calls its input, so a reused map reports no rebuilt cells.
 */
final class WorldLampAtlas {
    /** Progress in map cells. */
    interface Progress {
        void report(int completed, int total);
    }

    record Prepared(WorldLampIndex index, int cells, int rebuilt, long bytes, long nanos) {
    }

    static Prepared prepareWhole(Path directory, String recipe, Set<UtilityMap.Cell> cells,
                                 WorldLampIndex.Input input, Progress progress) throws IOException {
        long started = System.nanoTime();
        Path file = directory.resolve(recipe + ".pzl");
        var stored = WorldLampIndex.read(file, recipe);
        if (stored != null) {
            progress.report(cells.size(), cells.size());
            return new Prepared(new WorldLampIndex(stored), cells.size(), 0, Files.size(file),
                    System.nanoTime() - started);
        }
        var sources = input.get();
        long bytes = WorldLampIndex.write(file, recipe, sources);
        progress.report(cells.size(), cells.size());
        return new Prepared(new WorldLampIndex(sources), cells.size(), cells.size(), bytes,
                System.nanoTime() - started);
    }

    private WorldLampAtlas() {
    }
}
