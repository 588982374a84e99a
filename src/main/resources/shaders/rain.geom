#version 460 core
// Widens each drop into a screen-space streak along its fall (wind tilts it): rainTuning is
// (size in pixels, streak length, speed, visibility).
layout(points) in;
layout(triangle_strip, max_vertices = 4) out;
in vec3 dropPosition[];
flat in int dropVariant[];
uniform mat4 viewProjection;
uniform vec4 rainTuning;
uniform vec3 rainWind;
uniform vec2 rainViewport;
uniform vec3 rainEye;
out vec2 streak;
out vec3 worldPosition;
flat out int variant;

void main() {
    vec3 head = dropPosition[0];
    vec3 fall = normalize(vec3(rainWind.xy * 0.08, -1.0)) * max(rainTuning.y, 0.05) * 0.6;
    vec4 a = viewProjection * vec4(head, 1.0), b = viewProjection * vec4(head + fall, 1.0);
    if (a.w <= 0.0 || b.w <= 0.0) return;
    vec2 direction = b.xy / b.w - a.xy / a.w;
    direction = dot(direction, direction) > 0.0 ? normalize(direction * rainViewport) : vec2(0.0, 1.0);
    vec2 side = vec2(-direction.y, direction.x) * max(rainTuning.x, 0.5) / rainViewport;
    vec4 ends[2] = vec4[2](a, b);
    for (int i = 0; i < 2; i++) {
        for (int s = -1; s <= 1; s += 2) {
            streak = vec2(float(s), float(i));
            worldPosition = head + fall * float(i);
            variant = dropVariant[0];
            gl_Position = ends[i] + vec4(side * float(s) * ends[i].w, 0.0, 0.0);
            EmitVertex();
        }
    }
    EndPrimitive();
}
