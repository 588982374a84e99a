#version 460 core
// Camera-facing card for far trees: six vertices per instance, no vertex buffer. The atlas view
// nearest the viewing direction (8 azimuths by 4 elevations per face) is chosen per instance.
layout(location = 3) in vec3 instancePosition;
layout(location = 4) in vec2 instanceTurn;
layout(location = 8) in vec2 instanceRange;
uniform mat4 viewProjection;
uniform vec3 meshOrigin;
uniform vec3 eye;
uniform vec3 viewDirection;
uniform int orthographic;
uniform vec3 atlasShape;
out vec3 worldPosition;
out vec2 uv;
flat out float layer;
flat out vec2 range;
flat out vec3 toViewer;

void main() {
    const vec2 corners[6] = vec2[6](vec2(0, 0), vec2(1, 0), vec2(1, 1), vec2(0, 0), vec2(1, 1), vec2(0, 1));
    vec2 corner = corners[gl_VertexID % 6];
    vec3 center = instancePosition - meshOrigin + vec3(0.0, 0.0, atlasShape.y);
    vec3 look = orthographic == 1 ? -normalize(viewDirection) : normalize(eye - center);
    vec3 right = normalize(cross(vec3(0.0, 0.0, 1.0), look) + vec3(1e-5, 0.0, 0.0));
    vec3 up = cross(look, right);
    worldPosition = center + (right * (corner.x * 2.0 - 1.0) + up * (corner.y * 2.0 - 1.0)) * atlasShape.x;
    // The view direction in the tree's own frame picks azimuth (from +y toward +x) and elevation.
    mat2 unturn = mat2(instanceTurn.x, -instanceTurn.y, instanceTurn.y, instanceTurn.x);
    vec2 facing = unturn * look.xy;
    float azimuth = atan(facing.x, facing.y);
    int view = int(mod(round(azimuth / 6.2831853 * 8.0), 8.0));
    int tier = clamp(int(round((degrees(asin(clamp(look.z, -1.0, 1.0))) + 30.0) / 40.0)), 0, 3);
    layer = atlasShape.z + float(tier * 8 + view);
    toViewer = look;
    uv = vec2(1.0 - corner.x, corner.y);
    range = instanceRange;
    gl_Position = viewProjection * vec4(worldPosition, 1.0);
}
