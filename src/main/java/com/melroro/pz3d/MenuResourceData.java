/*
 * Keeps decoded model packages in memory for the menu, within a budget, so later lookups can skip
 * decoding. prepare decodes a package, measures its arrays and stores the result under a key made
 * of the normalized paths, the recipe and the file signature. find returns that data only while
 * the key still matches the file's current signature. The entries live in a least-recently-used
 * map behind soft references, and every change to the map and the byte total happens under the
 * map's lock.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Keeps recently decoded menu package data below the resource budget. */
final class MenuResourceData {
    private record Key(Path file, Path root, String recipe, String version) { }
    /**
     * With access order set to true, each get moves an entry to the end, so iteration starts at
     * the least recently used entry.
     */
    private static final Map<Key, Ready> CACHE = new LinkedHashMap<>(8, .75f, true);
    /**
     * Uses the smaller of 768 MiB and a quarter of the heap limit. With a 2 GiB maximum heap, the
     * budget is 512 MiB.
     */
    private static final long MAX_BYTES = Math.min(768L << 20,
            Runtime.getRuntime().maxMemory() / 4);
    /**
     * Holds the sum of the recorded sizes of the entries, and changes only while the map's lock is
     * held.
     */
    private static long bytes;

    static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
            bytes = 0L;
        }
    }

    private static Key key(Path file, String recipe, Path directory) throws IOException {
        PreparationCache.Token token = PreparationCache.capture(
                "menu-package-data-1/" + recipe, List.of(file));
        // With no signature, there is no key, and the package is neither cached nor looked up. The
        // paths are normalized so that different spellings of the same file match.
        return token.signature() == null ? null : new Key(file.toAbsolutePath().normalize(),
                directory.toAbsolutePath().normalize(), recipe, token.signature());
    }

    static Map<String, ModelAsset.Data> find(Path file, String recipe, Path pack) throws IOException {
        Key key = key(file, recipe, pack);
        if (key == null) return null;
        synchronized (CACHE) {
            Ready ready = CACHE.get(key);
            if (ready == null) return null;
            Map<String, ModelAsset.Data> data = ready.data.get();
            // A soft reference cleared by the garbage collector turns the entry into a miss, and
            // its bytes are returned to the budget.
            if (data == null) {
                CACHE.remove(key);
                bytes -= ready.bytes;
            }
            return data;
        }
    }

    static void prepare(Path file, String recipe, Path pack) throws IOException {
        Key key = key(file, recipe, pack);
        if (key == null) return;
        synchronized (CACHE) {
            Ready existing = CACHE.get(key);
            if (existing != null && existing.data.get() != null) return;
        }
        try (ModelResourcePack models = ModelResourcePack.openCompact(file, recipe, pack)) {
            ModelResourcePack.Inventory inventory = models.inventory();
            // A rough bound made before decoding. It skips packages that clearly cannot fit
            // without decoding them.
            long estimate = inventory.geometryBytes()
                    + Math.min(inventory.textureBytes(), inventory.fileBytes());
            if (estimate > MAX_BYTES) return;
            TreeSet<String> keys = new TreeSet<>(models.keys());
            List<ModelAsset.Data> values = PreparationTasks.map(
                    keys, models::data);
            TreeMap<String, ModelAsset.Data> data = new TreeMap<>();
            int index = 0;
            // Pairs the results by position, so PreparationTasks.map must return the values in the
            // same sorted order as the keys.
            for (String modelKey : keys) data.put(modelKey, values.get(index++));
            // Recomputes the key after decoding. A different signature means the file changed, and
            // nothing is stored.
            if (!key.equals(key(file, recipe, pack)))
                throw new IOException("Prepared package changed during menu decode");
            long size = estimate(data.values());
            if (size > MAX_BYTES) return;
            synchronized (CACHE) {
                var entries = CACHE.entrySet().iterator();
                while (entries.hasNext()) {
                    var entry = entries.next();
                    // Drops every entry for the same file, whatever its recipe or version, along
                    // with entries whose data has already been collected.
                    if (entry.getKey().file.equals(key.file) || entry.getValue().data.get() == null) {
                        bytes -= entry.getValue().bytes;
                        entries.remove();
                    }
                }
                // Evicts from the least recently used end. Because size is at most MAX_BYTES, the
                // loop ends at the latest when the map is empty.
                while (!CACHE.isEmpty() && bytes + size > MAX_BYTES) {
                    var entries2 = CACHE.entrySet().iterator();
                    var oldest = entries2.next();
                    bytes -= oldest.getValue().bytes;
                    entries2.remove();
                }
                // The byte count stays charged after the garbage collector clears the reference,
                // until find or prepare notices and removes the entry.
                CACHE.put(key, new Ready(new SoftReference<>(Map.copyOf(data)), size));
                bytes += size;
            }
        }
    }

    private static long estimate(Collection<ModelAsset.Data> models) {
        // Identity sets count an array shared between parts only once. Two parts that share one
        // 1000-float vertex array add 4000 bytes, not 8000.
        Set<float[]> floats = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<byte[]> images = Collections.newSetFromMap(new IdentityHashMap<>());
        long size = 0L;
        for (ModelAsset.Data model : models)
            for (ModelAsset.Part part : model.parts()) {
                if (floats.add(part.vertices())) size += part.vertices().length * 4L;
                if (part.surface() != null && floats.add(part.surface().vertices()))
                    size += part.surface().vertices().length * 4L;
                ModelAsset.Material material = part.material();
                ModelAsset.Pbr sources = material.surface();
                for (ModelAsset.Raster raster : new ModelAsset.Raster[] {
                        part.pixels(), material.image(), material.emission(), sources == null ? null :
                        sources.roughnessMap(), sources == null ? null : sources.metallicMap(),
                        sources == null ? null : sources.depthMap()})
                    if (raster != null && images.add(raster.storage())) size += raster.storage().length;
            }
        return size;
    }

    private MenuResourceData() { }

    private record Ready(SoftReference<Map<String, ModelAsset.Data>> data, long bytes) { }
}
