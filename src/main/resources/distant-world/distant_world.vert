#version 460 core
// Distant ground, structures and lamp fixtures: world position, normal and colour per vertex.
// Lamp fixtures carry a tag in place of the normal: (tile x, tile y, -100 - level - 32 * face).
#include "distant_common.glsl"
#include "distant_curve.glsl"
in vec3 position;
in vec3 normal;
in vec3 color;
out vec3 worldPosition;
out vec3 worldNormal;
out vec3 surfaceColor;

void main() {
    worldPosition = position;
    worldNormal = normal;
    surfaceColor = color;
    gl_Position = viewProjection * vec4(distantCurve(position), 1.0);
}
