#version 460 core
// Bolt vertices relative to the bolt; w is the segment width (1 on the main channel).
layout(location = 0) in vec4 vertex;
uniform mat4 viewProjection;
uniform vec3 boltOffset;
out float segmentWidth;

void main() {
    segmentWidth = vertex.w;
    gl_Position = viewProjection * vec4(vertex.xyz + boltOffset, 1.0);
}
