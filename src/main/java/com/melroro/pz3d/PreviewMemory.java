/*
 * Gathers preview memory and cache counters into one ordered map for reporting. The six atomic
 * counters live here and are updated by other code. snapshot reads each of them once without a
 * lock, so the values need not come from the same instant. It also polls the thumbnail, source,
 * catalog and model caches, the JVM heap and the installed card packs.
 */
package com.melroro.pz3d;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class PreviewMemory {
    static final AtomicLong decoded = new AtomicLong();
    static final AtomicLong gpu = new AtomicLong();
    static final AtomicLong scenes = new AtomicLong();
    static final AtomicLong thumbnails = new AtomicLong();
    static final AtomicLong jobs = new AtomicLong();
    static final AtomicLong retirements = new AtomicLong();

    /**
     * A LinkedHashMap keeps insertion order, so every report lists the keys in the same fixed
     * order.
     */
    static Map<String, Object> snapshot() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("previewDecodedBytes", decoded.get());
        values.put("previewGpuBytes", gpu.get());
        values.put("previewScenes", scenes.get());
        values.put("previewThumbnails", thumbnails.get());
        values.put("previewJobs", jobs.get());
        values.put("previewRetirements", retirements.get());
        values.put("thumbnailCacheEntries", AuthorPreview.cached());
        values.put("previewSourceEntries", AuthorPreview.sources());
        values.put("catalogCached", AssetCatalog.cached());
        values.put("worldModelBytes", ModelCache.bytes());
        values.put("heapUsedBytes", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
        int cards = 0;
        int modelSources = 0;
        // For each pack, installedCards adds its number of metadata entries and
        // installedModelFiles adds the file count of every card in it, so one card with three
        // files adds 1 and 3.
        for (ModelCards.Pack pack : ModelCards.packs()) {
            cards += pack.metadata.size();
            for (ModelCard card : pack.metadata.values()) modelSources += AuthorPreview.files(card).size();
        }
        values.put("manifestReads", AssetManifest.reads());
        values.put("manifestLoadMillis", AssetManifest.loadMillis());
        values.put("installedCards", cards);
        values.put("installedModelFiles", modelSources);
        return values;
    }

    private PreviewMemory() {
    }
}
