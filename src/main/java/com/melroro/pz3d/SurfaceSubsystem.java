/*
 * Turns streamed world chunks into wire meshes, ground batches and model groups, caching each of
 * them per chunk key. begin() refreshes the vegetation clips only when the roof, ceiling or indoor
 * lists of the frame differ from the last ones seen, and the filter methods then pass batches
 * through those clips. retain() drops cached entries whose keys or batches are no longer kept.
 * close() empties every cache and forgets the lists.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.Set;

final class SurfaceSubsystem implements WorldSubsystem {
    private final ModuleCache<float[]> wireMeshes = new ModuleCache<>();
    private final ModuleCache<List<Ground.Batch>> batchCache = new ModuleCache<>();
    private final ModelInstances.Compiler modelRegions = new ModelInstances.Compiler();
    private final VegetationClipCache vegetationClips = new VegetationClipCache();
    private List<?> roofs, ceilings, indoor;

    @Override public boolean incrementalChunks() { return true; }
    @Override public boolean prepares() { return true; }
    @Override public void begin(WorldBuildFrame frame, Object context) {
        // The lists are compared by reference, so a new list object with the same contents still
        // triggers an update; they act only as change markers, since the clips are built from the
        // environment volumes.
        if (roofs == frame.roofs() && ceilings == frame.ceilings() && indoor == frame.indoor()) return;
        vegetationClips.update(frame.environment().volumes());
        roofs = frame.roofs();
        ceilings = frame.ceilings();
        indoor = frame.indoor();
    }

    @Override public long filterRevision() { return vegetationClips.revision(); }
    @Override public java.util.Set<Ground.Batch> filterChanges() { return vegetationClips.changes(); }
    @Override public Ground.Batch filter(Ground.Batch batch) { return vegetationClips.get(batch); }
    @Override public boolean retainsBatch(Ground.Batch batch) { return batch.kind() == 6 || batch.kind() == 7; }
    // Only wires that are neither cables nor markers are meshed here.
    @Override public void chunk(WorldStream.Chunk chunk, WorldChunkMesh out) {
        out.opaque.add(wireMeshes.get(chunk.key(), chunk.wires(),
            () -> UtilityWires.mesh(chunk.wires().stream().filter(rod -> !rod.cable()
                && !rod.marker()).toList())));
        // Tiles, faces, props and the material signature are bundled into one list that is passed
        // with the key, so the batch lookup depends on all four.
        var detail = java.util.List.of(chunk.tiles(), chunk.faces(), chunk.props(),
            WorldMirror.materialSignature(chunk.materials()));
        out.batches.addAll(batchCache.get(chunk.key(), detail,
            () -> Ground.withProps(Ground.batches(chunk.tiles(), chunk.faces(), 0, 0, 0, chunk.materials()),
                chunk.props(), 0, 0, 0, chunk.materials(), false)));
        out.models.addAll(modelRegions.region(chunk.key(), chunk.assets()).groups());
    }

    @Override public void retain(java.util.Set<WorldStream.Key> keys, java.util.Set<Ground.Batch> batches) {
        wireMeshes.retain(keys);
        batchCache.retain(keys);
        modelRegions.retain(keys);
        vegetationClips.retain(batches);
    }

    @Override public void close() {
        wireMeshes.clear();
        batchCache.clear();
        modelRegions.clear();
        // Retaining an empty set is how the clip cache is emptied, since it is not cleared like
        // the other caches.
        vegetationClips.retain(java.util.Set.of());
        // Nulling the lists makes the identity check in begin() fail on the next frame, which
        // forces the clips to be updated again.
        indoor = ceilings = roofs = null;
    }
}
