#version 460 core
// Copies the world depth (sampled from nearDepth) into the far target's depth.
uniform sampler2D nearDepth;
out vec4 fragColor;

void main() {
    gl_FragDepth = texelFetch(nearDepth, ivec2(gl_FragCoord.xy), 0).r;
    fragColor = vec4(0.0);
}
