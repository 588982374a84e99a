#version 460 core
// Fullscreen triangle at the far plane; the fragment stage unprojects its view ray.
out vec2 ndc;

void main() {
    vec2 corner = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2) * 2.0 - 1.0;
    ndc = corner;
    gl_Position = vec4(corner, 1.0, 1.0);
}
