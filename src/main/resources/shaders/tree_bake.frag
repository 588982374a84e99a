#version 460 core
// Writes one atlas view: colour (alpha is coverage) and the normal encoded to 0..1.
in vec3 bakeNormal;
in vec2 uv;
layout(binding = 0) uniform sampler2D tex;
uniform vec4 bakeView;
uniform float centerHeight;
layout(location = 0) out vec4 atlasColor;
layout(location = 1) out vec4 atlasNormal;

void main() {
    vec4 color = texture(tex, uv);
    if (color.a < 0.5) discard;
    vec3 n = normalize(bakeNormal);
    // Normals face the bake view, as the card is seen from there.
    if (dot(n, bakeView.xyz) < 0.0) n = -n;
    atlasColor = vec4(color.rgb, 1.0);
    atlasNormal = vec4(n * 0.5 + 0.5, 1.0);
}
