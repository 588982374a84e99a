#version 460 core
// Indexed lamps on the distant world, one instance per lamp record (attribute names bound by
// DistantWorld.link): position (xyz, radius), normal (linear colour, intensity), color (direction,
// inner cone), lampProfile (outer cone, edge, floor, street), lampControl (control x, y, active
// state). Pass 0 draws the lamp's own glow facing the camera; passes 1 and 2 a pool of light
// on its floor.
#include "distant_common.glsl"
#include "distant_curve.glsl"
in vec4 position;
in vec4 normal;
in vec4 color;
in vec4 lampProfile;
in vec4 lampControl;
uniform int lampPass;
out vec3 lampPosition;
out vec2 corner;
flat out vec4 lampLight;
flat out float lampRadius;
flat out float street;
flat out float switchedOn;

void main() {
    const vec2 corners[4] = vec2[4](vec2(-1, -1), vec2(1, -1), vec2(-1, 1), vec2(1, 1));
    corner = corners[gl_VertexID % 4];
    lampPosition = position.xyz;
    lampLight = normal;
    lampRadius = position.w;
    street = lampProfile.w;
    switchedOn = lampControl.z;
    vec3 world;
    if (lampPass == 0) {
        vec3 look = normalize(cameraOrigin - position.xyz + vec3(0.0, 0.0, 1e-4));
        vec3 right = normalize(cross(vec3(0.0, 0.0, 1.0), look) + vec3(1e-5, 0.0, 0.0));
        world = position.xyz + (right * corner.x + cross(look, right) * corner.y) * 0.4;
    } else {
        world = vec3(position.xy + corner * position.w, lampProfile.z * 2.44949 + 0.05);
    }
    gl_Position = viewProjection * vec4(distantCurve(world), 1.0);
}
