#version 460 core
// Top-down footprint of a fire's model: world places the model, and the 128x128 mask spans
// footprintOrigin.xy +- 1 (the footprint half size the contact pass draws with).
layout(location = 0) in vec3 position;
uniform mat4 world;
uniform vec3 footprintOrigin;
out float height;

void main() {
    vec3 placed = (world * vec4(position, 1.0)).xyz;
    height = placed.z - footprintOrigin.z;
    gl_Position = vec4(placed.xy - footprintOrigin.xy, 0.0, 1.0);
}
