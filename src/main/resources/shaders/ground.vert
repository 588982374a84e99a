#version 460 core
// Textured world geometry: uv inside the atlas rectangle bounds (u0, v0, u1, v1), isOverlay the
// surface kind. Placement as in scene.vert.
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 texCoord;
layout(location = 2) in vec4 atlasBounds;
layout(location = 3) in float kind;
layout(location = 5) in mat4 instanceTransform;
layout(location = 9) in mat3 instanceNormal;
uniform mat4 viewProjection;
uniform vec3 meshOrigin;
uniform int modelInstances;
out vec3 worldPosition;
out vec2 uv;
flat out vec4 bounds;
flat out float isOverlay;
out vec3 worldNormal;

void main() {
    vec3 placed = modelInstances == 1 ? (instanceTransform * vec4(position, 1.0)).xyz : position;
    worldNormal = modelInstances == 1 ? instanceNormal * vec3(0.0, 0.0, 1.0) : vec3(0.0, 0.0, 1.0);
    worldPosition = placed - meshOrigin;
    uv = texCoord;
    bounds = atlasBounds;
    isOverlay = kind;
    gl_Position = viewProjection * vec4(worldPosition, 1.0);
}
