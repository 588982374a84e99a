#version 460 core
// Tree mesh vertices are packed relative to positionScale; each instance places the tree at its
// position (location 3), turned by cos and sin (4), and keeps the LOD range from..to (8).
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec2 texCoord;
layout(location = 3) in vec3 instancePosition;
layout(location = 4) in vec2 instanceTurn;
layout(location = 8) in vec2 instanceRange;
uniform mat4 viewProjection;
uniform vec3 meshOrigin;
uniform vec3 positionScale;
out vec3 worldPosition;
out vec3 worldNormal;
out vec2 uv;
flat out vec2 range;

void main() {
    vec3 local = position * positionScale;
    mat2 turn = mat2(instanceTurn.x, instanceTurn.y, -instanceTurn.y, instanceTurn.x);
    worldPosition = instancePosition + vec3(turn * local.xy, local.z) - meshOrigin;
    worldNormal = vec3(turn * normal.xy, normal.z);
    uv = texCoord;
    range = instanceRange;
    gl_Position = viewProjection * vec4(worldPosition, 1.0);
}
