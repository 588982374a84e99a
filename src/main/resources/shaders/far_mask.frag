#version 460 core
// The mask pass only writes stencil where the far-plane triangle lies behind world depth.
out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
