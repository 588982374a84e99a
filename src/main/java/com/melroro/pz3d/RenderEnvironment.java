package com.melroro.pz3d;

/** The light, weather and tree state captured with one frame. */
record RenderEnvironment(Lighting.State lighting, RainRenderer.Weather rain, Lightning.Frame lightning,
                         WorldAtmosphere.Snapshot atmosphere, TreeEnvironment.State trees) {
}
