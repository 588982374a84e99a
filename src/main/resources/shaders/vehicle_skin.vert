#version 460 core
// Skinned vehicle part (doors, hood): posed by MatrixPalette, then placed by world.
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec2 texCoord;
layout(location = 3) in vec4 weights;
layout(location = 4) in vec4 indices;
uniform mat4 MatrixPalette[60];
uniform mat4 viewProjection;
uniform mat4 world;
out vec3 worldPosition;
out vec3 worldNormal;
out vec2 uv;

void main() {
    mat4 skin = mat4(0.0);
    for (int i = 0; i < 4; i++) skin += MatrixPalette[clamp(int(indices[i]), 0, 59)] * weights[i];
    if (weights == vec4(0.0)) skin = mat4(1.0);
    vec4 placed = world * skin * vec4(position, 1.0);
    worldPosition = placed.xyz;
    worldNormal = mat3(world) * mat3(skin) * normal;
    uv = texCoord;
    gl_Position = viewProjection * placed;
}
