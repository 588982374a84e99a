#version 460 core
// Seat triangles in model space with a per-seat colour.
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 color;
uniform mat4 viewProjection;
uniform mat4 world;
out vec3 seatColor;

void main() {
    seatColor = color;
    gl_Position = viewProjection * world * vec4(position, 1.0);
}
