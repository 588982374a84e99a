#version 460 core
// Maps the HDR world image to the display. The output is linear; the sRGB target encodes it.
in vec2 uv;
uniform sampler2D radiance;
uniform float exposure;
uniform int filmic;
uniform int straightAlpha;
out vec4 fragColor;

void main() {
    vec4 source = texture(radiance, uv);
    vec3 color = max(source.rgb * exposure, vec3(0.0));
    // Filmic curve (fitted ACES); otherwise values above 1 are clipped.
    if (filmic == 1) color = clamp(color * (2.51 * color + 0.03) / (color * (2.43 * color + 0.59) + 0.14), 0.0, 1.0);
    else color = min(color, vec3(1.0));
    fragColor = vec4(color, straightAlpha == 1 ? source.a : 1.0);
}
