/*
 * Converts a draft mesh into model parts whose positions are shifted so that the given origin
 * becomes zero. Solid triangles are grouped by their flat color, and each color becomes one
 * untextured part, in the order that color first appears. Each textured batch whose texture has
 * both a prepared image and a captured material becomes one white part. That part carries the
 * image and a Surface holding the rebased source vertices. Texture coordinates are remapped from
 * the material's captured rectangle into 0..1, and the V coordinate is flipped. Batches with no
 * image or material, or with an unlisted kind, are counted as skipped instead of raising an error.
 */
package com.melroro.pz3d;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zombie.core.textures.Texture;

final class PreparedSurfaceResource {

    private PreparedSurfaceResource() {}

    /**
     * data is null when no part was produced. skippedSurfaces counts only the textured batches
     * dropped for a missing image or material or an unsupported kind.
     */
    record Result(ModelAsset.Data data, int skippedSurfaces) {
    }

    static Result bake(ModelAsset.Mesh draft,
                       Map<Texture, Ground.Material> materials,
                       Map<Texture, ModelAsset.Raster> textures, float originX,
                       float originY, float originZ) {
        var parts = new ArrayList<ModelAsset.Part>();
        int skipped = 0;
        // Keys are boxed RGB lists, so equal colors compare equal. The linked map keeps one batch
        // per color in first-seen order, which fixes the order of the solid parts.
        var batches = new LinkedHashMap<java.util.List<Float>, List<float[]>>();
        // Solid vertices carry 9 floats (position, normal, color); output vertices carry 8 (position, normal, uv).
        var solid = draft.opaque();
        // Each solid triangle is 3 corners of 9 floats, so 27 floats in all.
        if (solid.length % 27 != 0) {
            throw new IllegalArgumentException("Incomplete solid triangles");
        }
        for (int cursor = 0; cursor < solid.length; cursor += 27) {
            // The first corner's color defines the batch, and the loop below requires every corner
            // to match it exactly.
            var baseColor = java.util.List.of(solid[cursor + 6], solid[cursor + 7], solid[cursor + 8]);
            // An output triangle is 3 corners of 8 floats. Slots 6 and 7 (uv) stay zero for solid
            // parts.
            var triangle = new float[24];
            for (int corner = 0; corner < 3; corner++) {
                int source = cursor + corner * 9;
                int target = corner * 8;
                triangle[target] = solid[source] - originX;
                triangle[target + 1] = solid[source + 1] - originY;
                triangle[target + 2] = solid[source + 2] - originZ;
                // Slots 3-5 (the normal) are copied unchanged. Only the position is rebased.
                System.arraycopy(solid, source + 3, triangle, target + 3, 3);
                if (solid[source + 6] != baseColor.get(0) || solid[source + 7] != baseColor.get(1)
                        || solid[source + 8] != baseColor.get(2)) {
                    throw new IllegalArgumentException("Varying solid colors require an authored material");
                }
            }
            // For example, two red triangles and one blue triangle yield a red batch of 48 floats
            // and a blue batch of 24.
            batches.computeIfAbsent(baseColor, ignored -> new ArrayList<>()).add(triangle);
        }
        for (var batch : batches.entrySet()) {
            var opaque = new float[batch.getValue().size() * 24];
            int offset = 0;
            for (var triangle : batch.getValue()) {
                System.arraycopy(triangle, 0, opaque, offset, 24);
                offset += 24;
            }
            var baseColor = batch.getKey();
            // The batch color becomes the material color with alpha 1, so the geometry itself
            // carries no color.
            parts.add(new ModelAsset.Part(
                    opaque,
                    new ModelAsset.Material(baseColor.get(0), baseColor.get(1), baseColor.get(2), 1f, null),
                    null));
        }
        for (var surfaceBatch : draft.textured()) {
            var image = textures.get(surfaceBatch.texture());
            var material = materials.get(surfaceBatch.texture());
            // A texture missing from either map is counted as skipped rather than treated as an
            // error.
            if (image == null || material == null) {
                skipped++;
                continue;
            }
            // Only kinds 0-4 and 8 are accepted. Any other kind is counted as skipped.
            if (surfaceBatch.kind() != 0
                    && surfaceBatch.kind() != 1
                    && surfaceBatch.kind() != 2
                    && surfaceBatch.kind() != 3
                    && surfaceBatch.kind() != 4
                    && surfaceBatch.kind() != 8) {
                skipped++;
                continue;
            }
            // Width and height of the tile's rectangle inside the source texture, used to
            // normalize coordinates.
            float width = material.getXEnd() - material.getXStart();
            float height = material.getYEnd() - material.getYStart();
            // The negated comparisons also reject NaN. A size mismatch between the image and the
            // material throws instead of skipping.
            if (!(width > 0f) || !(height > 0f) || image.width() != material.getWidth()
                    || image.height() != material.getHeight()) {
                throw new IllegalArgumentException("Prepared image does not match the captured tile");
            }
            // The clone is rebased and normalized in place, and later stored in the Surface, so
            // the draft's array stays untouched.
            var triangles = surfaceBatch.vertices().clone();
            // An empty batch produces no part and is not counted as skipped.
            if (triangles.length == 0) {
                continue;
            }
            // Each textured triangle is 3 corners of 10 floats.
            if (triangles.length % 30 != 0) {
                throw new IllegalArgumentException("Incomplete surface triangles");
            }
            // Each 10-float input vertex becomes an 8-float output vertex. For example, 60 input
            // floats give 6 vertices and 48 output floats.
            var geometry = new float[triangles.length / 10 * 8];
            var explicitNormal = new boolean[triangles.length / 10];
            for (int vertex = 0; vertex < triangles.length; vertex += 10) {
                triangles[vertex] -= originX;
                triangles[vertex + 1] -= originY;
                triangles[vertex + 2] -= originZ;
                // For example, with XStart 0.25 and width 0.5, a u of 0.5 maps to (0.5 - 0.25) /
                // 0.5 = 0.5.
                triangles[vertex + 3] = (triangles[vertex + 3] - material.getXStart()) / width;
                triangles[vertex + 4] = (triangles[vertex + 4] - material.getYStart()) / height;
                // A negative value at offset 8 marks slots 5-7 as an explicit normal rather than texture coordinates.
                explicitNormal[vertex / 10] = triangles[vertex + 8] < 0f;
                // Without an explicit normal, slots 5-8 hold two more coordinate pairs, normalized
                // against the same rectangle.
                if (!explicitNormal[vertex / 10]) {
                    triangles[vertex + 5] = (triangles[vertex + 5] - material.getXStart()) / width;
                    triangles[vertex + 6] = (triangles[vertex + 6] - material.getYStart()) / height;
                    triangles[vertex + 7] = (triangles[vertex + 7] - material.getXStart()) / width;
                    triangles[vertex + 8] = (triangles[vertex + 8] - material.getYStart()) / height;
                }
                int targetVertex = vertex / 10 * 8;
                System.arraycopy(triangles, vertex, geometry, targetVertex, 3);
                geometry[targetVertex + 6] = triangles[vertex + 3];
                // V is flipped to 1 - v. Slots 3-5 are filled with normals in the next loop.
                geometry[targetVertex + 7] = 1f - triangles[vertex + 4];
            }
            // The face normal is the cross product of the edges from corner 0 to corner 1 and from
            // corner 0 to corner 2. Rebasing does not change these differences.
            for (int cursorCorner = 0; cursorCorner < triangles.length; cursorCorner += 30) {
                float deltaAx = triangles[cursorCorner + 10] - triangles[cursorCorner];
                float deltaAy = triangles[cursorCorner + 11] - triangles[cursorCorner + 1];
                float deltaAz = triangles[cursorCorner + 12] - triangles[cursorCorner + 2];
                float deltaBx = triangles[cursorCorner + 20] - triangles[cursorCorner];
                float deltaBy = triangles[cursorCorner + 21] - triangles[cursorCorner + 1];
                float deltaBz = triangles[cursorCorner + 22] - triangles[cursorCorner + 2];
                float normalX = deltaAy * deltaBz - deltaAz * deltaBy;
                float normalY = deltaAz * deltaBx - deltaAx * deltaBz;
                float normalZ = deltaAx * deltaBy - deltaAy * deltaBx;
                float normalLength = (float) Math.sqrt(
                        normalX * normalX + normalY * normalY + normalZ * normalZ);
                // A zero-area triangle, or one with NaN coordinates, has no usable normal and
                // aborts the whole bake.
                if (!(normalLength > 0f)) {
                    throw new IllegalArgumentException("Degenerate prepared surface");
                }
                for (int corner = 0; corner < 3; corner++) {
                    int sourceCorner = cursorCorner + corner * 10;
                    int targetCorner = sourceCorner / 10 * 8;
                    // A flagged corner keeps its explicit normal as given, not renormalized.
                    // Otherwise all three corners share the unit face normal.
                    geometry[targetCorner + 3] = explicitNormal[sourceCorner / 10]
                            ? triangles[sourceCorner + 5] : normalX / normalLength;
                    geometry[targetCorner + 4] = explicitNormal[sourceCorner / 10]
                            ? triangles[sourceCorner + 6] : normalY / normalLength;
                    geometry[targetCorner + 5] = explicitNormal[sourceCorner / 10]
                            ? triangles[sourceCorner + 7] : normalZ / normalLength;
                }
            }
            // A white opaque material lets the image supply the color. The Surface keeps the
            // rebased 10-float vertices together with the batch's kind and layer.
            parts.add(new ModelAsset.Part(geometry,
                    new ModelAsset.Material(1f, 1f, 1f, 1f, null), image,
                    new ModelAsset.Surface(triangles, surfaceBatch.kind(),
                            surfaceBatch.layer())));
        }
        // Data is null rather than empty when every batch was solid-free and skipped or empty.
        return new Result(parts.isEmpty() ? null : new ModelAsset.Data(parts), skipped);
    }
}
