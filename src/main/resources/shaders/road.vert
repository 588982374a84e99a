#version 460 core
// One instance per road cell of at most 8 by 8 tiles, on level 0: origin and along vector
// (location 1), across vector, profile (negative: patch -profile - 1) and phase * 256 + width
// offset, or for patches x * 256 + y (location 2). The quad corner (location 0) spans the cell.
layout(location = 0) in vec2 corner;
layout(location = 1) in vec4 originAlong;
layout(location = 2) in vec4 acrossCode;
uniform mat4 viewProjection;
uniform vec3 meshOrigin;
out vec3 worldPosition;
out vec2 cell;
flat out ivec2 code;

void main() {
    vec2 along = originAlong.zw, across = acrossCode.xy;
    vec2 world = originAlong.xy + corner.x * along + corner.y * across;
    cell = corner * vec2(max(abs(along.x), abs(along.y)), max(abs(across.x), abs(across.y)));
    code = ivec2(int(round(acrossCode.z)), int(round(acrossCode.w)));
    worldPosition = vec3(world, 0.0) - meshOrigin;
    gl_Position = viewProjection * vec4(worldPosition, 1.0);
}
