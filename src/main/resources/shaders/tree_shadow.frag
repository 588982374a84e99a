#version 460 core
// Tree shadow casters: the cut-out, and for radial lights the distance to the light as depth.
in vec3 worldPosition;
in vec2 uv;
flat in vec2 range;
layout(binding = 0) uniform sampler2D tex;
uniform int radialDepth;
uniform vec3 lightOrigin;
uniform float lightRange;

// Fragments outside the instance's LOD range are dithered away, so two levels cross-fade.
bool outsideRange() {
    float noise = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453);
    return noise < range.x || noise >= range.y;
}

void main() {
    if (outsideRange() || texture(tex, uv).a < 0.5) discard;
    gl_FragDepth = radialDepth == 1 ? clamp(distance(worldPosition, lightOrigin) / max(lightRange, 1e-4), 0.0, 1.0) : gl_FragCoord.z;
}
