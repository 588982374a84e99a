/*
 * Loads the model names used by a map of model references and turns them into a library of assets
 * plus one scene holding their geometry. Names the pack lacks are dropped, and bundled menu data
 * is used where it exists. The remaining names are decoded from the pack, either in turn or on a
 * pool of threads. Each asset is then built with shared texture templates and placed once in a
 * single compiled region, while sizes and timings are gathered into Metrics. Residency keeps that
 * scene's resources retained while textures and then models are staged in budgeted steps.
 */
package com.melroro.pz3d;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Model assets read from a resource pack, plus a scene holding their geometry. */
final class ModelResourceLibrary {
    /**
     * Sizes and timings from one read. skippedReferences counts references whose name produced no
     * asset. textureBytes adds each raster's byteSize, while retainedTextureBytes adds the length
     * of each distinct storage array.
     */
    record Metrics(
            int models,
            int references,
            int skippedReferences,
            long indexBytes,
            long readBytes,
            long meshBytes,
            long textureBytes,
            long renderMeshBytes,
            long indexNanos,
            long readNanos,
            long prepareNanos,
            long retainedTextureBytes
    ) {
    }

    /**
     * Unmodifiable copy made in the constructor, holding only references whose model was found.
     */
    final Map<ModelCache.Ref, ModelAsset> assets;
    final WorldMirror.Scene resources;

    final Metrics metrics;

    private ModelResourceLibrary(Map<ModelCache.Ref, ModelAsset> assets,
            WorldMirror.Scene resources,
            Metrics metrics) {
        this.assets = Map.copyOf(assets);
        this.resources = resources;
        this.metrics = metrics;
    }

    static ModelResourceLibrary read(Path root,
            String world,
            Path game,
            Map<ModelCache.Ref, String> references,
            int decodeWorkers) throws IOException {
        if (decodeWorkers < 1) throw new IllegalArgumentException("Invalid resource parallelism");

        // The TreeSet merges names shared by several references and gives a sorted, repeatable
        // order.
        var keys = new TreeSet<>(references.values());
        long indexStarted = System.nanoTime();

        try (var pack = ModelResourcePack.openCompact(root, world, game)) {
            // Names the pack does not list are dropped here, so references to them end up in
            // skippedReferences.
            keys.retainAll(pack.keys());
            long readStarted = System.nanoTime();
            var data = new ConcurrentHashMap<String, ModelAsset.Data>();
            var embedded = MenuResourceData.find(root, world, game);
            // With no bundled data, every kept name is decoded from the pack below.
            if (embedded != null) for (var key : keys) {
                var bundled = embedded.get(key);
                if (bundled != null) data.put(key, bundled);
            }

            var missing = new TreeSet<>(keys);
            missing.removeAll(data.keySet());
            // One worker, or fewer than two names left to decode, runs in the calling thread; for
            // example, a single missing name never starts a pool.
            if (decodeWorkers == 1 || missing.size() < 2) {
                for (var key : missing) data.put(key, pack.data(key));
            } else {
                // The pool never has more threads than tasks: with 8 workers and 3 missing names
                // it starts 3 daemon threads. The ConcurrentHashMap lets them write results at the
                // same time.
                try (var executor = Executors.newFixedThreadPool(
                        Math.min(decodeWorkers, missing.size()), runnable -> {
                            var thread = new Thread(runnable, "pz3d-resource-prepare");
                            thread.setDaemon(true);
                            return thread;
                        })) {
                    var tasks = new ArrayList<Future<?>>();
                    for (var key : missing) {
                        tasks.add(executor.submit(() -> {
                            data.put(key, pack.data(key));
                            return null;
                        }));
                    }
                    try {
                        // Waits in submission order, and the first failure found stops the rest
                        // through shutdownNow. That failure's cause is rethrown as an IOException.
                        for (var task : tasks) task.get();
                    } catch (InterruptedException failure) {
                        executor.shutdownNow();
                        // Restores the interrupt flag so callers can still see the interruption.
                        Thread.currentThread().interrupt();
                        throw new IOException("Resource preparation interrupted", failure);
                    } catch (ExecutionException failure) {
                        executor.shutdownNow();
                        throw new IOException("Resource preparation failed", failure.getCause());
                    }
                }
            }
            long readFinished = System.nanoTime();

            // Shared by every asset, so a raster used by several assets maps to one texture.
            var templates = new IdentityHashMap<ModelAsset.Raster, ModelTexture>();
            var byName = new HashMap<String, ModelAsset>();
            // Identity sets count each array once even when parts or assets share it; vertices are
            // 4-byte floats, so a 300-float array adds 1200 bytes.
            var vertices = Collections.<float[]>newSetFromMap(new IdentityHashMap<>());
            var pixels = Collections.<byte[]>newSetFromMap(new IdentityHashMap<>());
            var placements = new ArrayList<ModelAsset.Placement>();
            long meshBytes = 0;
            long textureBytes = 0;
            long renderMeshBytes = 0;
            long textureStorage = 0;
            for (var key : keys) {
                var assetData = data.get(key);
                var asset = new ModelAsset(assetData, templates);
                byName.put(key, asset);
                renderMeshBytes += asset.template().bytes();
                // Every asset gets exactly one placement, all with the same fixed arguments.
                placements.add(new ModelAsset.Placement(asset, 0, 0, 0, 0, 1));
                for (var part : assetData.parts()) {
                    if (vertices.add(part.vertices())) meshBytes += 4L * part.vertices().length;
                    if (part.surface() != null && vertices.add(part.surface().vertices())) {
                        meshBytes += 4L * part.surface().vertices().length;
                    }
                    var material = part.material();
                    var pbr = material.surface();
                    // Up to six rasters per part. Null entries are skipped, and a storage array
                    // already counted is not counted again.
                    for (var raster : new ModelAsset.Raster[] {
                            part.pixels(), material.image(), material.emission(),
                            pbr == null ? null : pbr.roughnessMap(),
                            pbr == null ? null : pbr.metallicMap(),
                            pbr == null ? null : pbr.depthMap()}) {
                        if (raster != null && pixels.add(raster.storage())) {
                            textureBytes += raster.byteSize();
                            textureStorage += raster.storage().length;
                        }
                    }
                }
            }

            var assetRefs = new IdentityHashMap<ModelCache.Ref, ModelAsset>();
            // Each reference is mapped to its asset by name, and references whose name was dropped
            // get no entry.
            references.forEach((ref, name) -> {
                var asset = byName.get(name);
                if (asset != null) assetRefs.put(ref, asset);
            });

            // All placements are compiled into a single region under key (0, 0).
            var geometry = new ModelInstances.Compiler().region(
                    new WorldStream.Key(0, 0), placements);
            var scene = new WorldMirror.Scene(0, List.of(), new float[0], 0,
                    0f, 0f, 0f, List.of(), List.of(), null,
                    new WorldGeometry(List.of(), List.of(), true, TreeInstances.EMPTY,
                            Map.of(), geometry));
            // The index time runs up to the start of reading. The read time covers loading the
            // data, and the prepare time covers asset building and compiling.
            var metrics = new Metrics(
                    keys.size(),
                    assetRefs.size(),
                    references.size() - assetRefs.size(),
                    pack.inventory().indexBytes(),
                    pack.readBytes(),
                    meshBytes,
                    textureBytes,
                    renderMeshBytes,
                    readStarted - indexStarted,
                    readFinished - readStarted,
                    System.nanoTime() - readFinished,
                    textureStorage);
            return new ModelResourceLibrary(assetRefs, scene, metrics);
        }
    }

    /**
     * Delegates to ModelCache with this library's reference-to-asset map.
     */
    boolean adopt(Object assets) {
        return ModelCache.installPrepared(assets, this.assets);
    }

    /** Keeps the library's scene resources retained while its textures and models are staged. */
    final class Residency implements AutoCloseable {
        private final SceneResources.Lease lease;
        private final ModelTexture.Transfer textureTransfer;
        private boolean closed;
        private boolean ready;

        Residency(WorldMirror.Scene created) {
            lease = SceneResources.retain(resources);
            textureTransfer = new ModelTexture.Transfer(created, resources);
        }

        boolean stage(WorldBuffers targetWorld, UploadBudget budget) {
            if (closed) throw new IllegalStateException("Resource residency closed");
            // Readiness latches: once true, no further steps run. Models are staged only after the
            // texture transfer reports it is complete, and each call spends from the given budget.
            ready = ready || (textureTransfer.step(budget)
                    && targetWorld.models.stageResources(resources.geometry().models(), budget));
            return ready;
        }

        boolean ready() {
            // A closed residency never reports ready, even after staging finished.
            return ready && !closed;
        }

        @Override
        public void close() {
            // Repeated close calls release the lease only once.
            if (closed) return;
            closed = true;
            lease.close();
        }
    }
}
