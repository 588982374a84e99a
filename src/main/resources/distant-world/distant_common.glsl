// Shared by every distant-world stage. Positions are world coordinates (tiles, z up).
uniform mat4 viewProjection;
uniform vec3 cameraOrigin;
uniform vec3 ambientLight;
uniform vec3 sunLight;
uniform vec3 sunDirection;
uniform vec3 secondaryLight;
uniform vec3 secondaryDirection;
uniform float nightAmount;
uniform float gridPower;
/** Cells of 8 by 8 tiles the near world covers (R8, 255 = covered), from coverageOrigin. */
uniform sampler2D coverageMask;
uniform ivec2 coverageOrigin;
uniform ivec2 coverageSize;

/** Whether the near world already draws this spot. */
bool distantCovered(vec2 world) {
    ivec2 cell = ivec2(floor(world / 8.0)) - coverageOrigin;
    if (any(lessThan(cell, ivec2(0))) || any(greaterThanEqual(cell, coverageSize))) return false;
    return texelFetch(coverageMask, cell, 0).r > 0.5;
}

/** Ambient plus the sun and the secondary light on a surface colour. */
vec3 distantLight(vec3 color, vec3 normal) {
    vec3 n = normalize(normal);
    return color * (ambientLight + sunLight * max(dot(n, normalize(sunDirection)), 0.0)
            + secondaryLight * max(dot(n, normalize(secondaryDirection + vec3(0.0, 0.0, 1e-6))), 0.0));
}

/** The map images (overview, landcover) hold one texel per 8 by 8 tiles, row 0 at y 0. */
vec2 distantMapUv(vec2 world, vec2 mapSize) {
    return world / (mapSize * 8.0);
}
