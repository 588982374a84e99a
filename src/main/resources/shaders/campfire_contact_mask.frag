#version 460 core
// Coverage, full at the floor and gone half a unit above it; MAX blending keeps the highest.
in float height;
out vec4 coverage;

void main() {
    coverage = vec4(1.0 - clamp(height / 0.5, 0.0, 1.0));
}
