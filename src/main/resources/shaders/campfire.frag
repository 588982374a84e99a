#version 460 core
// Premultiplied flame colour (blend ONE, ONE_MINUS_SRC_ALPHA): yellow at the base to red as each
// quad ages, a round soft edge, faded by the air between the eye and the flame.
in vec2 flameUv;
in float flameAge;
in vec3 flamePosition;
uniform int airEnabled;
uniform vec3 airEye;
uniform float airExtinction;
out vec4 fragColor;

void main() {
    float shape = clamp(1.0 - dot(flameUv, flameUv), 0.0, 1.0);
    float alpha = shape * shape * (1.0 - flameAge) * 0.7;
    if (alpha <= 0.0) discard;
    vec3 color = mix(vec3(1.0, 0.85, 0.35), vec3(0.9, 0.25, 0.05), flameAge) * 2.0;
    float air = airEnabled == 0 ? 1.0 : exp(-airExtinction * distance(flamePosition, airEye));
    fragColor = vec4(color * alpha, alpha) * air;
}
