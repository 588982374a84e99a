/*
 * Keeps one lazily created uniform buffer that backs the "StreamAges" uniform block at binding
 * point 7. bind connects a program's block to that point, and update replaces the buffer's
 * contents. Both methods put back whatever was bound to GL_UNIFORM_BUFFER before.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL31.*;

import java.util.HashMap;
import java.util.Map;

final class MacStreamAges {
    private static int buffer;
    private static long generation = -1L;
    /**
     * Block index per program. GL_INVALID_INDEX is cached too, so programs without the block are
     * not queried again. The whole cache is cleared when ShaderPrograms.generation() changes.
     */
    private static final Map<Integer, Integer> blockIndexCache = new HashMap<>();

    static void bind(int program) {
        long current = ShaderPrograms.generation();
        if (generation != current) {
            blockIndexCache.clear();
            generation = current;
        }
        int blockIndex = blockIndexCache.computeIfAbsent(program,
                linked -> glGetUniformBlockIndex(linked, "StreamAges"));
        if (blockIndex == GL_INVALID_INDEX) return;
        int previousBuffer = glGetInteger(GL_UNIFORM_BUFFER_BINDING);
        if (buffer == 0) {
            buffer = glGenBuffers();
            glBindBuffer(GL_UNIFORM_BUFFER, buffer);
            // The first allocation is 1024 zero floats (4096 bytes), which stays in place until
            // update supplies data.
            glBufferData(GL_UNIFORM_BUFFER, new float[1024], GL_DYNAMIC_DRAW);
        }
        glUniformBlockBinding(program, blockIndex, 7);
        glBindBufferBase(GL_UNIFORM_BUFFER, 7, buffer);
        glBindBuffer(GL_UNIFORM_BUFFER, previousBuffer);
    }

    /**
     * glBufferData reallocates the buffer to ages.length floats. Binding point 7 refers to the
     * buffer by name, so programs already bound keep seeing the new data without another bind.
     */
    static void update(float[] ages) {
        int previousBuffer = glGetInteger(GL_UNIFORM_BUFFER_BINDING);
        if (buffer == 0) buffer = glGenBuffers();
        glBindBuffer(GL_UNIFORM_BUFFER, buffer);
        glBufferData(GL_UNIFORM_BUFFER, ages, GL_DYNAMIC_DRAW);
        glBindBuffer(GL_UNIFORM_BUFFER, previousBuffer);
    }

    private MacStreamAges() {
    }
}
