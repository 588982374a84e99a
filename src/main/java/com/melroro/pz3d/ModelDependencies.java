/*
 * Collects, per thread, the model dependencies found while a frame is recorded. capture() installs
 * a recorder in a thread-local until its Scope closes, and the static hooks requested(), visual()
 * and furniture() add to whichever recorder is active. Every addition bumps a version counter,
 * which retainRequests() compares so it does not re-register an unchanged request set with
 * ModelCache. After recording, seal() swaps furniture part identities for list indices and
 * captures the picture; refresh(), changed() and ready() then compare the requests with the assets
 * now bound to them. mark() and rollback() discard entries added after a checkpoint.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Records model asset requests together with the model visuals and furniture
 * bindings captured while a frame is recorded.
 */
final class ModelDependencies {
    /**
     * The active recorder for this thread, or null when nothing is being recorded.
     */
    private static final ThreadLocal<ModelDependencies> current = new ThreadLocal<>();
    /**
     * Identity map from each requested reference to the asset it held when first requested.
     */
    private final IdentityHashMap<ModelCache.Ref, ModelAsset> requestedAssets = new IdentityHashMap<>();
    private static final ModelCache.Ref[] noRefs = new ModelCache.Ref[0];
    private static final ModelAsset[] noAssets = new ModelAsset[0];
    /**
     * refs and assets are parallel arrays built by snapshot(); setting refs to null marks them
     * stale.
     */
    private ModelCache.Ref[] refs = noRefs;
    private ModelAsset[] assets = noAssets;
    private final List<FurnitureBinding> furnitureBindings = new ArrayList<>();
    private final List<CapturedModel> capturedModels = new ArrayList<>();
    private CapturedVisual.Picture picture;
    private List<FurnitureSubsystem.Part> furnitureParts;
    /**
     * Bumped on every change. retainedVersion holds the version last passed to ModelCache, and -1
     * forces the next retain to run.
     */
    private long version;
    private long retainedVersion = -1;

    static boolean recording() {
        return current.get() != null;
    }

    /**
     * Must be called only while recording() is true, because the active recorder is read directly.
     */
    static void visual(CapturedModel model) {
        ModelDependencies dependencies = current.get();
        dependencies.capturedModels.add(model);
        dependencies.version++;
    }

    /**
     * Adds the requested references to out, then each furniture binding's and captured model's
     * reference; out is not cleared first.
     */
    void requests(java.util.Collection<ModelCache.Ref> out) {
        out.addAll(requestedAssets.keySet());
        for (FurnitureBinding binding : furnitureBindings) out.add(binding.request.ref());
        for (CapturedModel model : capturedModels) out.add(model.request());
    }

    /**
     * Skips the ModelCache call when nothing has been added or removed since the last retain.
     */
    void retainRequests() {
        if (retainedVersion == version) return;
        java.util.ArrayList<ModelCache.Ref> requested = new java.util.ArrayList<>();
        requests(requested);
        ModelCache.retainRequests(this, requested);
        retainedVersion = version;
    }

    /**
     * Resetting retainedVersion makes the next retainRequests() register again, even if the
     * version has not changed.
     */
    void release() {
        ModelCache.release(this);
        retainedVersion = -1;
    }

    /** Add imported model textures to the given texture materials. */
    java.util.Map<zombie.core.textures.Texture, Ground.Material> materials(java.util.Map<zombie.core.textures.Texture, Ground.Material> out) {
        // With no captured models, the caller's map is returned as is. Otherwise an identity-keyed
        // copy is returned with each model's layer materials added in order, later entries
        // replacing earlier ones for the same texture.
        if (capturedModels.isEmpty()) return out;
        IdentityHashMap<zombie.core.textures.Texture, Ground.Material> merged = new IdentityHashMap<>(out);
        for (CapturedModel model : capturedModels) merged.putAll(Ground.materials(List.of(), List.of(), model.layers()));
        return merged;
    }

    /**
     * Holds the part identity until seal() swaps it for the part's index in the final part list.
     */
    private static final class FurnitureBinding {
        FurnitureSubsystem.Part part;
        final ModelRequest request;
        int index = -1;
        FurnitureBinding(FurnitureSubsystem.Part part, ModelRequest request) {
            this.part = part;
            this.request = request;
        }
    }

    /** Bind a furniture part to its model, recording the binding if a capture is active. */
    static FurnitureSubsystem.Part furniture(FurnitureSubsystem.Part part, ModelRequest request) {
        // A null request leaves the part untouched. An asset that is not yet bound also resolves
        // to null: the part is then returned unchanged, but the binding is still recorded so
        // refresh can place it later.
        if (request == null) return part;
        ModelAsset.Placement placement = request.resolve(null);
        FurnitureSubsystem.Part model = placement == null ? part : part.model(placement);
        ModelDependencies active = current.get();
        if (active != null) {
            active.furnitureBindings.add(new FurnitureBinding(model, request));
            active.version++;
        }
        return model;
    }

    /**
     * Packs the capturedModels size into the high 32 bits and the furnitureBindings size into the
     * low 32; 3 models and 5 bindings give (3 << 32) | 5.
     */
    long mark() {
        return ((long) capturedModels.size() << 32) | (furnitureBindings.size() & 0xffffffffL);
    }

    /**
     * Truncates both lists back to an earlier mark(), assuming they have only grown since then;
     * requested asset references are not rolled back.
     */
    void rollback(long position) {
        if (position == mark()) return;
        // The int cast keeps the low 32 bits, which hold the furniture binding count.
        furnitureBindings.subList((int) position, furnitureBindings.size()).clear();
        capturedModels.subList((int) (position >>> 32), capturedModels.size()).clear();
        version++;
    }

    /** Resolve furniture bindings to indices and capture the visual for a chunk. */
    void seal(WorldStream.Chunk terrain, List<WorldProps.Prop> props) {
        // Matches the bindings against the chunk's furniture list first, then builds the picture
        // and keeps its furniture list for refresh.
        seal(terrain.furniture());
        picture = CapturedVisual.Picture.of(terrain, props);
        furnitureParts = picture.furniture();
    }

    /** Rebuild the captured visual if any furniture binding or captured model changed. */
    CapturedVisual.Picture refresh() {
        List<FurnitureSubsystem.Part> next = refresh(furnitureParts);
        // refresh(List) returns the same list when nothing changed, so a reference comparison
        // detects updates.
        boolean changed = next != furnitureParts;
        furnitureParts = next;
        // Uses a non-short-circuit |= so that every captured model is polled, even after a change
        // has been found.
        for (CapturedModel model : capturedModels) changed |= model.poll();
        // Returning null tells the caller the previous picture is still current.
        if (!changed) return null;
        CapturedVisual.Builder builder = new CapturedVisual.Builder(picture, next);
        for (CapturedModel model : capturedModels) model.apply(builder);
        return builder.freeze();
    }

    /** Convert part identities to indices, dropping bindings whose part is not in the final list. */
    void seal(List<FurnitureSubsystem.Part> finalParts) {
        if (furnitureBindings.isEmpty()) return;
        // Identity keys keep distinct but equal parts apart; if a part appears twice, its last
        // index wins.
        IdentityHashMap<FurnitureSubsystem.Part, Integer> indexes = new IdentityHashMap<>();
        for (int i = 0; i < finalParts.size(); i++) indexes.put(finalParts.get(i), i);
        boolean changed = furnitureBindings.removeIf(binding -> {
            Integer index = indexes.get(binding.part);
            // The part reference is cleared for every binding, whether it is kept or dropped.
            binding.part = null;
            if (index == null) return true;
            binding.index = index;
            return false;
        });
        if (changed) version++;
    }

    /** Returns the same list when no bound placement changed, otherwise an updated copy. */
    List<FurnitureSubsystem.Part> refresh(List<FurnitureSubsystem.Part> native_) {
        // Copy-on-write: the input is copied only at the first changed placement and is returned
        // as an immutable copy. resolve() returns the existing placement when its asset is still
        // bound, so unchanged bindings cause no copy.
        List<FurnitureSubsystem.Part> next = native_;
        for (FurnitureBinding binding : furnitureBindings) {
            FurnitureSubsystem.Part body = native_.get(binding.index);
            ModelAsset.Placement before = body.model();
            ModelAsset.Placement placement = binding.request.resolve(before);
            // Identity comparison, because resolve returns the same object when nothing changed.
            if (placement == before) continue;
            if (next == native_) next = new ArrayList<>(native_);
            next.set(binding.index, body.model(placement));
        }
        return next == native_ ? native_ : List.copyOf(next);
    }

    /** Make this the active recorder for the current thread until the scope closes. */
    Scope capture() {
        // Saves the previous recorder so a nested capture restores it on close.
        ModelDependencies previous = current.get();
        current.set(this);
        return new Scope(previous);
    }

    static final class Scope implements AutoCloseable {
        private final ModelDependencies dependencies;
        Scope(ModelDependencies dependencies) {
            this.dependencies = dependencies;
        }
        @Override public void close() {
            // With no previous recorder, the thread-local entry is removed rather than set to
            // null.
            if (dependencies == null) current.remove();
            else current.set(dependencies);
        }
    }

    /** Track an asset reference requested while recording. */
    static void requested(ModelCache.Ref request) {
        ModelDependencies dependencies = current.get();
        // Outside a capture, or for a reference already recorded, nothing changes, so the stored
        // asset is the one seen at the first request.
        if (dependencies == null || dependencies.requestedAssets.containsKey(request)) return;
        dependencies.requestedAssets.put(request, request.asset);
        dependencies.refs = null;
        dependencies.version++;
    }

    /** Build the arrays of requested references and the assets seen when they were requested. */
    private void snapshot() {
        // The arrays are rebuilt only after requested() has marked them stale; the initial empty
        // arrays serve when nothing was requested.
        if (refs != null) return;
        refs = new ModelCache.Ref[requestedAssets.size()];
        assets = new ModelAsset[requestedAssets.size()];
        int row = 0;
        for (var entry : requestedAssets.entrySet()) {
            refs[row] = entry.getKey();
            assets[row++] = entry.getValue();
        }
    }

    /** True if any requested reference now points to another asset. */
    boolean changed() {
        snapshot();
        for (int i = 0; i < refs.length; i++) {
            // Compares by identity with the asset captured at request time, so a reference that
            // was null then and is loaded now also counts as changed.
            if (refs[i].asset != assets[i]) return true;
        }
        return false;
    }

    /** True once every requested asset, furniture binding and captured model is loaded. */
    boolean ready() {
        // Each requested reference must hold a loaded asset that is still the one first seen.
        snapshot();
        for (int i = 0; i < refs.length; i++) {
            if (refs[i].asset == null || refs[i].asset != assets[i]) return false;
        }
        for (FurnitureBinding binding : furnitureBindings) {
            ModelAsset asset = binding.request.ref().asset;
            if (asset == null) return false;
            // Before seal() sets furnitureParts, only the asset check applies. Afterwards, the
            // sealed part's placement must also come from that same asset.
            if (furnitureParts != null) {
                ModelAsset.Placement placement = furnitureParts.get(binding.index).model();
                if (placement == null || placement.asset() != asset) return false;
            }
        }
        for (CapturedModel model : capturedModels) if (!model.ready()) return false;
        return true;
    }
}
