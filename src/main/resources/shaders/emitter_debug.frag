#version 460 core
// The colour of the guide group being drawn.
uniform vec3 guideColor;
out vec4 fragColor;

void main() {
    fragColor = vec4(guideColor, 1.0);
}
