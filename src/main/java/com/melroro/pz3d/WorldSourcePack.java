/*
 * Reads and writes a single-file pack of per-block world source records laid out as a checksummed
 * index, then the block payloads back to back, then an encoded name-to-block membership index and
 * a 16-byte trailer. The index holds a fixed header, the recipe, a sorted name dictionary and a
 * block directory. open validates the whole index and keeps the channel open until close; chunk,
 * chunks and fixtures then read blocks by key, check each block's CRC and decompress when needed.
 * The writers sort keys by y then x and give names ids in sorted order. They stream the payloads
 * after a reserved index region and fill that region in last, either moving a temporary file over
 * the target or returning the image as bytes.
 */
package com.melroro.pz3d;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;
import java.util.zip.CRC32;

final class WorldSourcePack implements AutoCloseable {
  /**
   * Totals for an opened pack: fileBytes is the pack length, sourceBytes the combined stored size
   * of all block payloads, sources the summed record count, blocks the directory size and strings
   * the dictionary size.
   */
  record Inventory(long fileBytes, long indexBytes, long sourceBytes, long sources,
                   int blocks, int strings) {}

  /**
   * One directory entry. offset is measured from the pack start, not the file start. bytes and crc
   * describe the stored form, which is the compressed one when codec is 2. sources is the number
   * of 12-byte records once decoded.
   */
  record Block(WorldStream.Key key, long offset, int bytes, int sources, int crc, int codec) {}

  /**
   * Data supplier for writeImage. names must cover every sprite and state that encode refers to.
   * encode must put exactly size(key) records of three ints into output, using the id map it is
   * given. dictionary receives that same map once, before any block is encoded.
   */
  interface Input {
    Set<String> names();
    Set<WorldStream.Key> keys();
    int size(WorldStream.Key key);
    default void dictionary(Map<String, Integer> names) {}
    void encode(WorldStream.Key key, ByteBuffer output, Map<String, Integer> names);
  }

  private static final int formatMagic = 0x505A4654;
  private static final int trailerMagic = 0x505A4E49;
  private static final int formatVersion = 4;
  /**
   * Seven ints: magic, version, index size, block count, dictionary count, recipe length and the
   * index CRC, which sits last so the checksum can skip it.
   */
  private static final int headerBytes = 28;
  /**
   * One record is a sprite id, a state id and a packed position, each a 4-byte int.
   */
  private static final int sourceRecordBytes = 12;
  /**
   * Two int coordinates, a long offset, then length, source count, CRC and codec as ints.
   */
  private static final int directoryEntryBytes = 32;
  private static final int compressedCodec = 2;
  private static final int minimumCompressedBytes = 256;
  private static final int maximumNameBytes = 1 << 25;
  private static final int minimumDecodedNameBytes = 4;
  private static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
  private final FileChannel channel;
  /**
   * Start of the pack inside the file, so a pack can sit embedded in a larger file; every block
   * offset is added to it.
   */
  private final long baseOffset;
  /**
   * Iteration follows directory order, and a block's position in that order is its bit number in
   * the name index.
   */
  private final Map<WorldStream.Key, Block> blocks;
  private final String[] dictionary;
  private final Inventory inventoryData;
  private final long namesOffset;
  private final int namesBytes, namesDecodedBytes, namesCrc;
  /**
   * Decoded lazily by fixtures without a lock, so concurrent first calls may each decode it; the
   * last assignment wins.
   */
  private volatile Map<Integer, BitSet> nameIndex;
  /**
   * Counters for every read made by the reader methods, including the name index read.
   */
  private final LongAdder bytesReadTotal = new LongAdder();
  private final LongAdder readCount = new LongAdder();

  private WorldSourcePack(FileChannel channel, long baseOffset,
      Map<WorldStream.Key, Block> blocks, String[] dictionary, Inventory inventoryData,
      long namesOffset, int namesBytes, int namesDecodedBytes, int namesCrc) {
    this.namesOffset = namesOffset;
    this.namesBytes = namesBytes;
    this.namesDecodedBytes = namesDecodedBytes;
    this.namesCrc = namesCrc;
    this.channel = channel;
    this.baseOffset = baseOffset;
    // Wrapped read-only so keys() can hand out the key set directly.
    this.blocks = Collections.unmodifiableMap(blocks);
    this.dictionary = dictionary;
    this.inventoryData = inventoryData;
  }

  Inventory inventory() {
    return inventoryData;
  }

  Set<String> dictionary() {
    // Builds a new immutable set on each call; the array itself stays private.
    return Set.copyOf(Arrays.asList(dictionary));
  }

  Set<WorldStream.Key> keys() {
    return blocks.keySet();
  }

  boolean contains(WorldStream.Key key) {
    return blocks.containsKey(key);
  }

  long readBytes() {
    return bytesReadTotal.sum();
  }

  long reads() {
    return readCount.sum();
  }

  Block block(WorldStream.Key key) {
    return blocks.get(key);
  }

  static WorldSourcePack open(Path path, String recipe) throws IOException {
    // Treats the rest of the file from offset 0 as the pack.
    return open(path, recipe, 0, -1);
  }

  /**
   * A negative declaredLength means everything from offset to the end of the file. The channel is
   * closed on any failure. Runtime errors raised by a malformed index, such as buffer underflow,
   * are rethrown wrapped in an IOException.
   */
  static WorldSourcePack open(Path path, String recipe, long offset, long declaredLength)
      throws IOException {
    Objects.requireNonNull(recipe);
    var channel = FileChannel.open(path, StandardOpenOption.READ);
    try {
      // Example: a 1000-byte file with offset 200 and declaredLength -1 gives a pack length of
      // 800.
      var length = declaredLength < 0 ? channel.size() - offset : declaredLength;
      if (offset < 0 || length < headerBytes || offset > channel.size()
          || length > channel.size() - offset) {
        throw new IOException("Invalid source archive range");
      }
      var head = ByteBuffer.allocate(headerBytes).order(byteOrder);
      readFully(channel, head, offset);
      head.flip();
      if (head.getInt() != formatMagic) {
        throw new IOException("Unsupported prepared world source format");
      }
      if (head.getInt() != formatVersion) {
        throw new IOException("Unsupported prepared world source version");
      }
      var indexBytes = head.getInt();
      var blockCount = head.getInt();
      var dictionaryCount = head.getInt();
      var recipeBytes = head.getInt();
      var expectedCrc = head.getInt();
      // The size sum uses long arithmetic so huge counts cannot wrap around. Only the 4-byte
      // length prefix of each name is counted here; readString bounds the name bytes themselves.
      if (indexBytes < headerBytes || indexBytes > length || blockCount < 0
          || dictionaryCount < 0 || recipeBytes <= 0
          || headerBytes + (long) recipeBytes
              + (long) blockCount * directoryEntryBytes
              + dictionaryCount * 4L > indexBytes) {
        throw new IOException("Invalid prepared world source index");
      }
      var index = ByteBuffer.allocate(indexBytes - headerBytes).order(byteOrder);
      readFully(channel, index, offset + headerBytes);
      index.flip();
      var checksum = new CRC32();
      // The checksum covers the first 24 header bytes, skipping the stored CRC, then every index
      // byte after the header.
      checksum.update(head.array(), 0, headerBytes - Integer.BYTES);
      // A duplicate is checksummed so the index buffer's own position stays at the start for
      // parsing.
      checksum.update(index.duplicate());
      if ((int) checksum.getValue() != expectedCrc) {
        throw new IOException("Prepared source index checksum mismatch");
      }
      // The stored recipe must equal the requested one exactly, otherwise the pack is refused.
      if (!readString(index, recipeBytes).equals(recipe)) {
        throw new IOException("Prepared world source recipe mismatch");
      }
      var dictionary = new String[dictionaryCount];
      var names = new HashSet<String>();
      for (var i = 0; i < dictionaryCount; i++) {
        // Each entry is an int length followed by that many UTF-8 bytes; readString rejects a
        // length of zero.
        dictionary[i] = readString(index, index.getInt());
        if (!names.add(dictionary[i])) {
          throw new IOException("Duplicate prepared source dictionary entry");
        }
      }
      // After the dictionary only the directory may remain, so stray bytes or a short directory
      // are rejected.
      if (index.remaining() != (long) blockCount * directoryEntryBytes) {
        throw new IOException("Invalid prepared source directory size");
      }
      var blocks = new LinkedHashMap<WorldStream.Key, Block>();
      // The first block must begin right after the index; next then advances by each block's
      // length.
      var next = (long) indexBytes;
      long sources = 0;
      for (var i = 0; i < blockCount; i++) {
        var key = new WorldStream.Key(index.getInt(), index.getInt());
        checkCoordinates(key);
        var blockOffset = index.getLong();
        var blockLength = index.getInt();
        var blockSources = index.getInt();
        var blockCrc = index.getInt();
        var blockCodec = index.getInt();
        // Blocks must be stored back to back, in index order.
        if (blockSources < 0 || blockSources > Integer.MAX_VALUE / sourceRecordBytes
            || blockCodec < 0 || (blockCodec != 0 && blockCodec != compressedCodec)
            || blockLength < 0 || (blockCodec == 0 && blockLength != (long) blockSources
                * sourceRecordBytes)
            || (blockCodec != 0 && (blockLength == 0
                || blockLength >= (long) blockSources * sourceRecordBytes))
            || blockOffset != next
            || blockLength > length - blockOffset || blockOffset > length) {
          // Raw blocks must be exactly sources × 12 bytes. Compressed ones must be non-empty and
          // strictly smaller than that, which matches the writer keeping compression only when it
          // saves space. Example: 30 sources means 360 raw bytes, or 1 to 359 compressed.
          throw new IOException("Invalid prepared source block range");
        }
        if (blocks.put(key, new Block(key, blockOffset, blockLength, blockSources, blockCrc,
            blockCodec)) != null) {
          throw new IOException("Duplicate prepared source block");
        }
        next += blockLength;
        sources += blockSources;
      }
      // After the loop, next is the end of the last payload; the name index and a 16-byte trailer
      // must still fit.
      if (length - next < 16) {
        throw new IOException("Missing source membership trailer");
      }
      var trailer = ByteBuffer.allocate(16).order(byteOrder);
      readFully(channel, trailer, offset + length - trailer.capacity());
      trailer.flip();
      var nameBytes = trailer.getInt();
      var decodedBytes = trailer.getInt();
      var nameCrc = trailer.getInt();
      // The name bytes must exactly fill the gap between the last block and the trailer, and
      // nameBytes must be at least 1. That means every pack returned here reports indexedNames as
      // true.
      if (trailer.getInt() != trailerMagic || nameBytes < 1
          || nameBytes > maximumNameBytes || nameBytes != length - next
          - trailer.capacity()
          || decodedBytes < minimumDecodedNameBytes
          || decodedBytes > maximumNameBytes) {
        throw new IOException("Invalid source membership trailer");
      }
      return new WorldSourcePack(channel, offset, blocks, dictionary,
          new Inventory(length, indexBytes, next - indexBytes, sources, blockCount,
              dictionaryCount), next, nameBytes, decodedBytes, nameCrc);
    } catch (IOException | RuntimeException e) {
      channel.close();
      if (e instanceof IOException io) {
        throw io;
      }
      throw new IOException("Invalid prepared world source pack", e);
    }
  }

  /**
   * Reads one block with positional reads, counts it, and then decodes it with its CRC checked; an
   * unknown key is an error.
   */
  List<WorldSource> chunk(WorldStream.Key key) throws IOException {
    var block = blocks.get(key);
    if (block == null) {
      throw new IOException("Missing prepared source block: " + key);
    }
    var data = ByteBuffer.allocate(block.bytes).order(byteOrder);
    readFully(channel, data, baseOffset + block.offset);
    data.flip();
    bytesReadTotal.add(block.bytes);
    readCount.increment();
    return decodeSources(block, data);
  }

  Map<WorldStream.Key, List<WorldSource>> chunks(Collection<WorldStream.Key> keys)
      throws IOException {
    // A null name set keeps every record, and every requested key appears in the result.
    return loadBlocks(keys, null);
  }

  boolean indexedNames() {
    return namesBytes != 0;
  }

  /** Loads the requested blocks that hold any of the given names, keeping only those sources. */
  Map<WorldStream.Key, List<WorldSource>> fixtures(Collection<WorldStream.Key> keys,
      Set<String> names) throws IOException {
    // Reads the volatile field once so the rest of the method works on a single snapshot.
    var index = nameIndex;
    if (index == null) {
      var encoded = ByteBuffer.allocate(namesBytes);
      readFully(channel, encoded, baseOffset + namesOffset);
      bytesReadTotal.add(namesBytes);
      readCount.increment();
      try {
        // The decoder is given the expected decoded size, the CRC and the dictionary and block
        // counts from the trailer and index.
        index = WorldSourceNames.decode(encoded.array(), namesDecodedBytes, namesCrc,
            dictionary.length, blocks.size());
        nameIndex = index;
      } catch (InterruptedIOException e) {
        throw e;
      } catch (IOException e) {
        // An unreadable name index falls back to filtering every requested block.
        return loadBlocks(keys, names);
      }
    }
    // Unions the block bitsets of every dictionary id whose name was requested. Only ids in the
    // sprite slot of a record are indexed by the writer, so the names match sprites.
    var membership = new BitSet();
    for (var i = 0; i < dictionary.length; i++) {
      if (names.contains(dictionary[i])) {
        var chunks = index.get(i);
        if (chunks != null) {
          membership.or(chunks);
        }
      }
    }
    var wanted = new HashSet<>(keys);
    var selected = new ArrayList<WorldStream.Key>();
    var blockIndex = 0;
    // blockIndex counts positions in directory order, the same numbering writeImage used when it
    // set the posting bits. Requested keys with no matching name are left out of the result
    // entirely.
    for (var key : blocks.keySet()) {
      if (membership.get(blockIndex++) && wanted.contains(key)) {
        selected.add(key);
      }
    }
    return loadBlocks(selected, names);
  }

  private Map<WorldStream.Key, List<WorldSource>> loadBlocks(Collection<WorldStream.Key> keys,
      Set<String> names) throws IOException {
    // Duplicate requested keys collapse while the first-seen order is kept for the result.
    var ordered = new LinkedHashSet<>(keys);
    var selected = new ArrayList<Block>();
    for (var key : ordered) {
      var block = blocks.get(key);
      if (block == null) {
        throw new IOException("Missing prepared source block: " + key);
      }
      selected.add(block);
    }
    // Offsets are unique, so sorting by offset lines adjacent blocks up into contiguous runs; the
    // byte comparison only breaks ties.
    selected.sort(Comparator.comparingLong(Block::offset).thenComparingInt(Block::bytes));
    var loaded = new HashMap<WorldStream.Key, List<WorldSource>>();
    for (var run = 0; run < selected.size();) {
      // Interruption is checked before each run is read and again before each block is decoded.
      if (Thread.currentThread().isInterrupted()) {
        throw new InterruptedIOException("Prepared source read cancelled");
      }
      var first = selected.get(run);
      var end = first.offset + first.bytes;
      var runEnd = run + 1;
      while (runEnd < selected.size()) {
        var next = selected.get(runEnd);
        // Adjacent blocks are merged into one read of at most 8 MiB.
        if (next.offset != end || end + next.bytes - first.offset > 8L << 20) {
          break;
        }
        end += next.bytes;
        runEnd += 1;
      }
      // The 8 MiB cap keeps the size within an int; a single block larger than the cap still forms
      // its own run. Example: blocks at 100 (50 bytes) and 150 (40 bytes) become one 90-byte read
      // from offset 100.
      var data = ByteBuffer.allocate(Math.toIntExact(end - first.offset)).order(byteOrder);
      readFully(channel, data, baseOffset + first.offset);
      data.flip();
      bytesReadTotal.add(data.remaining());
      readCount.increment();
      for (var i = run; i < runEnd; i++) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Prepared source decode cancelled");
        }
        var block = selected.get(i);
        // Each block is decoded from a slice of the run buffer, so its CRC is checked against
        // exactly its own bytes.
        loaded.put(block.key, decodeSources(block,
            data.slice(Math.toIntExact(block.offset - first.offset), block.bytes)
                .order(byteOrder), names));
      }
      run = runEnd;
    }
    // The public map keeps the requested order and is immutable.
    var result = new LinkedHashMap<WorldStream.Key, List<WorldSource>>();
    for (var key : ordered) {
      // Every requested key was loaded above, so no entry here is null.
      result.put(key, loaded.get(key));
    }
    return Collections.unmodifiableMap(result);
  }

  private List<WorldSource> decodeSources(Block block, ByteBuffer data) throws IOException {
    return decodeSources(block, data, null);
  }

  /**
   * The CRC is checked on the stored bytes before decompression. A compressed block is inflated to
   * exactly sources × 12 bytes. When exactNames is null every record is kept; otherwise only
   * records whose sprite name is in the set are kept.
   */
  private List<WorldSource> decodeSources(Block block, ByteBuffer data, Set<String> exactNames)
      throws IOException {
    var key = block.key;
    var checksum = new CRC32();
    checksum.update(data.duplicate());
    if ((int) checksum.getValue() != block.crc) {
      throw new IOException("Prepared source checksum mismatch: " + key);
    }
    if (block.codec == compressedCodec) {
      var encoded = new byte[data.remaining()];
      data.get(encoded);
      data = ByteBuffer.wrap(WorldSourceCodec.decode(encoded,
          Math.multiplyExact(block.sources, sourceRecordBytes))).order(byteOrder);
    }
    // When filtering, the list starts with room for at most 16 records and grows as needed.
    var sources = new ArrayList<WorldSource>(exactNames == null ? block.sources
        : Math.min(block.sources, 16));
    // A block covers 8×8 tiles, so its first tile is the key times 8.
    var firstX = key.x() * 8;
    var firstY = key.y() * 8;
    for (var j = 0; j < block.sources; j++) {
      var sprite = data.getInt();
      var state = data.getInt();
      var packed = data.getInt();
      // The packed value may use only its low 12 bits: 3 bits of x offset, 3 bits of y offset and
      // 6 bits of level+32. Example: packed 2133 in block (3,-1) gives x 29, y -6, level 1.
      if (sprite < 0 || sprite >= dictionary.length || state < 0
          || state >= dictionary.length || (packed & ~0xfff) != 0) {
        throw new IOException("Invalid prepared source record: " + key);
      }
      if (exactNames == null || exactNames.contains(dictionary[sprite])) {
        sources.add(new WorldSource(dictionary[sprite], firstX + (packed & 7),
            firstY + (packed >>> 3 & 7), (packed >>> 6 & 63) - 32, dictionary[state]));
      }
    }
    // The returned list is immutable.
    return List.copyOf(sources);
  }

  static void write(Path path, String recipe, Map<WorldStream.Key, List<WorldSource>> records)
      throws IOException {
    // Writes with every block stored raw.
    writeRecords(path, recipe, records, false);
  }

  static void writeCompressed(Path path, String recipe,
      Map<WorldStream.Key, List<WorldSource>> records) throws IOException {
    // Writes with blocks of 256 bytes or more compressed whenever that makes them smaller.
    writeRecords(path, recipe, records, true);
  }

  private static void writeRecords(Path path, String recipe,
      Map<WorldStream.Key, List<WorldSource>> records, boolean compressed) throws IOException {
    // An empty recipe is refused here because open rejects a recipe length of zero.
    if (recipe == null || recipe.isEmpty()) {
      throw new IllegalArgumentException("A prepared source recipe is required");
    }
    // Blocks are written in row order: by y, then x.
    var keys = new ArrayList<>(records.keySet());
    keys.sort(Comparator.comparingInt(WorldStream.Key::y).thenComparingInt(WorldStream.Key::x));
    // Snapshot each block's sources and collect the names they use.
    var snapshots = new LinkedHashMap<WorldStream.Key, List<WorldSource>>();
    var names = new HashSet<String>();
    for (var key : keys) {
      checkCoordinates(key);
      // Copying each list fixes the records before encoding. checkSource ensures every source lies
      // in its key's 8×8 area and has a level that fits 6 bits.
      var block = List.copyOf(records.get(key));
      for (var source : block) {
        checkSource(key, source);
        names.add(source.sprite());
        names.add(source.state());
      }
      snapshots.put(key, block);
    }
    writeImage(path, recipe, new Input() {
      public Set<String> names() { return names; }
      public Set<WorldStream.Key> keys() { return snapshots.keySet(); }
      public int size(WorldStream.Key key) { return snapshots.get(key).size(); }
      public void encode(WorldStream.Key key, ByteBuffer output, Map<String, Integer> names) {
        for (var source : snapshots.get(key)) {
          // floorMod keeps negative coordinates in 0..7: x = -3 lies in block -1 with offset 5.
          var packed = Math.floorMod(source.x(), 8)
              | (Math.floorMod(source.y(), 8) << 3) | ((source.level() + 32) << 6);
          // Every sprite and state was added to names above, so these lookups always find an id.
          output.putInt(names.get(source.sprite())).putInt(names.get(source.state()))
              .putInt(packed);
        }
      }
    }, compressed);
  }

  /** Writes the batch as a compressed pack, replacing the target file atomically. */
  static void writeCompressed(Path path, String recipe, WorldSourceBatch batch)
      throws IOException {
    // The target is replaced by moving a fully written temporary file over it.
    writeImage(path, recipe, batch, true);
  }

  static byte[] encodeCompressed(String recipe, WorldSourceBatch batch) throws IOException {
    // Passing no path builds the whole image in memory and returns it.
    return writeImage(null, recipe, batch, true);
  }

  /**
   * With a path the method writes a temporary file, moves it over the target and returns null.
   * Without a path it returns the image bytes.
   */
  private static byte[] writeImage(Path path, String recipe, Input batch, boolean compressed)
      throws IOException {
    if (recipe == null || recipe.isEmpty()) {
      throw new IllegalArgumentException("A prepared source recipe is required");
    }
    var ordered = new ArrayList<>(batch.keys());
    ordered.sort(Comparator.comparingInt(WorldStream.Key::y).thenComparingInt(WorldStream.Key::x));
    for (var key : ordered) {
      checkCoordinates(key);
    }
    var dictionary = batch.names();
    var dictionaryBytes = new ArrayList<byte[]>();
    var names = new HashMap<String, Integer>();
    // The index size is known before any payload is written: the header, the recipe, the
    // directory, plus 4 bytes and the UTF-8 length for each name. That lets the payloads start at
    // their final offsets.
    var indexBytes = (long) headerBytes + recipe.getBytes(StandardCharsets.UTF_8).length
        + (long) ordered.size() * directoryEntryBytes;
    var sortedNames = new ArrayList<>(dictionary);
    // Ids follow sorted name order, so the same names always get the same ids.
    Collections.sort(sortedNames);
    for (var name : sortedNames) {
      names.put(name, names.size());
      var encoded = name.getBytes(StandardCharsets.UTF_8);
      dictionaryBytes.add(encoded);
      indexBytes += 4 + encoded.length;
    }
    // The header stores the index size as an int.
    if (indexBytes > Integer.MAX_VALUE) {
      throw new IOException("Prepared source index exceeds format address space");
    }
    var destination = (Path) null;
    var temporary = (Path) null;
    if (path != null) {
      destination = path.toAbsolutePath().normalize();
      Files.createDirectories(destination.getParent());
      // The temporary file sits in the target's own directory, so the final move stays within that
      // directory.
      temporary = Files.createTempFile(destination.getParent(), "world-sources-", ".tmp");
    }
    try {
      try (var out = temporary == null ? null : FileChannel.open(temporary,
          StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
        var recipeBytes = recipe.getBytes(StandardCharsets.UTF_8);
        var blocks = new ArrayList<Block>();
        // Without a target path the image is built in memory.
        var image = out == null ? new ByteArrayOutputStream() : null;
        if (out != null) {
          // The index region is skipped and filled in at position 0 once the block directory is
          // known.
          out.position(indexBytes);
        } else {
          // Zero placeholder bytes are written now and overwritten by the finished header before
          // the bytes are returned.
          image.write(new byte[(int) indexBytes]);
        }
        var stream = out == null ? (OutputStream) image : new BufferedOutputStream(
            Channels.newOutputStream(out), 1 << 18);
        var offset = indexBytes;
        // For each sprite name index, one bit per block that uses it.
        var postings = new HashMap<Integer, BitSet>();
        var blockIndex = 0;
        batch.dictionary(names);
        var payload = ByteBuffer.allocate(0).order(byteOrder);
        // Compression scratch buffers grow as needed and are reused across blocks.
        var compressedScratch = new byte[0];
        var encodedScratch = new byte[0];
        for (var key : ordered) {
          var blockLongBytes = (long) batch.size(key) * sourceRecordBytes;
          if (blockLongBytes > Integer.MAX_VALUE) {
            throw new IOException("Prepared source block exceeds format address space");
          }
          if (payload.capacity() < blockLongBytes) {
            payload = ByteBuffer.allocate((int) blockLongBytes).order(byteOrder);
          }
          // The limit is set to this block's exact size, so an encode that writes more fails with
          // a buffer overflow.
          var output = payload.clear().limit((int) blockLongBytes);
          batch.encode(key, output, names);
          output.flip();
          var codec = 0;
          // The first int of each record is its sprite id; that id's bitset gets this block's
          // number.
          for (var position = 0; position < output.remaining(); position += sourceRecordBytes) {
            var name = output.getInt(position);
            postings.computeIfAbsent(name, unused -> new BitSet()).set(blockIndex);
          }
          blockIndex += 1;
          // Only blocks of at least 256 bytes are compressed, and only if that makes them smaller.
          if (compressed && blockLongBytes >= minimumCompressedBytes) {
            // Both scratch arrays grow together to the largest raw block seen so far.
            if (compressedScratch.length < blockLongBytes) {
              compressedScratch = new byte[(int) blockLongBytes];
              encodedScratch = new byte[(int) blockLongBytes];
            }
            var encodedBytes = WorldSourceCodec.encode(output.array(), (int) blockLongBytes,
                compressedScratch, encodedScratch);
            // Compression is kept only when it is strictly smaller; otherwise codec stays 0 and
            // the raw bytes are written, matching the rule open enforces.
            if (encodedBytes < blockLongBytes) {
              output = ByteBuffer.wrap(encodedScratch, 0, encodedBytes);
              codec = compressedCodec;
            }
          }
          var bytes = output.remaining();
          var block = new CRC32();
          // The CRC covers the stored bytes, compressed or raw.
          block.update(output.duplicate());
          blocks.add(new Block(key, offset, bytes, batch.size(key), (int) block.getValue(),
              codec));
          stream.write(output.array(), output.arrayOffset() + output.position(), bytes);
          offset += bytes;
        }
        // The name index and its trailer follow the last block.
        var encodedNames = WorldSourceNames.encode(postings);
        stream.write(encodedNames.bytes());
        // Trailer layout: name index length, decoded size, CRC and magic, in the order open reads
        // them.
        stream.write(ByteBuffer.allocate(16).order(byteOrder).putInt(encodedNames.bytes().length)
            .putInt(encodedNames.decoded()).putInt(encodedNames.crc()).putInt(trailerMagic)
            .array());
        // Buffered payload bytes must reach the channel or memory stream before the header is
        // written.
        stream.flush();
        var header = ByteBuffer.allocate((int) indexBytes).order(byteOrder);
        header.putInt(formatMagic).putInt(formatVersion).putInt((int) indexBytes)
            .putInt(ordered.size()).putInt(dictionaryBytes.size()).putInt(recipeBytes.length)
            .putInt(0).put(recipeBytes);
        for (var name : dictionaryBytes) {
          header.putInt(name.length).put(name);
        }
        for (var block : blocks) {
          header.putInt(block.key.x()).putInt(block.key.y()).putLong(block.offset)
              .putInt(block.bytes).putInt(block.sources).putInt(block.crc)
              .putInt(block.codec);
        }
        // The checksum skips the CRC slot (bytes 24 to 27), mirroring the check in open.
        var sealed = new CRC32();
        sealed.update(header.array(), 0, headerBytes - Integer.BYTES);
        sealed.update(header.array(), headerBytes, header.capacity() - headerBytes);
        header.putInt(headerBytes - Integer.BYTES, (int) sealed.getValue());
        header.flip();
        if (out == null) {
          var result = image.toByteArray();
          // The zero placeholder at the start of the image is overwritten with the finished index.
          header.get(result, 0, (int) indexBytes);
          return result;
        }
        writeFully(out, header, 0);
        // The data is forced to storage before the rename, so the target is never replaced by
        // unwritten bytes.
        out.force(true);
      }
      Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
      return null;
    } finally {
      // After a successful move the temporary file no longer exists; on failure this removes the
      // partial file.
      if (temporary != null) {
        Files.deleteIfExists(temporary);
      }
    }
  }

  /**
   * Keeping keys within ±2^28 keeps key × 8 inside an int: -2^28 × 8 is exactly Integer.MIN_VALUE.
   */
  private static void checkCoordinates(WorldStream.Key key) throws IOException {
    if (key == null || key.x() < -(1 << 28) || key.x() > (1 << 28) - 1
        || key.y() < -(1 << 28) || key.y() > (1 << 28) - 1) {
      throw new IOException("Prepared source coordinate overflow");
    }
  }

  private static void checkSource(WorldStream.Key key, WorldSource source) throws IOException {
    // A level from -32 to 31 becomes 0 to 63 after adding 32, which fits the 6 bits available in
    // packed.
    if (source.sprite() == null || source.sprite().isEmpty()
        || source.state() == null || source.state().isEmpty()
        || source.level() < -32 || source.level() > 31
        || Math.floorDiv(source.x(), 8) != key.x() || Math.floorDiv(source.y(), 8) != key.y()) {
      throw new IOException("Prepared source is outside its block or has no identity");
    }
  }

  /**
   * A decoder that reports malformed input rejects invalid UTF-8. The input position moves past
   * the string only after decoding succeeds.
   */
  private static String readString(ByteBuffer input, int length) throws IOException {
    if (length <= 0 || length > input.remaining()) {
      throw new IOException("Invalid prepared source string length");
    }
    var bytes = input.slice();
    bytes.limit(length);
    var text = StandardCharsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT).decode(bytes).toString();
    input.position(input.position() + length);
    return text;
  }

  /**
   * Positional reads leave the channel position untouched. A read of zero bytes is treated as an
   * error so the loop cannot spin forever.
   */
  private static void readFully(FileChannel channel, ByteBuffer destination, long offset)
      throws IOException {
    while (destination.hasRemaining()) {
      var read = channel.read(destination, offset);
      if (read < 0) {
        throw new EOFException("Truncated prepared world sources");
      }
      if (read == 0) {
        throw new IOException("Prepared source read made no progress");
      }
      offset += read;
    }
  }

  /**
   * Positional writes loop until the buffer is drained; a write that makes no progress is reported
   * as an error.
   */
  private static void writeFully(FileChannel channel, ByteBuffer source, long offset)
      throws IOException {
    while (source.hasRemaining()) {
      var written = channel.write(source, offset);
      if (written <= 0) {
        throw new IOException("Prepared source write made no progress");
      }
      offset += written;
    }
  }

  @Override
  public void close() throws IOException {
    // After closing, block reads through this pack fail because the channel is shut.
    channel.close();
  }
}
