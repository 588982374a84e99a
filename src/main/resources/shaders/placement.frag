#version 460 core
// Ghost preview: vertex colour or picture texture, tinted; targetMask 1 writes the outline mask.
in vec2 uv;
in vec4 vertexExtra;
in float planeDistance;
uniform sampler2D tex;
uniform int textured;
uniform int targetMask;
uniform vec4 tint;
out vec4 fragColor;

void main() {
    if (planeDistance < 0.0) discard;
    vec4 color = vec4(vertexExtra.rgb, 1.0);
    if (textured == 1) {
        vec2 coord = vertexExtra.z > vertexExtra.x ? clamp(uv, vertexExtra.xy, vertexExtra.zw) : uv;
        color = texture(tex, coord);
        if (color.a < 0.1) discard;
    }
    fragColor = targetMask == 1 ? vec4(1.0) : color * tint;
}
