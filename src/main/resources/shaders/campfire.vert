#version 460 core
// One flame: 32 camera-facing quads (six vertices each, from gl_VertexID) rising from fireOrigin,
// a tile centre at floor height in scene coordinates. fireTime drives the rise; fireEye faces them.
uniform mat4 viewProjection;
uniform vec3 fireOrigin;
uniform vec3 fireEye;
uniform float fireTime;
uniform vec4 warpShape;
uniform vec4 warpFrame;
out vec2 flameUv;
out float flameAge;
out vec3 flamePosition;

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
    const vec2 corners[6] = vec2[6](vec2(-1.0, 0.0), vec2(1.0, 0.0), vec2(1.0, 1.0),
                                    vec2(-1.0, 0.0), vec2(1.0, 1.0), vec2(-1.0, 1.0));
    int quad = gl_VertexID / 6;
    vec2 corner = corners[gl_VertexID % 6];
    // Each quad rises and shrinks over its own phase of a 0.8 s cycle.
    float phase = fract(float(quad) / 32.0 + fireTime * 1.25);
    float angle = float(quad) * 2.39996;
    float spread = 0.12 * (1.0 - phase);
    vec3 centre = fireOrigin + vec3(cos(angle) * spread, sin(angle) * spread, 0.04 + phase * 0.55);
    float size = mix(0.16, 0.05, phase);
    vec3 toEye = fireEye - centre;
    vec3 right = normalize(cross(vec3(0.0, 0.0, 1.0), length(toEye.xy) > 1e-4 ? toEye : vec3(1.0, 0.0, 0.0)));
    vec3 position = centre + right * corner.x * size + vec3(0.0, 0.0, (corner.y * 2.0 - 1.0) * size * 1.4);
    flameUv = vec2(corner.x, corner.y * 2.0 - 1.0);
    flameAge = phase;
    flamePosition = position;
    gl_Position = viewProjection * vec4(worldWarp(position), 1.0);
}
