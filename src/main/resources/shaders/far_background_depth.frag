#version 460 core
// Rewrites the depth the far world left (sampled from farDepth) as background: pixels it drew get
// the deepest depth short of the clear value, so any nearer surface draws over them while they
// still count as covered; empty pixels keep the clear depth.
uniform sampler2D farDepth;
out vec4 fragColor;

void main() {
    float depth = texelFetch(farDepth, ivec2(gl_FragCoord.xy), 0).r;
    gl_FragDepth = depth < 1.0 ? 1.0 - 1.0 / 16777215.0 : 1.0;
    fragColor = vec4(0.0);
}
