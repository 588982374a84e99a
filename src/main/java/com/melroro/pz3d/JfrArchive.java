/*
 * Appends completed JFR chunks from a raw recording file to a growing archive, copying each chunk
 * generation once. append walks the raw file chunk by chunk, skips generations already archived,
 * copies newer ones, and commits the new size, chunk count and time span only after success.
 * bytes, chunks and seconds report those committed values, and only this instance may write the
 * archive, since any length mismatch aborts the next append.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

final class JfrArchive {
    private final Path archive;
    /**
     * Highest generation copied so far; it starts below any real id so the first chunk always
     * counts as new.
     */
    private long lastGeneration = Long.MIN_VALUE;
    private long lastChunkSize;
    private long bytes;
    private long chunkCount;
    private long firstNanos;
    private long lastNanos;

    JfrArchive(Path archive) {
        this.archive = archive;
    }

    long bytes() {
        return bytes;
    }

    long chunks() {
        return chunkCount;
    }

    double seconds() {
        return (lastNanos - firstNanos) / 1_000_000_000.0;
    }

    /**
     * Progress is staged in locals and copied to the fields only after force succeeds, so a failed
     * call leaves the counters matching the truncated archive.
     */
    void append(Path raw) throws IOException {
        var header = ByteBuffer.allocate(68);
        var generation = lastGeneration;
        var chunkSize = lastChunkSize;
        var chunks = chunkCount;
        var byteCount = bytes;
        var start = firstNanos;
        var end = lastNanos;
        try (var input = FileChannel.open(raw, StandardOpenOption.READ);
             var output = FileChannel.open(archive, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // The archive must end exactly where the last successful append left it. On the first
            // call both are zero, because CREATE makes an empty file.
            if (output.size() != bytes) {
                throw new IOException("JFR archive changed outside recorder: " + archive);
            }
            output.position(bytes);
            try {
                for (long offset = 0L; offset < input.size();) {
                    header.clear();
                    input.position(offset);
                    while (header.hasRemaining()) {
                        if (input.read(header) < 0) {
                            throw new IOException("Truncated JFR chunk header");
                        }
                    }
                    // Chunk header: magic "FLR\0", major version 2, and a zero flag byte once the chunk is complete
                    if (header.getInt(0) != 0x464C5200 || header.getShort(4) != 2 || header.get(64) != 0) {
                        throw new IOException("Unsupported or unfinished JFR chunk");
                    }
                    var size = header.getLong(8);
                    var generationId = header.getLong(48);
                    // size must cover at least the 68-byte header and fit within the rest of the
                    // file from offset.
                    if (size < 68L || size > input.size() - offset) {
                        throw new IOException("Truncated JFR chunk body");
                    }
                    // A chunk seen again with an archived generation must keep the size it had
                    // when copied.
                    if (generationId == generation && size != chunkSize) {
                        throw new IOException("Completed JFR chunk changed");
                    }
                    // Only generations above the last copied one are appended: with generation 5
                    // archived, a file holding 5 and 6 copies only 6. transferTo may move fewer
                    // bytes than asked, hence the loop.
                    if (generationId > generation) {
                        for (long copied = 0L; copied < size;) {
                            var moved = input.transferTo(offset + copied, size - copied, output);
                            if (moved <= 0L) {
                                throw new IOException("JFR copy made no progress");
                            }
                            copied += moved;
                        }
                        if (chunks == 0L) {
                            start = header.getLong(32);
                        }
                        // The span runs from the first copied chunk's value at offset 32 to the
                        // last chunk's offset-32 value plus its offset-40 value.
                        end = header.getLong(32) + header.getLong(40);
                        generation = generationId;
                        chunkSize = size;
                        chunks++;
                    }
                    offset += size;
                }
                output.force(false);
                bytes = output.size();
                lastGeneration = generation;
                lastChunkSize = chunkSize;
                chunkCount = chunks;
                firstNanos = start;
                lastNanos = end;
            } catch (IOException | RuntimeException error) {
                // Any failure cuts the archive back to its length before the call, discarding
                // partly copied chunks.
                output.truncate(byteCount);
                throw error;
            }
        }
    }
}
