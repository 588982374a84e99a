/*
 * Builds a block file of per-cell source data and keeps a footer, taken from another file, at its
 * tail. Staging appends byte bodies or whole files to one staging file and hands back Input
 * locations. write turns a map of such inputs into final Range offsets in one of three ways: it
 * moves the staging file into place when that file already is the exact output, appends foreign
 * blocks onto an existing file, or copies every block into a fresh temporary file. finish then
 * appends a footer and an eight-byte trailer holding its length and TRAILER_MAGIC, replacing any
 * earlier footer. recover extracts such a footer back into atlas.pza.
 */
package com.melroro.pz3d;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

final class WorldSourceArchive {
    /**
     * Marks a trailer written by finish; finish, recover and appendToSourceFile all compare the
     * trailer's second int against it.
     */
    private static final int TRAILER_MAGIC = 0x505A4149; // "PZAI"

    /**
     * Location of a block in the written destination file, as a byte offset from its start and a
     * length.
     */
    record Range(long offset, long bytes) {
    }

    /**
     * Location of a block still sitting in some file; write and appendToSourceFile check offset
     * and bytes against that file's size before copying.
     */
    record Input(Path file, long offset, long bytes) {
    }

    /**
     * Owns one lazily created staging file under the output directory; each store appends after
     * the previous one, so blocks from one Staging lie back to back from offset 0, which is what
     * write's rename path checks for.
     */
    static final class Staging implements AutoCloseable {
        private final Path stagingFile;
        private FileChannel stagingChannel;

        Staging(Path outputDir) {
            this(outputDir, "sources.tmp");
        }

        Staging(Path outputDir, String fileName) {
            stagingFile = outputDir.resolve(fileName);
        }

        /**
         * Synchronized so reading the channel position and writing the body happen as one step,
         * giving concurrent callers disjoint offsets; storing 10 then 4 bytes returns offsets 0
         * and 10.
         */
        synchronized Input store(byte[] body) throws IOException {
            PreparationTasks.cancelled();
            // The channel is opened on first use with CREATE_NEW, so a file already present under
            // the staging name makes this call fail rather than be appended to or overwritten.
            if (stagingChannel == null) {
                stagingChannel = FileChannel.open(stagingFile, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE);
            }
            long offset = stagingChannel.position();
            ByteBuffer source = ByteBuffer.wrap(body);
            while (source.hasRemaining()) {
                PreparationTasks.cancelled();
                // A write that returns zero would otherwise loop forever, so it is treated as an
                // error.
                if (stagingChannel.write(source) <= 0) {
                    throw new IOException("Source staging write made no progress");
                }
            }
            return new Input(stagingFile, offset, body.length);
        }

        /**
         * Streams the file through a 1 MiB direct buffer; the recorded length is how far the
         * staging channel advanced, so it counts exactly the bytes copied.
         */
        synchronized Input store(Path source) throws IOException {
            PreparationTasks.cancelled();
            if (stagingChannel == null) {
                stagingChannel = FileChannel.open(stagingFile, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE);
            }
            long offset = stagingChannel.position();
            try (FileChannel input = FileChannel.open(source, StandardOpenOption.READ)) {
                ByteBuffer buffer = ByteBuffer.allocateDirect(1 << 20);
                // read returns -1 only at end of file; clearing the buffer after each drain gives
                // every read room to fill.
                while (input.read(buffer) >= 0) {
                    PreparationTasks.cancelled();
                    buffer.flip();
                    while (buffer.hasRemaining()) {
                        if (stagingChannel.write(buffer) <= 0) {
                            throw new IOException("Source staging copy made no progress");
                        }
                    }
                    buffer.clear();
                }
            }
            return new Input(stagingFile, offset, stagingChannel.position() - offset);
        }

        @Override
        public void close() throws IOException {
            if (stagingChannel != null) {
                try {
                    // Data and metadata are forced to disk before closing; nulling the channel in
                    // finally means a later store would reopen with CREATE_NEW.
                    stagingChannel.force(true);
                } finally {
                    stagingChannel.close();
                    stagingChannel = null;
                }
            }
        }
    }

    /**
     * Appends the whole second file as a footer to the first, followed by a big-endian trailer of
     * the footer length then TRAILER_MAGIC. If the first file already ends in a plausible trailer,
     * the old footer and trailer are cut off first, so repeated calls leave one footer; a
     * 1000-byte file whose trailer says 200 is cut to 792 before the new footer and trailer
     * follow.
     */
    static void finish(Path atlas, Path staging) throws IOException {
        byte[] footer = Files.readAllBytes(staging);
        try (FileChannel channel = FileChannel.open(atlas, StandardOpenOption.READ,
                StandardOpenOption.WRITE)) {
            long size = channel.size();
            ByteBuffer trailer = ByteBuffer.allocate(Integer.BYTES * 2);
            // A file shorter than a trailer cannot hold one and is appended to as it is.
            if (size >= trailer.capacity()) {
                while (trailer.hasRemaining()) {
                    // Positional reads leave the channel position alone; the read offset advances
                    // with the buffer so a short read resumes where it stopped.
                    if (channel.read(trailer, size - trailer.capacity() + trailer.position()) < 0) {
                        throw new EOFException("Truncated source trailer");
                    }
                }
                trailer.flip();
                int footerBytes = trailer.getInt();
                // A footer must be at least 12 bytes and fit before the trailer; otherwise the
                // tail is treated as block data and kept.
                if (trailer.getInt() == TRAILER_MAGIC && footerBytes >= Integer.BYTES * 3
                        && footerBytes <= size - trailer.capacity()) {
                    size -= footerBytes + trailer.capacity();
                }
            }
            channel.truncate(size);
            // Positioning is explicit because opening the channel leaves its position at zero and
            // positional reads do not move it.
            channel.position(size);
            ByteBuffer source = ByteBuffer.wrap(footer);
            while (source.hasRemaining()) {
                channel.write(source);
            }
            trailer.clear().putInt(footer.length).putInt(TRAILER_MAGIC).flip();
            while (trailer.hasRemaining()) {
                channel.write(trailer);
            }
            channel.force(true);
        }
    }

    static boolean recover(Path outputDir) throws IOException {
        return recover(outputDir, null);
    }

    /**
     * Rebuilds atlas.pza from the footer at the end of sources.pwb. Returns false when that file
     * is absent, its trailer is missing or implausible, or the recovered atlas has the same index
     * as current; returns true after the replace. The extracted bytes go through a temporary file
     * that WorldSourceAtlas.open must accept before atlas.pza is touched.
     */
    static boolean recover(Path outputDir, WorldSourceAtlas current) throws IOException {
        Path recoverySource = outputDir.resolve("sources.pwb");
        if (!Files.isRegularFile(recoverySource)) {
            return false;
        }
        byte[] footer;
        try (FileChannel channel = FileChannel.open(recoverySource, StandardOpenOption.READ)) {
            long size = channel.size();
            if (size < Integer.BYTES * 2) {
                return false;
            }
            ByteBuffer record = ByteBuffer.allocate(Integer.BYTES * 2);
            while (record.hasRemaining()) {
                if (channel.read(record, size - record.capacity() + record.position()) < 0) {
                    return false;
                }
            }
            record.flip();
            int footerBytes = record.getInt();
            // Besides the checks finish uses, a 256 MiB cap bounds the heap buffer allocated
            // below.
            if (record.getInt() != TRAILER_MAGIC || footerBytes < Integer.BYTES * 3
                    || footerBytes > size - record.capacity() || footerBytes > 256 * 1024 * 1024) {
                return false;
            }
            ByteBuffer body = ByteBuffer.allocate(footerBytes);
            while (body.hasRemaining()) {
                // The footer sits directly before the trailer: with size 5000 and footerBytes 800,
                // reading starts at 5000 - 8 - 800 = 4192.
                int read = channel.read(body, size - record.capacity() - footerBytes
                        + body.position());
                if (read < 0) {
                    return false;
                }
            }
            footer = body.array();
        }
        Path copy = Files.createTempFile(outputDir, "atlas-recovery-", ".tmp");
        try {
            Files.write(copy, footer);
            WorldSourceAtlas recovered = WorldSourceAtlas.open(copy);
            if (current != null && current.sameIndex(recovered)) {
                return false;
            }
            // ATOMIC_MOVE within one directory lets readers see the old or the new atlas.pza,
            // never a partial one; after the move, deleteIfExists finds nothing.
            Files.move(copy, outputDir.resolve("atlas.pza"), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(copy);
        }
        return true;
    }

    /**
     * Produces destination holding every input block and returns each cell's Range in it as an
     * immutable map. Strategies are tried in order: rename the staging file when it already is
     * exactly the output, append to an existing destination through appendToSourceFile, or copy
     * all blocks into a temporary file in the map's iteration order and rename it over
     * destination.
     */
    static Map<UtilityMap.Cell, Range> write(Path destination, Map<UtilityMap.Cell, Input> inputs)
            throws IOException {
        if (!inputs.isEmpty()) {
            Path staging = inputs.values().iterator().next().file();
            var sequential = new java.util.ArrayList<>(inputs.values());
            sequential.sort(java.util.Comparator.comparingLong(Input::offset));
            long offset = 0L;
            // Renaming is only considered for a file named sources.tmp in a directory whose name
            // starts with source-work-, so other input files are copied rather than moved away.
            boolean exact = staging.getFileName().toString().equals("sources.tmp")
                    && staging.getParent().getFileName().toString().startsWith("source-work-");
            for (Input input : sequential) {
                // Sorted by offset, the blocks must tile the file from 0 with no gap or overlap;
                // offsets 0, 10, 14 with lengths 10, 4, 6 pass and need a 20-byte file.
                if (!input.file().equals(staging) || input.offset() != offset || input.bytes() < 0) {
                    exact = false;
                    break;
                }
                offset += input.bytes();
            }
            // Matching the file size ensures no unreferenced bytes would end up in destination.
            if (exact && offset == Files.size(staging)) {
                PreparationTasks.cancelled();
                Map<UtilityMap.Cell, Range> result = new LinkedHashMap<>();
                // A rename keeps every byte where it was, so each Range mirrors its Input.
                inputs.forEach((cell, input) -> result.put(cell, new Range(input.offset(),
                        input.bytes())));
                Files.move(staging, destination, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
                return Map.copyOf(result);
            }
        }
        // A null result means the append path does not apply, and the full copy follows.
        Map<UtilityMap.Cell, Range> appended = appendToSourceFile(destination, inputs);
        if (appended != null) {
            return appended;
        }
        Path absolute = destination.toAbsolutePath();
        Files.createDirectories(absolute.getParent());
        // The temporary file is created beside destination so the final ATOMIC_MOVE stays within
        // one directory.
        Path temporary = Files.createTempFile(absolute.getParent(), "source-blocks-", ".tmp");
        Map<UtilityMap.Cell, Range> ranges = new LinkedHashMap<>();
        try {
            try (FileChannel output = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                long offset = 0L;
                ByteBuffer copy = ByteBuffer.allocateDirect(1 << 20);
                Path current = null;
                FileChannel source = null;
                try {
                    for (var entry : inputs.entrySet()) {
                        PreparationTasks.cancelled();
                        var input = entry.getValue();
                        ranges.put(entry.getKey(), new Range(offset, input.bytes()));
                        // The source channel is kept open while consecutive entries name the same
                        // file, so entries grouped by file open it once.
                        if (!input.file().equals(current)) {
                            if (source != null) {
                                source.close();
                            }
                            source = FileChannel.open(input.file(), StandardOpenOption.READ);
                            current = input.file();
                        }
                        // The bounds are written as subtractions so that offset plus bytes is
                        // never computed and cannot overflow a long.
                        if (input.offset() < 0 || input.bytes() < 0 || input.offset() > source.size()
                                || input.bytes() > source.size() - input.offset()) {
                            throw new IOException("Invalid source block copy range");
                        }
                        long copied = 0L;
                        while (copied < input.bytes()) {
                            PreparationTasks.cancelled();
                            // Limiting the buffer to the block's remainder keeps a read from
                            // pulling in bytes of the next block; the cast cannot truncate because
                            // the value never exceeds the 1 MiB capacity.
                            copy.clear().limit((int) Math.min(copy.capacity(), input.bytes() - copied));
                            int read = source.read(copy, input.offset() + copied);
                            if (read < 0) {
                                throw new EOFException("Truncated source block");
                            }
                            copy.flip();
                            while (copy.hasRemaining()) {
                                output.write(copy);
                            }
                            copied += read;
                        }
                        offset += input.bytes();
                    }
                } finally {
                    if (source != null) {
                        source.close();
                    }
                }
                output.force(true);
            }
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            return Map.copyOf(ranges);
        } finally {
            // Removes the temporary file when copying fails; after a successful move nothing is
            // left to delete.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Appends the inputs stored in other files to the existing source file in place of
     * its footer, leaving the blocks it already holds at their offsets. Returns null when
     * the file does not hold exactly the inputs' own blocks followed by a valid footer.
     * On failure the original footer is written back.
     */
    private static Map<UtilityMap.Cell, Range> appendToSourceFile(Path destination,
            Map<UtilityMap.Cell, Input> inputs) throws IOException {
        Path target = destination.toAbsolutePath().normalize();
        if (!Files.isRegularFile(target)) {
            return null;
        }
        long size = Files.size(target);
        long appended = 0L;
        // all stays true only if every input already lives in target, in which case there is
        // nothing to append.
        boolean all = true;
        for (Input input : inputs.values()) {
            if (input.file().toAbsolutePath().normalize().equals(target)) {
                appended += input.bytes();
            } else {
                all = false;
            }
        }
        // Also declines when no bytes come from target, since then target is not being extended.
        if (all || appended == 0L || size < Integer.BYTES * 2) {
            return null;
        }
        byte[] footer;
        long previousBytes;
        long footerOffset;
        try (FileChannel channel = FileChannel.open(target, StandardOpenOption.READ)) {
            ByteBuffer trailer = ByteBuffer.allocate(Integer.BYTES * 2);
            while (trailer.hasRemaining()) {
                if (channel.read(trailer, size - trailer.capacity() + trailer.position()) <= 0) {
                    return null;
                }
            }
            trailer.flip();
            previousBytes = trailer.getInt();
            if (trailer.getInt() != TRAILER_MAGIC || previousBytes < Integer.BYTES * 3
                    || previousBytes > 256 * 1024 * 1024 || previousBytes > size - trailer.capacity()) {
                return null;
            }
            footerOffset = size - trailer.capacity() - previousBytes;
            // Target's own blocks must account for every byte before the footer: 600 bytes of
            // blocks, a 100-byte footer and the trailer give size 708, and 708 - 8 - 100 = 600
            // matches.
            if (appended != footerOffset) {
                return null;
            }
            var ordered = new java.util.ArrayList<Input>();
            for (Input input : inputs.values()) {
                if (input.file().toAbsolutePath().normalize().equals(target)) {
                    ordered.add(input);
                }
            }
            ordered.sort(java.util.Comparator.comparingLong(Input::offset));
            long expectedOffset = 0L;
            for (Input input : ordered) {
                // Those blocks must also tile from offset 0, so their Ranges can stay unchanged.
                if (input.offset() != expectedOffset || input.bytes() < 0) {
                    return null;
                }
                expectedOffset += input.bytes();
            }
            // Footer and trailer are held in memory together so they can be written back if
            // appending fails.
            ByteBuffer body = ByteBuffer.allocate(Math.toIntExact(previousBytes + trailer.capacity()));
            while (body.hasRemaining()) {
                if (channel.read(body, footerOffset + body.position()) <= 0) {
                    throw new EOFException("Truncated source footer");
                }
            }
            footer = body.array();
        }

        Map<UtilityMap.Cell, Range> ranges = new LinkedHashMap<>();
        try {
            try (FileChannel channel = FileChannel.open(target, StandardOpenOption.WRITE)) {
                PreparationTasks.cancelled();
                // Cutting at footerOffset drops the footer; on success the file ends with the
                // appended blocks and no trailer, and finish can add one later.
                channel.truncate(footerOffset);
                channel.position(footerOffset);
                ByteBuffer copy = ByteBuffer.allocateDirect(1 << 20);
                for (var entry : inputs.entrySet()) {
                    Input input = entry.getValue();
                    if (input.file().toAbsolutePath().normalize().equals(target)) {
                        ranges.put(entry.getKey(), new Range(input.offset(), input.bytes()));
                        continue;
                    }
                    // Foreign blocks get offsets at the growing end of the file, in the map's
                    // iteration order.
                    ranges.put(entry.getKey(), new Range(channel.position(), input.bytes()));
                    try (FileChannel source = FileChannel.open(input.file(), StandardOpenOption.READ)) {
                        if (input.offset() < 0 || input.bytes() < 0
                                || input.offset() > source.size()
                                || input.bytes() > source.size() - input.offset()) {
                            throw new IOException("Invalid appended source range");
                        }
                        long copied = 0L;
                        while (copied < input.bytes()) {
                            PreparationTasks.cancelled();
                            copy.clear()
                                    .limit((int) Math.min(copy.capacity(), input.bytes() - copied));
                            int read = source.read(copy, input.offset() + copied);
                            // A read of zero or less counts as truncation, which also keeps the
                            // loop from spinning.
                            if (read <= 0) {
                                throw new EOFException("Truncated appended source");
                            }
                            copy.flip();
                            while (copy.hasRemaining()) {
                                if (channel.write(copy) <= 0) {
                                    throw new IOException("Source append made no progress");
                                }
                            }
                            copied += read;
                        }
                    }
                }
                channel.force(true);
                return Map.copyOf(ranges);
            }
        } catch (IOException | RuntimeException failure) {
            // Channel operations on an interrupted thread fail with ClosedByInterruptException, so
            // the flag is cleared while the footer is restored and set again afterwards.
            boolean interrupted = Thread.interrupted();
            try (FileChannel channel = FileChannel.open(target, StandardOpenOption.WRITE)) {
                channel.truncate(footerOffset);
                channel.position(footerOffset);
                ByteBuffer restored = ByteBuffer.wrap(footer);
                while (restored.hasRemaining()) {
                    channel.write(restored);
                }
                channel.force(true);
            } catch (IOException suppressed) {
                // A failed restore is attached to the original failure instead of replacing it.
                failure.addSuppressed(suppressed);
            } finally {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            throw failure;
        }
    }

    /**
     * Holds only static members and is not meant to be instantiated.
     */
    private WorldSourceArchive() {
    }
}
