#version 460 core
// Seat mask triangles in model space, placed by world and viewProjection.
layout(location = 0) in vec3 position;
uniform mat4 viewProjection;
uniform mat4 world;
out vec3 local;
out vec3 worldPosition;

void main() {
    local = position;
    vec4 placed = world * vec4(position, 1.0);
    worldPosition = placed.xyz;
    gl_Position = viewProjection * placed;
}
