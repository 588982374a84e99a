/*
 * Gathers and loads what the renderer needs to draw world sprites as 3D models. capture reads the
 * live sprite tables and builds a Request. It selects names, optionally filtered by exterior type,
 * and collects authored model references grouped by archive root. It also gathers tree tiers,
 * native surfaces, lights, and a fingerprint hashed from the sorted binding identities. prepare
 * compiles or reuses one cache file per root plus a native-surfaces pack in the given directory,
 * and reads each into a library. It then deletes model caches this run did not use and builds the
 * visual plan. The result is installed with adopt, staged to GPU buffers through Residency, and
 * undone with release.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import zombie.iso.IsoDirections;
import zombie.iso.SpriteDetails.IsoObjectType;
import zombie.iso.sprite.IsoSprite;
import zombie.iso.sprite.IsoSpriteManager;

final class PreparedWorldResources {
    /**
     * One library per authored root, in root order, followed by the native library last.
     */
    final List<ModelResourceLibrary> libraries;
    final PreparedVisualPlan visuals;
    /**
     * Floor assets keyed by tile name, excluding overlay tiles.
     */
    final Map<String, ModelAsset> nativeFloors;
    final Map<String, PreparedNativeSurfaces.Models> nativeComponents;
    /**
     * Built in the constructor from the native components that have a non-null coverage page.
     */
    final Map<String, SurfacePixels.Page> nativeCoverage;
    final String lampRecipe;
    /**
     * Elapsed time from the start of prepare until construction finishes.
     */
    final long nanos;
    /**
     * Number of native resource keys that yielded a loaded asset.
     */
    final int nativeCount;
    /**
     * Authored references skipped by the libraries plus native entries skipped by the pack
     * compiler.
     */
    final int skipped;
    private final Map<ModelCache.Ref, ModelAsset> assetsByRef;
    /**
     * Holds only the native asset refs; these are the refs passed to residency snapshots and
     * forgotten on release.
     */
    private final List<ModelCache.Ref> refs;

    private PreparedWorldResources(List<ModelResourceLibrary> libraries,
                                   PreparedVisualPlan visuals,
                                   Map<ModelCache.Ref, ModelAsset> assetsByRef,
                                   List<ModelCache.Ref> refs,
                                   Map<String, ModelAsset> nativeFloors,
                                   Map<String, PreparedNativeSurfaces.Models> nativeComponents,
                                   long started, int nativeCount, int skipped,
                                   String lampRecipe) {
        this.lampRecipe = lampRecipe;
        this.libraries = List.copyOf(libraries);
        this.visuals = visuals;
        this.assetsByRef = Map.copyOf(assetsByRef);
        this.refs = List.copyOf(refs);
        this.nativeFloors = Map.copyOf(nativeFloors);
        this.nativeComponents = Map.copyOf(nativeComponents);
        this.nativeCount = nativeCount;
        this.skipped = skipped;
        var covered = new HashMap<String, SurfacePixels.Page>();
        nativeComponents.forEach((name, models) -> {
            var page = models.coverage();
            if (page != null) covered.put(name, page);
        });
        nativeCoverage = Map.copyOf(covered);
        // Measured last, so the copying above is included in nanos.
        this.nanos = System.nanoTime() - started;
    }

    /**
     * exteriorTypes holds the exterior ids captured for every source name, not the filter passed
     * to capture.
     */
    record Request(ModelCards.Plan bindings,
                   Map<java.nio.file.Path, Map<ModelCache.Ref, String>> models,
                   PreparedNativeSurfaces.Snapshot nativeSurfaces,
                   String fingerprint,
                   Map<String, PreparedVisualPlan.Tree> trees,
                   Map<String, PreparedLighting.Definition> lights,
                   Map<String, Integer> exteriorTypes) {

        /**
         * Defaults the exterior ids to an empty map; the shorter constructor below also defaults
         * lights to empty.
         */
        Request(ModelCards.Plan bindings,
                Map<java.nio.file.Path, Map<ModelCache.Ref, String>> models,
                PreparedNativeSurfaces.Snapshot nativeSurfaces, String fingerprint,
                Map<String, PreparedVisualPlan.Tree> trees,
                Map<String, PreparedLighting.Definition> lights) {
            this(bindings, models, nativeSurfaces, fingerprint, trees, lights, Map.of());
        }

        Request(ModelCards.Plan bindings,
                Map<java.nio.file.Path, Map<ModelCache.Ref, String>> models,
                PreparedNativeSurfaces.Snapshot nativeSurfaces, String fingerprint,
                Map<String, PreparedVisualPlan.Tree> trees) {
            this(bindings, models, nativeSurfaces, fingerprint, trees, Map.of());
        }
    }

    /**
     * With no exterior filter, every name is selected.
     */
    static Request capture(Set<String> names) {
        return capture(names, null);
    }

    static Request capture(Set<String> names, Map<String, Integer> exteriorTypes) {
        // Ids are captured for all names, even those the filter later drops.
        var exteriorIds = WorldExterior.capture(names);
        var selected = names;
        // When a type map is given, only names that WorldExterior.resource accepts are kept. Names
        // missing from either map default to 0.
        if (exteriorTypes != null) {
            selected = new HashSet<>();
            for (var name : names) {
                if (WorldExterior.resource(
                        exteriorTypes.getOrDefault(name, 0),
                        exteriorIds.getOrDefault(name, 0))) selected.add(name);
            }
        }
        var bindings = ModelCards.plan();
        var references = new TreeMap<java.nio.file.Path, Map<ModelCache.Ref, String>>(
                Comparator.comparing(AssetArchive::identity));
        var identities = new TreeSet<String>();
        for (var binding : bindings.bindings().entrySet()) {
            // Binding keys have the form name@suffix. Keys without an '@', or whose name was not
            // selected, are ignored.
            int separator = binding.getKey().lastIndexOf('@');
            if (separator < 0 || !selected.contains(binding.getKey().substring(0, separator))) continue;
            for (var bound : binding.getValue()) {
                if (bound.entry() == null) continue;
                var ref = bound.entry().assets().get(bound.binding().variant());
                if (ref == null) continue;
                java.nio.file.Path root;
                try {
                    // The real path merges the same archive reached through different links. If it
                    // cannot be resolved, the absolute normalized path is used instead.
                    root = ref.root.toRealPath();
                } catch (IOException ignored) {
                    root = ref.root.toAbsolutePath().normalize();
                }
                // The entry is relative to the ref's own root and uses forward slashes, so
                // identity strings do not depend on the platform separator.
                var entry = ref.root.relativize(ref.file).toString().replace('\\', '/');
                // Inner maps are keyed by Ref instance identity, not by equality.
                references.computeIfAbsent(root, ignored -> new IdentityHashMap<>()).put(ref, entry);
                // The sorted set makes the fingerprint independent of binding iteration order, and
                // duplicate identities collapse.
                identities.add(binding.getKey() + "|" + bound.entry().card().id()
                        + "|" + bound.binding() + "|" + AssetArchive.identity(root)
                        + "/" + entry);
            }
        }
        var fixed = new TreeMap<java.nio.file.Path, Map<ModelCache.Ref, String>>(
                Comparator.comparing(AssetArchive::identity));
        references.forEach((root, entries) -> fixed.put(root, Map.copyOf(entries)));
        var trees = new HashMap<String, PreparedVisualPlan.Tree>();
        for (var name : selected) {
            // Names with a base binding already have an authored model and are not treated as
            // trees.
            if (bindings.bindings().containsKey(name + "@base")) continue;
            IsoSprite sprite = IsoSpriteManager.instance.namedMap.get(name);
            if (sprite == null) continue;
            var property = sprite.getProperties().get("tree");
            boolean tree = property != null || sprite.getType() == IsoObjectType.tree;
            if (!tree) continue;
            try {
                // A sprite without a tree property gets tier 4. A numeric property is clamped to
                // 1..8, so "12" becomes 8. A non-numeric property throws and the sprite is left
                // out.
                int tier = property == null ? 4
                        : Math.clamp(Integer.parseInt(property), 1, 8);
                trees.put(name, new PreparedVisualPlan.Tree(tier, TreeSpecies.id(name)));
            } catch (NumberFormatException ignored) {
            }
        }
        System.out.println("[pz3d] Prepared common catalog source_names=" + names.size()
                + " exterior_resource_names=" + selected.size()
                + " authored_references=" + fixed.values().stream().mapToInt(Map::size).sum());
        // Native surfaces use the filtered names, while lights are captured for all source names.
        return new Request(bindings, Collections.unmodifiableMap(fixed),
                PreparedNativeSurfaces.capture(selected, bindings),
                CardFiles.hash(String.join("\n", identities)), Map.copyOf(trees),
                PreparedLighting.capture(names), exteriorIds);
    }

    static PreparedWorldResources prepare(Request request,
                                          java.nio.file.Path directory, int cores)
            throws IOException {
        return prepare(request, directory, cores, PreparationProgress.NONE);
    }

    static PreparedWorldResources prepare(Request request,
                                          java.nio.file.Path directory, int cores,
                                          Consumer<PreparationProgress> progress)
            throws IOException {
        // Every cache this run uses is recorded here. Matching model caches not in this set are
        // deleted at the end.
        var protectedCaches = new HashSet<java.nio.file.Path>();
        protectedCaches.add(directory.resolve("native-surfaces.pzr").toAbsolutePath().normalize());
        long started = System.nanoTime();
        Files.createDirectories(directory);
        var libraries = new ArrayList<ModelResourceLibrary>();
        var assets = new IdentityHashMap<ModelCache.Ref, ModelAsset>();
        int skipped = 0;
        for (var entry : request.models.entrySet()) {
            // Cancellation is checked between roots and reported as an IOException.
            if (Thread.currentThread().isInterrupted()) throw new IOException(
                    "Common resource preparation cancelled");
            var root = entry.getKey();
            var references = entry.getValue();
            // The file name comes from a hash of the root's identity, so the same root reuses the
            // same cache file on later runs.
            var cache = directory.resolve("models-"
                    + CardFiles.hash(AssetArchive.identity(root)) + ".pzr");
            protectedCaches.add(cache.toAbsolutePath().normalize());
            System.out.println("[pz3d] Prepared authored library root=" + root
                    + " models=" + references.size());
            var prepared = ModelResourceCompiler.prepare(cache, root,
                    references.values(), request.fingerprint, progress);
            progress.accept(new PreparationProgress("ModelsRead"));
            ModelResourceLibrary library;
            try {
                library = ModelResourceLibrary.read(prepared.file(), prepared.recipe(),
                        root, references, cores);
            } catch (IOException exception) {
                // A failed read is retried only for a packed cache and only if the thread is not
                // interrupted. After AssetArchive.rejectPrepared the cache is prepared and read
                // once more, and a second failure propagates.
                if (!AssetArchive.packed(prepared.file())) throw exception;
                if (Thread.currentThread().isInterrupted()) throw exception;
                System.out.println("[pz3d] Bundled model cache unavailable; rebuilding from packed sources: "
                        + exception.getMessage());
                AssetArchive.rejectPrepared(root);
                prepared = ModelResourceCompiler.prepare(cache, root, references.values(),
                        request.fingerprint, progress);
                library = ModelResourceLibrary.read(prepared.file(), prepared.recipe(),
                        root, references, cores);
            }
            System.out.println("[pz3d] Prepared authored timings cached="
                    + prepared.cached() + " validation_ms="
                    + prepared.nanos() / 1_000_000.0 + " index_ms="
                    + library.metrics.indexNanos() / 1_000_000.0 + " read_ms="
                    + library.metrics.readNanos() / 1_000_000.0 + " assemble_ms="
                    + library.metrics.prepareNanos() / 1_000_000.0);
            libraries.add(library);
            assets.putAll(library.assets);
            skipped += library.metrics.skippedReferences();
        }
        System.out.println("[pz3d] Prepared native resource input tiles="
                + request.nativeSurfaces.tiles().size() + " pages="
                + request.nativeSurfaces.pages().size());
        var nativePath = directory.resolve("native-surfaces.pzr");
        long nativeWalked = System.nanoTime();
        // The native pack is compiled or reused. Its keys list the resources actually present.
        var compiled = PreparedNativeSurfaces.preparePack(nativePath,
                request.nativeSurfaces, cores, progress);
        skipped += compiled.skipped().size();
        System.out.println("[pz3d] Prepared native package cached="
                + compiled.cached() + " resources=" + compiled.keys().size()
                + " validation_ms=" + (System.nanoTime() - nativeWalked) / 1_000_000.0);
        var nativeRefs = new IdentityHashMap<ModelCache.Ref, String>();
        var refResourceKeys = new IdentityHashMap<ModelCache.Ref, String>();
        var nativeAssetRefs = new ArrayList<ModelCache.Ref>();
        // Each tile component present in the pack gets a ref named
        // prepared-native/<tile>/<component>, with its path under the directory. Components absent
        // from the pack get no ref.
        for (var tile : request.nativeSurfaces.tiles()) {
            for (var component : PreparedNativeSurfaces.components(tile)) {
                var key = PreparedNativeSurfaces.key(tile.name(), component);
                if (!compiled.keys().contains(key)) continue;
                var ref = ModelCache.ref("prepared-native/" + tile.name() + "/" + component,
                        directory.resolve(key), directory);
                // Both maps receive the same pairs. nativeRefs is handed to the reader, and
                // refResourceKeys is used below to map loaded assets back to their keys.
                nativeRefs.put(ref, key);
                refResourceKeys.put(ref, key);
                nativeAssetRefs.add(ref);
            }
        }
        progress.accept(new PreparationProgress("ModelsRead"));
        var nativeLibrary = ModelResourceLibrary.read(nativePath, compiled.recipe(),
                directory, nativeRefs, cores);
        libraries.add(nativeLibrary);
        assets.putAll(nativeLibrary.assets);
        var nativeAssets = new HashMap<String, ModelAsset>();
        // Refs whose asset did not load are left out, so nativeAssets can be smaller than the
        // number of refs.
        refResourceKeys.forEach((ref, key) -> {
            var asset = nativeLibrary.assets.get(ref);
            if (asset != null) nativeAssets.put(key, asset);
        });
        var nativeFloors = new HashMap<String, ModelAsset>();
        var nativeComponents = new HashMap<String, PreparedNativeSurfaces.Models>();
        for (var tile : request.nativeSurfaces.tiles()) {
            // Component 0 is the floor, 1 the north wall and 2 the west wall.
            var floor = nativeAssets.get(PreparedNativeSurfaces.key(tile.name(), 0));
            var north = nativeAssets.get(PreparedNativeSurfaces.key(tile.name(), 1));
            var west = nativeAssets.get(PreparedNativeSurfaces.key(tile.name(), 2));
            // Overlay tiles never become floors, but they still get a component entry below if any
            // component loaded.
            if (floor != null && !tile.overlay()) nativeFloors.put(tile.name(), floor);
            if (floor != null || north != null || west != null) {
                nativeComponents.put(tile.name(), new PreparedNativeSurfaces.Models(floor,
                        north == null ? null : new PreparedNativeSurfaces.Wall(north,
                                tile.north()),
                        west == null ? null : new PreparedNativeSurfaces.Wall(west,
                                tile.west())));
            }
        }
        // Only files named models-<64 hex>.pzr are removed, together with their .validation
        // sibling. The native pack never matches this pattern.
        try (var caches = Files.list(directory)) {
            for (var cache : caches.toList()) {
                var name = cache.getFileName().toString();
                if (name.matches("models-[0-9a-f]{64}\\.pzr")
                        && !protectedCaches.contains(cache.toAbsolutePath().normalize())) {
                    Files.deleteIfExists(cache);
                    Files.deleteIfExists(cache.resolveSibling(cache.getFileName() + ".validation"));
                }
            }
        }
        PreparationLegacy.retire(directory.toAbsolutePath().getParent());
        var visuals = new PreparedVisualPlan(request.bindings, assets,
                nativeFloors, request.trees, request.lights, request.exteriorTypes,
                nativeComponents);
        // Passing started lets the constructor measure the total preparation time.
        return new PreparedWorldResources(libraries, visuals, assets, nativeAssetRefs,
                nativeFloors, nativeComponents, started, nativeAssets.size(),
                skipped, visuals.lampRecipe());
    }

    /**
     * Returns false and touches no sprite when ModelCache.installPrepared declines. Otherwise each
     * coverage page goes to the north-facing current-frame texture of its sprite. Names with no
     * sprite are skipped, and a null manager skips the step entirely.
     */
    boolean adopt(Object reference) {
        if (!ModelCache.installPrepared(reference, assetsByRef)) return false;
        var manager = IsoSpriteManager.instance;
        if (manager != null) {
            nativeCoverage.forEach((name, page) -> {
                IsoSprite sprite = manager.namedMap.get(name);
                if (sprite != null) SurfacePixels.installPrepared(sprite
                        .getTextureForCurrentFrame(IsoDirections.N), page);
            });
        }
        return true;
    }

    Map<String, Object> modelMemory(WorldMirror.Scene scene,
                                    float cameraX, float cameraY) {
        return ModelResidency.snapshot(assetsByRef, refs, scene, cameraX, cameraY);
    }

    /**
     * Sums the byte metrics over every library. The result begins with a space so it can be
     * appended to a log line.
     */
    String diagnostics() {
        long read = 0;
        long meshes = 0;
        long pixels = 0;
        long retained = 0;
        for (var library : libraries) {
            read += library.metrics.readBytes();
            meshes += library.metrics.renderMeshBytes();
            pixels += library.metrics.textureBytes();
            retained += library.metrics.retainedTextureBytes();
        }
        return " libraries=" + libraries.size()
                + " read_bytes=" + read
                + " mesh_bytes=" + meshes
                + " pixel_bytes=" + pixels
                + " retained_pixel_bytes=" + retained
                + " prepared_alpha_tiles=" + nativeCoverage.size()
                + " texture_gpu_bytes=" + ModelTexture.residentBytes()
                + " model_gpu_bytes=" + WorldBuffers.shared.models.bytes()
                + " model_gpu_buffers=" + WorldBuffers.shared.models.bufferCount();
    }

    /**
     * Releases the installed reference, then forgets the native refs this object holds.
     */
    void release(Object reference) {
        ModelCache.release(reference);
        ModelCache.forget(refs);
    }

    /**
     * Stages the libraries one after another across calls. next persists, so a call that runs out
     * of budget resumes at the same library and does not restage the ones already finished.
     */
    final class Residency implements AutoCloseable {
        private final List<ModelResourceLibrary.Residency> parts;
        private int next;

        Residency(WorldMirror.Scene scene) {
            // Creates one inner residency per library, in library order.
            parts = libraries.stream().map(library -> library.new Residency(scene)).toList();
        }

        boolean stage(WorldBuffers buffers, UploadBudget budget) {
            while (next < parts.size()) {
                // Stops and reports false as soon as a library cannot finish within the budget.
                if (!parts.get(next).stage(buffers, budget)) return false;
                next++;
            }
            return true;
        }

        @Override
        public void close() {
            // Closes every part, including those not yet staged.
            for (var part : parts) part.close();
        }
    }
}
