#version 460 core
// Reprojects the cached far image: each pixel's far-plane point in the current view
// (inverseCurrentView) is looked up where the cached view (cachedView) put it. The image is
// premultiplied; pixels outside it are left alone.
in vec2 screenPosition;
uniform mat4 inverseCurrentView;
uniform mat4 cachedView;
uniform sampler2D cachedImage;
out vec4 fragColor;

void main() {
    vec4 point = inverseCurrentView * vec4(screenPosition, 1.0, 1.0);
    vec4 cached = cachedView * vec4(point.xyz / point.w, 1.0);
    if (cached.w <= 0.0) discard;
    vec2 uv = cached.xy / cached.w * 0.5 + 0.5;
    if (any(lessThan(uv, vec2(0.0))) || any(greaterThan(uv, vec2(1.0)))) discard;
    fragColor = texture(cachedImage, uv);
}
