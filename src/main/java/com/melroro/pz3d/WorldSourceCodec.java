/*
 * Compresses a buffer of 12-byte records by moving byte k of every record into plane k and then
 * run-length coding the planes. A control byte of 0x80 or more means the next byte repeats control
 * minus 0x7F times, and a smaller control means control plus one literal bytes follow. decode
 * reverses both steps and checks every count against the expected size.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.util.Arrays;

final class WorldSourceCodec {
	static int encode(byte[] records, int size, byte[] scratch, byte[] output) {
		int count = size / 12;
		// split the 12-byte records into byte planes before run-length coding
		for (int plane = 0; plane < 12; plane++) {
			for (int i = 0; i < count; i++) {
				scratch[plane * count + i] = records[i * 12 + plane];
			}
		}
		int read = 0;
		int write = 0;
		while (read < size) {
			int run = 1;
			while (read + run < size && run < 0x80 && scratch[read + run] == scratch[read]) run++;
			if (run >= 3) {
				// Returns size as soon as the output would reach the input length, meaning the
				// coded form would not be shorter.
				if (write + 2 >= size) return size;
				output[write++] = (byte) (0x80 + run - 1);
				output[write++] = scratch[read];
				read += run;
				continue;
			}
			int start = read;
			read += run;
			// A literal grows until a run of three equal bytes starts or it reaches 128 bytes; for
			// A A A A B C this yields 0x83 A followed by 0x01 B C.
			while (read < size && read - start < 0x80) {
				int repeat = 1;
				while (read + repeat < size && repeat < 3 && scratch[read + repeat] == scratch[read]) repeat++;
				if (repeat >= 3) break;
				// Taking a pair of equal bytes is capped so the literal never exceeds 128 bytes.
				read += Math.min(repeat, 0x80 - (read - start));
			}
			int count2 = read - start;
			if (write + 1 + count2 >= size) return size;
			output[write++] = (byte) (count2 - 1);
			System.arraycopy(scratch, start, output, write, count2);
			write += count2;
		}
		return write;
	}

	static byte[] decode(byte[] encoded, int size) throws IOException {
		// A two-byte run expands to at most 128 bytes, so no valid input decodes to more than 64
		// times its own length.
		if (size < 0 || size % 12 != 0 || size > encoded.length * 64L)
			throw new IOException("Invalid source plane record size");
		byte[] tight = new byte[size];
		int read = 0;
		int write = 0;
		while (read < encoded.length) {
			int control = Byte.toUnsignedInt(encoded[read++]);
			int count = (control & 0x7F) + 1;
			// Checked before writing so a corrupt control byte cannot write past the expected
			// size.
			if (count > size - write) throw new IOException("Source plane output overflow");
			if (control >= 0x80) {
				if (read == encoded.length) throw new IOException("Truncated source plane run");
				Arrays.fill(tight, write, write + count, encoded[read++]);
			} else {
				if (count > encoded.length - read) throw new IOException("Truncated source plane literal");
				System.arraycopy(encoded, read, tight, write, count);
				read += count;
			}
			write += count;
		}
		if (write != size) throw new IOException("Incomplete source planes");
		byte[] records = new byte[size];
		int count = size / 12;
		for (int plane = 0; plane < 12; plane++)
			for (int i = 0; i < count; i++)
				records[i * 12 + plane] = tight[plane * count + i];
		return records;
	}
}
