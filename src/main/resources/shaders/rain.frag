#version 460 core
// Premultiplied streak: the profile comes from rainAtlas (rows 1..128, four variants of 128
// texels), lit by the scene's light and scaled by visibility and rainLightGain.
in vec2 streak;
in vec3 worldPosition;
flat in int variant;
layout(binding = 7) uniform sampler2D rainAtlas;
uniform vec4 rainTuning;
uniform float rainLightGain;
uniform vec3 rainEye;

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


out vec4 fragColor;

void main() {
    float across = float(variant) * 128.0 + (streak.x * 0.5 + 0.5) * 127.0 + 0.5;
    float along = 1.0 + streak.y * 127.0 + 0.5;
    float body = texture(rainAtlas, vec2(across / 512.0, along / 129.0)).r;
    float alpha = clamp(body * 0.35 * rainTuning.w, 0.0, 1.0);
    if (alpha <= 0.0) discard;
    vec3 light = lighting(worldPosition, normalize(rainEye - worldPosition)) * (0.6 + rainLightGain);
    fragColor = vec4(light * alpha, alpha);
}
