#version 460 core
// Second parallel fog pass, one invocation per column and slice (z): the radiance the slice's
// air scatters toward the eye (rgb) beside its extinction (a), into image 3.
layout(local_size_x = 8, local_size_y = 4, local_size_z = 1) in;
layout(binding = 2, rgba32f) readonly uniform image2D density;
layout(binding = 3, rgba32f) writeonly uniform image2D lighting;
uniform ivec3 airVolumeGrid;
uniform int airNativeTint;
uniform vec3 airFogColor;
uniform vec3 airSkyColor;

void main() {
    ivec3 cell = ivec3(gl_GlobalInvocationID);
    if (cell.x >= airVolumeGrid.x || cell.y >= airVolumeGrid.y || cell.z >= airVolumeGrid.z) return;
    ivec2 texel = ivec2(cell.x * 8 + cell.z % 8, cell.y + airVolumeGrid.y * (cell.z / 8));
    vec3 color = airNativeTint != 0 ? airFogColor : airSkyColor;
    imageStore(lighting, texel, vec4(color, imageLoad(density, texel).r));
}
