/*
 * Reads building map cells from layered pairs of header and pack files. Each header holds a
 * tile-name dictionary and a level range. Each pack holds a directory of chunk offsets for a
 * 32x32-chunk cell, followed by run-length encoded 8x8 squares for each level. Layers are visited
 * in catalog order, and a square filled by an earlier layer hides that square in later layers.
 * chunk seeks to one chunk in each layer, while cell and cellInto scan a whole cell and can stream
 * layers, dictionaries and tiles to a CellObserver. Both paths share a small cache of parsed
 * headers, and an instance built from a WorldSourcePack supports only chunk.
 */
package com.melroro.pz3d;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Reads building map cells and their tile dictionaries. */
final class BuildingMap {
	record Room(int x, int y, int width, int height, int level) {
	}

	record Layout(long id, int x, int y, int x2, int y2, List<Room> rooms) {
		Layout {
			rooms = List.copyOf(rooms);
		}

		/**
		 * A source counts when it lies within one square of the rectangle, so x=10 and x2=20
		 * accept sources from x 9 through 21.
		 */
		boolean contains(WorldSource source) {
			return source.x() >= x - 1 && source.x() <= x2 + 1
					&& source.y() >= y - 1 && source.y() <= y2 + 1;
		}

		Set<WorldStream.Key> chunks() {
			// The range covers the rectangle grown by one square, in 8-square chunks; x=0 and
			// x2=15 give floorDiv(-1,8)=-1 through floorDiv(16,8)=2, which is four chunk columns.
			int minX = Math.floorDiv(x - 1, 8), maxX = Math.floorDiv(x2 + 1, 8);
			int minY = Math.floorDiv(y - 1, 8), maxY = Math.floorDiv(y2 + 1, 8);
			// Rejects inverted ranges and more than 4096 chunks; the product is taken as a long so
			// huge spans cannot wrap to a small count.
			if (maxX < minX || maxY < minY
					|| (long) (maxX - minX + 1) * (maxY - minY + 1) > 4096L)
				throw new IllegalArgumentException("Building exceeds 4096 source chunks");
			var out = new LinkedHashSet<WorldStream.Key>();
			for (int cy = minY; cy <= maxY; cy++)
				for (int cx = minX; cx <= maxX; cx++)
					out.add(new WorldStream.Key(cx, cy));
			return out;
		}
	}

	/**
	 * names is indexed by the sprite numbers stored in the pack, and low..high is the inclusive
	 * level range that each chunk's squares are read for.
	 */
	private record Header(String[] names, int low, int high) {
	}

	/**
	 * For each layer, scanCell calls layer first, then dictionary and tile only if the layer has
	 * files for the cell, then endLayer.
	 */
	interface CellObserver {
		void layer(UtilityMap.Layer layer, UtilityMap.Fileset files, UtilityMap.Cell cell,
				Set<UtilityMap.Cell> previous) throws IOException;
		default void dictionary(String[] names) throws IOException {}
		default void tile(int index, String name, int x, int y, int level, int room)
				throws IOException { tile(name, x, y, level, room); }
		void tile(String name, int x, int y, int level, int room) throws IOException;
		void endLayer() throws IOException;
	}

	private final UtilityMap.Catalog catalog;
	private final WorldSourcePack sourcePack;
	/**
	 * Access ordering makes the first key the least recently used, so readHeader evicts from the
	 * front once more than 16 headers are cached.
	 */
	private final Map<Path, Header> headerCache = new LinkedHashMap<>(16, 0.75f, true);

	BuildingMap(UtilityMap.Catalog catalog) {
		this.catalog = catalog;
		sourcePack = null;
	}
	BuildingMap(WorldSourcePack sourcePack) {
		this.catalog = null;
		this.sourcePack = Objects.requireNonNull(sourcePack);
	}

	/** Reads one source chunk, merging every installed layer. */
	List<WorldSource> chunk(WorldStream.Key key) throws IOException {
		if (sourcePack != null) return sourcePack.chunk(key);
		// Chunk keys are multiplied by 8 squares and divided by 256 squares per cell, with
		// floorDiv keeping negative keys in the right cell; key x=33 gives 264/256, which is cell
		// 1.
		var cell = new UtilityMap.Cell(Math.floorDiv(key.x() * 8, 256),
				Math.floorDiv(key.y() * 8, 256));
		// seen marks the 64 squares of this chunk already filled by an earlier layer.
		var seen = new BitSet(64);
		var merged = new ArrayList<WorldSource>();
		for (var layer : catalog.layers()) {
			var files = layer.files().get(cell);
			if (files == null) continue; // Missing top layers leave the lower layers visible.
			var coordinates = new BitSet(64);
			for (var entry : readFilesetChunk(files, key)) {
				// Bit index is x mod 8 plus (y mod 8) times 8, so square (3,5) maps to bit 43.
				int bit = Math.floorMod(entry.x(), 8)
						+ Math.floorMod(entry.y(), 8) * 8;
				coordinates.set(bit);
				if (!seen.get(bit)) merged.add(entry);
			}
			// seen is only updated after the whole layer, so every tile of a square within one
			// layer is kept and not just the first.
			seen.or(coordinates);
		}
		return List.copyOf(merged);
	}

	/** Returns the sources of each of the 32x32 source chunks in a map cell. */
	Map<WorldStream.Key, List<WorldSource>> cell(UtilityMap.Cell cell) throws IOException {
		return cell(cell, null);
	}

	Map<WorldStream.Key, List<WorldSource>> cell(UtilityMap.Cell cell, CellObserver observer)
			throws IOException {
		return scanCell(cell, observer, true);
	}

	/** Scans a map cell for the observer without collecting sources. */
	void cellInto(UtilityMap.Cell cell, CellObserver observer) throws IOException {
		scanCell(cell, observer, false);
	}

	private Map<WorldStream.Key, List<WorldSource>> scanCell(UtilityMap.Cell cell, CellObserver observer,
			boolean collect) throws IOException {
		// Bulk scanning needs the catalog's layers, which a pack-backed instance does not have.
		if (sourcePack != null)
			throw new IllegalStateException("Bulk preparation requires native map layers");
		// All 1024 chunk keys are entered up front, so chunks without tiles still map to an empty
		// list.
		var result = new LinkedHashMap<WorldStream.Key, List<WorldSource>>();
		// multiplyExact throws on overflow instead of producing wrapped chunk keys.
		int firstX = Math.multiplyExact(cell.x(), 32);
		int firstY = Math.multiplyExact(cell.y(), 32);
		for (int localY = 0; localY < 32; localY++)
			for (int localX = 0; localX < 32; localX++)
				result.put(new WorldStream.Key(firstX + localX, firstY + localY),
						collect ? new ArrayList<>() : List.of());
		// Cells covered by earlier layers, passed to the observer.
		final var coveredByPrevious = new HashSet<UtilityMap.Cell>();
		// Squares already filled by earlier layers hide the same squares of later layers.
		var previousTiles = new BitSet(256 * 256);

		for (var layer : catalog.layers()) {
			var currentTiles = new BitSet(256 * 256);
			var files = layer.files().get(cell);
			if (observer != null) observer.layer(layer, files, cell, coveredByPrevious);
			if (files != null) {
				var header = readHeader(files.header());
				if (observer != null) observer.dictionary(header.names);
				// The whole pack is read into one array addressed by int offsets, so larger files
				// are refused before reading.
				if (Files.size(files.pack()) > Integer.MAX_VALUE)
					throw new IOException("Building map cell exceeds signed offset address space");
				var bytes = PreparationInputs.read(files.pack());
				var map = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
				// Buffer underflows and out-of-range absolute reads are turned into an IOException
				// below.
				try {
				int version0 = map.getInt();
				// A leading marker value means a version int follows and the directory starts at
				// byte 12; without it, the first int is skipped and the directory starts at byte
				// 4.
				int version = version0 == 0x50544F4C ? map.getInt() : 0;
				if (version < 0 || version > 1)
					throw new IOException("Unsupported building lotpack version");
				int dataStart = version0 == 0x50544F4C ? 12 : 4;
				// The directory has 1024 entries of 8 bytes, of which only the first int, the
				// chunk offset, is read.
				if (map.limit() < dataStart + 32 * 32 * 8)
					throw new IOException("Truncated building chunk directory");

				for (var item : result.entrySet()) {
					if (Thread.currentThread().isInterrupted())
						throw new InterruptedIOException("Building cell preparation cancelled");
					var key = item.getKey();
					int localX = Math.floorMod(key.x(), 32);
					int localY = Math.floorMod(key.y(), 32);
					// Entries are ordered x-major, so local chunk (2,5) is entry 69 at byte
					// dataStart+552.
					int offset = map.getInt(dataStart + (localX * 32 + localY) * 8);
					// A negative offset marks a chunk with no data.
					if (offset < 0) continue;
					if (offset < dataStart + 32 * 32 * 8 || offset >= map.limit())
						throw new IOException("Invalid building chunk offset");
					map.position(offset);
					int emptySquares = 0;
					int cellCount = 0;
					// The level, x, y nesting must match the stored order, because squares are
					// read sequentially from the offset.
					for (int level = header.low; level <= header.high; level++)
						for (int x = 0; x < 8; x++)
							for (int y = 0; y < 8; y++) {
								if (emptySquares > 0) {
									emptySquares--;
									continue;
								}
								int count = map.getInt();
								// A -1 count is followed by a run length that includes the current
								// square, so a run of 3 skips this square and the next two.
								if (count == -1) {
									emptySquares = map.getInt() - 1;
									if (emptySquares < 0 || emptySquares > 64 * 64)
										throw new IOException("Invalid building empty run");
									continue;
								}
								// A count is the room index plus the sprite indices, so count-1
								// sprites follow the room; counts at or below one are skipped with
								// nothing further read.
								if (count <= 1) continue;
								// Caps each square at 4096 entries and each chunk at 262144 in
								// total.
								if (count > 64 * 64 || (cellCount += count) > 262144)
									throw new IOException("Building chunk is too large");
								int room = map.getInt();
								if (room < -1 || room > 1_000_000)
									throw new IOException("Invalid room index");
								int absoluteX = key.x() * 8 + x;
								int absoluteY = key.y() * 8 + y;
								int maskX = Math.floorMod(absoluteX, 256);
								int maskY = Math.floorMod(absoluteY, 256);
								// Bit index within the cell's 256x256 square mask, x-fastest.
								int bit = maskX + maskY * 256;
								currentTiles.set(bit);
								// Sprites of a hidden square are still read so the stream stays
								// aligned for the next square.
								boolean lowest = !previousTiles.get(bit);
								for (int index = 1; index < count; index++) {
									int sprite = map.getInt();
									if (sprite < 0 || sprite >= header.names.length)
										throw new IOException("Invalid building sprite index");
									if (lowest) {
										if (collect) item.getValue().add(new WorldSource(header.names[sprite],
												absoluteX, absoluteY, level, "default"));
										if (observer != null) observer.tile(sprite, header.names[sprite],
												absoluteX, absoluteY, level, room);
									}
								}
							}
				}
				} catch (BufferUnderflowException | IndexOutOfBoundsException e) {
					throw new IOException("Truncated building map cell", e);
				}
			}
			if (observer != null) observer.endLayer();
			// Squares filled by this layer now hide the same squares in every later layer.
			previousTiles.or(currentTiles);
			// The layer's coverage300 cells join the set passed to later observer.layer calls.
			coveredByPrevious.addAll(layer.coverage300());
		}

		if (collect)
			result.replaceAll((__, list) -> List.copyOf(list));
		return Collections.unmodifiableMap(result);
	}

	private Header readHeader(Path headerPath) throws IOException {
		var cached = headerCache.get(headerPath);
		if (cached != null) return cached;
		// The header is read whole, so files over 16 MiB are refused first.
		if (Files.size(headerPath) > 16 * 1024 * 1024)
			throw new IOException("Building map header exceeds 16 MiB");

		try {
		var buffer = ByteBuffer.wrap(PreparationInputs.read(headerPath)).order(ByteOrder.LITTLE_ENDIAN);
		int first = buffer.getInt();
		// With the header marker, the version is the next int; otherwise the first int is itself
		// the version.
		int version = first == 0x48544F4C
				? buffer.getInt()
				: first;
		if (version < 0 || version > 1)
			throw new IOException("Unsupported building map version");

		int count = buffer.getInt();
		if (count < 0 || count > 1_000_000)
			throw new IOException("Invalid building tile dictionary");

		var names = new String[count];
		for (int index = 0; index < count; index++) {
			var name = new StringBuilder();
			byte value;
			// Names are newline-terminated bytes, with each byte widened to one char; a name
			// longer than 4096 chars is rejected.
			while ((value = buffer.get()) != '\n') {
				if (name.length() > 4096)
					throw new IOException("Invalid sprite name");
				name.append((char) (value & 0xFF));
			}
			names[index] = name.toString().trim();
		}

		// Version 0 headers carry one extra byte here.
		if (version == 0) buffer.get();
		// Both chunk dimensions must be 8, matching the 8x8 square loops in the readers.
		if (buffer.getInt() != 8 || buffer.getInt() != 8)
			throw new IOException("Unsupported building chunk size");

		// Version 0 has no low level and stores a level count, so a stored 4 gives levels 0
		// through 3; version 1 stores low and high directly.
		int low = version == 0 ? 0 : buffer.getInt();

		int high = buffer.getInt() - (version == 0 ? 1 : 0);
		// Levels must fall within -32..31 and form a non-empty range.
		if (low < -32 || high > 31 || high < low)
			throw new IOException("Invalid building height");

		var header = new Header(names, low, high);
		headerCache.put(headerPath, header);
		while (headerCache.size() > 16)
			headerCache.remove(headerCache.keySet().iterator().next());
		return header;
		} catch (BufferUnderflowException e) {
			throw new IOException("Truncated building map header", e);
		}
	}

	/**
	 * Reads a single chunk by seeking, so only its directory entry and data are touched. All ints
	 * are little-endian, so each DataInput read is byte-reversed.
	 */
	private List<WorldSource> readFilesetChunk(UtilityMap.Fileset files, WorldStream.Key key)
			throws IOException {
		var header = readHeader(files.header());
		var entries = new ArrayList<WorldSource>();
		try (var in = new RandomAccessFile(files.pack().toFile(), "r")) {
			int first = Integer.reverseBytes(in.readInt());
			int version = first == 0x50544F4C ? Integer.reverseBytes(in.readInt()) : 0;
			if (version < 0 || version > 1)
				throw new IOException("Unsupported building lotpack version");
			int dataStart = first == 0x50544F4C ? 12 : 4;
			// Uses the same x-major directory index as scanCell.
			int chunk = (Math.floorMod(key.x(), 32) * 32
					+ Math.floorMod(key.y(), 32)) * 8;
			in.seek(dataStart + (long) chunk);
			int offset = Integer.reverseBytes(in.readInt());
			if (offset < 0) return List.of();
			if (offset < dataStart + 32 * 32 * 8 || offset >= in.length())
				throw new IOException("Invalid building chunk offset");

			in.seek(offset);
			// The stream starts at the channel's position, which is the chunk offset just sought.
			try (var data = new DataInputStream(new BufferedInputStream(
					Channels.newInputStream(in.getChannel()), 65536))) {
				int emptySquares = 0;
				int cellCount = 0;
				for (int level = header.low; level <= header.high; level++)
					for (int x = 0; x < 8; x++)
						for (int y = 0; y < 8; y++) {
							if (emptySquares > 0) {
								emptySquares--;
								continue;
							}
							int count = Integer.reverseBytes(data.readInt());
							if (count == -1) {
								emptySquares = Integer.reverseBytes(data.readInt()) - 1;
								if (emptySquares < 0 || emptySquares > 64 * 64)
									throw new IOException("Invalid building empty run");
								continue;
							}
							if (count <= 1) continue;
							if (count > 64 * 64 || (cellCount += count) > 262144)
								throw new IOException("Building chunk is too large");
							// Reads the room index to keep the stream aligned.
							data.readInt(); // Room index is not needed here.
							for (int index = 1; index < count; index++) {
								int sprite = Integer.reverseBytes(data.readInt());
								if (sprite < 0 || sprite >= header.names.length)
									throw new IOException("Invalid building sprite index");
								entries.add(new WorldSource(header.names[sprite],
										key.x() * 8 + x, key.y() * 8 + y, level, "default"));
							}
						}
			}
		}
		return List.copyOf(entries);
	}
}
