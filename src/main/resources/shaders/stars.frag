#version 460 core
// Soft round point; added onto the sky.
in vec2 corner;
in vec3 light;
out vec4 fragColor;

void main() {
    float falloff = max(1.0 - dot(corner, corner), 0.0);
    if (falloff <= 0.0 || light == vec3(0.0)) discard;
    fragColor = vec4(light * falloff * falloff, 0.0);
}
