package com.melroro.pz3d;

import java.util.List;

/**
 * Builds the surface draw batches of one draw list. The batch array is reused while the list
 * keeps its length, so callers must not keep it across calls.
 */
final class NativeSurfaceBindings {
    private SurfaceRenderer.Batch[] batches = new SurfaceRenderer.Batch[0];

    /** Ground batch i draws the shared surface buffer entry i; textures[i] is its texture id. */
    SurfaceRenderer.Batch[] ground(WorldMirror.Scene scene, int[] textures, AuthorScene.Render author) {
        List<Ground.Batch> ground = scene.ground();
        List<WorldBuffers.Draw> surfaces = WorldBuffers.shared.surfaces;
        SurfaceRenderer.Batch[] out = resize(ground.size());
        for (int i = 0; i < out.length; i++) {
            Ground.Batch source = ground.get(i);
            fill(out[i], source.texture(), textures[i], source.layer(), source.kind(), source.tint(),
                    surfaces.get(i));
            out[i].selected = AuthorScene.protectedGround(author, i);
        }
        return out;
    }

    /** Region surfaces carry their own draws. */
    SurfaceRenderer.Batch[] regions(List<RegionPreview.SurfaceDraw> surfaces, int[] textures) {
        SurfaceRenderer.Batch[] out = resize(surfaces.size());
        for (int i = 0; i < out.length; i++) {
            RegionPreview.SurfaceDraw source = surfaces.get(i);
            fill(out[i], source.texture(), textures[i], source.layer(), source.kind(), source.tint(),
                    source.draw());
            out[i].selected = false;
        }
        return out;
    }

    void clear() {
        batches = new SurfaceRenderer.Batch[0];
    }

    private SurfaceRenderer.Batch[] resize(int size) {
        if (batches.length != size) {
            batches = new SurfaceRenderer.Batch[size];
            for (int i = 0; i < size; i++) batches[i] = new SurfaceRenderer.Batch();
        }
        return batches;
    }

    private static void fill(SurfaceRenderer.Batch batch, zombie.core.textures.Texture texture, int id,
                             int layer, int kind, Ground.Tint tint, WorldBuffers.Draw draw) {
        batch.layer = layer;
        batch.kind = kind;
        batch.texture = id;
        batch.tint = tint;
        batch.draw = draw;
        MaterialEmission.prepare(batch.emission, texture);
        MaterialSurface.prepare(batch.surface, texture);
    }
}
