#version 460 core
// Building shell runs, one quad (4-vertex strip) per instance: position = run start, normal =
// (direction, tile, length in tiles), colour. Direction -1/+1 is a wall along x facing -y/+y,
// -2/+2 a wall along y facing -x/+x, one storey (2.44949) tall; 3 is a roof strip along x, one
// tile deep.
#include "distant_common.glsl"
#include "distant_curve.glsl"
in vec3 position;
in vec3 normal;
in vec3 color;
out vec3 worldPosition;
out vec3 worldNormal;
out vec3 surfaceColor;

void main() {
    vec2 uv = vec2(gl_VertexID & 1, gl_VertexID >> 1);
    float direction = normal.x, run = normal.z;
    vec3 world, facing;
    if (direction > 2.5) {
        world = position + vec3(uv.x * run, uv.y, 0.0);
        facing = vec3(0.0, 0.0, 1.0);
    } else if (abs(direction) > 1.5) {
        world = position + vec3(0.0, uv.x * run, uv.y * 2.44949);
        facing = vec3(sign(direction), 0.0, 0.0);
    } else {
        world = position + vec3(uv.x * run, 0.0, uv.y * 2.44949);
        facing = vec3(0.0, sign(direction), 0.0);
    }
    worldPosition = world;
    worldNormal = facing;
    surfaceColor = color;
    gl_Position = viewProjection * vec4(distantCurve(world), 1.0);
}
