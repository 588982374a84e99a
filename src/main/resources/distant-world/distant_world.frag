#version 460 core
// Lit surface colour under the air, left out where the near world draws. Lamp-tagged fixtures
// (face 1) and their glow (faces 2 and up, drawn additively) shine at night while the grid has
// power, or as the near world last saw their switches.
// COARSE_SCENERY (instanced landscape buildings) also leaves out the ready high-detail window.
#include "distant_common.glsl"
#include "distant_observed.glsl"
in vec3 worldPosition;
in vec3 worldNormal;
in vec3 surfaceColor;
#ifdef COARSE_SCENERY
uniform vec4 detailWindow;
uniform int detailReady;
#endif
out vec4 fragColor;

void main() {
    if (distantCovered(worldPosition.xy)) discard;
#ifdef COARSE_SCENERY
    if (detailReady != 0 && all(greaterThanEqual(worldPosition.xy, detailWindow.xy))
            && all(lessThan(worldPosition.xy, detailWindow.zw))) discard;
#endif
    vec3 color;
    if (worldNormal.z < -99.0) {
        float tag = -100.0 - worldNormal.z;
        float face = floor(tag / 32.0 + 0.01), level = tag - 32.0 * face;
        int seen = observedLamp(ivec3(floor(worldNormal.x + 0.5), floor(worldNormal.y + 0.5), floor(level + 0.5)));
        float on = seen < 0 ? gridPower : float(seen);
        color = surfaceColor * nightAmount * on;
        // Face 1 is the fixture itself, also lit by the ambient light; faces 2 and up are glow.
        if (face < 1.5) color += surfaceColor * ambientLight;
    } else {
        color = distantLight(surfaceColor, worldNormal);
    }
    fragColor = vec4(distantAir(color, worldPosition), 1.0);
}
