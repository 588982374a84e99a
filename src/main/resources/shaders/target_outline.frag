#version 460 core
// The mask holds 1 where the target was drawn. Pixels next to it get the outline, pixels on it the fill.
in vec2 uv;
uniform sampler2D mask;
uniform vec3 outlineColor;
uniform float fillAlpha;
uniform float outlineAlpha;
out vec4 fragColor;

void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    ivec2 size = textureSize(mask, 0) - 1;
    float inside = texelFetch(mask, clamp(pixel, ivec2(0), size), 0).r;
    float near = 0.0;
    for (int y = -2; y <= 2; y++)
        for (int x = -2; x <= 2; x++)
            near = max(near, texelFetch(mask, clamp(pixel + ivec2(x, y), ivec2(0), size), 0).r);
    float alpha = inside > 0.0 ? fillAlpha : near > 0.0 ? outlineAlpha : 0.0;
    if (alpha <= 0.0) discard;
    fragColor = vec4(outlineColor, alpha);
}
