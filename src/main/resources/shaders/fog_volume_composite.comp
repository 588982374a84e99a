#version 460 core
// Last parallel fog pass, one invocation per column: integrates the slices front to back into
// image 4 and the atlas (image 0, rows from airAtlasBase: in-scattered air to the slice's far end,
// transmittance), with each slice's extinction in the aux atlas (image 1).
layout(local_size_x = 8, local_size_y = 4, local_size_z = 1) in;
layout(binding = 0, rgba32f) writeonly uniform image2D airAtlas;
layout(binding = 1, r32f) writeonly uniform image2D airAux;
layout(binding = 2, rgba32f) readonly uniform image2D density;
layout(binding = 3, rgba32f) readonly uniform image2D lighting;
layout(binding = 4, rgba32f) writeonly uniform image2D composite;
uniform ivec3 airVolumeGrid;
uniform int airAtlasBase;

void main() {
    ivec2 column = ivec2(gl_GlobalInvocationID.xy);
    if (column.x >= airVolumeGrid.x || column.y >= airVolumeGrid.y) return;
    vec3 scattered = vec3(0.0);
    float transmittance = 1.0;
    for (int slice = 0; slice < airVolumeGrid.z; slice++) {
        ivec2 texel = ivec2(column.x * 8 + slice % 8, column.y + airVolumeGrid.y * (slice / 8));
        vec4 medium = imageLoad(density, texel);
        vec4 light = imageLoad(lighting, texel);
        float through = exp(-medium.r * medium.g);
        scattered += transmittance * light.rgb * (1.0 - through);
        transmittance *= through;
        vec4 result = vec4(scattered, transmittance);
        imageStore(composite, texel, result);
        imageStore(airAtlas, texel + ivec2(0, airAtlasBase), result);
        imageStore(airAux, texel + ivec2(0, airAtlasBase), vec4(medium.r));
    }
}
