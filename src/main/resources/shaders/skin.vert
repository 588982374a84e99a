#version 460 core
// Skinned model mesh in the host's layout (position, normal, texture coordinates, four bone
// weights and indices), posed by MatrixPalette, then placed by attachment and world.
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec2 texCoord;
layout(location = 3) in vec4 weights;
layout(location = 4) in vec4 indices;
uniform mat4 MatrixPalette[60];
uniform mat4 viewProjection;
uniform mat4 world;
uniform mat4 attachment;
uniform float viewModelScale;
out vec3 worldPosition;
out vec3 worldNormal;
out vec2 uv;
uniform float viewModelBones[60];

void main() {
    mat4 skin = mat4(0.0);
    float scale = 0.0;
    for (int i = 0; i < 4; i++) {
        int bone = clamp(int(indices[i]), 0, 59);
        skin += MatrixPalette[bone] * weights[i];
        scale += viewModelBones[bone] * weights[i];
    }
    if (weights == vec4(0.0)) skin = mat4(1.0);
    vec4 local = attachment * skin * vec4(position, 1.0);
    if (viewModelScale > 0.0) local.xyz *= mix(1.0, viewModelScale, scale);
    vec4 placed = world * local;
    worldPosition = placed.xyz;
    worldNormal = mat3(world) * mat3(attachment) * mat3(skin) * normal;
    uv = texCoord;
    gl_Position = viewProjection * placed;
}
