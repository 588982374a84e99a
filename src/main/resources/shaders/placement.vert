#version 460 core
// Preview vertices relative to the preview; origin places it relative to the scene origin.
// Attribute 2 is the vertex colour of opaque batches and the atlas bounds of pictures.
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 texCoord;
layout(location = 2) in vec4 extra;
uniform mat4 viewProjection;
uniform vec3 origin;
uniform vec4 previewPlane;
out vec2 uv;
out vec4 vertexExtra;
out float planeDistance;

void main() {
    uv = texCoord;
    vertexExtra = extra;
    gl_Position = viewProjection * vec4(position + origin, 1.0);
    // previewPlane is given in clip space; (0, 0, 0, 1) keeps everything.
    planeDistance = dot(previewPlane, gl_Position);
}
