#version 460 core
// Shadow casters from the world geometry, moved by geometryOffset into light space. The output
// names are read by InitialCubeModels, which renames them for its cube-face geometry stage.
layout(location = 0) in vec3 position;
layout(location = 1) in vec3 normal;
layout(location = 2) in vec3 color;
layout(location = 5) in mat4 instanceTransform;
layout(location = 9) in mat3 instanceNormal;
uniform mat4 viewProjection;
uniform vec3 geometryOffset;
uniform int modelInstances;
out vec3 worldPosition;
out vec3 worldNormal;
out vec3 material;

void main() {
    vec3 placed = modelInstances == 1 ? (instanceTransform * vec4(position, 1.0)).xyz : position;
    worldPosition = placed + geometryOffset;
    worldNormal = modelInstances == 1 ? instanceNormal * normal : normal;
    material = color;
    gl_Position = viewProjection * vec4(worldPosition, 1.0);
}
