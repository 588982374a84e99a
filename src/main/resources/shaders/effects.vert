#version 460 core
// Effect lines and points in scene coordinates: position, an unused normal, colour.
layout(location = 0) in vec3 position;
layout(location = 2) in vec3 color;
uniform mat4 viewProjection;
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
    gl_Position = viewProjection * vec4(worldWarp(position), 1.0);
}
