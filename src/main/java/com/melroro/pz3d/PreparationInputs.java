/*
 * Scopes a per-thread read cache. Constructing an instance installs a map on the current thread
 * and close removes it, so it belongs in try-with-resources on the reading thread. Inside a scope
 * each path is read from disk once, and later byte, reader, line and stream calls use the cached
 * bytes; outside one every call goes straight to Files.
 */
package com.melroro.pz3d;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PreparationInputs implements AutoCloseable {
    private static final ThreadLocal<Map<Path, byte[]>> readCache = new ThreadLocal<>();

    PreparationInputs() {
        // Only one scope per thread; a second construction before close throws.
        if (readCache.get() != null) throw new IllegalStateException("Nested preparation input scope");
        readCache.set(new HashMap<>());
    }

    /**
     * Inside a scope the cached array itself is returned to every caller, so it must not be
     * modified.
     */
    static byte[] read(Path path) throws IOException {
        Map<Path, byte[]> cache = readCache.get();
        if (cache == null) return Files.readAllBytes(path);
        byte[] bytes = cache.get(path);
        if (bytes == null) {
            bytes = Files.readAllBytes(path);
            cache.put(path, bytes);
        }
        return bytes;
    }

    private static String readText(Path path) throws IOException {
        // A fresh strict decoder makes malformed UTF-8 throw CharacterCodingException, an
        // IOException.
        return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(read(path))).toString();
    }

    static BufferedReader reader(Path path) throws IOException {
        return readCache.get() == null
                ? Files.newBufferedReader(path)
                : new BufferedReader(new StringReader(readText(path)));
    }

    static List<String> lines(Path path) throws IOException {
        return readCache.get() == null
                ? Files.readAllLines(path)
                : readText(path).lines().toList();
    }

    static InputStream input(Path path) throws IOException {
        return readCache.get() == null
                ? Files.newInputStream(path)
                : new ByteArrayInputStream(read(path));
    }

    @Override
    public void close() {
        // Must run on the thread that opened the scope; it drops all cached bytes.
        readCache.remove();
    }
}
