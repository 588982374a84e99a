/*
 * Builds, reuses and reads a map-wide index of per-cell source packs. prepare fingerprints each
 * cell from its layer files and hashes all cell recipes into one whole-map recipe; when that
 * recipe and the cell set match the previous atlas, it returns that atlas unchanged. Otherwise it
 * reuses the packs whose cell recipe still matches, scans the rest through build, writes
 * sources.pwb, appends the encoded index as its footer, writes atlas.pza and reopens it through
 * open. read and the fixture readers group keys by 32-by-32 key cell, so each cell's pack is
 * opened once, at the offset and length its entry records.
 */
package com.melroro.pz3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.zip.CRC32;

/**
 * The prepared sources of a whole map: sources.pwb holds one source pack per 256-tile cell, back
 * to back, and atlas.pza indexes them with each cell's recipe, utility tiles, room rectangles and
 * per-sprite exterior usage. The same index is kept as the footer of sources.pwb, so atlas.pza
 * can be recovered from it. Cells whose recipe still matches are reused on the next preparation.
 */
final class WorldSourceAtlas {
    /**
     * cells counts every cell of the map and rebuilt counts those scanned again. fingerprintBytes
     * adds stamp characters and raw file bytes fed to the recipe digests, and nanos covers the
     * whole preparation.
     */
    record Metrics(int cells, int rebuilt, long fingerprintBytes, long nanos) {
    }

    record Prepared(WorldSourceAtlas atlas, Metrics metrics) {
    }

    /** Sources of the requested keys; files counts the cell packs opened. */
    record Read(Map<WorldStream.Key, List<WorldSource>> chunks, WorldExterior exterior,
                int files, long indexBytes, long payloadBytes) {
    }

    /** Sources with the requested names; indexedFiles counts packs answered by their name index. */
    record Fixtures(Map<WorldStream.Key, List<WorldSource>> chunks, int files, long payloadBytes,
                    int indexedFiles) {
    }

    /** Progress in cells. */
    interface Progress {
        /**
         * completed counts the packs finished so far and total the cells requested; it is called
         * once after each pack is closed.
         */
        void report(int completed, int total);
    }

    /**
     * offset and bytes locate the cell's pack inside sources.pwb; build leaves them at zero until
     * prepare fills in the ranges returned by the archive write. usage maps sprite names to flag
     * bits.
     */
    private record Entry(String recipe, long offset, long bytes, List<UtilityMap.Tile> utility,
                         List<WorldRoomPack.Rect> rooms, Map<String, Integer> usage) {
    }

    /**
     * encode writes this and VERSION first; open rejects a file with any other pair as
     * unsupported.
     */
    private static final int MAGIC = 0x505A4153;
    private static final int VERSION = 1;
    private static final String SOURCES = "sources.pwb";

    /**
     * Hash over every cell recipe in y-then-x order; prepare compares it with the fresh one to
     * decide whether the whole atlas can be kept.
     */
    final String recipe;
    final Set<String> names;
    final Map<String, Integer> exteriorUsage;
    private final Path sources;
    /**
     * Copied in the constructor, so later changes to the caller's map do not reach this atlas.
     */
    private final Map<UtilityMap.Cell, Entry> entries;
    /**
     * CRC32 of the index bytes before the stored checksum, and the index file's total length;
     * sameIndex compares only these two.
     */
    private final long indexCrc;
    private final int indexLength;

    private WorldSourceAtlas(String recipe, Path sources, Map<UtilityMap.Cell, Entry> entries,
                             long indexCrc, int indexLength) {
        this.recipe = recipe;
        this.sources = sources;
        this.entries = Map.copyOf(entries);
        this.indexCrc = indexCrc;
        this.indexLength = indexLength;
        // Flags of the same name from several cells are ORed, e.g. 1 in one cell and 4 in another
        // give 5.
        var usage = new HashMap<String, Integer>();
        for (Entry entry : entries.values())
            entry.usage.forEach((name, flags) -> usage.merge(name, flags, (a, b) -> a | b));
        var all = new HashSet<>(usage.keySet());
        // Every stored record carries the "default" state.
        if (!all.isEmpty()) all.add("default");
        // names stays empty when no cell reported usage, because "default" is only added to a
        // non-empty set.
        names = Set.copyOf(all);
        exteriorUsage = Map.copyOf(usage);
    }

    /**
     * prepare compares this key set with the catalog's cell set before keeping the previous atlas.
     */
    Set<UtilityMap.Cell> cells() {
        return entries.keySet();
    }

    /**
     * Null for a cell outside the atlas.
     */
    String cellRecipe(UtilityMap.Cell cell) {
        Entry entry = entries.get(cell);
        return entry == null ? null : entry.recipe;
    }

    /** Utility tiles of a cell; a cell outside the atlas has none. */
    List<UtilityMap.Tile> utility(UtilityMap.Cell cell) {
        Entry entry = entries.get(cell);
        return entry == null ? List.of() : entry.utility;
    }

    /**
     * Two atlases opened from identical index files match; a null other never does. Entries
     * themselves are not compared.
     */
    boolean sameIndex(WorldSourceAtlas other) {
        return other != null && indexCrc == other.indexCrc && indexLength == other.indexLength;
    }

    Read read(Collection<WorldStream.Key> keys) throws IOException {
        return read(keys, Map.of());
    }

    /** Keys present in accepted are taken from it instead of being read again. */
    Read read(Collection<WorldStream.Key> keys, Map<WorldStream.Key, List<WorldSource>> accepted)
            throws IOException {
        // chunks collects reused lists, empty lists and pack reads; byCell groups the remaining
        // keys so each pack opens once, in the order cells are first met.
        var chunks = new HashMap<WorldStream.Key, List<WorldSource>>();
        var byCell = new LinkedHashMap<UtilityMap.Cell, List<WorldStream.Key>>();
        for (WorldStream.Key key : keys) {
            var reused = accepted.get(key);
            if (reused != null) {
                chunks.put(key, reused);
                continue;
            }
            UtilityMap.Cell cell = cell(key);
            // Keys outside the map have no sources.
            if (!entries.containsKey(cell)) chunks.put(key, List.of());
            else byCell.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(key);
        }
        int files = 0;
        long index = 0, payload = 0;
        // Each pack is closed by the try before the next one opens; the totals add its inventory
        // index bytes and the bytes it read.
        for (var group : byCell.entrySet()) {
            try (WorldSourcePack pack = pack(group.getKey())) {
                chunks.putAll(pack.chunks(group.getValue()));
                files++;
                index += pack.inventory().indexBytes();
                payload += pack.readBytes();
            }
        }
        // The exterior covers all requested keys, including reused ones and those outside the map.
        return new Read(chunks, exterior(keys), files, index, payload);
    }

    /**
     * Unlike read, keys outside the atlas are dropped instead of being mapped to empty lists.
     */
    Fixtures readFixtures(Collection<WorldStream.Key> keys, Set<String> names) throws IOException {
        var byCell = new LinkedHashMap<UtilityMap.Cell, List<WorldStream.Key>>();
        for (WorldStream.Key key : keys) {
            UtilityMap.Cell cell = cell(key);
            if (entries.containsKey(cell)) byCell.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(key);
        }
        return fixtures(byCell, names, null);
    }

    Fixtures readAllFixtures(Set<String> names, Progress progress) throws IOException {
        var byCell = new LinkedHashMap<UtilityMap.Cell, List<WorldStream.Key>>();
        // Every cell in y-then-x order, each expanded to all of its 1024 keys.
        for (UtilityMap.Cell cell : sorted(entries.keySet())) byCell.put(cell, keys(cell));
        return fixtures(byCell, names, progress);
    }

    private Fixtures fixtures(Map<UtilityMap.Cell, List<WorldStream.Key>> byCell, Set<String> names,
                              Progress progress) throws IOException {
        var chunks = new HashMap<WorldStream.Key, List<WorldSource>>();
        int files = 0, indexed = 0;
        long payload = 0;
        for (var group : byCell.entrySet()) {
            try (WorldSourcePack pack = pack(group.getKey())) {
                if (pack.indexedNames()) indexed++;
                chunks.putAll(pack.fixtures(group.getValue(), names));
                files++;
                payload += pack.readBytes();
            }
            // With three cells the reports are (1,3), (2,3), (3,3).
            if (progress != null) progress.report(files, byCell.size());
        }
        return new Fixtures(chunks, files, payload, indexed);
    }

    /**
     * Callers pass only cells present in entries; read and the fixture readers filter before
     * grouping.
     */
    private WorldSourcePack pack(UtilityMap.Cell cell) throws IOException {
        Entry entry = entries.get(cell);
        return WorldSourcePack.open(sources, entry.recipe, entry.offset, entry.bytes);
    }

    /** Rooms of the keys' cells and of their north and west neighbours, whose edges they read. */
    private WorldExterior exterior(Collection<WorldStream.Key> keys) {
        // A set, so neighbours shared by several keys are looked up once; neighbours outside the
        // atlas get no rooms.
        var cells = new HashSet<UtilityMap.Cell>();
        for (WorldStream.Key key : keys) {
            UtilityMap.Cell cell = cell(key);
            cells.add(cell);
            cells.add(new UtilityMap.Cell(cell.x() - 1, cell.y()));
            cells.add(new UtilityMap.Cell(cell.x(), cell.y() - 1));
        }
        var rooms = new HashMap<UtilityMap.Cell, List<WorldRoomPack.Rect>>();
        for (UtilityMap.Cell cell : cells) {
            Entry entry = entries.get(cell);
            if (entry != null) rooms.put(cell, entry.rooms);
        }
        return new WorldExterior(rooms);
    }

    private static UtilityMap.Cell cell(WorldStream.Key key) {
        // floorDiv keeps negative keys in the right cell: key (-1, 40) gives cell (-1, 1), where
        // plain division would give 0.
        return new UtilityMap.Cell(Math.floorDiv(key.x(), 32), Math.floorDiv(key.y(), 32));
    }

    private static List<WorldStream.Key> keys(UtilityMap.Cell cell) {
        // Row by row; cell (2, -1) yields x from 64 to 95 and y from -32 to -1.
        var keys = new ArrayList<WorldStream.Key>(32 * 32);
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) keys.add(new WorldStream.Key(cell.x() * 32 + x, cell.y() * 32 + y));
        return keys;
    }

    private static List<UtilityMap.Cell> sorted(Collection<UtilityMap.Cell> cells) {
        var list = new ArrayList<>(cells);
        // Rows first, then columns; encode uses this order so the same entries always produce the
        // same index bytes.
        list.sort(Comparator.comparingInt(UtilityMap.Cell::y).thenComparingInt(UtilityMap.Cell::x));
        return list;
    }

    /** Opens an index file; its packs are read from sources.pwb beside it. */
    static WorldSourceAtlas open(Path path) throws IOException {
        // Layout: magic, version, whole recipe, cell count, one record per cell, then a CRC32 of
        // all preceding bytes as the last long.
        byte[] bytes = Files.readAllBytes(path);
        // Sixteen bytes at least: eight for magic and version, eight for the checksum.
        if (bytes.length < Long.BYTES + 8) throw new IOException("Invalid source atlas");
        var crc = new CRC32();
        // The trailing checksum is left out of its own CRC.
        crc.update(bytes, 0, bytes.length - Long.BYTES);
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("Unsupported source atlas");
            String recipe = in.readUTF();
            int count = in.readInt();
            // Rejects negative counts and counts larger than the file could hold before the loop
            // starts.
            if (count < 0 || count > bytes.length) throw new IOException("Invalid source atlas cells");
            var entries = new HashMap<UtilityMap.Cell, Entry>();
            for (int i = 0; i < count; i++) {
                var cell = new UtilityMap.Cell(in.readInt(), in.readInt());
                String cellRecipe = in.readUTF();
                long offset = in.readLong(), length = in.readLong();
                var utility = new ArrayList<UtilityMap.Tile>();
                // A negative count reads nothing, like zero.
                for (int n = in.readInt(); n > 0; n--)
                    utility.add(new UtilityMap.Tile(in.readInt(), in.readInt(), in.readInt(), in.readInt()));
                var rooms = new ArrayList<WorldRoomPack.Rect>();
                for (int n = in.readInt(); n > 0; n--)
                    rooms.add(new WorldRoomPack.Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt(),
                            in.readInt()));
                var usage = new HashMap<String, Integer>();
                for (int n = in.readInt(); n > 0; n--) usage.put(in.readUTF(), in.readInt());
                // A cell listed twice makes the whole file invalid.
                if (entries.put(cell, new Entry(cellRecipe, offset, length, List.copyOf(utility),
                        List.copyOf(rooms), Map.copyOf(usage))) != null)
                    throw new IOException("Duplicate source atlas cell");
            }
            // Beside the checksum, any bytes left after it also reject the file.
            if (in.readLong() != crc.getValue() || in.available() != 0)
                throw new IOException("Source atlas checksum mismatch");
            // sources.pwb is taken from the directory of the index file's absolute path.
            return new WorldSourceAtlas(recipe, path.toAbsolutePath().resolveSibling(SOURCES), entries,
                    crc.getValue(), bytes.length);
        } catch (IllegalArgumentException | IndexOutOfBoundsException invalid) {
            // Unchecked exceptions raised while building values from malformed bytes surface as
            // IOException, so tryOpen treats the file as unreadable.
            throw new IOException("Invalid source atlas", invalid);
        }
    }

    /**
     * Mirrors the layout open reads; sorted cells and the TreeMap over usage make equal entries
     * encode to equal bytes, hence equal CRCs for sameIndex.
     */
    private static byte[] encode(String recipe, Map<UtilityMap.Cell, Entry> entries) throws IOException {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeUTF(recipe);
            out.writeInt(entries.size());
            for (UtilityMap.Cell cell : sorted(entries.keySet())) {
                Entry entry = entries.get(cell);
                out.writeInt(cell.x());
                out.writeInt(cell.y());
                out.writeUTF(entry.recipe);
                out.writeLong(entry.offset);
                out.writeLong(entry.bytes);
                out.writeInt(entry.utility.size());
                for (var tile : entry.utility) {
                    out.writeInt(tile.x());
                    out.writeInt(tile.y());
                    out.writeInt(tile.z());
                    out.writeInt(tile.id());
                }
                out.writeInt(entry.rooms.size());
                for (var rect : entry.rooms) {
                    out.writeInt(rect.x0());
                    out.writeInt(rect.y0());
                    out.writeInt(rect.x1());
                    out.writeInt(rect.y1());
                    out.writeInt(rect.level());
                }
                out.writeInt(entry.usage.size());
                for (var usage : new java.util.TreeMap<>(entry.usage).entrySet()) {
                    out.writeUTF(usage.getKey());
                    out.writeInt(usage.getValue());
                }
            }
            // DataOutputStream writes straight into the byte buffer, so toByteArray already holds
            // every byte before the checksum.
            var crc = new CRC32();
            crc.update(bytes.toByteArray());
            out.writeLong(crc.getValue());
        }
        return bytes.toByteArray();
    }

    /**
     * Prepares atlas.pza and sources.pwb in the directory. Stale cells are scanned once, feeding
     * the distant work's observers at the same time; fresh cells are reused and only passed to the
     * distant work's own check.
     */
    static Prepared prepare(Path directory, UtilityMap.Catalog catalog, BiConsumer<Integer, Integer> progress,
                            Consumer<PreparationProgress> detail, WorldDistantCompiler.Work distant)
            throws IOException {
        // The timer starts before any file work, so nanos also covers fingerprinting and the
        // unchanged-atlas shortcut.
        long started = System.nanoTime();
        Files.createDirectories(directory);
        Path atlasPath = directory.resolve("atlas.pza");
        Path sourcePath = directory.resolve(SOURCES);
        // Null when atlas.pza is missing or unreadable; every cell is then scanned again.
        WorldSourceAtlas previous = tryOpen(atlasPath);
        // A footer newer than atlas.pza (an interrupted replacement) takes its place.
        if (WorldSourceArchive.recover(directory, previous)) previous = tryOpen(atlasPath);
        detail.accept(new PreparationProgress("Rooms"));
        // Room layers are captured once and shared by every cell build.
        var layers = WorldRoomPack.capture(catalog);
        var cells = new HashSet<UtilityMap.Cell>();
        // The map's cells are the union of the cells any layer has files for.
        for (UtilityMap.Layer layer : catalog.layers()) cells.addAll(layer.files().keySet());
        var ordered = sorted(cells);
        var fingerprintBytes = new java.util.concurrent.atomic.AtomicLong();
        // The loop below pairs results with ordered by index; the byte total uses an atomic
        // because the counting lambda may run for several cells.
        List<String> recipes = PreparationTasks.map(ordered, cell -> {
            var fingerprint = fingerprint(catalog, cell);
            fingerprintBytes.addAndGet(fingerprint.bytes);
            return fingerprint.recipe;
        });
        var cellRecipes = new LinkedHashMap<UtilityMap.Cell, String>();
        for (int i = 0; i < ordered.size(); i++) cellRecipes.put(ordered.get(i), recipes.get(i));
        // The map's text lists cells in sorted order, so the same recipes for the same cells give
        // the same whole hash.
        String whole = CardFiles.hash("world-source-atlas-v1\n" + cellRecipes);
        // An unchanged atlas is returned as it is; only the distant work still checks its cells.
        if (previous != null && previous.recipe.equals(whole) && previous.cells().equals(cells)
                && Files.isRegularFile(sourcePath)) {
            if (distant != null)
                for (var cell : cellRecipes.entrySet()) distant.prepare(cell.getKey(), cell.getValue());
            // A kept atlas reports all cells done at once.
            progress.accept(ordered.size(), ordered.size());
            return new Prepared(previous, new Metrics(ordered.size(), 0, fingerprintBytes.get(),
                    System.nanoTime() - started));
        }
        // Holds the staged packs and the footer; the finally block empties and removes it whether
        // or not preparation succeeds.
        Path work = Files.createTempDirectory(directory, "source-work-");
        try {
            var inputs = new LinkedHashMap<UtilityMap.Cell, WorldSourceArchive.Input>();
            var built = new HashMap<UtilityMap.Cell, Entry>();
            var completed = new AtomicInteger();
            var rebuilt = new AtomicInteger();
            final WorldSourceAtlas reusable = previous;
            try (var staging = new WorldSourceArchive.Staging(work)) {
                var prepared = PreparationTasks.map(ordered, cell -> {
                    String cellRecipe = cellRecipes.get(cell);
                    // A cell is reused only when its stored recipe equals the fresh one; its input
                    // points at the old range in the existing sources.pwb.
                    Entry old = reusable == null ? null : reusable.entries.get(cell);
                    Object[] result;
                    if (old != null && old.recipe.equals(cellRecipe)) {
                        if (distant != null) distant.prepare(cell, cellRecipe);
                        // Both branches return the pair of staged input and entry that the loop
                        // below unpacks.
                        result = new Object[] {new WorldSourceArchive.Input(reusable.sources, old.offset, old.bytes), old};
                    } else {
                        result = build(catalog, layers, cell, cellRecipe, distant, staging);
                        rebuilt.incrementAndGet();
                    }
                    // Counting and reporting under one lock keep the reports rising, so 3 is never
                    // reported before 2.
                    synchronized (completed) {
                        progress.accept(completed.incrementAndGet(), ordered.size());
                    }
                    return result;
                });
                // inputs keeps the y-then-x order, which the archive write receives.
                for (int i = 0; i < ordered.size(); i++) {
                    inputs.put(ordered.get(i), (WorldSourceArchive.Input) prepared.get(i)[0]);
                    built.put(ordered.get(i), (Entry) prepared.get(i)[1]);
                }
            }
            var ranges = WorldSourceArchive.write(sourcePath, inputs);
            var entries = new HashMap<UtilityMap.Cell, Entry>();
            // Each entry gets the offset and length its pack received in the new sources.pwb.
            built.forEach((cell, entry) -> {
                var range = ranges.get(cell);
                entries.put(cell, new Entry(entry.recipe, range.offset(), range.bytes(), entry.utility,
                        entry.rooms, entry.usage));
            });
            // Encoded with the whole recipe, so the next preparation can compare it.
            byte[] index = encode(whole, entries);
            Path footer = work.resolve("atlas.tmp");
            // The footer is appended to sources.pwb before atlas.pza is written, so an
            // interruption between the two leaves a footer that recover can turn into atlas.pza.
            Files.write(footer, index);
            WorldSourceArchive.finish(sourcePath, footer);
            CardFiles.write(atlasPath, index);
            // Reopening gives the returned atlas the CRC and length of the file actually written.
            return new Prepared(open(atlasPath), new Metrics(ordered.size(), rebuilt.get(),
                    fingerprintBytes.get(), System.nanoTime() - started));
        } finally {
            // Only files directly inside the work directory are deleted, then the directory
            // itself.
            try (var files = Files.list(work)) {
                for (Path file : files.toList()) Files.deleteIfExists(file);
            }
            Files.deleteIfExists(work);
        }
    }

    private static WorldSourceAtlas tryOpen(Path path) {
        try {
            return Files.isRegularFile(path) ? open(path) : null;
        } catch (IOException unreadable) {
            return null;
        }
    }

    /** Scans one cell into a staged pack; returns its staged input and its entry without a range. */
    private static Object[] build(UtilityMap.Catalog catalog, List<WorldRoomPack.Layer> layers,
                                  UtilityMap.Cell cell, String cellRecipe, WorldDistantCompiler.Work distant,
                                  WorldSourceArchive.Staging staging) throws IOException {
        // A far observer exists only when distant work is given; UtilityTiles records utility
        // tiles and still forwards every call to it.
        DistantWorld.CellBuilder far = distant == null ? null : distant.observer(cell, cellRecipe);
        var utility = new UtilityTiles(far);
        var batch = new WorldSourceBatch(cell, utility);
        new BuildingMap(catalog).cellInto(cell, batch);
        // The distant builder is stored only after the scan has fed it the whole cell.
        if (far != null) distant.store(cell, far);
        var input = staging.store(WorldSourcePack.encodeCompressed(cellRecipe, batch));
        var rooms = WorldRoomPack.cell(layers, cell);
        // The cell and its west and north neighbours, the same cells exterior collects when
        // reading.
        var around = new HashMap<UtilityMap.Cell, List<WorldRoomPack.Rect>>();
        around.put(cell, rooms);
        for (var neighbour : List.of(new UtilityMap.Cell(cell.x() - 1, cell.y()),
                new UtilityMap.Cell(cell.x(), cell.y() - 1)))
            around.put(neighbour, WorldRoomPack.cell(layers, neighbour));
        var usage = batch.usage(new WorldExterior(around));
        // Offset and length stay zero here; prepare replaces them with the written range.
        return new Object[] {input, new Entry(cellRecipe, 0, 0, List.copyOf(utility.tiles), rooms,
                Map.copyOf(usage))};
    }

    private record Fingerprint(String recipe, long bytes) {
    }

    /**
     * A cell's recipe covers its position and, per layer, the files that feed it: their stamps, or
     * their content when no stamp is available.
     */
    private static Fingerprint fingerprint(UtilityMap.Catalog catalog, UtilityMap.Cell cell) throws IOException {
        MessageDigest digest = PreparationCache.digest();
        // The cell name starts the digest, so two cells fed by identical files still get different
        // recipes.
        PreparationCache.update(digest, "world-source-cell-v1/" + cell);
        long bytes = 0;
        for (UtilityMap.Layer layer : catalog.layers()) {
            // Written for every layer, even one without files here, so files in the second layer
            // hash differently from the same files in the first.
            PreparationCache.update(digest, "|layer");
            UtilityMap.Fileset files = layer.files().get(cell);
            if (files == null) continue;
            for (Path file : List.of(files.header(), files.pack())) {
                String stamp = PreparationFiles.stamp(file);
                // The normalized absolute path is hashed, so moving a file changes the recipe even
                // when its content does not.
                PreparationCache.update(digest, file.toAbsolutePath().normalize().toString());
                if (stamp != null) {
                    PreparationCache.update(digest, stamp);
                    // Counts the stamp's characters here, raw file bytes otherwise.
                    bytes += stamp.length();
                    continue;
                }
                try (InputStream input = Files.newInputStream(file)) {
                    byte[] buffer = new byte[1 << 16];
                    for (int read; (read = input.read(buffer)) >= 0; ) {
                        digest.update(buffer, 0, read);
                        bytes += read;
                    }
                }
            }
        }
        // The recipe is the digest in hexadecimal text.
        return new Fingerprint(HexFormat.of().formatHex(digest.digest()), bytes);
    }

    /** Keeps the utility tiles a cell scan reports and passes every call on. */
    private static final class UtilityTiles implements BuildingMap.CellObserver {
        /**
         * Collected in scan order and copied into the cell's entry by build.
         */
        final List<UtilityMap.Tile> tiles = new ArrayList<>();
        private final BuildingMap.CellObserver next;

        UtilityTiles(BuildingMap.CellObserver next) {
            this.next = next;
        }

        @Override
        public void layer(UtilityMap.Layer layer, UtilityMap.Fileset files, UtilityMap.Cell cell,
                          Set<UtilityMap.Cell> previous) throws IOException {
            if (next != null) next.layer(layer, files, cell, previous);
        }

        @Override
        public void dictionary(String[] names) throws IOException {
            if (next != null) next.dictionary(names);
        }

        @Override
        public void tile(int index, String name, int x, int y, int level, int room) throws IOException {
            // The tile is recorded before forwarding, so the observer's work never hides it from
            // the list.
            keep(name, x, y, level);
            if (next != null) next.tile(index, name, x, y, level, room);
        }

        @Override
        public void tile(String name, int x, int y, int level, int room) throws IOException {
            keep(name, x, y, level);
            if (next != null) next.tile(name, x, y, level, room);
        }

        private void keep(String name, int x, int y, int level) {
            // Names with a negative id are not recorded.
            int id = UtilityMap.id(name);
            if (id >= 0) tiles.add(new UtilityMap.Tile(x, y, level, id));
        }

        @Override
        public void endLayer() throws IOException {
            if (next != null) next.endLayer();
        }
    }
}
