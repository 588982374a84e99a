#version 460 core
// Static model mesh in the host's layout (position, normal, texture coordinates), placed by
// attachment, then world. View-model parts are scaled by viewModelScale, weighted by
// viewModelWeight.
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec2 texCoord;
uniform mat4 viewProjection;
uniform mat4 world;
uniform mat4 attachment;
uniform float viewModelScale;
out vec3 worldPosition;
out vec3 worldNormal;
out vec2 uv;
uniform float viewModelWeight;

void main() {
    vec4 local = attachment * vec4(position, 1.0);
    if (viewModelScale > 0.0) local.xyz *= mix(1.0, viewModelScale, viewModelWeight);
    vec4 placed = world * local;
    worldPosition = placed.xyz;
    worldNormal = mat3(world) * mat3(attachment) * normal;
    uv = texCoord;
    gl_Position = viewProjection * placed;
}
