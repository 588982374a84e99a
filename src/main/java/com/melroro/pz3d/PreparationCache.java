/*
 * Stores string results on disk by key, each tagged with a SHA-256 signature of a context string
 * and the stamps of its source files. capture builds a Token, get returns a value only when its
 * stored signature equals the token's, and put re-captures to confirm the files did not change
 * before storing. The constructor loads the file all or nothing, and save rewrites the whole map
 * with a trailing CRC32 through a temporary file and an atomic move. Only changed content marks
 * the cache dirty.
 */
package com.melroro.pz3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * Persistent cache of preparation results, keyed by a signature of the source files they were made from.
 */
final class PreparationCache {
    private static final int MAGIC = 0x505A5643;
    private static final int FORMAT_VERSION = 1;
    private static final int MAX_FILE_BYTES = 32 * 1024 * 1024;

    private record Entry(String signature, String value) {
    }

    record Token(String context, List<Path> paths, String signature) {
    }

    private final Path cacheFile;
    private final Map<String, Entry> entries = new TreeMap<>();
    private boolean dirty;

    PreparationCache(Path cacheFile) {
        this.cacheFile = cacheFile;
        try {
            long size = Files.size(cacheFile);
            // The 20-byte minimum is magic, version, count and the 8-byte checksum.
            if (size < 20 || size > MAX_FILE_BYTES) return;
            byte[] bytes = Files.readAllBytes(cacheFile);
            CRC32 checksum = new CRC32();
            // The CRC covers every byte except the trailing 8-byte checksum itself.
            checksum.update(bytes, 0, bytes.length - Long.BYTES);
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                if (in.readInt() != MAGIC || in.readInt() != FORMAT_VERSION) return;
                int count = in.readInt();
                // Each entry takes at least 6 bytes, three 2-byte UTF length prefixes, which
                // bounds a plausible count.
                if (count < 0 || count > bytes.length / 6) return;
                TreeMap<String, Entry> loaded = new TreeMap<>();
                for (int index = 0; index < count; index++)
                    if (loaded.put(in.readUTF(), new Entry(in.readUTF(), in.readUTF())) != null) return;
                // A wrong checksum or trailing bytes reject the file. Entries are filled only
                // after every check passes.
                if (in.readLong() != checksum.getValue() || in.available() != 0) return;
                entries.putAll(loaded);
            }
        } catch (IOException ignored) {
            // A missing or damaged cache starts empty.
        }
    }

    static Token capture(String context, Collection<Path> paths) throws IOException {
        cancelled();
        ArrayList<Path> files = new ArrayList<>();
        MessageDigest digest = digest();
        update(digest, context);
        boolean complete = true;
        // Absolute normalized paths make the same file reached two ways hash the same.
        for (Path file : paths) files.add(file.toAbsolutePath().normalize());
        AssetArchive.StampSnapshot stamps = AssetArchive.captureStamps(files);
        List<String> values = PreparationTasks.map(files, file -> stamps.values
                .containsKey(file) ? stamps.values.get(file) : PreparationFiles.stamp(file));
        stamps.validate();
        for (int index = 0; index < files.size(); index++) {
            String stamp = values.get(index);
            // A missing stamp makes the signature null, so this token never hits in get and never
            // stores in put. The path is hashed so it still affects the digest.
            if (stamp == null) {
                complete = false;
                update(digest, files.get(index).toString());
            }
            // String.valueOf turns a null stamp into "null".
            update(digest, String.valueOf(stamp));
        }
        return new Token(context, List.copyOf(files), complete
                ? HexFormat.of().formatHex(digest.digest()) : null);
    }

    String get(String key, Token token) {
        Entry entry = entries.get(key);
        return token.signature == null || entry == null || !entry.signature.equals(token.signature)
                ? null : entry.value;
    }

    void put(String key, Token token, String value) throws IOException {
        if (token.signature == null) return;
        // Re-capturing after the work is done catches files edited during preparation, so no stale
        // result is stored.
        Token current = capture(token.context, token.paths);
        if (!token.signature.equals(current.signature))
            throw new IOException("Resources changed during preparation: " + key);
        Entry entry = new Entry(token.signature, value);
        // Record equality compares signature and value, so storing an identical entry leaves the
        // cache clean.
        if (!entry.equals(entries.put(key, entry))) dirty = true;
    }

    void save() throws IOException {
        try {
            writeToDisk();
        } catch (InterruptedIOException exception) {
            throw exception;
        } catch (IOException exception) {
            System.out.println("[pz3d] Preparation validation cache not saved: "
                    + cacheFile + ": " + exception.getMessage());
        }
    }

    private void writeToDisk() throws IOException {
        if (!dirty) return;
        cancelled();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(FORMAT_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, Entry> record : entries.entrySet()) {
                out.writeUTF(record.getKey());
                out.writeUTF(record.getValue().signature);
                out.writeUTF(record.getValue().value);
            }
            CRC32 checksum = new CRC32();
            // The checksum covers everything written before it, the same range the constructor
            // checks.
            checksum.update(bytes.toByteArray());
            out.writeLong(checksum.getValue());
        }
        // A file above the loader's limit would be ignored on load, so it is not written.
        if (bytes.size() > MAX_FILE_BYTES) return;
        Files.createDirectories(cacheFile.toAbsolutePath().getParent());
        Path temporary = Files.createTempFile(cacheFile.toAbsolutePath().getParent(), "validation-", ".tmp");
        try {
            Files.write(temporary, bytes.toByteArray());
            cancelled();
            // If the move fails, finally deletes the temporary file. After a successful move there
            // is nothing left to delete.
            Files.move(temporary, cacheFile, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is required on every Java platform, so this branch is not expected.
            throw new AssertionError(exception);
        }
    }

    static void update(MessageDigest digest, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The length prefix keeps adjacent strings apart, so "ab","c" and "a","bc" digest
        // differently.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private static void cancelled() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Preparation validation cancelled");
    }
}
