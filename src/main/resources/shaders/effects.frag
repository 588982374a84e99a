#version 460 core
// Vertex colour; effectsMedium 1 puts the air between the eye and the effect over it.
in vec3 effectColor;
in vec3 effectPosition;
uniform int effectsMedium;
uniform int airEnabled;
uniform vec3 airEye;
uniform float airExtinction;
uniform int airNativeTint;
uniform vec3 airFogColor;
uniform vec3 airSkyColor;
out vec4 fragColor;

void main() {
    vec3 color = effectColor;
    if (effectsMedium == 1 && airEnabled != 0) {
        float air = exp(-airExtinction * distance(effectPosition, airEye));
        color = mix(airNativeTint != 0 ? airFogColor : airSkyColor, color, air);
    }
    fragColor = vec4(color, 1.0);
}
