#version 460 core
// Darkens the floor by the fire's footprint mask, faded by the air to the eye.
in vec2 maskUv;
in vec3 contactPosition;
uniform sampler2D contactMask;
uniform int airEnabled;
uniform vec3 airEye;
uniform float airExtinction;
out vec4 fragColor;

void main() {
    float air = airEnabled == 0 ? 1.0 : exp(-airExtinction * distance(contactPosition, airEye));
    fragColor = vec4(0.0, 0.0, 0.0, texture(contactMask, maskUv).r * 0.6 * air);
}
