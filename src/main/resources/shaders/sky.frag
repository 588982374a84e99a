#version 460 core
// Sky colour along the view ray: the atmosphere table (96 azimuths from the sun by 40 view heights
// from -0.05 to 1) when present, else skyColor; then the sun and the moon discs. z is up.
in vec2 ndc;
uniform mat4 inverseViewProjection;
uniform vec3 skyColor;
uniform vec3 sunDirection;
uniform vec3 moonDirection;
uniform vec3 sunTransmission;
uniform vec3 moonToSun;
uniform int atmosphereEnabled;
layout(binding = 0) uniform sampler2D atmosphereLookup;
layout(binding = 1) uniform sampler2D moonAlbedo;
uniform int moonReady;
uniform vec2 angularRadius;
uniform float solarRadius;
uniform float daylight;
out vec4 fragColor;

void main() {
    vec4 near = inverseViewProjection * vec4(ndc, -1.0, 1.0);
    vec4 far = inverseViewProjection * vec4(ndc, 1.0, 1.0);
    vec3 ray = normalize(far.xyz / far.w - near.xyz / near.w);
    vec3 color = skyColor;
    if (atmosphereEnabled == 1) {
        float azimuth = atan(ray.y, ray.x) - atan(sunDirection.y, sunDirection.x);
        vec2 coord = vec2(fract(azimuth / 6.2831853), (clamp(ray.z, -0.05, 1.0) + 0.05) / 1.05 * (39.0 / 40.0) + 0.5 / 40.0);
        color = texture(atmosphereLookup, coord).rgb;
    }
    float sunAngle = acos(clamp(dot(ray, normalize(sunDirection)), -1.0, 1.0));
    if (ray.z > -0.05 && sunAngle < angularRadius.x)
        color += sunTransmission * 50.0 * (1.0 - smoothstep(solarRadius, angularRadius.x, sunAngle));
    vec3 moon = normalize(moonDirection);
    float moonAngle = acos(clamp(dot(ray, moon), -1.0, 1.0));
    if (ray.z > -0.05 && moonAngle < angularRadius.y) {
        // The disc is lit on the side facing the sun.
        vec3 side = normalize(cross(moon, vec3(0.0, 0.0, 1.0)) + vec3(1e-5));
        vec3 up = cross(side, moon);
        vec2 disc = vec2(dot(ray, side), dot(ray, up)) / sin(angularRadius.y);
        vec3 surface = vec3(disc, sqrt(max(1.0 - dot(disc, disc), 0.0)));
        float lit = max(dot(surface.x * side + surface.y * up - surface.z * moon, normalize(moonToSun)), 0.0);
        vec3 albedo = moonReady == 1 ? texture(moonAlbedo, disc * 0.5 + 0.5).rgb : vec3(0.6);
        color += albedo * lit * (1.0 - daylight * 0.8);
    }
    fragColor = vec4(color, 1.0);
}
