#version 460 core
// Vehicle part whose host layout carries a tangent before the texture coordinates.
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 3) in vec2 texCoord;
uniform mat4 viewProjection;
uniform mat4 world;
out vec3 worldPosition;
out vec3 worldNormal;
out vec2 uv;

void main() {
    vec4 placed = world * vec4(position, 1.0);
    worldPosition = placed.xyz;
    worldNormal = mat3(world) * normal;
    uv = texCoord;
    gl_Position = viewProjection * placed;
}
