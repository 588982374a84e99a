#version 460 core
// The map overview as ground at height 0: each pixel's ray (inverseViewProjection) meets the
// ground, takes the map colour there, lit and under the air, with that point's depth. Nothing is
// drawn above the horizon, where the near world draws, or while mapOverviewEnabled is 0.
#include "distant_common.glsl"
in vec2 screenPosition;
uniform mat4 inverseViewProjection;
uniform sampler2D overview;
uniform int mapOverviewEnabled;
out vec4 fragColor;

void main() {
    if (mapOverviewEnabled == 0) discard;
    vec4 near = inverseViewProjection * vec4(screenPosition, -1.0, 1.0);
    vec4 far = inverseViewProjection * vec4(screenPosition, 1.0, 1.0);
    vec3 start = near.xyz / near.w, ray = far.xyz / far.w - start;
    if (ray.z >= 0.0) discard;
    float along = -start.z / ray.z;
    if (along > 1.0) discard;
    vec3 ground = start + ray * max(along, 0.0);
    if (distantCovered(ground.xy)) discard;
    vec3 color = texture(overview, distantMapUv(ground.xy, vec2(textureSize(overview, 0)))).rgb;
    vec4 clip = viewProjection * vec4(ground, 1.0);
    gl_FragDepth = clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0);
    fragColor = vec4(distantAir(distantLight(color, vec3(0.0, 0.0, 1.0)), ground), 1.0);
}
