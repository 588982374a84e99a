/*
 * Builds a cheap identity stamp for a preparation input from file-system metadata, so a caller can
 * compare stamps instead of contents. A null result means no stamp could be made. Packed assets go
 * to AssetArchive. Windows paths go through kernel32 calls that the nested Windows class binds
 * once, and other systems read unix attributes. Both stamps join volume or device identity, file
 * identity, size and times behind a platform prefix. A path that exists but is not a regular file
 * throws IOException instead of giving null.
 */
package com.melroro.pz3d;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PreparationFiles {
    /**
     * Read once at class load; an absent os.name property counts as non-Windows.
     */
    private static final boolean isWindows = System.getProperty("os.name", "").startsWith("Windows");

    static String stamp(Path path) throws IOException {
        // When this system property is true, every path returns null before the archive check or
        // any file access.
        if (Boolean.getBoolean("pz3d.preparation.verifyContent")) return null;
        // Packed paths are checked first, so an archived asset is stamped by the archive even on
        // Windows.
        if(AssetArchive.packed(path)) return AssetArchive.stamp(path);
        if (isWindows) {
            return Windows.stamp(path);
        }
        try {
            // Device and inode make a replaced file change the stamp even if its size and times
            // match, and ctime also moves on metadata changes that leave lastModifiedTime alone.
            Map<String, Object> attributes = Files.readAttributes(path, "unix:dev,ino,size,lastModifiedTime,ctime,isRegularFile");
            if (!Boolean.TRUE.equals(attributes.get("isRegularFile"))) {
                throw new IOException("Not a regular resource: " + path);
            }
            return "unix:" + attributes.get("dev") + ":" + attributes.get("ino") + ":"
                    + attributes.get("size") + ":" + attributes.get("lastModifiedTime") + ":"
                    + attributes.get("ctime");
        } catch (UnsupportedOperationException | IllegalArgumentException ignored) {
            // File systems without the unix view raise one of these two exceptions, which here
            // means no stamp rather than a failure.
            return null;
        }
    }

    private PreparationFiles() {
    }

    /**
     * Holds the kernel32 bindings; the class is only initialised when stamp reaches it, which
     * happens only on Windows.
     */
    private static final class Windows {
        private static final java.lang.invoke.MethodHandle createFileHandle;
        private static final java.lang.invoke.MethodHandle fileInformationHandle;
        private static final java.lang.invoke.MethodHandle closeFileHandle;
        private static final java.lang.invoke.MethodHandle volumeInformationHandle;
        /**
         * Maps volume serial to whether its file system gets stamps, so the name query runs once
         * per volume per process and can be shared across threads.
         */
        private static final Map<Long, Boolean> ntfsVolumeCache = new ConcurrentHashMap<>();

        static {
            // A failed lookup leaves that handle and all later ones null, and the check at the top
            // of stamp then turns every call into null instead of failing class initialisation.
            java.lang.invoke.MethodHandle f = null, i = null, cl = null, v = null;
            try {
                Linker linker = Linker.nativeLinker();
                SymbolLookup kernel32 = SymbolLookup.libraryLookup("kernel32", Arena.global());
                f = linker.downcallHandle(kernel32.find("CreateFileW").orElseThrow(), FunctionDescriptor.of(
                        ADDRESS, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, ADDRESS));
                i = linker.downcallHandle(kernel32.find("GetFileInformationByHandleEx").orElseThrow(), FunctionDescriptor.of(
                        JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, JAVA_INT));
                cl = linker.downcallHandle(kernel32.find("CloseHandle").orElseThrow(), FunctionDescriptor.of(
                        JAVA_INT, ADDRESS));
                v = linker.downcallHandle(kernel32.find("GetVolumeInformationByHandleW").orElseThrow(), FunctionDescriptor.of(
                        JAVA_INT, ADDRESS, ADDRESS, JAVA_INT, ADDRESS, ADDRESS, ADDRESS, ADDRESS, JAVA_INT));
            } catch (RuntimeException | LinkageError ignored) {
            }
            createFileHandle = f;
            fileInformationHandle = i;
            closeFileHandle = cl;
            volumeInformationHandle = v;
        }

        /**
         * Opens the file, fills three fixed-size information buffers, checks the volume's file
         * system and joins volume and file fields into a windows: stamp; the confined arena frees
         * every native buffer when the try ends.
         */
        static String stamp(Path path) throws IOException {
            if (createFileHandle == null || fileInformationHandle == null || closeFileHandle == null
                    || volumeInformationHandle == null) {
                return null;
            }
            try (Arena arena = Arena.ofConfined()) {
                String name = path.toAbsolutePath().normalize().toString();
                // Allocates a NUL-terminated UTF-16 string with two bytes per char plus two for
                // the terminator, which the zero-filled allocation leaves as 0; a 4-char path
                // needs 10 bytes.
                MemorySegment text = arena.allocate((name.length() + 1L) * 2L, 2);
                for (int i = 0; i < name.length(); i++) {
                    text.set(ValueLayout.JAVA_CHAR, i * 2L, name.charAt(i));
                }
                MemorySegment handle = (MemorySegment) createFileHandle.invokeExact(
                        text, 0x80, 0x00000007, MemorySegment.NULL, 3, 0x02000000, MemorySegment.NULL);
                // A file that cannot be opened gives no stamp rather than an error.
                if (handle.address() == -1L) return null;
                try {
                    MemorySegment standard = arena.allocate(40L, 8);
                    MemorySegment basic = arena.allocate(24L, 8);
                    MemorySegment volume = arena.allocate(24L, 8);
                    // The buffer sizes passed match the allocations above; the short-circuit skips
                    // later queries once one fails, and any failure drops the stamp.
                    if ((int) fileInformationHandle.invokeExact(handle, 0, standard, 40) == 0
                            || (int) fileInformationHandle.invokeExact(handle, 1, basic, 24) == 0
                            || (int) fileInformationHandle.invokeExact(handle, 18, volume, 24) == 0) {
                        return null;
                    }
                    // The first long of the third buffer serves both as the cache key and as the
                    // stamp's first field.
                    long serial = volume.get(ValueLayout.JAVA_LONG, 0);
                    Boolean ntfs = ntfsVolumeCache.get(serial);
                    if (ntfs == null) {
                        MemorySegment filesystem = arena.allocate(64L, 2);
                        // Only the file-system name is requested, up to 32 UTF-16 chars in the
                        // 64-byte buffer; every other output is NULL.
                        if ((int) volumeInformationHandle.invokeExact(handle, MemorySegment.NULL, 0,
                                MemorySegment.NULL, MemorySegment.NULL, MemorySegment.NULL, filesystem, 32) == 0) {
                            return null;
                        }
                        StringBuilder builder = new StringBuilder();
                        // Stops at the first NUL or after 32 chars.
                        for (int i = 0; i < 32; i++) {
                            char value = filesystem.get(ValueLayout.JAVA_CHAR, i * 2L);
                            if (value == 0) break;
                            builder.append(value);
                        }
                        ntfs = builder.toString().equalsIgnoreCase("NTFS")
                                || builder.toString().equalsIgnoreCase("ReFS");
                        // Both outcomes are cached, so a non-matching volume is also queried only
                        // once.
                        ntfsVolumeCache.put(serial, ntfs);
                    }
                    // Stamps are only produced for files on NTFS and ReFS volumes.
                    if (!ntfs) return null;
                    // A set 0x10 bit in the int at offset 32 of the first buffer marks a path that
                    // is not a regular file, which throws like the unix branch.
                    if ((standard.get(ValueLayout.JAVA_INT, 32) & 0x10) != 0) {
                        throw new IOException("Not a regular resource: " + path);
                    }
                    long size = basic.get(ValueLayout.JAVA_LONG, 8);
                    // A zero size gives no stamp, leaving the caller to its fallback.
                    if (size == 0) return null;
                    // Field order: three longs of the third buffer, the size, then longs at
                    // offsets 0, 16 and 24 of the first buffer.
                    return "windows:" + volume.get(ValueLayout.JAVA_LONG, 0) + ":"
                            + volume.get(ValueLayout.JAVA_LONG, 8) + ":" + volume.get(ValueLayout.JAVA_LONG, 16)
                            + ":" + basic.get(ValueLayout.JAVA_LONG, 8) + ":"
                            + standard.get(ValueLayout.JAVA_LONG, 0) + ":"
                            + standard.get(ValueLayout.JAVA_LONG, 16) + ":" + standard.get(ValueLayout.JAVA_LONG, 24);
                } finally {
                    // Runs on the early null returns too, so every opened handle is closed.
                    int closed = (int) closeFileHandle.invokeExact(handle);
                }
            } catch (IOException exception) {
                // Rethrown unchanged so the not-a-regular-resource error reaches the caller
                // instead of becoming null.
                throw exception;
            } catch (Throwable failure) {
                // invokeExact declares Throwable; other failures become null, except Errors other
                // than LinkageError, which propagate.
                if (failure instanceof Error error && !(error instanceof LinkageError)) {
                    throw error;
                }
                return null;
            }
        }
    }
}
