#version 460 core
// One full-screen triangle from gl_VertexID; the fragment stage casts its rays.
out vec2 screenPosition;

void main() {
    vec2 corner = vec2(float((gl_VertexID << 1) & 2), float(gl_VertexID & 2));
    screenPosition = corner * 2.0 - 1.0;
    gl_Position = vec4(screenPosition, 1.0, 1.0);
}
