#version 460 core
// First parallel fog pass, one invocation per column: each slice's extinction and thickness
// into image 2 (r = extinction, g = airVolumeStep). Images 2 to 4 hold slice s of column (x, y)
// at texel (x * 8 + s % 8, y + airVolumeGrid.y * (s / 8)).
layout(local_size_x = 8, local_size_y = 4, local_size_z = 1) in;
layout(binding = 2, rgba32f) writeonly uniform image2D density;
uniform ivec3 airVolumeGrid;
uniform int airEnabled;
uniform float airExtinction;
uniform float airVolumeStep;

void main() {
    ivec2 column = ivec2(gl_GlobalInvocationID.xy);
    if (column.x >= airVolumeGrid.x || column.y >= airVolumeGrid.y) return;
    float extinction = airEnabled == 0 ? 0.0 : airExtinction;
    for (int slice = 0; slice < airVolumeGrid.z; slice++)
        imageStore(density, ivec2(column.x * 8 + slice % 8, column.y + airVolumeGrid.y * (slice / 8)),
                vec4(extinction, airVolumeStep, 0.0, 0.0));
}
