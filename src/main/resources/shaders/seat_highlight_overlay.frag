#version 460 core
// Composites the seat mask: the covered area is tinted, its edge drawn stronger.
in vec2 uv;
uniform sampler2D mask;
uniform float opacity;
uniform int style;
out vec4 fragColor;

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    ivec2 size = textureSize(mask, 0) - 1;
    vec4 center = texelFetch(mask, clamp(pixel, ivec2(0), size), 0);
    float near = 0.0;
    for (int y = -1; y <= 1; y++)
        for (int x = -1; x <= 1; x++)
            near = max(near, texelFetch(mask, clamp(pixel + ivec2(x, y), ivec2(0), size), 0).a);
    vec3 color = vec3(0.35, 0.8, 1.0);
    float alpha;
    if (center.a > 0.0) {
        alpha = opacity * (style == 0 ? 0.5 : mix(0.35, 1.0, center.r));
    } else if (near > 0.0) {
        alpha = opacity;
    } else {
        discard;
    }
    fragColor = vec4(color, alpha);
}
