/*
 * Serializes a map from file index to tile BitSet as a count followed by index, byte length and
 * bytes for each entry, then deflates it and stores a CRC32 of the compressed bytes. decode checks
 * the checksum, bounds the inflated length and every field against the caller's file count and bit
 * length, and returns an immutable map. PreparationTasks.cancelled is called once per entry in
 * both directions.
 */
package com.melroro.pz3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

final class WorldSourceNames {
	/**
	 * Holds the deflated bytes, the inflated length needed to size decoding and the CRC32 of the
	 * deflated bytes.
	 */
	record Encoded(byte[] bytes, int decoded, int crc) {}

	static Encoded encode(Map<Integer, BitSet> members) throws IOException {
		var raw = new ByteArrayOutputStream();
		try (var output = new DataOutputStream(raw)) {
			output.writeInt(members.size());
			// Sorting by file index makes the output bytes depend only on the map's contents, not
			// on its iteration order.
			for (var entry : new TreeMap<>(members).entrySet()) {
				PreparationTasks.cancelled();
				byte[] bytes = entry.getValue().toByteArray();
				output.writeInt(entry.getKey());
				output.writeInt(bytes.length);
				output.write(bytes);
			}
		}
		var bytes = new ByteArrayOutputStream();
		try (var deflate = new DeflaterOutputStream(bytes)) {
			raw.writeTo(deflate);
		}
		byte[] compressed = bytes.toByteArray();
		var crc = new CRC32();
		crc.update(compressed);
		return new Encoded(compressed, raw.size(), (int) crc.getValue());
	}

	static Map<Integer, BitSet> decode(byte[] bytes, int decoded, int crc, int files, int bitLength)
			throws IOException {
		var sourceCrc = new CRC32();
		sourceCrc.update(bytes);
		if ((int) sourceCrc.getValue() != crc) throw new IOException("Source membership checksum mismatch");
		// Each entry takes eight header bytes plus at most the bytes of bitLength bits, so 2 files
		// of 1024 bits allow 4 + 2 * (8 + 128) = 276 bytes.
		long maximum = 4L + files * (8L + (bitLength + 7L) / 8L);
		if (decoded < 4 || decoded > maximum || decoded > 33554432)
			throw new IOException("Invalid source membership size");
		byte[] raw;
		try (var input = new InflaterInputStream(new ByteArrayInputStream(bytes))) {
			// Reading exactly the declared length and then requiring end of stream rejects data
			// that inflates to more or fewer bytes.
			raw = input.readNBytes(decoded);
			if (raw.length != decoded || input.read() != -1)
				throw new IOException("Invalid source membership stream");
		}
		try (var input = new DataInputStream(new ByteArrayInputStream(raw))) {
			int count = input.readInt();
			if (count < 0 || count > files) throw new IOException("Invalid source membership count");
			var result = new HashMap<Integer, BitSet>();
			for (int i = 0; i < count; i++) {
				PreparationTasks.cancelled();
				int file = input.readInt();
				int size = input.readInt();
				if (file < 0 || file >= files || size < 0 || size > (bitLength + 7L) / 8L)
					throw new IOException("Invalid source membership entry");
				byte[] words = input.readNBytes(size);
				if (words.length != size) throw new EOFException("Truncated source membership");
				BitSet tiles = BitSet.valueOf(words);
				// BitSet.toByteArray drops trailing zero bytes, so a bit past bitLength or a
				// repeated file index can only come from corrupt input.
				if (tiles.length() > bitLength || result.put(file, tiles) != null)
					throw new IOException("Invalid source membership blocks");
			}
			if (input.read() != -1) throw new IOException("Trailing source membership data");
			return Map.copyOf(result);
		}
	}

	private WorldSourceNames() {}
}
