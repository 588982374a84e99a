#version 460 core
// A screen rectangle (NDC min x, min y, max x, max y) at the nearest depth of a bounding box,
// drawn as two triangles from gl_VertexID.
uniform vec4 rectangle;
uniform float nearestDepth;

void main() {
    const ivec2 corners[6] = ivec2[6](ivec2(0, 0), ivec2(1, 0), ivec2(1, 1),
                                      ivec2(0, 0), ivec2(1, 1), ivec2(0, 1));
    ivec2 corner = corners[gl_VertexID];
    gl_Position = vec4(corner.x == 0 ? rectangle.x : rectangle.z,
                       corner.y == 0 ? rectangle.y : rectangle.w, nearestDepth, 1.0);
}
