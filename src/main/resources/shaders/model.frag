#version 460 core
// Textured, tinted and lit model parts. bodyFade dithers the player's body away; targetMask
// writes the outline mask.
in vec3 worldPosition;
in vec3 worldNormal;
in vec2 uv;
layout(binding = 0) uniform sampler2D tex;
uniform int textured;
uniform vec3 tint;
uniform float bodyFade;
uniform int targetMask;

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

layout(location = 0) out vec4 fragColor;
layout(location = 1) out vec4 fogPosition;

void finish(vec4 color, vec3 position) {
    fragColor = color;
    fogPosition = fogDeferred == 1 ? vec4(position, 1.0) : vec4(0.0);
}

void main() {
    if (streamHidden(worldPosition)) discard;
    if (bodyFade > 0.0 && fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453) < bodyFade) discard;
    vec4 color = textured == 1 ? texture(tex, uv) : vec4(1.0);
    if (color.a < 0.5) discard;
    if (targetMask == 1) { finish(vec4(1.0), worldPosition); return; }
    vec3 shade = tint == vec3(0.0) ? vec3(1.0) : tint;
    finish(vec4(color.rgb * shade * lighting(worldPosition, worldNormal), 1.0), worldPosition);
}
