/*
 * Compiles a distant-world pack file for a set of map cells, reusing an existing pack where its
 * recipes still match. A Work opens any pack already at the target path and learns each cell's
 * recorded recipe. Callers then rebuild only stale cells, either through observer then store or
 * through prepare, and those blocks go to a temporary staging directory beside the target. finish
 * checks the catalog against the source and returns early when the whole pack is current;
 * otherwise it writes the pack from staged blocks, encoding any other cell inline. close, run by
 * try-with-resources in prepare, deletes the staging files.
 */
package com.melroro.pz3d;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

final class WorldDistantCompiler {
    /**
     * Result of finish: cached is true when the existing pack was kept unchanged, bytes is the
     * pack file size and nanos is the time finish took.
     */
    record Prepared(Path path, String recipe, Set<UtilityMap.Cell> cells,
                    boolean cached, long bytes, long nanos) {}

    static final class Work implements AutoCloseable {
        final Path path;
        final UtilityMap.Catalog catalog;
        final String profile;
        private final DistantWorldPack pack;
        private final Map<UtilityMap.Cell, String> recipes;
        /**
         * Where one encoded block sits in the staging file, plus the header values from its
         * encoding, so finish can rebuild an Encoded without encoding again.
         */
        private record Stored(
                WorldSourceArchive.Input input, int pages, int decoded, int codec, int crc) {}
        /**
         * Concurrent because stage can run on several threads; a cell present here is not encoded
         * again by prepare.
         */
        private final Map<UtilityMap.Cell, Stored> staged =
                new ConcurrentHashMap<>();
        private Path stagingDir;
        private WorldSourceArchive.Staging staging;
        private final BiConsumer<Integer, Integer> progress;
        /**
         * Number of distinct cells over all layers, used as the progress total while staging.
         */
        private final int totalFiles;
        /**
         * Shared by stage and by the inline rebuilds in finish, so progress counts every block
         * this Work encodes.
         */
        private final AtomicInteger rebuiltCount = new AtomicInteger();

        Work(Path path, UtilityMap.Catalog catalog, WorldSourceAtlas source,
             BiConsumer<Integer, Integer> progress)
                throws IOException {
            this.path = path.toAbsolutePath().normalize();
            this.catalog = catalog;
            profile = profile();
            this.progress = progress;
            Set<UtilityMap.Cell> all = new HashSet<>();
            for (UtilityMap.Layer layer : catalog.layers()) all.addAll(layer.files().keySet());
            totalFiles = all.size();
            DistantWorldPack openedPack = null;
            if (Files.isRegularFile(path)) {
                // An unreadable pack is treated as absent, which leaves every cell stale.
                try { openedPack = DistantWorldPack.open(path, null); }
                catch (IOException ignored) {}
            }
            pack = openedPack;
            Map<UtilityMap.Cell, String> nextRecipes = new HashMap<>();
            if (pack != null) {
                nextRecipes.putAll(pack.recipes);
                // A pack holding only a whole-pack recipe gets per-cell keys derived from the
                // source, and only when that whole recipe equals the current one; otherwise cells
                // without a recorded key stay stale.
                if (nextRecipes.isEmpty() && source != null
                        && pack.recipe.equals(wholeRecipe(source)))
                    for (UtilityMap.Cell cell : source.cells())
                        nextRecipes.put(
                                cell, cellKey(source.cellRecipe(cell)));
            }
            // Frozen after construction, so isStale reads it without locking.
            recipes = Map.copyOf(nextRecipes);
        }

        /**
         * Mixes the source recipe with the tile profile, so a changed tile resource invalidates
         * the whole pack.
         */
        private String wholeRecipe(WorldSourceAtlas source) {
            return CardFiles.hash("whole-distant-v1/native-v15\n"
                    + source.recipe + "\n" + profile);
        }

        private String cellKey(String sourceRecipe) {
            return CardFiles.hash("native-v15/" + profile + "/" + sourceRecipe);
        }

        /**
         * Returns null for an up-to-date cell so the caller can skip building it; a returned
         * builder is meant to be handed to store.
         */
        DistantWorld.CellBuilder observer(UtilityMap.Cell cell, String sourceRecipe)
                throws IOException {
            return isStale(cell, sourceRecipe)
                    ? new DistantWorld.CellBuilder(cell, catalog)
                    : null;
        }

        /**
         * A cell missing from the recorded recipes compares against null and is therefore stale.
         */
        private boolean isStale(UtilityMap.Cell cell, String sourceRecipe) {
            String expected = cellKey(sourceRecipe);
            return !expected.equals(recipes.get(cell));
        }

        /**
         * Each phase is timed under its own PreparationTimings label.
         */
        void store(UtilityMap.Cell cell, DistantWorld.CellBuilder builder)
                throws IOException {
            long meshStart = PreparationTimings.start();
            List mesh = builder.finish();
            PreparationTimings.end("farMesh", meshStart);
            long encodeStart = PreparationTimings.start();
            DistantWorldPack.Encoded encoded =
                    DistantWorldPack.encode(mesh, true);
            PreparationTimings.end("farEncode", encodeStart);
            long writeStart = PreparationTimings.start();
            stage(cell, encoded);
            PreparationTimings.end("farStagingWrite", writeStart);
        }

        private void stage(UtilityMap.Cell cell,
                           DistantWorldPack.Encoded encoded) throws IOException {
            // The staging directory is created once, under this lock, inside the target's parent
            // directory.
            synchronized (this) {
                if (stagingDir == null) {
                    Files.createDirectories(path.getParent());
                    stagingDir = Files.createTempDirectory(
                            path.getParent(), "distant-work-");
                    staging = new WorldSourceArchive.Staging(
                            stagingDir, "distant.tmp");
                }
            }
            WorldSourceArchive.Input stored = staging.store(encoded.bytes());
            staged.put(cell, new Stored(stored, encoded.pages(),
                    encoded.decoded(), encoded.codec(), encoded.crc()));
            // The counter is bumped outside the lock but the callback runs inside it, so progress
            // calls never overlap, though a lower count can arrive after a higher one.
            int completed = rebuiltCount.incrementAndGet();
            synchronized (rebuiltCount) {
                if (progress != null) progress.accept(completed, totalFiles);
            }
        }

        void prepare(UtilityMap.Cell cell, String sourceRecipe)
                throws IOException {
            // A cell that is current, or was staged earlier, is not encoded here.
            if (!isStale(cell, sourceRecipe) || staged.containsKey(cell)) return;
            // Each cell covers a 256 by 256 region; cell (3, -2) starts at (768, -512).
            int originX = cell.x() * 256;
            int originY = cell.y() * 256;
            stage(cell, DistantWorldPack.encode(DistantWorld.mesh(DistantWorld.readRegion(
                    0L, catalog, originX, originY, 256), originX, originY), true));
        }

        Prepared finish(WorldSourceAtlas source) throws IOException {
            long started = System.nanoTime();
            Set<UtilityMap.Cell> cells = new HashSet<>();
            for (UtilityMap.Layer layer : catalog.layers()) cells.addAll(layer.files().keySet());
            // The per-cell keys come from the source, so differing cell sets are an error rather
            // than a partial build.
            if (!cells.equals(source.cells()))
                throw new IOException("Source and distant map catalogs differ");
            String recipe = wholeRecipe(source);
            // The early return also needs per-cell recipes, so a pack carrying only a whole recipe
            // is rewritten once to gain them.
            if (pack != null && pack.recipe.equals(recipe)
                    && pack.cells().equals(cells)
                    && !pack.recipes.isEmpty())
                return new Prepared(path, recipe, Set.copyOf(cells),
                        true, pack.inventory.fileBytes(),
                        System.nanoTime() - started);
            LinkedHashMap<UtilityMap.Cell, String> next = new LinkedHashMap<>();
            for (UtilityMap.Cell cell : cells)
                next.put(cell, cellKey(source.cellRecipe(cell)));
            // The existing pack and the staging handle are closed before the pack path is written.
            if (pack != null) pack.close();
            if (staging != null) staging.close();
            // Every staged block is read through a channel on the first staged block's file; with
            // nothing staged the channel is null and each cell takes the rebuild branch.
            try (FileChannel blocks = staged.isEmpty() ? null
                    : FileChannel.open(staged.values().iterator().next().input.file(),
                    StandardOpenOption.READ)) {
                DistantWorldPack.writeIncrementalEncoded(
                        path, recipe, next, cell -> {
                    Stored block = staged.get(cell);
                    if (block != null) {
                        ByteBuffer bytes = ByteBuffer.allocate(
                                Math.toIntExact(block.input.bytes()));
                        // Positional reads repeat until the buffer is full; a read of zero or end
                        // of stream means the staging file is shorter than recorded.
                        while (bytes.hasRemaining()) {
                            if (blocks.read(bytes, block.input.offset()
                                    + bytes.position()) <= 0)
                                throw new IOException(
                                        "Truncated distant staging block");
                        }
                        return new DistantWorldPack.Encoded(
                                bytes.array(), block.pages, block.decoded,
                                block.codec, block.crc);
                    }
                    // Cells that were not staged are encoded here the same way prepare does and
                    // counted toward progress.
                    int originX = cell.x() * 256;
                    int originY = cell.y() * 256;
                    DistantWorldPack.Encoded encoded =
                            DistantWorldPack.encode(DistantWorld.mesh(DistantWorld.readRegion(
                                    0L, catalog, originX, originY, 256),
                                    originX, originY), true);
                    int completed = rebuiltCount.incrementAndGet();
                    synchronized (rebuiltCount) {
                        if (progress != null) progress.accept(completed, cells.size());
                    }
                    return encoded;
                });
            }
            return new Prepared(path, recipe, Set.copyOf(cells),
                    false, Files.size(path), System.nanoTime() - started);
        }

        int rebuilt() { return rebuiltCount.get(); }

        @Override
        public void close() throws IOException {
            if (pack != null) pack.close();
            if (staging != null) staging.close();
            Path directory;
            // Taking and clearing stagingDir under the lock makes a second close skip deletion.
            synchronized (this) {
                directory = stagingDir;
                stagingDir = null;
            }
            if (directory == null) return;
            // Only direct entries of the staging directory are deleted before the directory
            // itself.
            try (var files = Files.list(directory)) {
                for (Path file : files.toList())
                    Files.deleteIfExists(file);
            }
            Files.deleteIfExists(directory);
        }
    }

    /**
     * The profile is a hex digest of the bundled tile resource read in 64 KiB chunks; a missing
     * resource raises FileNotFoundException, which fails Work construction.
     */
    private static String profile() throws IOException {
        MessageDigest hash = PreparationCache.digest();
        try (InputStream input = DistantWorld.class.getResourceAsStream(
                "/distant-world/map-tiles.bin")) {
            if (input == null) throw new FileNotFoundException("map-tiles.bin");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) >= 0;)
                if (read > 0)
                    hash.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(hash.digest());
    }

    static Prepared prepare(Path path, UtilityMap.Catalog catalog,
                            WorldSourceAtlas source,
                            BiConsumer<Integer, Integer> progress)
            throws IOException {
        // Shared distant-world setup runs first; try-with-resources removes staging files even
        // when finish throws.
        DistantWorld.prepareCommon();
        try (Work work = new Work(path, catalog, source, progress)) {
            return work.finish(source);
        }
    }

    private WorldDistantCompiler() {}
}
