/*
 * Uploads model material textures to OpenGL a few rows at a time, so large images can be spread
 * over many budgeted calls. A base texture owns the GL id and the upload progress. Variants made
 * by emitting and surfaced point at that base through shared and add emission and surface maps,
 * and they are ready only when the base and every map they name are ready. Static state is shared
 * by all instances: the resident set and its byte total, plus two revision counters. Transfer uses
 * that state to evict textures that no retained scene uses, and then to stage one scene's textures
 * over successive calls.
 */
package com.melroro.pz3d;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

import zombie.core.textures.Texture;

/**
 * One model material texture, uploaded to GL in budgeted row slices. Emission and surface variants
 * share the GL storage of their base texture.
 */
final class ModelTexture extends zombie.core.textures.Texture {
    private final int width, height;
    private final ModelAsset.Raster image;
    private final boolean clampToEdge;
    /**
     * textureId 0 means no GL storage exists; uploadedRows counts rows already sent, and equals
     * height once the upload is complete.
     */
    private int textureId, uploadedRows;
    /**
     * Null for a base texture; for a variant it is always the root base, because the variant
     * constructor flattens chains.
     */
    private ModelTexture shared;
    /**
     * alphaOpaque starts true and turns false when an uploaded row holds an alpha byte other than
     * 0xff; alphaKnown becomes true only after the last row is uploaded.
     */
    private boolean alphaOpaque = true, alphaKnown;
    private volatile int sourceOpacity; // 0 unknown; 1 opaque; -1 transparent.
    final MaterialEmission.State emission;
    final MaterialSurface.State surface;
    private ColorKey colorKey;
    /**
     * Base textures that currently hold a GL id; residentBytes sums 4 bytes per texel over them.
     */
    private static final Set<ModelTexture> resident =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static volatile long residentBytes;
    /**
     * Incremented on every add to or removal from resident, so an eviction scan in progress knows
     * its iterator is stale.
     */
    private static long residentRevision;
    /**
     * Incremented when a base finishes uploading or loses its storage, which invalidates the
     * readiness that variants have cached.
     */
    private static volatile long availabilityRevision;
    /**
     * Packs availabilityRevision << 1 with a ready bit in bit 0; -1 matches no stamp, because
     * stamps are even and non-negative.
     */
    private volatile long readinessState = -1;

    /**
     * Scans every fourth byte, the alpha channel, of the owner's decoded pixels and caches the
     * answer on the owner. For 2 texels (8 bytes) it checks indices 3 and 7.
     */
    boolean opaqueSourcePixels() {
        var owner = depthStorage();
        int known = owner.sourceOpacity;
        if (known != 0) return known > 0;
        byte[] pixels = owner.image.rgba();
        boolean opaque = true;
        for (int i = 3; i < pixels.length; i += 4)
            if (pixels[i] != (byte) 0xff) { opaque = false; break; }
        owner.sourceOpacity = opaque ? 1 : -1;
        return opaque;
    }

    /**
     * Relies on the scan done during upload, so it stays false until the texture is ready.
     */
    boolean opaquePixels() {
        var owner = depthStorage();
        return isReady() && owner.alphaKnown && owner.alphaOpaque;
    }
    /**
     * Built on first use; two keys are equal when they share storage and have equal emission and
     * surface states.
     */
    ColorKey colorKey() {
        var key = colorKey;
        if (key == null) colorKey = key = new ColorKey(
                depthStorage(), emission, surface);
        return key;
    }
    static long availabilityRevision() { return availabilityRevision; }
    static long residentBytes() { return residentBytes; }
    ModelAsset.Raster imageStorage() { return image; }
    /**
     * Variants report their base's size. A base reports 0 until it has a GL id, for example
     * 256x128 gives 131072 bytes.
     */
    long storageBytes() {
        return shared == null ? textureId == 0 ? 0 : 4L * width * height
                : shared.storageBytes();
    }

    ModelTexture(ModelAsset.Raster pixels) { this(pixels, false); }

    /**
     * clampToEdge selects clamp-to-edge wrapping instead of repeat on both axes.
     */
    ModelTexture(ModelAsset.Raster pixels, boolean clampToEdge) {
        width = pixels.width();
        height = pixels.height();
        image = pixels;
        this.clampToEdge = clampToEdge;
        emission = null;
        surface = null;
    }

    /**
     * Copies the base's emission and surface into the new variant. Chaining emitting and then
     * surfaced therefore keeps both states on one root base.
     */
    private ModelTexture(
            ModelTexture base, MaterialEmission.State emission,
            MaterialSurface.State surface) {
        width = base.width;
        height = base.height;
        image = base.image;
        clampToEdge = base.clampToEdge;
        shared = base.shared == null ? base : base.shared;
        this.emission = emission;
        this.surface = surface;
    }
    ModelTexture emitting(MaterialEmission.State emission) {
        return new ModelTexture(this, emission, surface);
    }
    ModelTexture surfaced(MaterialSurface.State surface) {
        return new ModelTexture(this, emission, surface);
    }

    /**
     * Two textures share storage when their root bases are the same object.
     */
    boolean sharesStorage(ModelTexture other) {
        return (shared == null ? this : shared)
                == (other.shared == null ? other : other.shared);
    }

    ModelTexture depthStorage() { return shared == null ? this : shared; }

    ModelTexture(
            ModelAsset.Raster pixels,
            float red, float green, float blue, float opacity) {
        this(ModelAsset.tint(pixels, red, green, blue, opacity));
    }

    /**
     * A base is ready once it has an id and all its rows are uploaded. A variant caches its result
     * under the current availabilityRevision: revision 5 gives stamp 10, and a ready result stores
     * 11. Later calls at revision 5 then read bit 0 instead of walking the maps. A revision too
     * large to shift without overflow skips the cache. The result is stored only if the revision
     * did not change while it was computed.
     */
    @Override
    public boolean isReady() {
        if (shared == null)
            return textureId != 0 && uploadedRows == height;
        long revision = availabilityRevision;
        if (revision < 0 || revision > Long.MAX_VALUE >>> 1) return readyInputs();
        long stamp = revision << 1;
        long known = readinessState;
        if ((known & ~1L) == stamp) return (known & 1) != 0;
        boolean ready = readyInputs();
        if (revision == availabilityRevision)
            readinessState = stamp | (ready ? 1L : 0L);
        return ready;
    }

    /**
     * Requires the base and each map that is present. When a surface is set, the shared
     * environment texture must also be ready.
     */
    private boolean readyInputs() {
        return shared.isReady()
                && (emission == null || emission.map() == null
                || emission.map().isReady())
                && (surface == null
                || ((surface.roughnessMap() == null
                || surface.roughnessMap().isReady())
                && (surface.metallicMap() == null
                || surface.metallicMap().isReady())
                && (surface.depthMap() == null
                || surface.depthMap().isReady())
                && MaterialSurface.environment().isReady()));
    }

    @Override
    public boolean isDestroyed() { return false; }

    /**
     * Returns 0 until ready; a variant returns its base's id.
     */
    @Override
    public int getID() { return isReady() ? shared == null ? textureId : shared.textureId : 0; }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public int getWidthOrig() { return width; }
    @Override public int getHeightOrig() { return height; }
    public int getWidthHW() { return width; }
    public int getHeightHW() { return height; }

    /** Uploads as many rows as the budget allows; returns true once the texture and its maps are complete. */
    boolean stage(UploadBudget budget) {
        // A variant owns no storage, so it stages its base first, then the emission map, then the
        // roughness, metallic and depth maps, then the environment. Because && short-circuits,
        // later textures get no budget in a call where an earlier one is still incomplete.
        if (shared != null)
            return shared.stage(budget)
                    && (emission == null || emission.map() == null
                        || emission.map().stage(budget))
                    && (surface == null
                        || ((surface.roughnessMap() == null
                            || surface.roughnessMap().stage(budget))
                        && (surface.metallicMap() == null
                            || surface.metallicMap().stage(budget))
                        && (surface.depthMap() == null
                            || surface.depthMap().stage(budget))
                        && MaterialSurface.environment().stage(budget)));
        if (isReady()) return true;
        // Returns before any GL state is read or changed when the budget is already spent.
        if (!budget.available()) return false;
        // Save the unpack state, clear it for an upload from client memory, and restore it afterwards.
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int rowAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int unpackBuffer = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        // With a pixel unpack buffer bound, GL would read the ByteBuffer address as an offset into
        // that buffer, so the binding is cleared to make GL read client memory.
        GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        try {
            // On first staging, or after eviction, allocates uninitialized full-size storage with
            // linear filtering and no mipmaps. It registers the texture as resident and restarts
            // the alpha scan.
            if (textureId == 0) {
                alphaKnown = false;
                alphaOpaque = true;
                textureId = GL11.glGenTextures();
                resident.add(this);
                residentRevision++;
                residentBytes += (long) width * height * 4;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8,
                        width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE,
                        (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_S, clampToEdge ? GL12.GL_CLAMP_TO_EDGE : GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_T, clampToEdge ? GL12.GL_CLAMP_TO_EDGE : GL11.GL_REPEAT);
            }
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            // The uploaded rows are tightly packed with no row padding.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            byte[] rgba = null;
            while (uploadedRows < height && budget.available()) {
                // Whole rows that fit in the byte portion the budget grants.
                int rows = Math.min(height - uploadedRows,
                        budget.portion((height - uploadedRows) * width * 4) / (width * 4));
                // Stops when the grant is smaller than one row, instead of looping without
                // progress.
                if (rows == 0) break;
                if (rgba == null) rgba = image.rgba();
                // Scans only the rows about to be sent, and stops once any non-opaque alpha has
                // been found.
                if (!alphaKnown && alphaOpaque) {
                    for (int i = uploadedRows * width * 4 + 3,
                         e = (uploadedRows + rows) * width * 4; i < e; i += 4)
                        if (rgba[i] != (byte) 0xff) { alphaOpaque = false; break; }
                }
                // Off-heap buffer for the slice, freed in finally even if the upload throws.
                var pixels = MemoryUtil.memAlloc(rows * width * 4);
                try {
                    pixels.put(rgba, uploadedRows * width * 4, rows * width * 4).flip();
                    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, uploadedRows,
                            width, rows, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
                } finally {
                    MemoryUtil.memFree(pixels);
                }
                uploadedRows += rows;
                budget.used(rows * width * 4);
            }
            // Bumps availabilityRevision only on the first completion after an allocation, so
            // variants recompute their readiness.
            if (uploadedRows == height) {
                if (!alphaKnown) availabilityRevision++;
                alphaKnown = true;
                image.releaseDecoded();
            }
            return uploadedRows == height;
        } finally {
            // Restores every saved unpack setting and the previous 2D binding on every exit path,
            // including early returns and exceptions.
            GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, unpackBuffer);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, rowAlignment);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, boundTexture);
        }
    }

    /**
     * Uses one scene as both auxiliary and primary. A new Transfer is created on each call, so
     * retention starts over every time.
     */
    static boolean stage(WorldMirror.Scene scene, UploadBudget budget) {
        return new Transfer(scene, scene).step(budget);
    }

    /**
     * Stages every model texture of a scene that SceneResources currently retains, without running
     * an eviction pass.
     */
    static boolean stageAdditional(WorldMirror.Scene scene, UploadBudget budget) {
        if (!SceneResources.retained(scene))
            throw new IllegalStateException(
                    "Additional texture admission requires a current scene lease");
        // Checks time only every 32 textures, beginning with index 0. Entries that are not
        // ModelTexture are skipped.
        int count = Transfer.textureCount(scene);
        for (int index = 0; index < count; index++) {
            if ((index & 31) == 0 && !budget.timeAvailable()) return false;
            zombie.core.textures.Texture texture = Transfer.textureAt(scene, index);
            if (texture instanceof ModelTexture model && !model.stage(budget)) return false;
        }
        return true;
    }

    /**
     * Evicts resident textures that no retained scene references, then stages the snapshot's second
     * scene, repeating until done.
     */
    static void retain(WorldMirror.Scene auxiliary, WorldMirror.Scene primary) {
        // Repeats steps with a budget built from very large limits until retention and staging
        // both report completion.
        var transfer = new Transfer(auxiliary, primary);
        while (!transfer.step(new UploadBudget(Long.MAX_VALUE >>> 1, Integer.MAX_VALUE))) { }
    }

    /** Deletes the GL texture of a base texture so that it can be uploaded again. */
    void closeOwned() {
        // Only a base owns storage; calling this on a variant throws.
        if (shared != null)
            throw new IllegalStateException("Retire the owned base texture");
        // Counters change only if the texture was resident. uploadedRows and textureId are reset
        // in every case, so the next stage starts again from row 0.
        if (resident.remove(this)) {
            GL11.glDeleteTextures(textureId);
            residentBytes -= (long) width * height * 4;
            residentRevision++;
            availabilityRevision++;
        }
        uploadedRows = 0;
        textureId = 0;
    }

    /**
     * A resumable job that keeps its indexes and phase between calls. Phase 0 collects what the
     * snapshot's scenes use, phase 1 evicts the other residents, and phase 2 stages the second
     * snapshot scene.
     */
    static final class Transfer {
        private final WorldMirror.Scene origin, target;
        private WorldMirror.Scene[] snapshot;
        /**
         * acquisitionStamp detects scene acquisitions since the snapshot was taken; revision is
         * the residentRevision last seen.
         */
        private long acquisitionStamp, revision;
        private final Set<ModelTexture> keptTextures =
                Collections.newSetFromMap(new IdentityHashMap<>());
        private Iterator<ModelTexture> residentIterator;
        private int sceneIndex, textureIndex, phase;
        /**
         * Ground textures come first, then the geometry's model textures; a scene without geometry
         * contributes only ground textures.
         */
        private static int textureCount(WorldMirror.Scene scene) {
            return scene.ground().size() + (scene.geometry() == null ? 0
                    : scene.geometry().models().textures().size());
        }
        private static Texture textureAt(WorldMirror.Scene scene, int index) {
            int groundTextures = scene.ground().size();
            return index < groundTextures
                    ? scene.ground().get(index).texture()
                    : scene.geometry().models().textures().get(index - groundTextures);
        }
        Transfer(WorldMirror.Scene auxiliary, WorldMirror.Scene primary) {
            origin = auxiliary;
            target = primary;
            snapshot = SceneResources.snapshot(auxiliary, primary);
            acquisitionStamp = SceneResources.acquisitions();
            revision = residentRevision;
        }
        /** Collects the textures kept by the snapshot's scenes and evicts the other resident ones, within the time budget. */
        boolean retainStep(UploadBudget budget) {
            // steps paces the time checks to once every 32 iterations.
            int steps = 0;
            if (!budget.timeAvailable()) return false;
        // Restart when new acquisitions add a scene that the snapshot lacks.
        if (phase < 2
                && acquisitionStamp != SceneResources.acquisitions()) {
            // Restarts only when the current snapshot holds a scene the old one lacks. A dropped
            // scene only makes the kept set larger than needed, so it does not force a restart.
            var current = SceneResources.snapshot(origin, target);
            boolean resumed = false;
            for (var scene : current) {
                boolean known = false;
                for (var candidate : snapshot) if (candidate == scene) { known = true; break; }
                if (!known) { resumed = true; break; }
            }
            acquisitionStamp = SceneResources.acquisitions();
            if (resumed) {
                snapshot = current;
                textureIndex = sceneIndex = phase = 0;
                residentIterator = null;
                keptTextures.clear();
            }
        }
        // Restart the eviction scan when the resident set changed since the last slice.
        if (phase == 1 && revision != residentRevision)
            residentIterator = resident.iterator();
        // Restarting the iterator matters because the identity set's iterator is fail-fast once
        // the set changes through any other path.
        revision = residentRevision;
        if (phase == 0) {
            while (sceneIndex < snapshot.length) {
                if ((steps++ & 31) == 0 && !budget.timeAvailable()) return false;
                var scene = snapshot[sceneIndex];
                // Null scenes and scenes already fully walked advance to the next scene.
                if (scene == null || textureIndex == textureCount(scene)) {
                    sceneIndex++; textureIndex = 0; continue;
                }
                zombie.core.textures.Texture texture = textureAt(scene, textureIndex++);
                if (texture instanceof ModelTexture model) {
                    // Keeps the root base and each map it uses, since variants hold no GL storage
                    // of their own.
                    var base = model.shared == null ? model : model.shared;
                    keptTextures.add(base);
                    if (model.emission != null && model.emission.map() != null)
                        keptTextures.add(model.emission.map());
                    if (model.surface != null) {
                        if (model.surface.roughnessMap() != null)
                            keptTextures.add(model.surface.roughnessMap());
                        if (model.surface.metallicMap() != null)
                            keptTextures.add(model.surface.metallicMap());
                        if (model.surface.depthMap() != null)
                            keptTextures.add(model.surface.depthMap());
                        keptTextures.add(MaterialSurface.environment());
                    }
                }
            }
            residentIterator = resident.iterator();
            phase = 1;
        }
            if (phase == 1) {
                // Removal goes through the iterator, so the scan itself never invalidates it.
                while (residentIterator.hasNext()) {
                    if ((steps++ & 31) == 0 && !budget.timeAvailable()) return false;
                    ModelTexture texture = residentIterator.next();
                    if (!keptTextures.contains(texture)) {
                        GL11.glDeleteTextures(texture.textureId);
                        residentBytes -= (long) texture.width * texture.height * 4;
                        texture.uploadedRows = 0;
                        texture.textureId = 0;
                        residentIterator.remove();
                        // Records the new revision as its own, so this removal does not trigger a
                        // restart in the next slice.
                        revision = ++residentRevision;
                        availabilityRevision++;
                    }
                }
                // textureIndex is reset here because step reuses it to walk the second scene.
                residentIterator = null;
                keptTextures.clear();
                textureIndex = 0;
                phase = 2;
                return true;
            }
            return true;
        }

        /** Returns true once retention is done and every texture of the snapshot's second scene is staged. */
        boolean step(UploadBudget budget) {
            if (!retainStep(budget)) return false;
            int steps = 0;
            // Only the second snapshot scene is staged.
            WorldMirror.Scene scene = snapshot[1];
            if (scene == null) return true;
            while (textureIndex < textureCount(scene)) {
                if ((steps++ & 31) == 0 && !budget.timeAvailable()) return false;
                zombie.core.textures.Texture texture = textureAt(scene, textureIndex);
                if (texture instanceof ModelTexture model && !model.stage(budget)) return false;
                // Advances only after a texture completes, so a partial upload resumes at the same
                // texture on the next call.
                textureIndex++;
            }
            return true;
        }
    }

    /** Identifies a texture's storage together with its emission and surface state. */
    record ColorKey(
            ModelTexture storage, MaterialEmission.State emission,
            MaterialSurface.State surface) { }
}
