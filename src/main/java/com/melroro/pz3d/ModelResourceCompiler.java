/*
 * Builds or reuses a packed model library file for a set of requested model keys under a resource
 * root, and serves single-model reads from it. prepare tries cheap checks first. It first tries a
 * prebuilt archive found through AssetArchive, then the existing library, whose stored recipe must
 * match either a remembered recipe or a freshly hashed one. Only if both fail does it rebuild,
 * reading each model in worker tasks and writing through ModelResourcePack.Writer. A sidecar
 * PreparationCache, named after the library plus ".validation", is shared by every path. It holds
 * per-file content hashes under "file/", per-model check marks under "model/" and the recipe, each
 * keyed by a token captured over the files involved.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

final class ModelResourceCompiler {
    /**
     * The prebuilt archive from AssetArchive.prepared is accepted only when its recipe begins with
     * this value followed by a colon and it holds every requested key.
     */
    static final String BUNDLE_VERSION = "pz3d:model-import/1-depth";

    private ModelResourceCompiler() {
    }

    /**
     * Outcome of prepare: the file used, its recipe hash, the resolved root, whether existing
     * output was accepted without a rebuild, elapsed nanoseconds, skipped keys with their reasons,
     * and counts of imported and reused models.
     */
    record Result(Path file, String recipe, Path root, boolean cached, long nanos, Map<String, String> skipped,
                  int imported, int reused) {
        /**
         * Used by the early-return paths, which import and reuse nothing, so both counts are zero.
         */
        Result(Path file, String recipe, Path root, boolean cached, long nanos, Map<String, String> skipped) {
            this(file, recipe, root, cached, nanos, skipped, 0, 0);
        }

        Result(Path file, String recipe, Path root, boolean cached, long nanos, Map<String, String> skipped,
               int imported, int reused) {
            // Map.copyOf keeps an immutable copy, so later changes to the passed map don't show
            // through; a null map, key or value throws NullPointerException.
            skipped = Map.copyOf(skipped);
            this.file = file;
            this.recipe = recipe;
            this.root = root;
            this.cached = cached;
            this.nanos = nanos;
            this.skipped = skipped;
            this.imported = imported;
            this.reused = reused;
        }
    }

    /**
     * Per-key worker output handed to the consumer in prepare. A failed key has error set and the
     * rest empty or null. A reused key has reused true, null data and empty maps. An imported key
     * has data, a token over the files it used, and the path-to-hash and path-to-token maps seen
     * while reading.
     */
    private record Decoded(ModelResourcePack.Writer.Prepared data, PreparationCache.Token token, Map<Path, String> hashes,
            Map<Path, PreparationCache.Token> files, String error, boolean reused) {
    }

    /**
     * Same as the overload below, with PreparationProgress.NONE as the progress sink.
     */
    static Result prepare(Path file, Path root, Collection<String> requested, String kind) throws IOException {
        return prepare(file, root, requested, kind, PreparationProgress.NONE);
    }

    /**
     * Returns as soon as a check shows existing output is current, otherwise rebuilds the library
     * at file. Keys whose source is not a regular file, or whose read fails during a rebuild, go
     * into skipped instead of failing the call.
     */
    static Result prepare(Path file, Path root, Collection<String> requested, String kind, Consumer<PreparationProgress> progress) throws IOException {
        progress.accept(new PreparationProgress("Models"));
        long started = System.nanoTime();
        // toRealPath resolves links and throws IOException if the root is missing, so every later
        // resolve and relativize uses one canonical root.
        Path sharedRoot = root.toRealPath();
        Path library = file.toAbsolutePath().normalize();
        // A TreeSet drops duplicate keys and fixes a sorted order, which matters because the
        // tokens and recipe join key names in iteration order.
        TreeSet<String> keys = new TreeSet<>(requested);
        AssetArchive.check(sharedRoot);
        Path prepared = AssetArchive.prepared(sharedRoot);
        // Failure to open or read the prebuilt archive is swallowed and falls through to the
        // library checks below.
        if (prepared != null) {
            try (ModelResourcePack archive = ModelResourcePack.inspect(prepared, sharedRoot)) {
                if (archive.recipe().startsWith(BUNDLE_VERSION + ":") && archive.keys().containsAll(keys)) {
                    // Skipped is empty here because the unavailable-source filter has not run yet.
                    return new Result(prepared, archive.recipe(), sharedRoot, true, System.nanoTime() - started, Map.of());
                }
            } catch (IOException ignored) {
            }
        }
        // Errors are ignored; a library that can't be brought current is handled by the checks and
        // rebuild that follow.
        try {
            ModelResourcePack.ensureCurrent(library, sharedRoot);
        } catch (IOException ignored) {
        }
        // Sidecar next to the library: a library named lib gives lib.validation, the same path
        // readCached opens.
        PreparationCache validations = new PreparationCache(library.resolveSibling(library.getFileName() + ".validation"));
        TreeMap<String, String> skipped = new TreeMap<>();
        // The explicit iterator allows removing keys while looping.
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (!Files.isRegularFile(CardFiles.resolve(sharedRoot, key))) {
                skipped.put(key, "Model source is unavailable");
                iterator.remove();
            }
        }
        // First fast path, only when the library holds every remaining key: trust the recipe
        // remembered under the current token over the library file plus all archive keys and
        // dependencies.
        if (Files.isRegularFile(library)) try (ModelResourcePack archive = ModelResourcePack.inspect(library, sharedRoot)) {
            if (archive.keys().containsAll(keys)) {
                TreeSet<String> archiveKeys = new TreeSet<>(archive.keys());
                TreeSet<String> dependencies = new TreeSet<>(archive.dependencies());
                dependencies.addAll(archiveKeys);
                PreparationCache.Token archiveToken = captureRecipeToken(library, sharedRoot, archiveKeys, dependencies);
                String recipe = validations.get("recipe", archiveToken);
                if (archive.recipe().equals(recipe)) {
                    return new Result(library, recipe, sharedRoot, true, System.nanoTime() - started, skipped);
                }
                // When the token has no signature, the size and modification time of each
                // dependency are recorded before hashing, so a change made during hashing shows up
                // in the later comparison.
                Map<String, AuthorFiles.Stamp> originalStamps = archiveToken.signature() == null ? stampSources(sharedRoot, dependencies) : null;
                // Second fast path: rehash dependency contents, reusing "file/" hashes whose
                // tokens still match.
                recipe = hashRecipe(sharedRoot, keys, kind, dependencies, validations);
                if (recipe.equals(archive.recipe()) && (originalStamps == null || originalStamps.equals(stampSources(sharedRoot, dependencies)))) {
                    // Each requested model is read before the recipe is recorded; a read that
                    // throws IOException falls to the catch below and on to a rebuild.
                    for (String key : keys) {
                        archive.data(key);
                    }
                    // Storing the recipe under the current token lets the next call take the first
                    // fast path.
                    validations.put("recipe", archiveToken, recipe);
                    validations.save();
                    return new Result(library, recipe, sharedRoot, true, System.nanoTime() - started, skipped);
                }
            }
        } catch (IOException ignored) {
        }
        // Opened again outside the try-with-resources above so it stays open as a source of
        // reusable models during the rebuild; if opening fails it stays null and every key is
        // imported.
        ModelResourcePack archive = null;
        if (Files.isRegularFile(library)) {
            try {
                archive = ModelResourcePack.inspect(library, sharedRoot);
            }
            catch (IOException ignored) {
            }
        }
        // archive is assigned inside a try block and so is not effectively final; the worker and
        // consumer lambdas capture this copy instead.
        ModelResourcePack reusable = archive;
        final Path verifiedRoot = sharedRoot;
        TreeSet<String> reusedKeys = new TreeSet<>(), successfulKeys = new TreeSet<>();
        TreeSet<String> dependencies = new TreeSet<>();
        TreeMap<String, String> stored = new TreeMap<>();
        LinkedHashMap<Path, PreparationCache.Token> observedFiles = new LinkedHashMap<>();
        TreeMap<String, PreparationCache.Token> observedSources = new TreeMap<>();
        // One-element arrays hold counters that the consumer lambda increments, since a lambda
        // can't assign a captured local.
        int[] prepared_ = new int[1], imported = new int[1];
        try {
            try (ModelResourcePack.Writer writer = new ModelResourcePack.Writer(library, sharedRoot)) {
                // Each key goes through the worker lambda, and its Decoded result is passed with
                // the key to the consumer lambda, which updates the writer and shared collections.
                PreparationTasks.stream(keys, key -> {
                    long workerStarted = PreparationTimings.start();
                    LinkedHashMap<Path, String> files = new LinkedHashMap<>();
                    LinkedHashMap<Path, PreparationCache.Token> observed = new LinkedHashMap<>();
                    try (PreparationInputs inputs = new PreparationInputs()) {
                        // Reuse path: a stored model is kept when its "model/" entry reads checked
                        // under a token over its current dependencies and checkStored succeeds; if
                        // checkStored throws, the key falls through to a full read.
                        if (reusable != null && reusable.keys().contains(key)) {
                            PreparationCache.Token before = prepareToken(verifiedRoot, Set.of(key), "model", reusable.dependencies(key));
                            if ("checked".equals(validations.get("model/" + key, before))) {
                                try {
                                    long storageStarted = PreparationTimings.start();
                                    try {
                                        reusable.checkStored(key);
                                    } finally {
                                        PreparationTimings.end("modelStoredRead", storageStarted);
                                    }
                                    // Empty maps mean a reused key adds no "file/" entries and is
                                    // not counted as imported.
                                    return new Decoded(null, before, Map.<Path, String>of(), Map.<Path, PreparationCache.Token>of(), null, true);
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        // The callback runs for each source file the reader opens, recording a
                        // token and a content hash per path. It throws if a path seen twice
                        // differs in signature or hash between visits.
                        var data = ModelAsset.read(CardFiles.resolve(verifiedRoot, key), verifiedRoot, path -> {
                            PreparationCache.Token current = PreparationCache.capture("model-source-v2", List.of(path));
                            PreparationCache.Token before = observed.putIfAbsent(path, current);
                            if (before != null && !Objects.equals(before.signature(), current.signature())) {
                                throw new IOException("Resource changed during preparation: " + path);
                            }
                            MessageDigest digest = PreparationCache.digest();
                            digest.update(PreparationInputs.read(path));
                            String hash = HexFormat.of().formatHex(digest.digest());
                            String old = files.putIfAbsent(path, hash);
                            if (old != null && !old.equals(hash)) throw new IOException("Resource changed during preparation: " + path);
                        });
                        TreeSet<String> used = new TreeSet<>();
                        for (Path dependency : data.sourceFiles()) {
                            // Dependencies are made root-relative with forward slashes, e.g.
                            // root/models/a becomes models/a, so prepareToken can resolve them
                            // back through CardFiles.resolve.
                            used.add(verifiedRoot.relativize(dependency).toString().replace('\\', '/'));
                        }
                        PreparationCache.Token token = prepareToken(verifiedRoot, Set.of(key), "model", used);
                        // writer.prepare runs in the worker, so the consumer only has to accept
                        // the prepared data.
                        return new Decoded(writer.prepare(data), token, files, observed, null, false);
                    } catch (IOException | IllegalArgumentException error) {
                        // String.valueOf turns a null message into the text "null", so error is
                        // never null on this path and the key is still treated as skipped.
                        return new Decoded(null, null, Map.of(), Map.of(), String.valueOf(error.getMessage()), false);
                    } finally {
                        PreparationTimings.end("modelCollectWorker", workerStarted);
                    }
                }, (key, decoded) -> {
                    if (decoded.error != null) {
                        skipped.put(key, decoded.error);
                    } else {
                        successfulKeys.add(key);
                        if (decoded.reused) {
                            reusedKeys.add(key);
                            writer.reuse(key, reusable);
                            dependencies.addAll(reusable.dependencies(key));
                        } else {
                            // A freshly read model counts as imported only if the reader hashed at
                            // least one file.
                            if (!decoded.hashes.isEmpty()) imported[0]++;
                            writer.accept(key, decoded.data);
                            dependencies.addAll(decoded.data.dependencies());
                        }
                        observedSources.put(key, decoded.token);
                        for (Map.Entry<Path, String> entry : decoded.hashes.entrySet()) {
                            // Two models reading one file must have seen the same hash; a mismatch
                            // means the file changed between reads and aborts the rebuild.
                            String old = stored.putIfAbsent(verifiedRoot.relativize(entry.getKey()).toString().replace('\\', '/'), entry.getValue());
                            if (old != null && !old.equals(entry.getValue())) throw new IOException("Resource changed during preparation: " + entry.getKey());
                            observedFiles.put(entry.getKey(), decoded.files.get(entry.getKey()));
                        }
                    }
                    // The total is the key count after unavailable sources were removed.
                    progress.accept(new PreparationProgress("ModelsBuild", ++prepared_[0], keys.size()));
                });
                // From here keys holds only imported or reused models, so the tokens and recipe
                // cover exactly what the library will contain.
                keys.retainAll(successfulKeys);
                for (Map.Entry<Path, PreparationCache.Token> entry : observedFiles.entrySet()) {
                    String key = sharedRoot.relativize(entry.getKey()).toString().replace('\\', '/');
                    // Seeds the "file/" hashes so hashRecipe can skip rereading files the workers
                    // already hashed while their tokens still match.
                    validations.put("file/" + key, entry.getValue(), stored.get(key));
                }
                PreparationCache.Token archiveToken = prepareToken(sharedRoot, keys, kind, dependencies);
                // As in the fast path, stamps detect changes when the token has no signature; they
                // are compared again after publication.
                Map<String, AuthorFiles.Stamp> sourceStamps = archiveToken.signature() == null ? stampSources(sharedRoot, dependencies) : null;
                String recipe = hashRecipe(sharedRoot, keys, kind, dependencies, validations);
                for (Map.Entry<String, PreparationCache.Token> entry : observedSources.entrySet()) {
                    validations.put("model/" + entry.getKey(), entry.getValue(), "checked");
                }
                long elapsed = System.nanoTime() - started;
                System.out.println("[pz3d] Prepared model imports imported=" + imported[0] + " reused=" + reusedKeys.size());
                // The reusable archive was opened from the same library path the writer publishes
                // to, and is closed before publish.
                if (reusable != null) {
                    reusable.close();
                }
                ModelResourcePack.WriteMetrics metrics = writer.publish(recipe);
                System.out.println("[pz3d] Model parallel encoding worker_ms=" + metrics.workerEncodeNanos() / 1_000_000.0
                        + " worker_blobs=" + metrics.workerEncodedBlobs());
                System.out.println("[pz3d] Model packing collect_ms=" + elapsed / 1_000_000.0
                        + " encode_ms=" + metrics.encodeNanos() / 1_000_000.0
                        + " publication_ms=" + metrics.publicationNanos() / 1_000_000.0
                        + " encoded_blobs=" + metrics.encodedBlobs() + " reused_blobs=" + metrics.reusedBlobs()
                        + " reused_encoded_bytes=" + metrics.reusedBytes());
                // Recapturing the token and stamps after publication catches any source change
                // since the recipe was hashed; the call then fails instead of recording the
                // recipe.
                PreparationCache.Token afterToken = prepareToken(sharedRoot, keys, kind, dependencies);
                if (!Objects.equals(archiveToken.signature(), afterToken.signature()) || sourceStamps != null && !sourceStamps.equals(stampSources(sharedRoot, dependencies))) {
                    throw new IOException("Model resources changed during package publication");
                }
                // This token also covers the newly published library file, so the next call's
                // first fast path finds the recipe under it.
                PreparationCache.Token archiveAfter = captureRecipeToken(library, sharedRoot, keys, dependencies);
                validations.put("sources", archiveToken, "checked");
                validations.put("recipe", archiveAfter, recipe);
                validations.save();
                return new Result(library, recipe, sharedRoot, false, System.nanoTime() - started, skipped, imported[0], reusedKeys.size());
            }
        } finally {
            if (archive != null) archive.close();
        }
    }

    static ModelAsset.Data readCached(Path file, Path root, String key) throws IOException {
        return readCached(file, root, key, null);
    }

    /**
     * Returns null, not an exception, when the key is absent, not marked checked in the sidecar,
     * or its dependency signature differs between before and after stored.data, which catches a
     * change made during the read.
     */
    static ModelAsset.Data readCached(Path file, Path root, String key, ModelResourcePack.DirectoryCache directoryCache) throws IOException {
        try (ModelResourcePack stored = ModelResourcePack.inspect(file, root, directoryCache)) {
            if (!stored.keys().contains(key)) return null;
            PreparationCache.Token before = prepareToken(root, Set.of(key), "model", stored.dependencies(key));
            if (!"checked".equals(new PreparationCache(file.resolveSibling(file.getFileName() + ".validation")).get("model/" + key, before))) return null;
            ModelAsset.Data data = stored.data(key);
            PreparationCache.Token after = prepareToken(root, Set.of(key), "model", stored.dependencies(key));
            return Objects.equals(before.signature(), after.signature()) ? data : null;
        }
    }

    /**
     * Maps each key to its file's size and modification time, for change detection when tokens
     * carry no signature.
     */
    private static Map<String, AuthorFiles.Stamp> stampSources(Path root, Collection<String> keys) throws IOException {
        TreeMap<String, AuthorFiles.Stamp> stamps = new TreeMap<>();
        for (String key : keys) stamps.put(key, readStamp(CardFiles.resolve(root, key)));
        return stamps;
    }

    /**
     * The label joins the requested keys in iteration order after a fixed prefix, e.g. keys a and
     * b give "prepared-library-v3-depth\na\nb"; the captured files are the resolved dependencies.
     */
    private static PreparationCache.Token prepareToken(Path root, Set<String> requested, String kind, Collection<String> dependencies) throws IOException {
        ArrayList<Path> files = new ArrayList<>();
        for (String dependency : dependencies) files.add(CardFiles.resolve(root, dependency));
        return PreparationCache.capture("prepared-library-v3-depth\n" + String.join("\n", requested), files);
    }

    /**
     * Same label as prepareToken, but the library file itself is appended to the captured files,
     * so its own state is part of what the token covers.
     */
    private static PreparationCache.Token captureRecipeToken(Path library, Path root, Set<String> keys, Collection<String> dependencies) throws IOException {
        ArrayList<Path> files = new ArrayList<>();
        for (String dependency : dependencies) files.add(CardFiles.resolve(root, dependency));
        files.add(library);
        return PreparationCache.capture("prepared-library-v3-depth\n" + String.join("\n", keys), files);
    }

    private static AuthorFiles.Stamp readStamp(Path path) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        // readAttributes follows symbolic links by default, so a link to a regular file passes.
        if (!attributes.isRegularFile()) throw new IOException("Resource is not a regular file: " + path);
        return new AuthorFiles.Stamp(attributes.size(), attributes.lastModifiedTime());
    }

    /**
     * The recipe hashes the requested key names and a JSON object mapping each dependency key to
     * its content hash; the TreeMap sorts entries so the result doesn't depend on the order of
     * dependencies.
     */
    private static String hashRecipe(Path root, Set<String> requested, String kind, Collection<String> dependencies, PreparationCache validations) throws IOException {
        TreeMap<String, String> keys = new TreeMap<>();
        byte[] buffer = new byte[64 * 1024];
        for (var key : dependencies) {
            Path path = CardFiles.resolve(root, key);
            PreparationCache.Token source = PreparationCache.capture("model-source-v2", List.of(path));
            // A hash cached under "file/<key>" is reused only while the file's "model-source-v2"
            // token matches; otherwise the file is streamed in 64 KiB chunks and the new hash is
            // stored.
            String cached = validations.get("file/" + key, source);
            if (cached == null) {
                MessageDigest digest = PreparationCache.digest();
                try (InputStream input = Files.newInputStream(path)) {
                    for (int read; (read = input.read(buffer)) >= 0; ) if (read > 0) digest.update(buffer, 0, read);
                }
                cached = HexFormat.of().formatHex(digest.digest());
                validations.put("file/" + key, source, cached);
            }
            keys.put(key, cached);
        }
        return CardFiles.hash("prepared-library-v3-depth\n" + String.join("\n", requested) + "\n" + CardJson.write(keys));
    }
}
