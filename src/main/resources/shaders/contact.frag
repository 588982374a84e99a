#version 460 core
// A soft round shadow: the blob alpha falls to zero at the rim, faded by the air to the eye.
in vec2 blobCorner;
in float blobAlpha;
in vec3 blobPosition;
uniform int airEnabled;
uniform vec3 airEye;
uniform float airExtinction;
out vec4 fragColor;

void main() {
    float rim = 1.0 - smoothstep(0.0, 1.0, length(blobCorner));
    float air = airEnabled == 0 ? 1.0 : exp(-airExtinction * distance(blobPosition, airEye));
    fragColor = vec4(0.0, 0.0, 0.0, blobAlpha * rim * air);
}
