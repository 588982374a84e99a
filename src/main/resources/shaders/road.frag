#version 460 core
// Road tiles: the profile repeats its rows of codes along the strip (period rows of width codes),
// patches hold 32 x 32 codes. Code 0 is no road. A code's word in roadMaterials is its source layer
// in roadSources. Tiles the road no longer owns are left to the ground.
in vec3 worldPosition;
in vec2 cell;
flat in ivec2 code;
layout(binding = 11) uniform usamplerBuffer roadProfileInfo;
layout(binding = 12) uniform usamplerBuffer roadProfileCodes;
layout(binding = 13) uniform usamplerBuffer roadMaterials;
layout(binding = 7) uniform usamplerBuffer roadExceptionCodes;
layout(binding = 0) uniform sampler2DArray roadSources;
uniform int depthOnly;
uniform vec3 meshOrigin;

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
    ivec2 step = ivec2(floor(cell));
    uint surface;
    if (code.x >= 0) {
        int offset = int(texelFetch(roadProfileInfo, code.x * 3).r);
        int period = max(int(texelFetch(roadProfileInfo, code.x * 3 + 1).r), 1);
        int width = int(texelFetch(roadProfileInfo, code.x * 3 + 2).r);
        int row = (code.y / 256 + step.x) % period;
        surface = texelFetch(roadProfileCodes, offset + row * width + (code.y % 256) + step.y).r;
    } else {
        ivec2 block = ivec2(code.y / 256, code.y % 256) + step;
        surface = texelFetch(roadExceptionCodes, (-code.x - 1) * 1024 + block.y * 32 + block.x).r;
    }
    if (surface == 0u) discard;
    ivec2 tile = ivec2(floor(worldPosition.xy + meshOrigin.xy));
    if (roadCoverageEnabled == 1 && !roadOwned(tile)) discard;
    if (depthOnly == 1) { finish(vec4(0.0), worldPosition); return; }
    float layer = float(texelFetch(roadMaterials, int(surface)).r);
    vec4 color = texture(roadSources, vec3(fract(cell), layer));
    finish(vec4(color.rgb * lighting(worldPosition, vec3(0.0, 0.0, 1.0)), 1.0), worldPosition);
}
