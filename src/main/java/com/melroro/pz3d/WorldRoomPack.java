/*
 * Builds a binary file of room rectangles grouped by 256-tile cell, names it by the SHA-256 of its
 * bytes, and reads single cells back with CRC32 checks. prepare turns the catalog's layer, cell
 * and coverage layout plus headers into a cache token, and on a hit only reopens the named file.
 * Otherwise capture indexes room rectangles per layer, cell clips them and drops chunks owned by
 * earlier layers, encode lays out header, index and blocks, and the bytes are written through a
 * temp file and atomic move. open validates the header, index checksum and contiguous block layout
 * before read serves cells from the kept channel.
 */
package com.melroro.pz3d;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;

/** Compact file-backed room rectangles, read back one 256-tile cell at a time. */
final class WorldRoomPack implements AutoCloseable {
    private static final int MAGIC = 0x505a524d; // "MRZP" little-endian
    private static final int VERSION = 1;
    /**
     * The header is five little-endian ints: magic, version, index size in bytes, cell count, and
     * a CRC32 over the first 16 header bytes plus all index entries.
     */
    private static final int HEADER_BYTES = 20;
    /**
     * Each index entry holds int x, int y, long block offset, int block length and int block
     * CRC32.
     */
    private static final int CELL_ENTRY_BYTES = 24;
    /**
     * Each rectangle is five shorts: x0, y0, x1, y1 relative to the cell origin, then level.
     */
    private static final int RECT_BYTES = 10;
    private final FileChannel channel;
    /**
     * Cells with no rectangles have no entry, so read returns an empty list for them without
     * touching the file.
     */
    private final Map<UtilityMap.Cell, Block> blocks;
    /**
     * Header plus index size, which is also where the first block starts.
     */
    final long indexBytes;
    /**
     * Running total of block bytes loaded by read, counting every call even for a cell already
     * read.
     */
    private long readBytes;
    private WorldRoomPack(FileChannel channel, Map<UtilityMap.Cell, Block> blocks, long indexBytes) {
        this.channel = channel; this.blocks = Map.copyOf(blocks); this.indexBytes = indexBytes;
    }
    long readBytes() { return readBytes; }
    Set<UtilityMap.Cell> cells() { return blocks.keySet(); }

    /** One map layer, already indexed by cells and carrying its 300-tile coverage. */
    record Layer(Map<UtilityMap.Cell, List<Rect>> cells, Set<UtilityMap.Cell> coverage) {
    }

    /** Indexes header room data by 256-tile cell, skipping "emptyoutside" rooms. */
    static List<Layer> capture(UtilityMap.Catalog catalog) throws IOException {
        List<Layer> captured = new ArrayList<>();
        for (var layer : catalog.layers()) {
            Map<UtilityMap.Cell, List<Rect>> cells = new java.util.HashMap<>();
            // Each file entry's header is parsed by DistantWorld.readHeader after a cancellation
            // check, and the second callback receives the entry with its parsed header.
            PreparationTasks.stream(layer.files().entrySet(),
                    entry -> { cancelled(); return DistantWorld.readHeader(entry.getValue().header(), entry.getKey()); },
                    (entry, header) -> {
                        for (DistantWorld.RoomData room : header.rooms) {
                            if (room.name().equalsIgnoreCase("emptyoutside")) continue;
                            for (int[] s : room.rects()) {
                                Rect rect = new Rect(s[0], s[1], s[2], s[3], room.z());
                                // End coordinates are exclusive, so y1 - 1 finds the last cell
                                // touched, and floorDiv keeps negative coordinates in the right
                                // cell: y0=250, y1=260 spans cells 0 and 1, while y1=256 stays in
                                // cell 0.
                                for (int y = Math.floorDiv(rect.y0, 256); y <= Math.floorDiv(rect.y1 - 1, 256); y++)
                                    for (int x = Math.floorDiv(rect.x0, 256); x <= Math.floorDiv(rect.x1 - 1, 256); x++) {
                                        // The same unclipped rectangle is added to every cell it
                                        // overlaps, and clipping happens later in cell.
                                        cells.computeIfAbsent(new UtilityMap.Cell(x, y), ignored -> new ArrayList<>()).add(rect);
                                    }
                            }
                        }
                    });
            cells.replaceAll((ignored, values) -> List.copyOf(values));
            captured.add(new Layer(Map.copyOf(cells), layer.coverage300()));
        }
        return List.copyOf(captured);
    }

    /** Clips a cell's room rectangles to the cell and to 300-tile chunks, skipping chunks covered by an earlier layer. */
    static List<Rect> cell(List<Layer> layers, UtilityMap.Cell cell) {
        int originX = Math.multiplyExact(cell.x(), 256), originY = Math.multiplyExact(cell.y(), 256);
        // Holds 300-tile chunks covered by layers already processed, so a later layer's rectangles
        // inside them are dropped and earlier layers take priority.
        var properOwner = new HashSet<UtilityMap.Cell>();
        // The full comparator makes identical clipped pieces from different sources collapse to
        // one and fixes the order written by encode.
        var result = new TreeSet<Rect>(Comparator.comparingInt(Rect::level).thenComparingInt(Rect::y0)
                .thenComparingInt(Rect::x0).thenComparingInt(Rect::y1).thenComparingInt(Rect::x1));
        for (var layer : layers) {
            for (Rect rect : layer.cells.getOrDefault(cell, List.of())) {
                int x0 = Math.max(originX, rect.x0), y0 = Math.max(originY, rect.y0);
                int x1 = Math.min(originX + 256, rect.x1), y1 = Math.min(originY + 256, rect.y1);
                if (x0 >= x1 || y0 >= y1) continue;
                // Splits the clipped rectangle at 300-tile chunk borders. For cell x=1 (256..512)
                // and a rectangle covering it, chunk 0 gives 256..300 and chunk 1 gives 300..512.
                for (int ownerY = Math.floorDiv(y0, 300); ownerY <= Math.floorDiv(y1 - 1, 300); ownerY++)
                    for (int ownerX = Math.floorDiv(x0, 300); ownerX <= Math.floorDiv(x1 - 1, 300); ownerX++)
                        if (!properOwner.contains(new UtilityMap.Cell(ownerX, ownerY))) {
                            result.add(new Rect(Math.max(x0, ownerX * 300), Math.max(y0, ownerY * 300),
                                    Math.min(x1, ownerX * 300 + 300), Math.min(y1, ownerY * 300 + 300), rect.level));
                        }
            }
            // Coverage is added only after the layer's own rectangles, so a layer never hides
            // itself.
            properOwner.addAll(layer.coverage);
        }
        return List.copyOf(result);
    }

    /** Builds or validates the complete v1 room pack. Zero-room cells remain index-less entirely. */
    static Prepared prepare(Path dir, UtilityMap.Catalog catalog) throws IOException {
        Files.createDirectories(dir);
        var cache = new PreparationCache(dir.resolve("rooms-validation.pzc"));
        List heads = new ArrayList<>();
        // Cells are sorted y then x and coverage entries sorted as strings, so the description
        // does not depend on map iteration order.
        var batch = new StringBuilder("rooms-1");
        for (var layer : catalog.layers()) {
            batch.append("|layer:");
            var cells = new ArrayList<>(layer.files().keySet());
            cells.sort(Comparator.comparingInt(UtilityMap.Cell::y).thenComparingInt(UtilityMap.Cell::x));
            for (var cell : cells) { batch.append(cell); heads.add(layer.files().get(cell).header()); }
            batch.append("|coverage:"); layer.coverage300().stream().map(Object::toString).sorted().forEach(batch::append);
        }
        var token = PreparationCache.capture(batch.toString(), heads);
        String cachedHash = cache.get("rooms", token);
        boolean forceRebuild = false;
        // On a cache hit the file is opened only to validate it and is closed again, and any read
        // error forces a rewrite even when a same-sized file exists.
        if (cachedHash != null) {
            Path file = dir.resolve("rooms-" + cachedHash + ".pze");
            try (var pack = open(file)) { return new Prepared(file, cachedHash, Files.size(file), false); }
            catch (IOException readError) { forceRebuild = true; }
        }
        var layers = capture(catalog);
        var keys = new TreeSet<>(Comparator.comparingInt(UtilityMap.Cell::y).thenComparingInt(UtilityMap.Cell::x));
        for (var layer : layers) keys.addAll(layer.cells.keySet());
        var byCell = new LinkedHashMap<UtilityMap.Cell, List<Rect>>();
        // A cell whose pieces all fall in chunks owned by earlier layers ends empty and gets no
        // index entry.
        for (var cell : keys) { cancelled(); var rects = cell(layers, cell); if (!rects.isEmpty()) byCell.put(cell, rects); }
        byte[] data = encode(byCell); String hash;
        try { hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
        Path target = dir.resolve("rooms-" + hash + ".pze");
        // An existing file of the right size under the content-hash name is kept unless validation
        // failed earlier.
        if (forceRebuild || !Files.isRegularFile(target) || Files.size(target) != data.length) {
            Path work = Files.createTempFile(dir, "world-rooms-", ".tmp");
            // The temp file lives in the target directory so the atomic move stays on one file
            // system, and the finally step removes it after a failure or cancellation.
            try { Files.write(work, data); cancelled(); Files.move(work, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
            finally { Files.deleteIfExists(work); }
        }
        // The cache points to the hash only once the file is in place.
        cache.put("rooms", token, hash); cache.save();
        return new Prepared(target, hash, data.length, true);
    }
    static byte[] encode(Map<UtilityMap.Cell, List<Rect>> cells) throws IOException {
        // size is header plus index, the offset of the first block. For two cells with 3 and 1
        // rectangles it is 20+48=68, and total becomes 68+40=108.
        int size = Math.toIntExact(HEADER_BYTES + cells.size() * (long) CELL_ENTRY_BYTES);
        // Sums in long so that toIntExact throws instead of wrapping when the pack would exceed an
        // int.
        long total = size; for (var rects : cells.values()) total += RECT_BYTES * (long) rects.size();
        var buffer = ByteBuffer.allocate(Math.toIntExact(total)).order(ByteOrder.LITTLE_ENDIAN);
        // The last header int is a zero placeholder until the index CRC is known.
        buffer.putInt(MAGIC).putInt(VERSION).putInt(size).putInt(cells.size()).putInt(0);
        var keys = new ArrayList<>(cells.keySet());
        keys.sort(Comparator.comparingInt(UtilityMap.Cell::y).thenComparingInt(UtilityMap.Cell::x));
        int data = size;
        for (var cell : keys) {
            var block = ByteBuffer.allocate(cells.get(cell).size() * RECT_BYTES).order(ByteOrder.LITTLE_ENDIAN);
            int ox = cell.x() * 256, oy = cell.y() * 256;
            for (Rect rect : cells.get(cell)) {
                // Coordinates relative to the cell then lie in 0..256 and fit in a short.
                if (rect.x0 < ox || rect.y0 < oy || rect.x1 > ox + 256 || rect.y1 > oy + 256) throw new IOException("Room rectangle outside its cell");
                block.putShort((short) (rect.x0 - ox)).putShort((short) (rect.y0 - oy))
                        .putShort((short) (rect.x1 - ox)).putShort((short) (rect.y1 - oy)).putShort((short) rect.level);
            }
            var crc = new CRC32(); crc.update(block.array());
            // Index entries advance the buffer's position, while block bytes are copied by
            // absolute offset past the index.
            buffer.putInt(cell.x()).putInt(cell.y()).putLong(data).putInt(block.capacity()).putInt((int) crc.getValue());
            System.arraycopy(block.array(), 0, buffer.array(), data, block.capacity()); data += block.capacity();
        }
        // Skips the CRC slot itself at bytes 16..19, and blocks carry their own CRCs.
        var crc = new CRC32(); crc.update(buffer.array(), 0, 16); crc.update(buffer.array(), HEADER_BYTES, size - HEADER_BYTES);
        buffer.putInt(16, (int) crc.getValue());
        return buffer.array();
    }
    static WorldRoomPack open(Path file) throws IOException {
        var channel = FileChannel.open(file, StandardOpenOption.READ);
        try {
            var header = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN); readFully(channel, header, 0); header.flip();
            if (header.getInt() != MAGIC || header.getInt() != VERSION) throw new IOException("Unsupported prepared room format");
            int indexBytes = header.getInt(), count = header.getInt(), expected = header.getInt();
            // The long product keeps a huge count from overflowing before it is compared.
            if (count < 0 || indexBytes != HEADER_BYTES + (long) count * CELL_ENTRY_BYTES || indexBytes > channel.size()) throw new IOException("Invalid prepared room index");
            var index = ByteBuffer.allocate(indexBytes - HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN); readFully(channel, index, HEADER_BYTES); index.flip();
            var crc = new CRC32(); crc.update(header.array(), 0, 16); crc.update(index.duplicate());
            if ((int) crc.getValue() != expected) throw new IOException("Prepared room index checksum mismatch");
            // Blocks must follow the index back to back in index order, so each offset must equal
            // the running end of the previous block.
            var blocks = new LinkedHashMap<UtilityMap.Cell, Block>(); long expectedOffset = indexBytes;
            for (int ignored = 0; ignored < count; ignored++) {
                var cell = new UtilityMap.Cell(index.getInt(), index.getInt()); long offset = index.getLong();
                int bytes = index.getInt(), blockCrc = index.getInt();
                if (offset != expectedOffset || bytes < 0 || bytes % RECT_BYTES != 0 || bytes > channel.size() - offset) throw new IOException("Invalid prepared room block");
                if (blocks.put(cell, new Block(offset, bytes, blockCrc)) != null) throw new IOException("Duplicate prepared room cell");
                expectedOffset += bytes;
            }
            // Together with the contiguity check this accounts for every byte of the file.
            if (expectedOffset != channel.size()) throw new IOException("Trailing prepared room data");
            // The channel now belongs to the pack, and it is closed on any failure before this
            // point.
            return new WorldRoomPack(channel, blocks, indexBytes);
        } catch (Throwable throwable) { channel.close(); throw throwable; }
    }
    List<Rect> read(UtilityMap.Cell cell) throws IOException {
        cancelled(); Block block = blocks.get(cell); if (block == null) return List.of();
        var buffer = ByteBuffer.allocate(block.bytes).order(ByteOrder.LITTLE_ENDIAN); readFully(channel, buffer, block.offset); buffer.flip();
        // Bytes are counted before the CRC check, so a corrupt block still adds to readBytes.
        readBytes += block.bytes; var crc = new CRC32(); crc.update(buffer.duplicate());
        if ((int) crc.getValue() != block.crc) throw new IOException("Prepared room block checksum mismatch");
        var rects = new ArrayList<Rect>(); int ox = Math.multiplyExact(cell.x(), 256), oy = Math.multiplyExact(cell.y(), 256);
        while (buffer.hasRemaining()) {
            short x0 = buffer.getShort(), y0 = buffer.getShort(), x1 = buffer.getShort(), y1 = buffer.getShort(), level = buffer.getShort();
            // Decoded values are range-checked so corrupt data raises IOException rather than an
            // exception from the Rect constructor.
            if (x0 < 0 || y0 < 0 || x1 > 256 || y1 > 256 || x1 <= x0 || y1 <= y0 || level < -32 || level > 31) throw new IOException("Invalid prepared room rectangle");
            rects.add(new Rect(ox + x0, oy + y0, ox + x1, oy + y1, level));
        }
        return List.copyOf(rects);
    }
    private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        // Positional reads leave the channel's own position untouched, and a read of zero or
        // end-of-file counts as truncation.
        while (buffer.hasRemaining()) { int read = channel.read(buffer, position); if (read <= 0) throw new EOFException("Truncated prepared room data"); position += read; }
    }
    /**
     * Tests the interrupt flag without clearing it.
     */
    private static void cancelled() throws InterruptedIOException { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Room preparation/read cancelled"); }
    @Override public void close() throws IOException { channel.close(); }
    record Prepared(Path path, String hash, long bytes, boolean rebuilt) {}
    private record Block(long offset, int bytes, int crc) {}
    record Rect(int x0, int y0, int x1, int y1, int level) {
        /**
         * Rejects empty or inverted rectangles and levels outside -32..31.
         */
        Rect { if (x1 <= x0 || y1 <= y0 || level < -32 || level > 31) throw new IllegalArgumentException("Invalid prepared room rectangle"); }
    }
}
