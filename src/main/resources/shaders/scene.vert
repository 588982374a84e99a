#version 460 core
// World geometry: vertex colour in material. Positions are world coordinates when meshOrigin is the
// scene origin, scene-relative when it is zero. With modelInstances set, each instance places the
// mesh with its transform (locations 5-8) and normal matrix (9-11).
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec3 color;
layout(location = 5) in mat4 instanceTransform;
layout(location = 9) in mat3 instanceNormal;
uniform mat4 viewProjection;
uniform vec3 meshOrigin;
uniform int modelInstances;
out vec3 worldPosition;
out vec3 worldNormal;
out vec3 material;

void main() {
    vec3 placed = modelInstances == 1 ? (instanceTransform * vec4(position, 1.0)).xyz : position;
    worldNormal = modelInstances == 1 ? instanceNormal * normal : normal;
    worldPosition = placed - meshOrigin;
    material = color;
    gl_Position = viewProjection * vec4(worldPosition, 1.0);
}
