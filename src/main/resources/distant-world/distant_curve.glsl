// The bend distant geometry takes under the world warp (world coordinates: local origin 0).
#include world_warp

vec3 distantCurve(vec3 position) {
    return worldWarp(position);
}
