#version 460 core
// Additive lamp light at night: street lamps need grid power, others their active state. Pass 2
// lights the surface found in the copied depth (lampDepth, unprojected by lampInverseView).
#include "distant_common.glsl"
in vec3 lampPosition;
in vec2 corner;
flat in vec4 lampLight;
flat in float lampRadius;
flat in float street;
flat in float switchedOn;
uniform int lampPass;
uniform int indexedGridPower;
uniform int indexedNight;
layout(binding = 8) uniform sampler2D lampDepth;
uniform vec4 lampViewport;
uniform mat4 lampInverseView;
out vec4 fragColor;

void main() {
    bool on = street > 0.5 ? indexedGridPower == 1 : switchedOn > 0.5 || indexedGridPower == 1;
    if (indexedNight == 0 || !on) discard;
    float amount;
    if (lampPass == 0) {
        amount = max(1.0 - dot(corner, corner), 0.0) * 2.0;
    } else if (lampPass == 2) {
        vec2 uv = (gl_FragCoord.xy - lampViewport.xy) / lampViewport.zw;
        vec4 surface = lampInverseView * vec4(uv * 2.0 - 1.0, texture(lampDepth, uv).r * 2.0 - 1.0, 1.0);
        amount = max(1.0 - distance(surface.xyz / surface.w, lampPosition) / max(lampRadius, 1e-3), 0.0);
        amount *= amount;
    } else {
        amount = max(1.0 - length(corner), 0.0);
        amount *= amount;
    }
    if (amount <= 0.0) discard;
    fragColor = vec4(lampLight.rgb * max(lampLight.w, 0.0) * amount * nightAmount, 0.0);
}
