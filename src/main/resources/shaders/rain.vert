#version 460 core
// One point per drop, placed from its index: drops fill a 32 x 32 x 16 box around rainAnchor that
// stays fixed in the world (rainOrigin is the scene origin), drift with rainMotion.xy and fall with
// the phase rainMotion.z.
uniform vec3 rainAnchor;
uniform vec3 rainOrigin;
uniform vec3 rainMotion;
out vec3 dropPosition;
flat out int dropVariant;

vec3 hash(uint n) {
    uvec3 v = uvec3(n * 1664525u + 1013904223u, n * 22695477u + 1u, n * 1103515245u + 12345u);
    v ^= v >> 16u; v *= 0x7feb352du; v ^= v >> 15u; v *= 0x846ca68bu; v ^= v >> 16u;
    return vec3(v & 0xffffffu) / 16777216.0;
}

void main() {
    vec3 seed = hash(uint(gl_VertexID));
    vec2 anchor = rainAnchor.xy + rainOrigin.xy;
    vec2 world = anchor + (fract((seed.xy * 32.0 + rainMotion.xy - anchor) / 32.0) - 0.5) * 32.0;
    float height = rainAnchor.z + 12.0 - mod(seed.z * 16.0 + rainMotion.z * 8.0, 16.0);
    dropPosition = vec3(world - rainOrigin.xy, height);
    dropVariant = gl_VertexID & 3;
    gl_Position = vec4(dropPosition, 1.0);
}
