/*
 * Loads OBJ model data for a source file inside a pack, trying three places in order. It first
 * looks in a prepared resource pack for the pack root, then in a cached entry file named from a
 * hash of the pack's identity, and finally parses the source directly. initialize() installs one
 * shared instance unless the pz3d.modelImportCache system property is false, and read() routes
 * through that instance when it exists. Hit, miss and error counters feed diagnostics().
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** OBJ import boundary that prefers prepared packs and cached model entries. */
final class ModelImportCache {
    private static volatile ModelImportCache active;
    private final Path directory;
    private final boolean enabled;
    private final ModelResourcePack.DirectoryCache directoryCache =
            new ModelResourcePack.DirectoryCache();
    private volatile long hits;
    private volatile long misses;
    private volatile long writes;
    private volatile long errors;

    ModelImportCache(Path directory, long bytes) {
        this.directory = directory.toAbsolutePath().normalize();
        // Any positive byte count enables caching; initialize() always passes 1.
        enabled = bytes > 0;
    }

    static void initialize(Path cache) {
        // An explicit directory property replaces the given cache path.
        String override = System.getProperty("pz3d.modelImportCache.directory");
        active = Boolean.parseBoolean(
                System.getProperty("pz3d.modelImportCache", "true"))
                ? new ModelImportCache(override == null ? cache : Path.of(override), 1L) : null;
    }

    /**
     * Without an active cache, the source is parsed directly.
     */
    static ModelAsset.Data read(Path source, Path packRoot) throws IOException {
        ModelImportCache cache = active;
        return cache == null ? ModelAsset.read(source, packRoot)
                : cache.load(source, packRoot);
    }

    static String diagnostics() {
        ModelImportCache cache = active;
        return cache == null ? " modelImportCache=false" : " modelImportCache=true"
                + " modelImportHits=" + cache.hits
                + " modelImportMisses=" + cache.misses
                + " modelImportWrites=" + cache.writes
                + " modelImportErrors=" + cache.errors
                + " modelDirectoryBuilds=" + cache.directoryCache.builds
                + " modelDirectoryReuses=" + cache.directoryCache.reuses
                + " modelDirectoryValidatedBytes="
                + cache.directoryCache.validatedBytes;
    }

    /** Load one source file, preferring a prepared pack or cached model entry. */
    synchronized ModelAsset.Data load(Path source, Path packRoot) throws IOException {
        if (!enabled) return ModelAsset.read(source, packRoot);
        // The method is synchronized, so one instance loads one source at a time. Real paths
        // resolve links and fail for missing files, and backslashes become forward slashes so the
        // relative key has the same form on every platform.
        Path root = packRoot.toRealPath(), exact = source.toRealPath();
        String relative = root.relativize(exact).toString().replace('\\', '/');
        Path verifiedPack = AssetArchive.prepared(root);
        if (verifiedPack != null) {
            try (ModelResourcePack pack =
                         ModelResourcePack.inspect(verifiedPack, root)) {
                // Only a pack whose recipe starts with this model-import prefix and that lists
                // this file is used; any other pack falls through without counting an error.
                if (pack.recipe().startsWith("pz3d:model-import/1-depth:") && pack.keys().contains(relative)) {
                    ModelAsset.Data data = pack.data(relative);
                    AuthorFiles.dependencies(exact, data.sourceFiles());
                    hits++;
                    return data;
                }
            } catch (IOException byteCheckRejected) {
                // An interrupt is passed on unchanged. Any other failure marks the prepared pack
                // rejected, counts an error and falls through to the cached entry.
                if (Thread.currentThread().isInterrupted()) throw byteCheckRejected;
                AssetArchive.rejectPrepared(root);
                errors++;
            }
        }
        Path entry = directory.resolve("models-"
                + CardFiles.hash(AssetArchive.identity(root)) + ".pzr");
        // If readCached returns null, the entry has no data for this file; the load then counts a
        // miss, not an error.
        if (Files.isRegularFile(entry)) {
            try {
                // The shared directory cache is passed only when
                // ScenarioRendering.retainedModelDirectory() allows it.
                ModelAsset.Data data = ModelResourceCompiler.readCached(
                        entry, root, relative, ScenarioRendering.retainedModelDirectory()
                                ? directoryCache : null);
                if (data != null) {
                    AuthorFiles.dependencies(exact, data.sourceFiles());
                    hits++;
                    return data;
                }
            } catch (IOException | IllegalArgumentException rejected) {
                // Interrupts become InterruptedIOException; other rejections count an error and
                // fall back to parsing.
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Model import cancelled");
                errors++;
            }
        }
        misses++;
        // Parses the real source path against the real root; nothing is written to the cache here.
        ModelAsset.Data data = ModelAsset.read(exact, root);
        AuthorFiles.dependencies(exact, data.sourceFiles());
        return data;
    }
}
