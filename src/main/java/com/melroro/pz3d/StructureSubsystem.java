/*
 * Builds the static wall and floor geometry of each chunk and keeps it cached per chunk, dropping
 * chunks that are no longer retained.
 */
package com.melroro.pz3d;

import java.util.List;
import java.util.Set;

/** Caches the merged wall and floor vertices of each chunk. */
final class StructureSubsystem implements WorldSubsystem {
    private final ModuleCache<List<float[]>> chunkCache = new ModuleCache<>();

    public boolean incrementalChunks() {
        return true;
    }

    public boolean prepares() {
        return true;
    }

    public void chunk(WorldStream.Chunk chunk, WorldChunkMesh mesh) {
        // The cache key is the chunk key with its walls and floors lists. The supplier yields
        // merged wall vertices and floor vertices, and both go to the opaque list.
        mesh.opaque.addAll(chunkCache.get(chunk.key(), List.of(chunk.walls(), chunk.floors()),
            () -> List.of(
                Geometry.vertices(WallShell.merge(chunk.walls()), 0f, 0f, 0f),
                Geometry.vertices(chunk.floors(), 0f, 0f, 0f, true))));
    }

    /**
     * Drops cached chunks that are not in the retained set; batches are not used.
     */
    public void retain(Set<WorldStream.Key> chunks, Set<Ground.Batch> batches) {
        chunkCache.retain(chunks);
    }

    public void close() {
        chunkCache.clear();
    }
}
