// Air over distant surfaces, shared with the near world through fog.glsl.
#include fog

vec3 distantAir(vec3 color, vec3 position) {
    return applyAir(color, position);
}
