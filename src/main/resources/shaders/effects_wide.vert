#version 460 core
// Wide effect lines as triangles: own endpoint, the segment's other endpoint, colour and a side
// sign; linePixels = (viewport width, viewport height, line width in pixels).
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 other;
layout(location = 2) in vec3 color;
layout(location = 3) in float side;
uniform mat4 viewProjection;
uniform vec3 linePixels;
uniform vec4 warpShape;
uniform vec4 warpFrame;
out vec3 effectColor;
out vec3 effectPosition;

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
    effectColor = color;
    effectPosition = position;
    vec4 own = viewProjection * vec4(worldWarp(position), 1.0);
    vec4 far = viewProjection * vec4(worldWarp(other), 1.0);
    // The offset is perpendicular to the segment on screen, half the width on each side.
    vec2 pixels = linePixels.xy;
    vec2 along = (far.xy / max(far.w, 1e-6) - own.xy / max(own.w, 1e-6)) * pixels;
    vec2 normal = length(along) > 1e-6 ? normalize(vec2(-along.y, along.x)) : vec2(0.0, 1.0);
    own.xy += normal * side * linePixels.z / pixels * own.w;
    gl_Position = own;
}
