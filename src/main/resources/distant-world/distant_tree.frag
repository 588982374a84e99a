#version 460 core
// Impostor colour from the atlas, cut at half alpha, lit with the atlas normal (x right,
// y toward the eye, z up, packed 0..1) and whitened by snow. FAR_TREE_DEPTH only cuts (the
// colour array alone is bound); COARSE_SCENERY groves leave out the ready high-detail window.
#include "distant_common.glsl"
in vec2 atlasUv;
flat in float atlasLayer;
in vec3 worldPosition;
in vec3 treeTone;
in vec3 billboardRight;
in vec3 billboardFront;
uniform sampler2DArray treeColor;
#ifndef FAR_TREE_DEPTH
uniform sampler2DArray treeNormal;
uniform float treeSnow;
#endif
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
    vec4 albedo = texture(treeColor, vec3(atlasUv, atlasLayer));
    if (albedo.a < 0.5) discard;
#ifdef FAR_TREE_DEPTH
    fragColor = vec4(0.0);
#else
    vec3 stored = texture(treeNormal, vec3(atlasUv, atlasLayer)).xyz * 2.0 - 1.0;
    vec3 n = stored.x * billboardRight + stored.y * billboardFront + vec3(0.0, 0.0, stored.z);
    vec3 color = mix(albedo.rgb * treeTone, vec3(0.92, 0.94, 0.96), clamp(treeSnow, 0.0, 1.0) * 0.6);
    fragColor = vec4(distantAir(distantLight(color, n + vec3(0.0, 0.0, 1e-4)), worldPosition), 1.0);
#endif
}
