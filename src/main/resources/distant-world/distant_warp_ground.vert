#version 460 core
// The overview ground as a mesh while the world warp bends it: nested rings of cells around the
// camera, position = offset from the camera in tiles, at height 0.
#include "distant_common.glsl"
#include "distant_curve.glsl"
in vec2 position;
out vec3 worldPosition;

void main() {
    vec3 world = vec3(floor(cameraOrigin.xy) + position, 0.0);
    worldPosition = world;
    gl_Position = viewProjection * vec4(distantCurve(world), 1.0);
}
