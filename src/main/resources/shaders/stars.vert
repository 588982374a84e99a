#version 460 core
// One camera-facing quad per star (instanced records: direction and magnitude, colour, proper
// motion per year), turned into the horizontal frame and placed at infinity.
layout(location = 0) in vec4 star;
layout(location = 1) in vec3 starColor;
layout(location = 2) in vec3 motion;
uniform mat4 viewProjection;
uniform mat3 horizontal;
uniform float years;
uniform float transmission;
uniform vec2 viewport;
out vec2 corner;
out vec3 light;

void main() {
    const vec2 corners[6] = vec2[6](vec2(-1, -1), vec2(1, -1), vec2(1, 1), vec2(-1, -1), vec2(1, 1), vec2(-1, 1));
    corner = corners[gl_VertexID % 6];
    vec3 direction = horizontal * normalize(star.xyz + motion * years);
    // Brightness follows the magnitude scale: five magnitudes are a factor of 100.
    float brightness = pow(10.0, -0.4 * star.w) * transmission;
    light = direction.z > 0.0 && dot(star.xyz, star.xyz) > 0.0 ? starColor * brightness * 4.0 : vec3(0.0);
    vec4 clip = viewProjection * vec4(direction, 0.0);
    float size = 1.0 + clamp(2.0 - star.w * 0.4, 0.0, 2.0);
    gl_Position = vec4(clip.xy + corner * size * 2.0 / viewport * clip.w, clip.w * 0.99999, clip.w);
}
