/*
 * Reads map lot files into per-cell lists of utility tiles, meaning appliance tiles whose numeric
 * name suffix falls in a fixed id set. Catalog.capture takes a snapshot of the game's loaded map
 * file sets as layers. Each layer maps a 256-square cell to its header and pack paths. cell()
 * serves a cell from a 32-entry least-recently-used cache, or from the source atlas when one was
 * built, or otherwise by parsing every layer that has the cell, in catalog order. When parsing, a
 * square written by an earlier layer hides later layers' tiles on that square. Tile packs a
 * position into a long key for lookups.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zombie.iso.IsoLot;
import zombie.iso.LotHeader;
import zombie.iso.MapFiles;

final class UtilityMap {
    record Cell(int x, int y) {}

    record Fileset(Path header, Path pack) {}

    record Layer(Map<Cell, Fileset> files, Set<Cell> coverage300) {}

    record Catalog(List<Layer> layers) {
        static Catalog capture() {
            var result = new ArrayList<Layer>();
            // One Layer is made per MapFiles entry, in IsoLot.MapFiles iteration order, and cell()
            // later treats that order as precedence.
            for (MapFiles files : IsoLot.MapFiles) {
                var chunks = new HashMap<Cell, Fileset>();
                for (LotHeader header : files.infoHeaders.values()) {
                    // The pack path is looked up by the cell's lotpack file name, e.g. header cell
                    // 10,20 looks up world_10_20.lotpack. A header with no matching pack name gets
                    // no entry, so that cell is skipped for this layer.
                    String relative = files.infoFileNames.get(
                        "world_" + header.cellX + "_" + header.cellY + ".lotpack"
                    );
                    if (relative != null) {
                        chunks.put(
                            new Cell(header.cellX, header.cellY),
                            new Fileset(Path.of(header.absoluteFilePath), Path.of(relative))
                        );
                    }
                }
                var masks = new HashSet<Cell>();
                for (int y = files.minCell300Y; y <= files.maxCell300Y; y++) {
                    for (int x = files.minCell300X; x <= files.maxCell300X; x++) {
                        if (files.hasCell300(x, y)) masks.add(new Cell(x, y));
                    }
                }
                // Map.copyOf and Set.copyOf make unmodifiable copies, so the captured catalog does
                // not follow later changes to the game's map lists.
                result.add(new Layer(Map.copyOf(chunks), Set.copyOf(masks)));
            }
            return new Catalog(List.copyOf(result));
        }
    }

    /**
     * Upper bound on the tiles one read may collect; going past it fails the read with an
     * IOException.
     */
    private static final int MAX_TILES = 262144;
    private final Catalog catalog;
    private final WorldSourceAtlas sourceAtlas;
    /**
     * The third argument makes the map access-ordered, so get moves a key to the end and the first
     * key is the least recently used one, which cachePut evicts.
     */
    private final LinkedHashMap<Cell, List<Tile>> cache = new LinkedHashMap<>(32, 0.75f, true);

    UtilityMap(Catalog catalog, Path ignored) {
        this.catalog = catalog;
        sourceAtlas = WorldFastTrack.sources(catalog);
    }

    /**
     * A square keeps only the tiles from the first layer that writes it, even when that layer has
     * no utility tile there, because seenWrite gathers every square that any previous layer wrote.
     * A cache hit returns the same list object again.
     */
    List<Tile> cell(Cell key) throws IOException {
        var hit = cache.get(key);
        if (hit != null) return hit;
        if (sourceAtlas != null) {
            var fast = sourceAtlas.utility(key);
            cachePut(key, fast);
            return fast;
        }
        var result = new ArrayList<Tile>();
        var seenWrite = new BitSet(256 * 256);
        for (var layer : catalog.layers()) {
            var fileset = layer.files().get(key);
            if (fileset == null) continue;
            // The current layer's writes go to a separate mask that is merged only after its read,
            // so tiles within one layer never hide each other.
            var write = new BitSet(256 * 256);
            result.addAll(read(fileset, key, seenWrite, write));
            seenWrite.or(write);
        }
        var utility = List.copyOf(result);
        cachePut(key, utility);
        return utility;
    }

    /**
     * Evicts from the front until at most 32 entries remain; lists from the atlas are cached the
     * same way.
     */
    private void cachePut(Cell key, List<Tile> tiles) {
        cache.put(key, tiles);
        while (cache.size() > 32) cache.remove(cache.keySet().iterator().next());
    }

    int residentCells() {
        return cache.size();
    }

    /**
     * True for 90-93 (the ids Tile.pole treats as poles), 96-126 and 132-135.
     */
    static boolean id(int id) {
        return (id >= 90 && id <= 93)
            || (id >= 96 && id <= 126)
            || (id >= 132 && id <= 135);
    }

    /**
     * Returns the numeric suffix after the exact 18-character prefix when that suffix is an
     * accepted id, else -1. For example, appliances_com_01_91 gives 91, appliances_com_01_94 gives
     * -1, and a non-numeric suffix gives -1.
     */
    static int id(String name) {
        if (name == null || !name.startsWith("appliances_com_01_")) return -1;
        try {
            int id = Integer.parseInt(name.substring(18));
            return id(id) ? id : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Reads one file set with empty masks, so no square is claimed in advance.
     */
    static List<Tile> read(Fileset fileset, Cell chunk) throws IOException {
        return read(fileset, chunk, new BitSet(256 * 256), new BitSet(256 * 256));
    }

    private static List<Tile> read(
        Fileset fileset,
        Cell chunk,
        BitSet seenWrite,
        BitSet writeMask
    ) throws IOException {
        try {
            var headerBytes = readBuffer(fileset.header(), 16 * 1024 * 1024);
            int head = headerBytes.getInt();
            // If the first int equals the magic value, the version follows it; otherwise that
            // first int is itself the version.
            int version = head == 0x48544F4C ? headerBytes.getInt() : head;
            if (version < 0 || version > 1) {
                throw new IOException("Unsupported lotheader version " + version);
            }
            int dictionarySize = headerBytes.getInt();
            if (dictionarySize < 0 || dictionarySize > 1_000_000) {
                throw new IOException("Invalid tile dictionary");
            }
            int[] ids = new int[dictionarySize];
            for (int i = 0; i < dictionarySize; i++) {
                var builder = new StringBuilder();
                int length = 0;
                byte next;
                // Each name is read byte by byte as Latin-1 chars up to a newline. A name over
                // 4096 bytes fails the read, and a missing newline runs into buffer underflow.
                while ((next = headerBytes.get()) != '\n') {
                    if (++length > 4096) throw new IOException("Invalid tile name");
                    builder.append((char) (next & 0xFF));
                }
                // Non-utility names map to -1, so later lookups only need a sign check.
                ids[i] = id(builder.toString().trim());
            }
            if (version == 0) headerBytes.get();
            int width = headerBytes.getInt(), height = headerBytes.getInt();
            if (width != 8 || height != 8) throw new IOException("Unsupported map chunk dimensions");
            // Version 1 stores the first and last levels directly; version 0 stores a single
            // value, and its levels run from 0 to that value minus one.
            int firstLevel = version == 0 ? 0 : headerBytes.getInt();
            int lastLevel = headerBytes.getInt() - (version == 0 ? 1 : 0);
            if (firstLevel < -32 || lastLevel > 31 || lastLevel < firstLevel) {
                throw new IOException("Invalid map levels");
            }

            var packBytes = readBuffer(fileset.pack(), 128 * 1024 * 1024);
            int packHead = packBytes.getInt();
            // A pack without the magic counts as version 0, and its offset table then starts at
            // byte 4 instead of 12.
            int packVersion = packHead == 0x50544F4C ? packBytes.getInt() : 0;
            if (packVersion < 0 || packVersion > 1) {
                throw new IOException("Unsupported lotpack version");
            }
            var result = new ArrayList<Tile>();
            int offsets = packHead == 0x50544F4C ? 12 : 4;
            // 32 by 32 chunks of 8 by 8 squares cover the cell. The table holds 8 bytes per chunk
            // in x-major order, and only the first int is used as the offset. For example, chunk
            // 1,2 reads at offsets + 34*8, which is byte 284 with the magic.
            for (int cellX = 0; cellX < 32; cellX++) for (int cellY = 0; cellY < 32; cellY++) {
                int offset = packBytes.getInt(offsets + (cellX * 32 + cellY) * 8);
                if (offset < 0) continue;
                // A negative offset marks a chunk with no data. A real offset must lie past the
                // 32*32*8 = 8192-byte table.
                if (offset < offsets + 8_192 || offset >= packBytes.limit()) {
                    throw new IOException("Invalid chunk offset");
                }
                packBytes.position(offset);
                int empty = 0;
                // Squares are stored level by level, then by x, then by y. A run of empty squares
                // is written as -1 and its length. empty counts down the squares still to skip,
                // and the run may continue into the next level; for example, -1,3 covers this
                // square and the next two.
                for (int level = firstLevel; level <= lastLevel; level++) {
                    for (int dx = 0; dx < 8; dx++) for (int dy = 0; dy < 8; dy++) {
                        if (empty > 0) {
                            empty--;
                            continue;
                        }
                        int count = packBytes.getInt();
                        if (count == -1) {
                            empty = packBytes.getInt() - 1;
                            if (empty < 0 || empty > 4096) {
                                throw new IOException("Invalid empty run");
                            }
                            continue;
                        }
                        // A count of 0 or 1 has nothing after it. A larger count is followed by
                        // one ignored int and then count - 1 tile indices.
                        if (count <= 1) continue;
                        if (count > 4096) throw new IOException("Invalid square tile count");
                        packBytes.getInt();
                        // Index of the square within the cell, x + y*256. For example, chunk 1,2
                        // square 3,4 gives 11 + 20*256 = 5131.
                        int square = cellX * 8 + dx + (cellY * 8 + dy) * 256;
                        // The square is marked as written even if none of its tiles is a utility
                        // tile, so it still hides later layers.
                        writeMask.set(square);
                        boolean unclaimed = !seenWrite.get(square);
                        for (int i = 1; i < count; i++) {
                            int tileIndex = packBytes.getInt();
                            if (tileIndex < 0 || tileIndex >= ids.length) {
                                throw new IOException("Invalid tile index");
                            }
                            if (unclaimed && ids[tileIndex] >= 0) {
                                result.add(new Tile(
                                    chunk.x() * 256 + cellX * 8 + dx,
                                    chunk.y() * 256 + cellY * 8 + dy,
                                    level,
                                    ids[tileIndex]
                                ));
                            }
                        }
                        if (result.size() > MAX_TILES) throw new IOException("Too many utility tiles");
                    }
                }
            }
            return List.copyOf(result);
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            throw new IOException("Invalid utility map data: " + fileset.pack(), e);
        }
    }

    /**
     * Reads the whole file into a little-endian buffer; a file under 12 bytes or over the limit
     * fails before anything is read.
     */
    private static ByteBuffer readBuffer(Path path, int limit) throws IOException {
        long size = Files.size(path);
        if (size > limit || size < 12) throw new IOException("Invalid map file size");
        return ByteBuffer.wrap(Files.readAllBytes(path)).order(ByteOrder.LITTLE_ENDIAN);
    }

    record Tile(int x, int y, int z, int id) {
        boolean pole() {
            return id >= 90 && id <= 93;
        }

        long key() {
            return key(x, y, z);
        }

        /**
         * Packs x and y into 21 bits each, at bits 27 and 6, and z+32 into the low 6 bits, so z
         * from -32 to 31 round-trips. For example, (1,2,0) gives 134217728 + 128 + 32 = 134217888.
         */
        static long key(int x, int y, int z) {
            return ((long) (x & 0x1FFFFF) << 27)
                | ((long) (y & 0x1FFFFF) << 6)
                | ((long) (z + 32) & 0x3F);
        }
    }
}
