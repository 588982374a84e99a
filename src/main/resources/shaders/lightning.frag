#version 460 core
// Additive bolt glow that fades with age; power scales the flash.
in float brightness;
in float across;
uniform float age;
uniform float power;
out vec4 fragColor;

void main() {
    float core = 1.0 - abs(across);
    float fade = exp(-age * 6.0);
    vec3 color = vec3(0.75, 0.82, 1.0) * (0.4 + brightness) * core * power * fade * 40.0;
    fragColor = vec4(color, 0.0);
}
