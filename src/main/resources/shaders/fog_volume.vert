#version 460 core
// One point per fog grid column (airVolumeGrid.x by airVolumeGrid.y); the geometry shader
// turns it into the column's atlas rows.
uniform ivec3 airVolumeGrid;
flat out ivec2 column;

void main() {
    column = ivec2(gl_VertexID % airVolumeGrid.x, gl_VertexID / airVolumeGrid.x);
    gl_PointSize = 1.0;
    gl_Position = vec4(0.0, 0.0, 0.0, 1.0);
}
