#version 460 core
// Model shadow casters (static.vert, skin.vert, vehicle_shadow_static.vert). Parts not marked
// opaque are cut out by their texture's alpha; a vehicle shadow mask cuts where its red is low.
in vec3 worldPosition;
in vec2 uv;
layout(binding = 0) uniform sampler2D tex;
uniform int opaque;
uniform int vehicleMask;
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
    vec4 color = texture(tex, uv);
    if (vehicleMask == 1 ? color.r < 0.5 : opaque == 0 && color.a < 0.5) discard;
    writeDepth(worldPosition);
}
