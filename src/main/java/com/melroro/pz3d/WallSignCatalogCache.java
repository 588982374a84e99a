/*
 * Stores and reloads one `catalog.pzw` file with the baked wall-sign images of a whole catalog.
 * After a magic int, a description and an optional signature, each named profile is written with
 * its pixel key and two images as width, height, payload length and payload. `read` returns null
 * on a wrong magic, a short payload, trailing bytes or any exception. `write` emits names in
 * sorted order and passes the finished bytes to `CardFiles.write`. `Store.result` then matches a
 * snapshot's tiles to stored profiles and totals the compressed bytes.
 */
package com.melroro.pz3d;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/// One file holding every baked wall-sign profile of a catalog, keyed by its description.
final class WallSignCatalogCache {
    /**
     * A file whose first int differs is treated as having no catalog.
     */
    private static final int MAGIC = 0x57534343;
    private static final String FILE = "catalog.pzw";

    /// Baked north and west images of one entry and the pixel key they were baked from.
    record Profile(String key, WallSigns.Baked[] variants) {}

    /// A stored catalog; signature is null when the sources had no stable stamp.
    record Store(String description, String signature, Map<String, Profile> profiles) {
        /// Rebuilds the entries of the snapshot from the stored profiles; a missing one fails.
        WallSignCache.Result result(WallSignCache.Snapshot snapshot) throws IOException {
            // Keyed by entry name, so tiles sharing a name yield one entry, the last one written.
            var entries = new HashMap<String, WallSigns.Entry>();
            // An image already in the set adds no bytes, so an image shared by several tiles or
            // variants is counted once.
            var counted = new HashSet<WallSigns.Image>();
            long bytes = 0;
            for (var page : snapshot.pages().values()) for (var tile : page.tiles()) {
                var entry = tile.entry();
                Profile profile = profiles.get(entry.name);
                if (profile == null) throw new IOException("Wall sign catalog lacks " + entry.name);
                for (var baked : profile.variants())
                    if (counted.add(baked.image())) bytes += baked.image().compressed().length;
                // Keeps the snapshot's texture, hint, emission, boundary and facing, and takes
                // only the baked variants from the store.
                entries.put(entry.name, new WallSigns.Entry(entry.name, entry.texture, entry.hint,
                        entry.emits, profile.variants(), entry.geometryBoundary, entry.facing));
            }
            return new WallSignCache.Result(Map.copyOf(entries), bytes, 0, entries.size());
        }
    }

    /// Null when there is no readable catalog.
    static Store read(Path directory) {
        try (var input = new DataInputStream(Files.newInputStream(directory.resolve(FILE)))) {
            if (input.readInt() != MAGIC) return null;
            String description = input.readUTF();
            // The flag mirrors `write`: false means the signature is null and no string follows.
            String signature = input.readBoolean() ? input.readUTF() : null;
            int count = input.readInt();
            var profiles = new HashMap<String, Profile>();
            // Equal payloads were written once per profile; identical images are shared again.
            var images = new HashMap<String, WallSigns.Image>();
            for (int index = 0; index < count; index++) {
                String name = input.readUTF();
                String key = input.readUTF();
                // Exactly two images are read per profile, the north and west pair.
                var variants = new WallSigns.Baked[2];
                for (int variant = 0; variant < variants.length; variant++) {
                    int width = input.readInt(), height = input.readInt(), length = input.readInt();
                    byte[] payload = input.readNBytes(length);
                    // `readNBytes` returns fewer bytes at end of stream, so a truncated file gives
                    // null.
                    if (payload.length != length) return null;
                    // Images are shared when width, height and payload digest all match. Two
                    // profiles with the same 64x32 payload get one `Image` instance.
                    var image = images.computeIfAbsent(width + ":" + height + ":" + java.util.HexFormat.of()
                            .formatHex(WallSignCache.digest().digest(payload)),
                            ignored -> new WallSigns.Image(width, height, payload));
                    variants[variant] = new WallSigns.Baked(image);
                }
                profiles.put(name, new Profile(key, variants));
            }
            // Any byte after the last profile makes the whole file unreadable.
            if (input.read() != -1) return null;
            return new Store(description, signature, Map.copyOf(profiles));
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    /// Replaces the catalog atomically.
    static void write(Path directory, String description, String signature,
                      Map<String, Profile> profiles) throws IOException {
        // The whole file is built in memory first, so a half-written catalog never reaches disk
        // through this method.
        var bytes = new ByteArrayOutputStream();
        try (var output = new DataOutputStream(bytes)) {
            output.writeInt(MAGIC);
            output.writeUTF(description);
            output.writeBoolean(signature != null);
            if (signature != null) output.writeUTF(signature);
            output.writeInt(profiles.size());
            // Sorting by name makes equal profile maps produce identical files.
            for (var entry : new TreeMap<>(profiles).entrySet()) {
                output.writeUTF(entry.getKey());
                output.writeUTF(entry.getValue().key());
                for (var baked : entry.getValue().variants()) {
                    var image = baked.image();
                    output.writeInt(image.width());
                    output.writeInt(image.height());
                    // The length prefix lets `read` take exactly this payload before the next
                    // image.
                    output.writeInt(image.compressed().length);
                    output.write(image.compressed());
                }
            }
        }
        CardFiles.write(directory.resolve(FILE), bytes.toByteArray());
    }

    private WallSignCatalogCache() {}
}
