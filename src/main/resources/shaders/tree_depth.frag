#version 460 core
// Depth prepass for trees: only the alpha cut-out and the LOD dither.
in vec2 uv;
flat in vec2 range;
layout(binding = 0) uniform sampler2D tex;

// Fragments outside the instance's LOD range are dithered away, so two levels cross-fade.
bool outsideRange() {
    float noise = fract(sin(dot(gl_FragCoord.xy, vec2(12.9898, 78.233))) * 43758.5453);
    return noise < range.x || noise >= range.y;
}

void main() {
    if (outsideRange() || texture(tex, uv).a < 0.5) discard;
}
