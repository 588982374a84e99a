#version 460 core
// targetMask 1 writes the outline mask instead of the colour.
in vec3 seatColor;
uniform int targetMask;
uniform float opacity;
out vec4 fragColor;

void main() {
    fragColor = targetMask == 1 ? vec4(1.0) : vec4(seatColor, opacity);
}
