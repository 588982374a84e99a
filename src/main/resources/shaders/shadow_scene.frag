#version 460 core
in vec3 worldPosition;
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
    writeDepth(worldPosition);
}
