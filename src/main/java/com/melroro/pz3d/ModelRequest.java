package com.melroro.pz3d;

/** A model reference with the placement and offset it is composed with when resolved. */
record ModelRequest(
        ModelCache.Ref ref,
        ModelCard.Placement placement,
        float x,
        float y,
        float z
) {
    ModelAsset.Placement resolve(ModelAsset.Placement current) {
        ModelAsset asset = ModelCache.requestBound(ref);
        if (asset == null) return null;
        // Returns the same placement object when the bound asset is unchanged, so callers
        // comparing by reference see no change.
        if (current != null && current.asset() == asset) return current;
        return ModelAsset.Placement.compose(asset, ModelCard.Placement.IDENTITY,
                placement, x, y, z);
    }
}
