#version 460 core
// Positions are world coordinates; origin is the scene origin the view projection is relative to.
layout(location = 0) in vec3 position;
layout(location = 1) in vec2 texCoord;
layout(location = 2) in vec4 bounds;
uniform mat4 viewProjection;
uniform vec3 origin;
out vec2 uv;
out vec4 uvBounds;

void main() {
    uv = texCoord;
    uvBounds = bounds;
    gl_Position = viewProjection * vec4(position - origin, 1.0);
}
