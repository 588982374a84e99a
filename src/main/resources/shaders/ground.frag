#version 460 core
// Textured surfaces with alpha cut-out, lit as upward facing. DEPTH_ONLY keeps only the cut-out.
// PZ3D_PREPASSED_COLOR runs after a depth prepass, so only the visible fragment is shaded.
#ifdef PZ3D_PREPASSED_COLOR
layout(early_fragment_tests) in;
#endif
in vec3 worldPosition;
in vec2 uv;
flat in vec4 bounds;
flat in float isOverlay;
in vec3 worldNormal;
layout(binding = 0) uniform sampler2D tex;
uniform int textured;
uniform vec3 objectTint;
uniform int targetMask;
uniform vec3 roadWorldOrigin;

uniform int lightingEnabled;
uniform vec3 skyDirection;
uniform vec3 directLight;
uniform vec3 secondaryDirection;
uniform vec3 secondaryDirect;
uniform vec3 ambientLight;
uniform vec3 skyColor;
uniform int shadowEnabled;
uniform float directionalShadowWeight;
layout(binding = 1) uniform sampler2D skyShadow;
uniform mat4 shadowProjection;
uniform int lightCount;
layout(binding = 9) uniform samplerBuffer lightRecords;
uniform int fogDeferred;
#ifdef PZ3D_NATIVE_LIGHT
layout(binding = 3) uniform sampler2D nativeColors;
uniform vec3 nativeOrigin;
uniform ivec3 nativeSize;
uniform int nativeSun;
#endif

// 1 where the sun reaches, 0 in the sun shadow map's shade.
float sunShadow(vec3 position) {
    if (shadowEnabled == 0) return 1.0;
    vec4 clip = shadowProjection * vec4(position, 1.0);
    vec3 coord = clip.xyz / clip.w * 0.5 + 0.5;
    if (any(lessThan(coord, vec3(0.0))) || any(greaterThan(coord, vec3(1.0)))) return 1.0;
    return coord.z - 0.0015 > texture(skyShadow, coord.xy).r ? 1.0 - max(directionalShadowWeight, 0.0) : 1.0;
}

// Records are four texels per light: position and radius, colour, cone (direction and cos outer,
// below -1 for radial lights), profile (cos inner, size, intensity, edge).
vec3 lamps(vec3 position, vec3 normal) {
    vec3 sum = vec3(0.0);
    for (int i = 0; i < min(lightCount, 128); i++) {
        vec4 place = texelFetch(lightRecords, i * 4);
        vec4 color = texelFetch(lightRecords, i * 4 + 1);
        vec4 cone = texelFetch(lightRecords, i * 4 + 2);
        vec4 profile = texelFetch(lightRecords, i * 4 + 3);
        vec3 toLight = place.xyz - position;
        float distance = length(toLight);
        if (distance >= place.w || place.w <= 0.0) continue;
        vec3 direction = toLight / max(distance, 1e-4);
        float falloff = 1.0 - distance / place.w;
        falloff *= falloff;
        if (cone.w >= -1.0) falloff *= smoothstep(cone.w, max(profile.x, cone.w + 1e-4), dot(-direction, normalize(cone.xyz)));
        sum += color.rgb * max(profile.z, 0.0) * falloff * (0.25 + 0.75 * max(dot(normal, direction), 0.0));
    }
    return sum;
}

vec3 lighting(vec3 position, vec3 normal) {
    if (lightingEnabled == 0) return vec3(1.0);
    vec3 n = normalize(normal);
#ifdef PZ3D_NATIVE_LIGHT
    // The native light field is 96 x 96 cells by 8 levels stacked vertically in one texture.
    ivec3 cell = ivec3(floor((position - nativeOrigin) / vec3(1.0, 1.0, 2.44949)));
    vec3 field = vec3(0.0);
    if (all(greaterThanEqual(cell, ivec3(0))) && all(lessThan(cell, nativeSize)))
        field = texelFetch(nativeColors, ivec2(cell.x, cell.z * nativeSize.y + cell.y), 0).rgb;
    if (nativeSun == 0) return field;
    return field + directLight * max(dot(n, normalize(skyDirection)), 0.0) * sunShadow(position);
#else
    vec3 light = ambientLight + skyColor * (0.15 + 0.1 * n.z);
    light += directLight * max(dot(n, normalize(skyDirection)), 0.0) * sunShadow(position);
    if (dot(secondaryDirection, secondaryDirection) > 0.0)
        light += secondaryDirect * max(dot(n, normalize(secondaryDirection)), 0.0);
    return light + lamps(position, n);
#endif
}


uniform int streamFadeEnabled;
layout(binding = 7) uniform sampler2D streamAges;
uniform float streamTime;
uniform vec2 streamOrigin;

// Newly streamed cells (8 units, ring of 32 x 32 ages) fade in over 0.28 s by dithering.
bool streamHidden(vec3 position) {
    if (streamFadeEnabled == 0) return false;
    ivec2 cell = ivec2(floor((position.xy + streamOrigin) / 8.0));
    float age = texelFetch(streamAges, ivec2(cell.x & 31, cell.y & 31), 0).r;
    float fade = clamp((streamTime - age) / 0.28, 0.0, 1.0);
    return fade < 1.0 && fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453) >= fade;
}

layout(binding = 15) uniform usamplerBuffer roadCoverageData;
uniform ivec2 roadCoverageOrigin;
uniform ivec2 roadCoverageSize;
uniform int roadCoverageEnabled;

bool roadOwned(ivec2 tile) {
    if (roadCoverageEnabled == 0) return false;
    ivec2 chunk = (tile >> 5) - roadCoverageOrigin;
    if (any(lessThan(chunk, ivec2(0))) || any(greaterThanEqual(chunk, roadCoverageSize))) return false;
    int page = int(texelFetch(roadCoverageData, chunk.y * roadCoverageSize.x + chunk.x).r) - 1;
    if (page < 0) return false;
    uint row = texelFetch(roadCoverageData, roadCoverageSize.x * roadCoverageSize.y + page * 32 + (tile.y & 31)).r;
    return (row & (1u << uint(tile.x & 31))) != 0u;
}

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fogPosition;

void finish(vec4 color, vec3 position) {
    fragColor = color;
    fogPosition = fogDeferred == 1 ? vec4(position, 1.0) : vec4(0.0);
}

void main() {
    if (streamHidden(worldPosition)) discard;
    // Level-0 ground on a tile the road package owns is drawn by road.frag instead.
    vec3 world = worldPosition + roadWorldOrigin;
    if (abs(world.z) < 0.01 && roadOwned(ivec2(floor(world.xy)))) discard;
    vec4 color = vec4(1.0);
    if (textured == 1) {
        vec2 low = min(bounds.xy, bounds.zw), high = max(bounds.xy, bounds.zw);
        color = texture(tex, high.x > low.x ? clamp(uv, low, high) : uv);
        if (color.a < 0.5) discard;
    }
#ifndef DEPTH_ONLY
    if (targetMask == 1) { finish(vec4(1.0), worldPosition); return; }
    vec3 tint = objectTint == vec3(0.0) ? vec3(1.0) : objectTint;
    finish(vec4(color.rgb * tint * lighting(worldPosition, worldNormal), color.a), worldPosition);
#endif
}
