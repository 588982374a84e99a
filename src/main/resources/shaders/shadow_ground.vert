#version 460 core
// Textured shadow casters (ground layout), moved by geometryOffset into light space. authored is
// the first component of the optional attribute 4. Output names as in shadow_scene.vert.
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 texCoord;
layout(location = 2) in vec4 atlasBounds;
layout(location = 3) in float kind;
layout(location = 4) in vec4 extra;
layout(location = 5) in mat4 instanceTransform;
uniform mat4 viewProjection;
uniform vec3 geometryOffset;
uniform int modelInstances;
out vec3 worldPosition;
out vec2 uv;
flat out vec4 bounds;
flat out float isOverlay;
flat out int authored;

void main() {
    vec3 placed = modelInstances == 1 ? (instanceTransform * vec4(position, 1.0)).xyz : position;
    worldPosition = placed + geometryOffset;
    uv = texCoord;
    bounds = atlasBounds;
    isOverlay = kind;
    authored = int(extra.x);
    gl_Position = viewProjection * vec4(worldPosition, 1.0);
}
