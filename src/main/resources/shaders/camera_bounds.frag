#version 460 core
// Only the occlusion query counts these samples; color writes are off.
out vec4 fragColor;

void main() {
    fragColor = vec4(1.0);
}
