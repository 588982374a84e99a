#version 460 core
// Slice s spans airVolumeStep world units along the view ray, starting s steps from the eye.
// Colour target: air in-scattered from the eye to the slice's far end (rgb) and the
// transmittance over that distance (a). Aux target: the slice's extinction.
flat in ivec3 cell;
uniform int airEnabled;
uniform float airExtinction;
uniform float airVolumeStep;
uniform int airNativeTint;
uniform vec3 airFogColor;
uniform vec3 airSkyColor;
layout(location = 0) out vec4 scattering;
layout(location = 1) out float extinction;

void main() {
    int slice = int(gl_FragCoord.x) % 8 + cell.z * 8;
    float density = airEnabled == 0 ? 0.0 : airExtinction;
    float transmittance = exp(-density * airVolumeStep * float(slice + 1));
    vec3 color = airNativeTint != 0 ? airFogColor : airSkyColor;
    scattering = vec4(color * (1.0 - transmittance), transmittance);
    extinction = density;
}
