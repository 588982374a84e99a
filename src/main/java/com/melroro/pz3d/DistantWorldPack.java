/*
 * Stores prepared distant-world mesh pages in one file: a header, a recipe string and an index,
 * then one contiguous block per cell. open checks the header, index checksum, recipe and every
 * index entry, so that blocks tile the file exactly from the end of the index to the end of the
 * file. cell reads one block, verifies its CRC, inflates it when its codec is 1, and decodes the
 * pages. The writers sort cells by y then x and encode each one, or reuse an unchanged block from
 * the existing pack. They write the blocks to a temporary file, fill and checksum the index, then
 * atomically move the result over the output. Version 1 entries hold raw blocks only; version 2
 * adds decoded size and codec; version 3 adds a 64-character recipe hash per cell.
 */
package com.melroro.pz3d;

import com.melroro.pz3d.DistantWorld.Page;
import com.melroro.pz3d.UtilityMap.Cell;

import java.io.EOFException;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Prepared distant-world pack: a checksummed index followed by one independently checksummed, optionally compressed block per cell. */
final class DistantWorldPack implements AutoCloseable {
  /**
   * MAX_FORMAT is both the highest version open accepts and the version incremental writes
   * produce.
   */
  private static final int MAGIC = 0x505A4446, MAX_FORMAT = 3;
  /**
   * The header is six ints: magic, version, index size, cell count, recipe length and CRC, so the
   * CRC sits at byte 20 (HEADER_BYTES - 4). A page header is layer, float count and six bounds
   * floats, 8 × 4 = 32 bytes.
   */
  private static final int HEADER_BYTES = 24, PAGE_HEADER_BYTES = 32;
  private static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

  /** Loads the pages of one cell for preparation. */
  @FunctionalInterface interface Source { List<Page> load(Cell cell) throws IOException; }

  /** Aggregate size facts of an opened pack. */
  record Inventory(long fileBytes, long indexBytes, long payloadBytes, int cells, long pages) {}
  /** One encoded cell block with its page count, decoded size, codec and checksum. */
  record Encoded(byte[] bytes, int pages, int decoded, int codec, int crc) {}
  /** One validated index entry. */
  record Block(Cell cell, long offset, int bytes, int pages, int crc, int decoded, int codec) {}

  /**
   * Stays open for the pack's lifetime; all reads are positional, so they never depend on or move
   * the channel position.
   */
  private final FileChannel channel;
  private final Map<Cell, Block> blocks;
  final Inventory inventory;
  final String recipe;
  /**
   * Empty for version 1 and 2 packs; the reuse test in writeFileEncoded depends on that.
   */
  final Map<Cell, String> recipes;
  /** Bytes read from cell blocks of this pack. */
  private final LongAdder bytesRead = new LongAdder();
  private DistantWorldPack(FileChannel channel, Map<Cell, Block> blocks, Inventory inventory, String recipe,
      Map<Cell, String> recipes) {
    this.recipe = recipe; this.recipes = Map.copyOf(recipes); this.channel = channel;
    this.blocks = Map.copyOf(blocks); this.inventory = inventory;
  }

  /**
   * Key set of an immutable copy, so callers cannot change which cells exist.
   */
  Set<Cell> cells() { return blocks.keySet(); }
  /** Total bytes read from cell blocks so far. */
  long readBytes() { return bytesRead.sum(); }
  static DistantWorldPack open(Path path, String expectedRecipe) throws IOException {
    FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
    // Any failure below closes the channel before rethrowing, so a rejected file leaves no open
    // handle.
    try {
      long fileBytes = channel.size();
      ByteBuffer head = allocateBuffer(HEADER_BYTES); readFully(channel, head, 0); head.flip();
      if (head.getInt() != MAGIC) throw new IOException("Unsupported prepared distant format");
      int version = head.getInt();
      if (version < 1 || version > MAX_FORMAT) throw new IOException("Unsupported prepared distant format");
      int indexBytes = head.getInt(); int cells = head.getInt(); int recipeBytes = head.getInt(); int headerCrc = head.getInt();
      // Entry sizes: x, y, offset (8), bytes, pages and crc make 28; decoded and codec bring it to
      // 36; the 64-byte recipe hash brings it to 100.
      int entryBytes = version == 1 ? 28 : version == 2 ? 36 : 100;
      // The index size must match exactly; for example 3 cells, a 10-byte recipe and version 2
      // give 24 + 10 + 108 = 142. The long multiply keeps a huge cell count from overflowing.
      if (cells < 0 || recipeBytes < 1 || indexBytes != HEADER_BYTES + recipeBytes + cells * (long) entryBytes
          || indexBytes > fileBytes) throw new IOException("Invalid prepared distant index size");
      ByteBuffer index = allocateBuffer(indexBytes - HEADER_BYTES); readFully(channel, index, HEADER_BYTES); index.flip();
      // The CRC covers the first 20 header bytes plus the whole index body, skipping the stored
      // CRC itself; duplicate() leaves the index position at 0 for parsing.
      CRC32 crc = new CRC32(); crc.update(head.array(), 0, HEADER_BYTES - 4); crc.update(index.duplicate());
      if ((int) crc.getValue() != headerCrc) throw new IOException("Prepared distant index checksum mismatch");
      byte[] recipeBytes2 = new byte[recipeBytes]; index.get(recipeBytes2);
      String packRecipe = new String(recipeBytes2, StandardCharsets.UTF_8);
      if (expectedRecipe != null && !expectedRecipe.equals(packRecipe)) throw new IOException("Prepared distant recipe mismatch");
      Map<Cell, String> recipes = new LinkedHashMap<>();
      // offset starts at the index end because each block must begin exactly where the previous
      // one ended.
      Map<Cell, Block> map = new LinkedHashMap<>(); long offset = indexBytes; long pages = 0;
      for (int i = 0; i < cells; i++) {
        Cell cell = new Cell(index.getInt(), index.getInt()); long blockOffset = index.getLong();
        int bytes = index.getInt(); int pageCount = index.getInt(); int blockCrc = index.getInt();
        // Version 1 has no decoded or codec fields, so blocks are treated as raw with decoded size
        // equal to stored size.
        int decoded = version == 1 ? bytes : index.getInt(); int codec = version == 1 ? 0 : index.getInt();
        if (version >= 3) {
          byte[] recipeHash = new byte[64]; index.get(recipeHash);
          String hash = new String(recipeHash, StandardCharsets.US_ASCII);
          // Only exactly 64 lowercase hex characters are accepted.
          if (!hash.matches("[0-9a-f]{64}")) throw new IOException("Invalid distant cell recipe");
          recipes.put(cell, hash);
        }
        // Every page needs its 32-byte header inside the decoded size. An empty cell must have a
        // zero-length block. Raw blocks must store exactly their decoded size. Compressed blocks
        // must be non-empty and strictly smaller than decoded.
        if (bytes < 0 || decoded < 0 || pageCount < 0 || pageCount * (long) PAGE_HEADER_BYTES > decoded || blockOffset != offset || blockOffset > fileBytes
            || bytes > fileBytes - blockOffset || pageCount == 0 && (bytes != 0 || decoded != 0)
            || codec < 0 || codec > 1 || codec == 0 && bytes != decoded
            || codec == 1 && (bytes == 0 || bytes >= decoded))
          throw new IOException("Invalid prepared distant block range");
        if (map.put(cell, new Block(cell, blockOffset, bytes, pageCount, blockCrc, decoded, codec)) != null)
          throw new IOException("Duplicate prepared distant cell");
        offset += bytes; pages += pageCount;
      }
      // The last block must end exactly at the file end, so no unindexed bytes remain.
      if (offset != fileBytes) throw new IOException("Trailing prepared distant data");
      return new DistantWorldPack(channel, map, new Inventory(fileBytes, indexBytes, fileBytes - indexBytes, cells, pages), packRecipe, recipes);
    } catch (Throwable e) { channel.close(); throw e; }
  }

  /** Reads and checksums one independent cell block without mapping or touching any other block. */
  List<Page> cell(Cell cell) throws IOException {
    Block entry = blocks.get(cell); if (entry == null) throw new IOException("Missing prepared distant cell: " + cell);
    // Bytes are counted as soon as they are read, so blocks that then fail their checksum still
    // add to readBytes.
    ByteBuffer stored = allocateBuffer(entry.bytes); readFully(channel, stored, entry.offset); stored.flip();
    bytesRead.add(entry.bytes);
    CRC32 crc = new CRC32(); crc.update(stored.duplicate());
    if ((int) crc.getValue() != entry.crc) throw new IOException("Prepared distant cell checksum mismatch: " + cell);
    ByteBuffer payload; if (entry.codec == 1) {
      // Raw deflate with no zlib wrapper, matching the nowrap Deflater in encode.
      byte[] raw = new byte[entry.decoded]; Inflater inflater = new Inflater(true);
      try { inflater.setInput(stored.array()); int produced = 0;
        while (produced < raw.length && !inflater.finished()) { int read = inflater.inflate(raw, produced, raw.length - produced);
          // A zero return means the inflater needs more input than the block holds, so the loop
          // stops and the size check below rejects the block.
          if (read == 0) break; produced += read; }
        // The block must inflate to exactly the decoded size, reach the stream end and consume all
        // input.
        if (produced != raw.length || !inflater.finished() || inflater.getRemaining() != 0)
          throw new IOException("Invalid prepared distant decoded size: " + cell); payload = ByteBuffer.wrap(raw).order(BYTE_ORDER);
      } catch (DataFormatException error) { throw new IOException("Invalid compressed distant cell: " + cell, error);
      } finally { inflater.end(); }
    } else payload = stored;
    ArrayList<Page> out = new ArrayList<>(entry.pages);
    try { for (int i = 0; i < entry.pages; i++) {
      // Layers 1 and 3 need a float count divisible by 9, the others by 27. The remaining 24
      // bounds bytes plus the vertices must fit; for example layer 0 with 54 floats needs 24 + 216
      // = 240 bytes left.
      int layer = payload.getInt(); int floats = payload.getInt();
      // The remaining page header is the six bounds floats.
      if (layer < 0 || layer > 3 || floats <= 0 || floats % (layer == 1 || layer == 3 ? 9 : 27) != 0
          || 24L + floats * 4L > payload.remaining()) throw new IOException("Invalid prepared distant page");
      MeshBounds bounds = new MeshBounds(payload.getFloat(), payload.getFloat(), payload.getFloat(), payload.getFloat(),
          payload.getFloat(), payload.getFloat());
      // The float view starts at the current position and inherits little-endian order, but it
      // does not advance payload, hence the manual skip on the next line.
      validateBounds(bounds); float[] vertices = new float[floats]; payload.asFloatBuffer().get(vertices);
      payload.position(payload.position() + floats * 4);
      for (float value : vertices) if (!Float.isFinite(value)) throw new IOException("Non-finite prepared distant vertex");
      out.add(new Page(vertices, layer, bounds));
    } if (payload.hasRemaining()) throw new IOException("Trailing prepared distant cell data");
    } catch (BufferUnderflowException error) { throw new IOException("Truncated prepared distant page", error); }
    // Returns an unmodifiable list.
    return List.copyOf(out);
  }
  /** Atomically writes one self-contained pack. Per-cell codec and checksum make mismatches independent. */
  static void write(Path output, String recipe, Collection<Cell> cells, Source source) throws IOException {
    // Uncompressed, no per-cell recipes: a version 1 pack.
    writeFile(output, recipe, cells, source, false);
  }

  /**
   * Blocks may be deflated: a version 2 pack.
   */
  static void writeCompressed(Path output, String recipe, Collection<Cell> cells, Source source) throws IOException {
    writeFile(output, recipe, cells, source, true);
  }

  /** Writes a format-3 pack with a per-cell recipe, reusing unchanged blocks of the existing pack. */
  static void writeIncremental(Path output, String recipe, Map<Cell, String> recipes, Source source)
      throws IOException {
    // With an empty map there are no cells and no per-cell recipes, so a version 2 pack with zero
    // cells is written.
    writeFileWithRecipes(output, recipe, recipes.keySet(), source, true, recipes);
  }

  /** Like writeIncremental, but encodes cells that cannot be reused with the given work. */
  static void writeIncrementalEncoded(Path output, String recipe, Map<Cell, String> recipes,
      PreparationTasks.Work<Cell, Encoded> work) throws IOException {
    // source is null, so each cell that is not reused goes through work.
    writeFileEncoded(output, recipe, recipes.keySet(), null, true, recipes, work);
  }

  private static void writeFile(Path output, String recipe, Collection<Cell> cells, Source source,
      boolean compressed) throws IOException { writeFileWithRecipes(output, recipe, cells, source, compressed, Map.of()); }

  private static void writeFileWithRecipes(Path output, String recipe, Collection<Cell> cells, Source source,
      boolean compressed, Map<Cell, String> recipes) throws IOException {
    writeFileEncoded(output, recipe, cells, source, compressed, recipes, null);
  }

  /**
   * Both source and work may be null when not used; exactly one must serve every cell that cannot
   * be reused.
   */
  private static void writeFileEncoded(Path output, String recipe, Collection<Cell> cells, Source source,
      boolean compressed, Map<Cell, String> recipes, PreparationTasks.Work<Cell, Encoded> work)
      throws IOException {
    if (recipe == null || recipe.isEmpty()) throw new IllegalArgumentException("Empty recipe");
    // Deduplicating then sorting row by row fixes the block order, whatever order the collection
    // has.
    ArrayList<Cell> ordered = new ArrayList<>(new HashSet<>(cells)); ordered.sort(Comparator.comparingInt(Cell::y).thenComparingInt(Cell::x));
    // A size difference after deduplication means the caller passed a cell twice.
    if (ordered.size() != cells.size()) throw new IllegalArgumentException("Duplicate cells");
    boolean incremental = !recipes.isEmpty();
    byte[] recipeBytes = recipe.getBytes(StandardCharsets.UTF_8);
    // toIntExact throws rather than writing an index larger than an int can address.
    int indexBytes = Math.toIntExact(HEADER_BYTES + recipeBytes.length + ordered.size() * (long) (incremental ? 100 : compressed ? 36 : 28));
    // Made absolute so getParent is non-null even for a bare file name.
    Path safeOutput = output.toAbsolutePath(); Files.createDirectories(safeOutput.getParent());
    // The temporary file sits in the target directory so the final atomic move stays on one
    // filesystem.
    Path temporary = Files.createTempFile(safeOutput.getParent(), "distant-prepared-", ".tmp");
    // The old pack is consulted only in incremental mode; if it is absent or fails validation,
    // every cell is encoded afresh.
    DistantWorldPack existing = null; if (incremental && Files.isRegularFile(safeOutput)) try {
      existing = open(safeOutput, null); } catch (IOException ignored) { }
    final DistantWorldPack reusable = existing;
    // The finally block deletes the temporary file when the move does not happen; after a
    // successful move there is nothing left to delete.
    try {
      try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
        // The CRC field is written as 0 and patched once all entries exist.
        ByteBuffer index = allocateBuffer(indexBytes); index.putInt(MAGIC).putInt(incremental ? MAX_FORMAT : compressed ? 2 : 1)
            .putInt(indexBytes).putInt(ordered.size()).putInt(recipeBytes.length).putInt(0).put(recipeBytes);
        // A one-element array lets the callback advance the running block offset.
        long[] nextOffset = {indexBytes};
        // Entries and blocks are appended in the order the second callback runs, so each entry's
        // offset equals the running sum, which is the contiguity open requires.
        PreparationTasks.stream(ordered, cell -> {
          // Reuse when the old pack has the cell and its per-cell hash matches, or when the old
          // pack has no per-cell hashes and its whole recipe equals the new one.
          if (reusable != null && reusable.blocks.containsKey(cell) && (Objects.equals(recipes.get(cell), reusable.recipes.get(cell))
              || reusable.recipes.isEmpty() && recipe.equals(reusable.recipe))) {
            Block old = reusable.blocks.get(cell); ByteBuffer stored = allocateBuffer(old.bytes);
            // The stored block is re-checksummed; a mismatch falls through to encoding the cell
            // again.
            readFully(reusable.channel, stored, old.offset); CRC32 crc = new CRC32(); crc.update(stored.array());
            if ((int) crc.getValue() == old.crc)
              return new Encoded(stored.array(), old.pages, old.decoded, old.codec, old.crc);
          }
          return work == null ? encode(source.load(cell), compressed) : work.run(cell);
        }, (cell, encoded) -> {
          // decoded and codec are written only in compressed mode; incremental callers always pass
          // compressed, giving 28 + 8 + 64 = 100-byte entries.
          index.putInt(cell.x()).putInt(cell.y()).putLong(nextOffset[0]).putInt(encoded.bytes.length).putInt(encoded.pages)
              .putInt(encoded.crc); if (compressed) index.putInt(encoded.decoded).putInt(encoded.codec);
          // Each per-cell recipe must be 64 ASCII characters, both to fill its entry and to pass
          // open's hex check.
          if (incremental) index.put(recipes.get(cell).getBytes(StandardCharsets.US_ASCII));
          writeFully(channel, ByteBuffer.wrap(encoded.bytes), nextOffset[0]); nextOffset[0] += encoded.bytes.length;
        });
        // Same coverage as open: header bytes 0 to 19, then the rest of the index.
        CRC32 crc = new CRC32(); crc.update(index.array(), 0, HEADER_BYTES - 4);
        crc.update(index.array(), HEADER_BYTES, indexBytes - HEADER_BYTES); index.putInt(HEADER_BYTES - 4, (int) crc.getValue());
        // The index goes to offset 0 after the blocks are written; force flushes everything before
        // the move.
        index.flip(); writeFully(channel, index, 0); channel.force(true);
      }
      // Closed before the file it reads is replaced, and nulled so the finally block skips it.
      if (existing != null) { existing.close(); existing = null; }
      // Readers see either the old complete file or the new one.
      Files.move(temporary, safeOutput, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } finally { if (existing != null) existing.close(); Files.deleteIfExists(temporary); }
  }

  /** Encodes one cell's pages into a block, raw-deflate compressed when requested and smaller. */
  static Encoded encode(List<Page> pages, boolean compressed) throws IOException {
    // The raw size is the 32-byte header plus four bytes per float, summed over pages.
    long raw = 0;
    for (Page page : pages) raw += PAGE_HEADER_BYTES + 4L * page.vertices().length;
    ByteBuffer payload = allocateBuffer(Math.toIntExact(raw));
    for (Page page : pages) {
      int layer = page.layer(); int floats = page.vertices().length;
      // Same layer and divisibility rules as cell, and empty pages are rejected, so anything
      // written can be read back.
      if (layer < 0 || layer > 3 || floats == 0 || floats % (layer == 1 || layer == 3 ? 9 : 27) != 0)
        throw new IOException("Invalid distant page for preparation");
      // Bounds are computed from the vertices, not taken from the page, then checked as cell will
      // check them.
      MeshBounds bounds = DistantWorld.pageBounds(page.vertices(), layer); validateBounds(bounds);
      payload.putInt(layer).putInt(floats).putFloat(bounds.x0()).putFloat(bounds.y0()).putFloat(bounds.z0())
          .putFloat(bounds.x1()).putFloat(bounds.y1()).putFloat(bounds.z1());
      for (float value : page.vertices()) if (!Float.isFinite(value)) throw new IOException("Non-finite distant source vertex");
      // The float view does not advance payload, so its position is moved past the vertices by
      // hand.
      payload.asFloatBuffer().put(page.vertices()); payload.position(payload.position() + floats * 4);
    }
    // Blocks under 256 raw bytes are never compressed.
    byte[] bytes = payload.array(); int codec = 0; if (compressed && raw >= 256) {
      Deflater deflater = new Deflater(Deflater.BEST_SPEED, true);
      // The output buffer is as large as the input; if deflate cannot finish within it or saves
      // nothing, the raw bytes stay with codec 0. For example, 1000 raw bytes packing to 400
      // become a 400-byte codec 1 block.
      try { deflater.setInput(bytes); deflater.finish(); byte[] packed = new byte[bytes.length];
        int size = deflater.deflate(packed); if (deflater.finished() && size < bytes.length) { bytes = Arrays.copyOf(packed, size); codec = 1; }
      } finally { deflater.end(); }
    }
    // The CRC covers the stored (possibly compressed) bytes, which cell checks before inflating;
    // decoded always holds the raw size.
    CRC32 crc = new CRC32(); crc.update(bytes); return new Encoded(bytes, pages.size(), (int) raw, codec, (int) crc.getValue());
  }

  /**
   * Requires finite values and min ≤ max on each axis; zero-extent bounds pass.
   */
  private static void validateBounds(MeshBounds bounds) throws IOException {
    for (float value : new float[] { bounds.x0(), bounds.y0(), bounds.z0(), bounds.x1(), bounds.y1(), bounds.z1() })
      if (!Float.isFinite(value)) throw new IOException("Non-finite distant bounds");
    if (bounds.x1() < bounds.x0() || bounds.y1() < bounds.y0() || bounds.z1() < bounds.z0())
      throw new IOException("Inverted distant bounds");
  }

  /**
   * Heap buffers, so array() is available for CRC and inflate; little-endian order throughout.
   */
  private static ByteBuffer allocateBuffer(int bytes) {
    return ByteBuffer.allocate(bytes).order(BYTE_ORDER);
  }

  /**
   * Positional reads may return fewer bytes than requested, so the loop continues; -1 means the
   * file ended before the buffer filled.
   */
  private static void readFully(FileChannel channel, ByteBuffer output, long offset) throws IOException {
    while (output.hasRemaining()) { int read = channel.read(output, offset); if (read < 0) throw new EOFException("Truncated distant pack");
      offset += read; }
  }

  /**
   * Loops because a positional write may write only part of the buffer.
   */
  private static void writeFully(FileChannel channel, ByteBuffer input, long offset) throws IOException {
    while (input.hasRemaining()) offset += channel.write(input, offset);
  }

  @Override public void close() throws IOException { channel.close(); }
}
