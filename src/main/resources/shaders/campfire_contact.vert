#version 460 core
// One quad (six vertices from gl_VertexID) over footprint.xy +- footprint.w at height footprint.z,
// in scene coordinates.
uniform mat4 viewProjection;
uniform vec4 footprint;
uniform vec4 warpShape;
uniform vec4 warpFrame;
out vec2 maskUv;
out vec3 contactPosition;

vec3 worldWarp(vec3 position) {
    if (warpShape.x == 0.0 && warpShape.y == 0.0) return position;
    vec2 world = position.xy + warpFrame.zw;
    float t = clamp((distance(world, warpFrame.xy) - warpShape.w) / (3.14159265 / warpShape.z), 0.0, 1.0);
    t = t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    float ax = (world.x * 0.8 + world.y * 0.6) * warpShape.z;
    float ay = (-world.x * 0.6 + world.y * 0.8) * warpShape.z;
    return position + t * vec3(
            warpShape.x * (0.65 * sin(ax + 0.7) + 0.35 * sin(ay + 2.1)),
            warpShape.x * (0.65 * sin(ay + 1.3) + 0.35 * sin(ax + 3.4)),
            warpShape.y * (0.60 * sin(ax + 0.7) + 0.40 * sin(ay + 1.3)));
}

void main() {
    const vec2 corners[6] = vec2[6](vec2(0.0, 0.0), vec2(1.0, 0.0), vec2(1.0, 1.0),
                                    vec2(0.0, 0.0), vec2(1.0, 1.0), vec2(0.0, 1.0));
    vec2 corner = corners[gl_VertexID];
    maskUv = corner;
    contactPosition = vec3(footprint.xy + (corner * 2.0 - 1.0) * footprint.w, footprint.z);
    gl_Position = viewProjection * vec4(worldWarp(contactPosition), 1.0);
}
