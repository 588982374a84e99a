#version 460 core
// Tree and grove impostors, one camera-facing quad (4-vertex strip) per instance: position = the
// trunk base, normal = (height, angle, variant), colour = tone. The atlas arrays hold 8 view
// directions per row and atlasElevations * 3 rows, row = variant * atlasElevations + elevation,
// layer = row * 8 + direction; extents are the atlas model's half width (x, y) and height (z).
#include "distant_common.glsl"
#include "distant_curve.glsl"
in vec3 position;
in vec3 normal;
in vec3 color;
uniform vec3 extents;
uniform float atlasElevations;
out vec2 atlasUv;
flat out float atlasLayer;
out vec3 worldPosition;
out vec3 treeTone;
out vec3 billboardRight;
out vec3 billboardFront;

void main() {
    vec2 uv = vec2(gl_VertexID & 1, gl_VertexID >> 1);
    float height = normal.x;
    vec2 toEye = cameraOrigin.xy - position.xy;
    float across = length(toEye);
    vec2 front = across > 1e-4 ? toEye / across : vec2(0.0, -1.0);
    vec2 right = vec2(front.y, -front.x);
    float halfWidth = height * max(extents.x, extents.y) / max(extents.z, 1e-4);
    vec3 world = position + vec3(right * (uv.x * 2.0 - 1.0) * halfWidth, uv.y * height);

    float azimuth = atan(toEye.y, toEye.x) - normal.y;
    int direction = int(floor(fract(azimuth / 6.2831853) * 8.0 + 0.5)) % 8;
    int elevations = max(int(atlasElevations), 1);
    float elevation = atan(cameraOrigin.z - (position.z + height * 0.5), across);
    int row = int(normal.z) * elevations + clamp(int(elevation / 1.5707963 * float(elevations)), 0, elevations - 1);
    atlasLayer = float(row * 8 + direction);
    atlasUv = uv;
    worldPosition = world;
    treeTone = color;
    billboardRight = vec3(right, 0.0);
    billboardFront = vec3(front, 0.0);
    gl_Position = viewProjection * vec4(distantCurve(world), 1.0);
}
