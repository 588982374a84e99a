#version 460 core
// Lit shell colour under the air, left out where the near world draws.
#include "distant_common.glsl"
in vec3 worldPosition;
in vec3 worldNormal;
in vec3 surfaceColor;
out vec4 fragColor;

void main() {
    if (distantCovered(worldPosition.xy)) discard;
    fragColor = vec4(distantAir(distantLight(surfaceColor, worldNormal), worldPosition), 1.0);
}
