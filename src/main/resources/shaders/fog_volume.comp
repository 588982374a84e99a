#version 460 core
// Compute form of fog_volume.vert/geom/frag: one invocation per fog grid column writes every
// slice. Image 0 is the atlas (rgba: in-scattered air to the slice's far end, transmittance),
// image 1 the aux atlas (the slice's extinction); slice s of column (x, y) is texel
// (x * 8 + s % 8, airAtlasBase + y + airVolumeGrid.y * (s / 8)).
layout(local_size_x = 8, local_size_y = 4, local_size_z = 1) in;
layout(binding = 0, rgba32f) writeonly uniform image2D airAtlas;
layout(binding = 1, r32f) writeonly uniform image2D airAux;
uniform ivec3 airVolumeGrid;
uniform int airAtlasBase;
uniform int airEnabled;
uniform float airExtinction;
uniform float airVolumeStep;
uniform int airNativeTint;
uniform vec3 airFogColor;
uniform vec3 airSkyColor;

void main() {
    ivec2 column = ivec2(gl_GlobalInvocationID.xy);
    if (column.x >= airVolumeGrid.x || column.y >= airVolumeGrid.y) return;
    float density = airEnabled == 0 ? 0.0 : airExtinction;
    vec3 color = airNativeTint != 0 ? airFogColor : airSkyColor;
    for (int slice = 0; slice < airVolumeGrid.z; slice++) {
        ivec2 texel = ivec2(column.x * 8 + slice % 8, airAtlasBase + column.y + airVolumeGrid.y * (slice / 8));
        float transmittance = exp(-density * airVolumeStep * float(slice + 1));
        imageStore(airAtlas, texel, vec4(color * (1.0 - transmittance), transmittance));
        imageStore(airAux, texel, vec4(density));
    }
}
