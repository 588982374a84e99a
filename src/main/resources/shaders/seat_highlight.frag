#version 460 core
// Mask pass: rgb carries a shade chosen by style, alpha marks coverage.
// Style 2 shades by distance from the eye in mask space, 5 by distance in world space,
// the others by height within the mask.
in vec3 local;
in vec3 worldPosition;
uniform int style;
uniform vec2 heightRange;
uniform vec3 eye;
uniform vec3 seatEye;
uniform vec2 distanceRange;
out vec4 fragColor;

void main() {
    float shade;
    if (style == 2) shade = 1.0 - clamp((distance(local, seatEye) - distanceRange.x)
            / max(distanceRange.y - distanceRange.x, 1e-4), 0.0, 1.0);
    else if (style == 5) shade = clamp(1.0 / (1.0 + distance(worldPosition, eye)), 0.0, 1.0);
    else shade = clamp((local.y - heightRange.x) / max(heightRange.y - heightRange.x, 1e-4), 0.0, 1.0);
    fragColor = vec4(vec3(shade), 1.0);
}
