/*
 * Builds a memory report for loaded models at a given point in the scene, giving each figure for
 * several groups of assets. snapshot sorts the assets into identity sets: all resident ones, the
 * ones looked up through the referenced list, the rest as authored, and the scene groups split by
 * distance from the point. It passes each set to stats, which walks parts, materials, render
 * templates and textures and sums distinct arrays. Because every set compares by reference, a
 * buffer shared by several assets is counted once. Results go into insertion-ordered maps, with a
 * signature that changes when set membership or instance counts change.
 */
package com.melroro.pz3d;

import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zombie.core.textures.Texture;

/**
 * Internal model-memory inspector. Authored source meshes, render-ready meshes, stored and decoded
 * raster bytes, expanded raster bytes, textures and shared model buffers are reported as separate
 * figures.
 */
final class ModelResidency {

    /**
     * Membership is by reference, not equals, so an asset or array reached through several paths
     * is counted once, while separate objects with equal contents each count.
     */
    static <T> Set<T> identities() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Any referenced key that has no entry in models is skipped. Assets in the scene need not
     * appear in models, so the overlap sets intersect them with the resident set.
     */
    static Map<String, Object> snapshot(Map<ModelCache.Ref, ModelAsset> models,
                                        List<ModelCache.Ref> referenced,
                                        WorldMirror.Scene scene,
                                        float centerX,
                                        float centerY) {
        final long startedNanos = System.nanoTime();
        final Set<ModelAsset> resident = identities();
        resident.addAll(models.values());
        final Set<ModelAsset> ref = identities();
        for (ModelCache.Ref reference : referenced) {
            final ModelAsset asset = models.get(reference);
            if (asset != null) { ref.add(asset); }
        }
        // Authored is the resident set minus the assets reached through the referenced list.
        final Set<ModelAsset> authored = identities();
        authored.addAll(resident);
        authored.removeAll(ref);

        final Set<ModelAsset> near = identities();
        final Set<ModelAsset> near32 = identities();
        final Set<ModelAsset> near64 = identities();
        int objects = 0;
        int near32Objects = 0;
        int near64Objects = 0;
        for (ModelInstances.Group rendered : scene.geometry().models().groups()) {
            final ModelAsset asset = rendered.template().asset();
            near.add(asset);
            objects += rendered.size();
            for (MeshBounds bounds : rendered.bounds()) {
                // Squared distance from the point to the instance's bounding rectangle.
                final float dx = Math.max(Math.max(bounds.x0() - centerX, 0f), centerX - bounds.x1());
                final float dy = Math.max(Math.max(bounds.y0() - centerY, 0f), centerY - bounds.y1());
                final float distSq = dx * dx + dy * dy;
                // Each bounds entry is tested on its own, so a group adds one to a count for every
                // entry in range. Anything within 32 is also within 64, so near32Instances never
                // exceeds near64Instances.
                if (distSq <= 32f * 32f) {
                    near32.add(asset);
                    near32Objects++;
                }
                if (distSq <= 64f * 64f) {
                    near64.add(asset);
                    near64Objects++;
                }
            }
        }

        final Set<ModelAsset> overlap = identities();
        overlap.addAll(near);
        overlap.retainAll(resident);
        final Set<ModelAsset> nearAuthored = identities();
        nearAuthored.addAll(near);
        nearAuthored.retainAll(authored);
        final Set<ModelAsset> near32Overlap = identities();
        near32Overlap.addAll(near32);
        near32Overlap.retainAll(resident);
        final Set<ModelAsset> near64Overlap = identities();
        near64Overlap.addAll(near64);
        near64Overlap.retainAll(resident);

        final LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("ready", true);
        out.put("x", centerX);
        out.put("y", centerY);
        out.put("originX", scene.ox());
        out.put("originY", scene.oy());
        out.put("sceneVersion", scene.version());
        out.put("sceneSquares", scene.squares());
        out.put("sceneChunks", scene.revisions().size());
        out.put("sceneInstances", objects);
        out.put("near32Instances", near32Objects);
        out.put("near64Instances", near64Objects);
        out.put("common", stats(resident));
        out.put("commonAuthored", stats(authored));
        out.put("commonNative", stats(ref));
        out.put("scene", stats(near));
        out.put("sceneCommon", stats(overlap));
        out.put("sceneAuthored", stats(nearAuthored));
        out.put("near32", stats(near32));
        out.put("near64", stats(near64));
        out.put("near32Common", stats(near32Overlap));
        out.put("near64Common", stats(near64Overlap));
        out.put("allModelTextureGpuBytes", ModelTexture.residentBytes());
        out.put("allModelGpuBufferBytes", WorldBuffers.shared.models.bytes());
        // Identity hashes are sorted, so iteration order does not affect the signature. Distinct
        // sets can still collide, because identity hash codes are not unique.
        out.put("signature", CardFiles.hash(identityHashes(resident)
            + "|" + identityHashes(near) + "|" + identityHashes(near32) + "|"
            + identityHashes(near64) + "|" + objects + "|" + near32Objects + "|" + near64Objects));
        out.put("heapUsedBytes", ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed());
        // Covers the whole snapshot, including the stats walks and the heap query.
        out.put("sampleNanos", System.nanoTime() - startedNanos);
        return out;
    }

    /**
     * Produces a comma-terminated list of ascending identity hashes, so hashes 7 and 3 give
     * "3,7,".
     */
    private static String identityHashes(Set<ModelAsset> assets) {
        return assets.stream().mapToInt(System::identityHashCode).sorted()
            .collect(StringBuilder::new, (b, h) -> b.append(h).append(','), StringBuilder::append)
            .toString();
    }

    /**
     * Sums distinct meshes and byte buffers reachable from the given assets. Duplicate entries in
     * the collection are collapsed first, so "models" counts distinct assets.
     */
    static Map<String, Object> stats(Collection<ModelAsset> assets) {
        final Set<float[]> sourceMeshes = identities();
        final Set<float[]> renderMeshes = identities();
        final Set<byte[]> storedTextures = identities();
        final Set<byte[]> decodedTextures = identities();
        final Set<ModelAsset.Raster> rasters = identities();
        final Set<ModelTexture> textures = identities();
        final Set<ModelAsset> unique = identities();
        unique.addAll(assets);
        for (ModelAsset asset : unique) {
            for (ModelAsset.Part part : asset.data.parts()) {
                sourceMeshes.add(part.vertices());
                // A part's surface adds its own vertex array as a second source mesh.
                if (part.surface() != null) {
                    sourceMeshes.add(part.surface().vertices());
                }
                final ModelAsset.Material material = part.material();
                final ModelAsset.Pbr surface = material.surface();
                // Absent maps enter the array as null and are dropped below.
                for (ModelAsset.Raster raster : new ModelAsset.Raster[] {
                    part.pixels(), material.image(), material.emission(),
                    surface == null ? null : surface.roughnessMap(),
                    surface == null ? null : surface.metallicMap(),
                    surface == null ? null : surface.depthMap(),
                }) {
                    if (raster != null) { rasters.add(raster); }
                }
            }
            // An asset with no resident template adds nothing to the render-mesh figures.
            final ModelInstances.Template rendered = asset.residentTemplate();
            if (rendered != null) {
                final ModelAsset.Mesh mesh = rendered.mesh();
                renderMeshes.add(mesh.opaque());
                for (Ground.Batch batch : mesh.textured()) {
                    renderMeshes.add(batch.vertices());
                    final Texture texture = batch.texture();
                    // Only batch textures that are ModelTexture instances contribute to the
                    // texture count and GPU bytes.
                    if (texture instanceof ModelTexture model) { collectTextures(model, textures); }
                }
            }
        }
        // The image storage of each collected texture joins the rasters, so it feeds the stored,
        // decoded and expanded totals.
        for (ModelTexture texture : textures) {
            rasters.add(texture.imageStorage());
        }
        long ownSourceRgbaBytes = 0;
        for (ModelAsset.Raster raster : rasters) {
            storedTextures.add(raster.storage());
            final byte[] decoded = raster.decodedStorage();
            if (decoded != null) { decodedTextures.add(decoded); }
            // byteSize is added once per distinct raster, even when two rasters share one storage
            // array. The expanded total can therefore exceed the stored total.
            ownSourceRgbaBytes += raster.byteSize();
        }
        // A decoded array that is the same object as a stored one is dropped here, so
        // cpuPayloadBytes counts it only once.
        decodedTextures.removeAll(storedTextures);
        final Set<float[]> uniqueMeshes = identities();
        uniqueMeshes.addAll(sourceMeshes);
        // A float array used both as a source mesh and as a render mesh counts once in the unique
        // total.
        uniqueMeshes.addAll(renderMeshes);
        final LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("models", unique.size());
        out.put("sourceMeshBytes", vertexBytes(sourceMeshes));
        out.put("renderMeshBytes", vertexBytes(renderMeshes));
        out.put("uniqueMeshBytes", vertexBytes(uniqueMeshes));
        out.put("textureStoredBytes", textureBytes(storedTextures));
        out.put("textureDecodedLiveBytes", textureBytes(decodedTextures));
        out.put("textureExpandedBytes", ownSourceRgbaBytes);
        out.put("textures", textures.size());
        out.put("textureGpuBytes", textures.stream().mapToLong(ModelTexture::storageBytes).sum());
        out.put("cpuPayloadBytes", vertexBytes(uniqueMeshes)
            + textureBytes(storedTextures) + textureBytes(decodedTextures));
        return out;
    }

    private static long vertexBytes(Set<float[]> meshes) {
        long total = 0;
        // The long cast keeps the product from overflowing int; 1000 floats give 4000 bytes.
        for (float[] mesh : meshes) { total += Float.BYTES * (long) mesh.length; }
        return total;
    }

    private static long textureBytes(Set<byte[]> buffers) {
        long total = 0;
        for (byte[] buffer : buffers) { total += buffer.length; }
        return total;
    }

    /**
     * The set receives each texture's depthStorage() rather than the texture passed in. It then
     * recurses into the emission map and any roughness, metallic and depth maps.
     */
    private static void collectTextures(ModelTexture texture, Set<ModelTexture> out) {
        out.add(texture.depthStorage());
        if (texture.emission != null && texture.emission.map() != null) {
            collectTextures(texture.emission.map(), out);
        }
        if (texture.surface == null) { return; }
        final MaterialSurface.State surface = texture.surface;
        for (ModelTexture child : new ModelTexture[] {
            surface.roughnessMap(), surface.metallicMap(), surface.depthMap(),
        }) {
            if (child != null) { collectTextures(child, out); }
        }
    }

    /**
     * The class has only static members and is never instantiated.
     */
    private ModelResidency() {}
}
