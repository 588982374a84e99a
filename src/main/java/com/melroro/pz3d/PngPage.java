/*
 * Reads a PNG stream chunk by chunk into 64 KiB blocks and keeps the bytes for replay. read checks
 * the signature, rejects negative lengths, a running size past 64 MiB and a non-empty IEND, and
 * stops right after IEND. Each chunk's CRC is copied as read. The constructor takes width and
 * height from byte offsets 16 and 20, which are IHDR's fields when IHDR is the first chunk. open
 * hands out independent streams over the same immutable block list.
 */
package com.melroro.pz3d;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Directly replayable bytes of one already proven PNG page. */
final class PngPage {
    private static final int BLOCK_SIZE = 64 * 1024;
    private static final int MAX_COMPRESSED_BYTES = 64 * 1024 * 1024;
    private final List<byte[]> blocks;
    final int length;
    final int width;
    final int height;

    private PngPage(Builder bytes) {
        blocks = List.copyOf(bytes.blocks);
        length = bytes.size;
        // Fewer than 24 bytes means the fields are absent, so both sizes stay 0.
        width = length < 24 ? 0 : readBigEndianInt(blocks.getFirst(), 16);
        height = length < 24 ? 0 : readBigEndianInt(blocks.getFirst(), 20);
    }

    private static int readBigEndianInt(byte[] block, int offset) {
        return ((block[offset] & 0xff) << 24) | ((block[offset + 1] & 0xff) << 16) | ((block[offset + 2] & 0xff) << 8) | (block[offset + 3] & 0xff);
    }

    static PngPage read(InputStream input) throws IOException {
        DataInputStream source = new DataInputStream(input);
        Builder validatedBytes = new Builder();
        DataOutputStream normalized = new DataOutputStream(validatedBytes);
        long signature = source.readLong();
        if (signature != 0x89504e470d0a1a0aL) throw new IOException("Invalid PNG signature");
        normalized.writeLong(signature);
        while (true) {
            int length = source.readInt();
            int type = source.readInt();
            // Each chunk adds its data plus 12 bytes: length, type and CRC. For example, at size 8
            // a 100-byte chunk brings the total to 120.
            if (length < 0 || (long) validatedBytes.size + length + 12L > MAX_COMPRESSED_BYTES) throw new IOException("PNG page exceeds compressed budget");
            if (type == 0x49454e44 && length != 0) throw new IOException("Invalid PNG end");
            normalized.writeInt(length);
            normalized.writeInt(type);
            // Chunk data goes straight into the blocks. A stream that ends early makes readFully
            // throw EOFException.
            validatedBytes.read(source, length);
            normalized.writeInt(source.readInt());
            if (type == 0x49454e44) return new PngPage(validatedBytes);
        }
    }

    InputStream open() {
        return new InputStream() {
            private int position;

            @Override public int read() {
                // The block index is position / BLOCK_SIZE. Position 65,540 reads block 1 at
                // offset 4.
                return position == length ? -1 : blocks.get(position / BLOCK_SIZE)[position++ % BLOCK_SIZE] & 255;
            }

            @Override public int read(byte[] target, int offset, int count) {
                Objects.checkFromIndexSize(offset, count, target.length);
                if (count == 0) return 0;
                if (position == length) return -1;
                // A copy never crosses a block boundary, so a read may return fewer bytes than
                // requested.
                int total = Math.min(count, Math.min(length - position, BLOCK_SIZE - position % BLOCK_SIZE));
                System.arraycopy(blocks.get(position / BLOCK_SIZE), position % BLOCK_SIZE, target, offset, total);
                position += total;
                return total;
            }

            @Override public long skip(long amount) {
                // Negative amounts skip nothing, and the skip is clamped to the bytes left.
                int skipped = (int) Math.min(Math.max(0L, amount), length - position);
                position += skipped;
                return skipped;
            }

            @Override public int available() {
                return length - position;
            }
        };
    }

    private static final class Builder extends OutputStream {
        final ArrayList<byte[]> blocks = new ArrayList<>();
        int size;

        private byte[] currentBlock() {
            // A block is added only when size sits on a boundary, including 0. A full last block
            // therefore gets no empty successor until the next write.
            if (size % BLOCK_SIZE == 0) blocks.add(new byte[BLOCK_SIZE]);
            return blocks.getLast();
        }

        @Override public void write(int value) {
            currentBlock()[size++ % BLOCK_SIZE] = (byte) value;
        }

        @Override public void write(byte[] data, int offset, int count) {
            for (int remaining = count; remaining > 0; ) {
                byte[] block = currentBlock();
                int total = Math.min(remaining, BLOCK_SIZE - size % BLOCK_SIZE);
                System.arraycopy(data, offset, block, size % BLOCK_SIZE, total);
                size += total;
                offset += total;
                remaining -= total;
            }
        }

        void read(DataInputStream source, int count) throws IOException {
            for (int remaining = count; remaining > 0; ) {
                byte[] block = currentBlock();
                int total = Math.min(remaining, BLOCK_SIZE - size % BLOCK_SIZE);
                source.readFully(block, size % BLOCK_SIZE, total);
                size += total;
                remaining -= total;
            }
        }
    }
}
