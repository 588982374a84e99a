#version 460 core
// One tree mesh at the origin, seen from the bake view.
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec2 texCoord;
uniform mat4 viewProjection;
uniform vec3 positionScale;
out vec3 bakeNormal;
out vec2 uv;

void main() {
    bakeNormal = normal;
    uv = texCoord;
    gl_Position = viewProjection * vec4(position * positionScale, 1.0);
}
