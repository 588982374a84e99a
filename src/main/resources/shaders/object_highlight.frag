#version 460 core
// Writes the outline mask: 1 wherever the target covers, cut out by its texture's alpha.
in vec2 uv;
in vec4 uvBounds;
uniform sampler2D tex;
uniform int textured;
out vec4 fragColor;

void main() {
    if (textured == 1) {
        vec2 coord = uvBounds.z > uvBounds.x ? clamp(uv, uvBounds.xy, uvBounds.zw) : uv;
        if (texture(tex, coord).a < 0.5) discard;
    }
    fragColor = vec4(1.0);
}
