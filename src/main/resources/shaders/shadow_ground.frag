#version 460 core
// Cut-out textured casters.
in vec3 worldPosition;
in vec2 uv;
flat in vec4 bounds;
layout(binding = 0) uniform sampler2D tex;
uniform int textured;
uniform int radialDepth;
uniform vec3 lightOrigin;
uniform float lightRange;

// Radial (point light) maps store the distance to the light over its range; directional maps
// keep the rasterised depth.
void writeDepth(vec3 position) {
#ifdef DIRECTIONAL_SHADOW
    gl_FragDepth = gl_FragCoord.z;
#else
    gl_FragDepth = radialDepth == 1 ? clamp(distance(position, lightOrigin) / max(lightRange, 1e-4), 0.0, 1.0) : gl_FragCoord.z;
#endif
}

void main() {
    if (textured == 1) {
        vec2 low = min(bounds.xy, bounds.zw), high = max(bounds.xy, bounds.zw);
        if (texture(tex, high.x > low.x ? clamp(uv, low, high) : uv).a < 0.5) discard;
    }
    writeDepth(worldPosition);
}
