// Air between the eye and a point: Beer-Lambert transmittance of the uploaded extinction,
// in-scattering toward the native fog tint, or the sky colour without one.
uniform int airEnabled;
uniform vec3 airEye;
uniform float airExtinction;
uniform int airNativeTint;
uniform vec3 airFogColor;
uniform vec3 airSkyColor;

float airTransmittance(vec3 position) {
    return airEnabled == 0 ? 1.0 : exp(-airExtinction * distance(position, airEye));
}

vec3 airColor() {
    return airNativeTint != 0 ? airFogColor : airSkyColor;
}

vec3 applyAir(vec3 color, vec3 position) {
    return mix(airColor(), color, airTransmittance(position));
}
