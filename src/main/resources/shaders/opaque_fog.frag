#version 460 core
// Deferred fog over opaque surfaces: opaquePositions holds each surface's position (w = 1 where
// one was written). The result is premultiplied and blended over the world image.
in vec2 uv;
uniform sampler2D opaquePositions;
uniform int airEnabled;
uniform vec3 airEye;
uniform float airExtinction;
uniform int airNativeTint;
uniform vec3 airFogColor;
uniform vec3 airSkyColor;
out vec4 fragColor;

void main() {
    vec4 position = texture(opaquePositions, uv);
    if (position.w <= 0.0 || airEnabled == 0) discard;
    float amount = 1.0 - exp(-max(airExtinction, 0.0) * distance(position.xyz, airEye));
    vec3 color = airNativeTint == 1 ? airFogColor : airSkyColor;
    fragColor = vec4(color * amount, amount);
}
