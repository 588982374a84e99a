#version 460 core
// Atlas layout (1024 x airAtlasSize.y texels): slice s of column (x, y) is texel
// (x * 8 + s % 8, airAtlasBase + y + airVolumeGrid.y * (s / 8)). Each block of eight slices of a
// column is one row of eight texels, emitted as a quad; at most 32 blocks (256 slices).
layout(points) in;
layout(triangle_strip, max_vertices = 128) out;
uniform ivec3 airVolumeGrid;
uniform ivec2 airAtlasSize;
uniform int airAtlasBase;
flat in ivec2 column[];
flat out ivec3 cell;

void main() {
    int blocks = min((airVolumeGrid.z + 7) / 8, 32);
    vec2 size = vec2(airAtlasSize);
    for (int block = 0; block < blocks; block++) {
        vec2 low = vec2(column[0].x * 8, airAtlasBase + column[0].y + airVolumeGrid.y * block);
        vec2 high = low + vec2(8.0, 1.0);
        for (int corner = 0; corner < 4; corner++) {
            vec2 texel = vec2((corner & 1) == 0 ? low.x : high.x, (corner & 2) == 0 ? low.y : high.y);
            cell = ivec3(column[0], block);
            gl_Position = vec4(texel / size * 2.0 - 1.0, 0.0, 1.0);
            EmitVertex();
        }
        EndPrimitive();
    }
}
