#version 460 core
// Map colour of the ground point, lit and under the air, left out where the near world draws.
#include "distant_common.glsl"
in vec3 worldPosition;
uniform sampler2D overview;
out vec4 fragColor;

void main() {
    if (distantCovered(worldPosition.xy)) discard;
    vec3 color = texture(overview, distantMapUv(worldPosition.xy, vec2(textureSize(overview, 0)))).rgb;
    fragColor = vec4(distantAir(distantLight(color, vec3(0.0, 0.0, 1.0)), worldPosition), 1.0);
}
