/*
 * Sets up vertex array attribute layouts for two interleaved float vertex formats. Each method
 * binds the given VAO and VBO, disables attributes 0–7, then enables its own layout. stride is
 * counted in floats and multiplied by 4 to get bytes.
 */
package com.melroro.pz3d;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

final class VertexLayouts {
    static void ground(int vao, int vbo, int stride) {
        GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        for (int i = 0; i < 8; i++) GL20.glDisableVertexAttribArray(i);
        // The sizes 3, 2, 4 and 1 place attributes 0–3 at byte offsets 0, 12, 20 and 36, filling
        // 10 floats. That is why the optional attribute 4 starts at byte 40.
        int[] counts = { 3, 2, 4, 1 }; long offset = 0;
        for (int i = 0; i < counts.length; i++) {
            GL20.glEnableVertexAttribArray(i);
            GL20.glVertexAttribPointer(i, counts[i], GL11.GL_FLOAT, false, stride * 4, offset);
            offset += counts[i] * 4L;
        }
        // Attribute 4 defaults to zero; strides above 10 floats carry it per vertex.
        GL20.glVertexAttrib4f(4, 0, 0, 0, 0);
        if (stride > 10) {
            GL20.glEnableVertexAttribArray(4);
            GL20.glVertexAttribPointer(4, 4, GL11.GL_FLOAT, false, stride * 4, 40L);
        }
    }

    static void scene(int vao, int vbo, int stride) {
        GL30.glBindVertexArray(vao); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
        for (int i = 0; i < 8; i++) GL20.glDisableVertexAttribArray(i);
        // Three vec3 attributes at byte offsets 0, 12 and 24 fill 9 floats, so the optional
        // attribute 3 starts at byte 36.
        for (int i = 0; i < 3; i++) {
            GL20.glEnableVertexAttribArray(i);
            GL20.glVertexAttribPointer(i, 3, GL11.GL_FLOAT, false, stride * 4, i * 12L);
        }
        // Attribute 3 defaults to zero; strides above 9 floats carry it per vertex.
        GL20.glVertexAttrib4f(3, 0, 0, 0, 0);
        if (stride > 9) {
            GL20.glEnableVertexAttribArray(3);
            GL20.glVertexAttribPointer(3, 4, GL11.GL_FLOAT, false, stride * 4, 36L);
        }
    }

    private VertexLayouts() {}
}
