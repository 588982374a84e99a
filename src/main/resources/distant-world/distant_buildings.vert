#version 460 core
// Coarse landscape buildings, one box of 36 triangle vertices per instance: position = (left,
// top, 0), normal = (width, depth, height), colour.
#include "distant_common.glsl"
#include "distant_curve.glsl"
in vec3 position;
in vec3 normal;
in vec3 color;
out vec3 worldPosition;
out vec3 worldNormal;
out vec3 surfaceColor;

void main() {
    // Faces +z, -x, +x, -y, +y; corners of each face as (u, v) over its two triangles.
    const vec3 faceNormals[6] = vec3[6](vec3(0, 0, 1), vec3(-1, 0, 0), vec3(1, 0, 0),
                                        vec3(0, -1, 0), vec3(0, 1, 0), vec3(0, 0, -1));
    const vec2 corners[6] = vec2[6](vec2(0, 0), vec2(1, 0), vec2(1, 1), vec2(0, 0), vec2(1, 1), vec2(0, 1));
    int face = gl_VertexID / 6;
    vec2 uv = corners[gl_VertexID % 6];
    vec3 n = faceNormals[face];
    vec3 unit;
    if (n.z != 0.0) unit = vec3(uv, n.z > 0.0 ? 1.0 : 0.0);
    else if (n.x != 0.0) unit = vec3(n.x > 0.0 ? 1.0 : 0.0, uv.x, uv.y);
    else unit = vec3(uv.x, n.y > 0.0 ? 1.0 : 0.0, uv.y);
    vec3 world = position + unit * normal;
    worldPosition = world;
    worldNormal = n;
    surfaceColor = color;
    gl_Position = viewProjection * vec4(distantCurve(world), 1.0);
}
