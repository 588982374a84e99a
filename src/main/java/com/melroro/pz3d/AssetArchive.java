/*
 * Mounts zip archives as file systems, one mount per real archive path, and checks a stamp on
 * later lookups so reads fail once the archive file changes on disk. open() builds a Mount and
 * registers it twice: by archive path and by the exact FileSystem object. The other methods find a
 * caller's Mount through the file system its Path belongs to. If the archive's first entry is the
 * prepared-model file and passes the header checks, its byte range is recorded so channel() can
 * return a read-only Slice over the raw archive. The shared maps are guarded by the class monitor,
 * and a shutdown hook closes every mount.
 */
package com.melroro.pz3d;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Mounts packed asset archives and exposes their stored prepared-model entry. */
final class AssetArchive {
    static final String FILE = "library.pz3dpack";
    /**
     * Entry path inside an archive, without a leading slash; callers add "/" to resolve it against
     * the zip root.
     */
    static final String PREPARED = "__pz3d__/models.pzr";

    /**
     * offset is -1 (with length 0) when no usable prepared entry was found. reliable records
     * whether PreparationFiles gave the archive a stamp when it was opened. directory is one cache
     * per mount, handed out by directory().
     */
    private record Mount(Path file, FileSystem fs, String stamp, boolean reliable,
                         long offset, long length, ModelResourcePack.DirectoryCache directory) {
    }
    /**
     * Keyed by real path, so different spellings of one archive resolve to the same mount.
     */
    private static final Map<Path, Mount> mounts = new HashMap<>();
    /**
     * Identity map, because lookups go by the exact FileSystem instance a Path belongs to.
     */
    private static final Map<FileSystem, Mount> mountsByFileSystem = new IdentityHashMap<>();
    /**
     * File systems whose prepared data was rejected; prepared() returns null for them until
     * closeAll clears the set.
     */
    private static final Set<FileSystem> rejectedFileSystems = Collections.newSetFromMap(new IdentityHashMap<>());
    static {
        Runtime.getRuntime().addShutdownHook(new Thread(AssetArchive::closeAll, "pz3d-asset-archives"));
    }

    /** Opens an archive as a zip file-system root, reusing an existing mount. */
    static synchronized Path open(Path root) throws IOException {
        // The real path makes the mount key canonical; it also throws if the archive does not
        // exist.
        root = root.toRealPath();
        Mount mounted = mounts.get(root);
        if (mounted != null) {
            // A reused mount still throws if the archive changed since it was mounted.
            verifyStamp(mounted);
            return mounted.fs.getPath("/");
        }
        // The stamp is taken before the zip is opened and compared again after opening and after
        // header parsing; any mismatch aborts the mount.
        String stamp = computeStamp(root);
        FileSystem fileSystem = FileSystems.newFileSystem(root, Map.of());
        try {
            // Recheck the stamp so the archive did not change while being opened.
            if (!stamp.equals(computeStamp(root)))
                throw new IOException("Asset archive changed while opening: " + root);
            // -1 means "no prepared range"; prepared() and channel() test for offset < 0.
            long preparedOffset = -1, preparedLength = 0;
            Path preparedPath = fileSystem.getPath("/" + PREPARED);
            if (Files.isRegularFile(preparedPath)) {
                // The archive file is read directly, not through the zip file system. The prepared
                // entry counts only if its local header starts at byte 0.
                try (FileChannel zip = FileChannel.open(root, StandardOpenOption.READ)) {
                    ByteBuffer header = ByteBuffer.allocate(30).order(ByteOrder.LITTLE_ENDIAN);
                    readFully(zip, header, 0);
                    header.flip();
                    if (header.getInt() != 0x04034b50) throw new IOException("Invalid asset archive header");
                    header.position(6);
                    int flags = Short.toUnsignedInt(header.getShort());
                    int method = Short.toUnsignedInt(header.getShort());
                    header.position(18);
                    long crc = Integer.toUnsignedLong(header.getInt());
                    long size = Integer.toUnsignedLong(header.getInt());
                    int nameLength = Short.toUnsignedInt(header.getShort());
                    int extraLength = Short.toUnsignedInt(header.getShort());
                    ByteBuffer name = ByteBuffer.allocate(nameLength);
                    readFully(zip, name, 30);
                    // The header fields, the size seen through the zip file system and the exact
                    // name must all match. Any failed check throws into the catch below, which
                    // drops the prepared range instead of failing the mount.
                    if ((flags & 9) != 0 || method != 0 || crc != size || size == 0xffffffffL
                            || size != Files.size(preparedPath)
                            || !PREPARED.equals(new String(name.array(), StandardCharsets.UTF_8)))
                        throw new IOException("Prepared models must be the first, stored ZIP entry");
                    // Entry data follows the 30-byte fixed header, the name and the extra field.
                    // PREPARED is 19 bytes, so with no extra field the data starts at 49.
                    preparedOffset = 30L + nameLength + extraLength;
                    preparedLength = size;
                    // Written as a subtraction so offset plus length cannot overflow.
                    if (preparedOffset > zip.size() || preparedLength > zip.size() - preparedOffset)
                        throw new IOException("Truncated prepared model entry");
                } catch (IOException ex) {
                    // Without a usable stored entry, fall back to the packed sources.
                    preparedOffset = -1;
                    preparedLength = 0;
                    System.out.println("[pz3d] Bundled model cache layout unavailable; "
                            + "using packed sources: " + ex.getMessage());
                }
            }
            // A third check covers changes made while the header was being read.
            if (!stamp.equals(computeStamp(root)))
                throw new IOException("Asset archive changed while opening: " + root);
            var mount = new Mount(root, fileSystem, stamp,
                    PreparationFiles.stamp(root) != null,
                    preparedOffset, preparedLength, new ModelResourcePack.DirectoryCache());
            // Registered only after every check passes; both maps share the same Mount object.
            mounts.put(root, mount);
            mountsByFileSystem.put(fileSystem, mount);
            return fileSystem.getPath("/");
        } catch (Throwable error) {
            try {
                fileSystem.close();
            } catch (IOException closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
    }

    /** Whether the path lies inside a mounted archive. */
    static synchronized boolean packed(Path root) {
        // Goes by file system identity, so any path from a mounted archive counts, whatever its
        // location inside it.
        return mountsByFileSystem.containsKey(root.getFileSystem());
    }

    /** Identity string of a root: its URI inside archives, else its normalized absolute path. */
    static String identity(Path root) {
        return packed(root) ? root.toUri().toString()
                : root.toAbsolutePath().normalize().toString();
    }

    /**
     * Returns null unless the archive has a prepared range, a reliable stamp and no rejection.
     * Otherwise the stamp is verified before the entry path is returned.
     */
    static synchronized Path prepared(Path scriptDir) throws IOException {
        Mount mount = mountsByFileSystem.get(scriptDir.getFileSystem());
        if (mount == null || mount.offset < 0 || !mount.reliable
                || rejectedFileSystems.contains(mount.fs)) return null;
        verifyStamp(mount);
        return mount.fs.getPath("/" + PREPARED);
    }
    /** Stops exposing the prepared data of this path's archive. */
    static synchronized void rejectPrepared(Path scriptDir) {
        // Lasts until closeAll; the rejection is tied to this FileSystem object, not to the
        // archive path.
        rejectedFileSystems.add(scriptDir.getFileSystem());
    }
    /**
     * Returns the mount's shared cache only for the prepared entry path itself, and only when
     * prepared() would expose it; any other path yields null.
     */
    static synchronized ModelResourcePack.DirectoryCache directory(Path path)
            throws IOException {
        Mount mount = mountsByFileSystem.get(path.getFileSystem());
        if (mount == null || prepared(path) == null) return null;
        return path.toAbsolutePath().normalize().equals(mount.fs.getPath("/" + PREPARED))
                ? mount.directory : null;
    }
    /** Immutable stamps plus the archives to revalidate later. */
    static final class StampSnapshot {
        final Map<Path, String> values;
        private final List<Mount> mounts;
        private StampSnapshot(Map<Path, String> stamps, List<Mount> mounts) {
            // The wrapped map may hold null values for paths whose archives give no usable stamp.
            this.values = Collections.unmodifiableMap(stamps);
            this.mounts = List.copyOf(mounts);
        }
        /** Revalidates every archive involved in the snapshot. */
        void validate() throws IOException {
            // Uses the same monitor as the static methods, since validate runs on an instance.
            synchronized (AssetArchive.class) {
                for (Mount mount : mounts) verifyStamp(mount);
            }
        }
    }
    /**
     * Maps each archived path to its archive stamp, or to null when the archive
     * has no reliable stamp or content verification is requested.
     */
    static synchronized StampSnapshot captureStamps(Collection<Path> paths) throws IOException {
        // A linked set counts an archive shared by many paths once and keeps first-seen order.
        var involved = new LinkedHashSet<Mount>();
        for (Path path : paths) {
            Mount mount = mountsByFileSystem.get(path.getFileSystem());
            if (mount != null) involved.add(mount);
        }
        // Each archive is verified once, before any stamp is built from it.
        for (Mount mount : involved) verifyStamp(mount);
        var result = new HashMap<Path, String>();
        boolean strongContent = Boolean.getBoolean("pz3d.preparation.verifyContent");
        var archiveDigests = new HashMap<Mount, String>();
        // Only reliable archives get a prefix, and none do when content verification is on. Paths
        // of any other mounted archive therefore map to null.
        for (Mount mount : involved) if (!strongContent && mount.reliable)
            archiveDigests.put(mount, "archive:" + mount.file.toUri() + ":" + mount.stamp + ":");
        for (Path path : paths) {
            Mount mount = mountsByFileSystem.get(path.getFileSystem());
            // Paths outside any archive are left out of the map entirely, which differs from
            // mapping them to null.
            if (mount == null) continue;
            String archive = archiveDigests.get(mount);
            // The value is the prefix followed by the normalized path inside the archive, for
            // example the prefix plus "/models/a.txt".
            result.put(path, archive == null ? null
                    : archive + path.toAbsolutePath().normalize());
        }
        return new StampSnapshot(result, new ArrayList<>(involved));
    }

    /** Identity of the bundled file generation and the member within that generation. */
    static synchronized String stamp(Path path) throws IOException {
        // Builds the same string captureStamps gives without content verification, but verifies
        // the stamp first. Returns null outside archives or for unreliable ones.
        Mount mount = mountsByFileSystem.get(path.getFileSystem());
        if (mount == null) return null;
        verifyStamp(mount);
        if (!mount.reliable) return null;
        return "archive:" + mount.file.toUri() + ":" + mount.stamp + ":"
                + path.toAbsolutePath().normalize();
    }

    /** Fail hard before reading an edited archive through an existing zip file system. */
    static synchronized void check(Path path) throws IOException {
        Mount mount = mountsByFileSystem.get(path.getFileSystem());
        if (mount != null) verifyStamp(mount);
    }

    private static void verifyStamp(Mount mount) throws IOException {
        // open() keeps returning this mount for the path, so a changed archive keeps failing here
        // until closeAll clears the mounts.
        if (!mount.stamp.equals(computeStamp(mount.file)))
            throw new IOException("Asset archive changed; restart before loading its new version: "
                    + mount.file);
    }

    private static String computeStamp(Path root) throws IOException {
        // A PreparationFiles stamp wins when present. Otherwise size, modification time and
        // fileKey are joined with colons. fileKey can be null on some platforms and is then
        // written as "null".
        String prepared = PreparationFiles.stamp(root);
        BasicFileAttributes attributes = Files.readAttributes(root, BasicFileAttributes.class);
        return prepared == null ? attributes.size() + ":" + attributes.lastModifiedTime()
                + ":" + attributes.fileKey() : prepared;
    }

    /** Opens a read channel; inside an archive only the stored prepared entry is supported. */
    static synchronized FileChannel channel(Path path) throws IOException {
        // Outside archives this is a plain read channel. Inside, each call opens a new channel on
        // the archive file, and the returned Slice owns it and closes it.
        Mount mount = mountsByFileSystem.get(path.getFileSystem());
        if (mount == null) return FileChannel.open(path, StandardOpenOption.READ);
        verifyStamp(mount);
        if (!path.toAbsolutePath().normalize().equals(mount.fs.getPath("/" + PREPARED))
                || mount.offset < 0)
            throw new IOException("Only stored prepared data supports archive random access");
        FileChannel file = FileChannel.open(mount.file, StandardOpenOption.READ);
        return new Slice(file, mount.offset, mount.length);
    }

    /**
     * Read-only FileChannel view of bytes offset to offset plus length of the archive. Positions
     * are relative to offset, and writes, mapping and locking are refused.
     */
    private static final class Slice extends FileChannel {
        private final FileChannel file;
        private final long offset, length;
        /**
         * Position used by relative reads; positional reads leave it alone.
         */
        private long cursor;
        Slice(FileChannel file, long offset, long length) {
            this.file = file;
            this.offset = offset;
            this.length = length;
        }
        @Override public int read(ByteBuffer target, long position) throws IOException {
            if (!isOpen()) throw new ClosedChannelException();
            if (position < 0) throw new IllegalArgumentException("Negative archive position");
            if (!target.hasRemaining()) return 0;
            // A position at or past the end reports end of stream, as a plain FileChannel does.
            if (position >= length) return -1;
            int originalLimit = target.limit();
            try {
                // The limit is narrowed so the read cannot run past the slice: with length 100,
                // position 90 and 64 bytes free, at most 10 bytes are read. The cast cannot
                // overflow because the minimum is at most remaining().
                target.limit(target.position() + (int) Math.min(target.remaining(), length - position));
                return file.read(target, offset + position);
            } finally {
                // The caller's limit is restored even when the read throws.
                target.limit(originalLimit);
            }
        }
        @Override public synchronized int read(ByteBuffer target) throws IOException {
            int read = read(target, cursor);
            // The cursor advances only on positive counts, so end of stream leaves it in place.
            if (read > 0) cursor += read;
            return read;
        }
        /**
         * Fills buffers in order and stops at the first one left partly filled. Returns -1 only
         * when the end is reached before any byte is read.
         */
        @Override public synchronized long read(ByteBuffer[] targets, int start, int count)
                throws IOException {
            Objects.checkFromIndexSize(start, count, targets.length);
            long total = 0;
            for (int i = start; i < start + count; i++) {
                int read = read(targets[i]);
                if (read < 0) return total == 0 ? -1 : total;
                total += read;
                if (targets[i].hasRemaining()) break;
            }
            return total;
        }
        @Override public long size() { return length; }
        @Override public synchronized long position() { return cursor; }
        /**
         * A cursor past the end is accepted; later relative reads then return -1.
         */
        @Override public synchronized FileChannel position(long value) {
            if (value < 0) throw new IllegalArgumentException();
            cursor = value;
            return this;
        }
        /**
         * Closing the slice closes the archive channel it owns.
         */
        @Override protected void implCloseChannel() throws IOException { file.close(); }
        @Override public int write(ByteBuffer source) { throw new NonWritableChannelException(); }
        @Override public int write(ByteBuffer source, long position) {
            throw new NonWritableChannelException();
        }
        @Override public long write(ByteBuffer[] sources, int start, int count) {
            throw new NonWritableChannelException();
        }
        @Override public FileChannel truncate(long size) { throw new NonWritableChannelException(); }
        /**
         * A no-op, since nothing can be written through the slice.
         */
        @Override public void force(boolean metaData) { }
        @Override public long transferTo(long position, long count, WritableByteChannel target) {
            throw new UnsupportedOperationException();
        }
        @Override public long transferFrom(ReadableByteChannel source, long position, long count) {
            throw new NonWritableChannelException();
        }
        @Override public MappedByteBuffer map(MapMode mode, long position, long size) {
            throw new UnsupportedOperationException();
        }
        @Override public FileLock lock(long position, long size, boolean shared) {
            throw new UnsupportedOperationException();
        }
        @Override public FileLock tryLock(long position, long size, boolean shared) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Runs from the shutdown hook, and can also be called directly. Close errors are ignored so
     * every mount is still tried. Clearing all three maps lets a later open() remount archives
     * from scratch.
     */
    static synchronized void closeAll() {
        for (var mount : mounts.values())
            try {
                // AssetManifest forgets the root before its file system is closed.
                AssetManifest.forget(mount.fs.getPath("/"));
                mount.fs.close();
            }
            catch (IOException ignored) {
            }
        mounts.clear();
        mountsByFileSystem.clear();
        rejectedFileSystems.clear();
    }

    /**
     * Loops over positional reads until the buffer is full, without moving the channel's own
     * position. End of file before that throws EOFException.
     */
    private static void readFully(FileChannel channel, ByteBuffer target, long position)
            throws IOException {
        while (target.hasRemaining()) {
            int read = channel.read(target, position);
            if (read < 0) throw new EOFException("Truncated asset archive");
            position += read;
        }
    }

    private AssetArchive() {
    }
}
