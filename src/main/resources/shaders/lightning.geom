#version 460 core
// Widens each line segment into a screen-space quad, a few pixels per unit of width.
layout(lines) in;
layout(triangle_strip, max_vertices = 4) out;
in float segmentWidth[];
uniform vec2 viewport;
out float brightness;
out float across;

void main() {
    vec4 a = gl_in[0].gl_Position, b = gl_in[1].gl_Position;
    if (a.w <= 0.0 || b.w <= 0.0) return;
    vec2 screenA = a.xy / a.w * viewport, screenB = b.xy / b.w * viewport;
    vec2 direction = screenB - screenA;
    direction = dot(direction, direction) > 0.0 ? normalize(direction) : vec2(1.0, 0.0);
    vec2 normal = vec2(-direction.y, direction.x);
    float widths[2] = float[2](segmentWidth[0], segmentWidth[1]);
    vec4 ends[2] = vec4[2](a, b);
    for (int i = 0; i < 2; i++) {
        vec2 offset = normal * (1.0 + 3.0 * widths[i]) / viewport;
        for (int side = -1; side <= 1; side += 2) {
            brightness = widths[i];
            across = float(side);
            gl_Position = ends[i] + vec4(offset * float(side) * ends[i].w, 0.0, 0.0);
            EmitVertex();
        }
    }
    EndPrimitive();
}
