/*
 * Saves and restores OpenGL client state around code that changes vertex attribute setup or pixel
 * state. push records the bound vertex array and array buffer; when the vertex bit is set it
 * copies every attribute's setup into a spare vertex array and binds that instead, so later
 * changes land on the copy. pop unwinds the newest scope, rebinds the saved objects and returns
 * the spare array to a per-thread pool for reuse. Calls must pair push with pop on the same
 * thread, newest first, because both the scope stack and the pool are thread-local.
 */
package com.melroro.pz3d;

import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL20.GL_MAX_VERTEX_ATTRIBS;
import static org.lwjgl.opengl.GL20.GL_VERTEX_ATTRIB_ARRAY_ENABLED;
import static org.lwjgl.opengl.GL20.GL_VERTEX_ATTRIB_ARRAY_NORMALIZED;
import static org.lwjgl.opengl.GL20.GL_VERTEX_ATTRIB_ARRAY_POINTER;
import static org.lwjgl.opengl.GL20.GL_VERTEX_ATTRIB_ARRAY_SIZE;
import static org.lwjgl.opengl.GL20.GL_VERTEX_ATTRIB_ARRAY_STRIDE;
import static org.lwjgl.opengl.GL20.GL_VERTEX_ATTRIB_ARRAY_TYPE;
import static org.lwjgl.opengl.GL20.glDisableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glGetVertexAttribPointer;
import static org.lwjgl.opengl.GL20.glGetVertexAttribi;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;
import static org.lwjgl.opengl.GL33.GL_VERTEX_ATTRIB_ARRAY_DIVISOR;
import static org.lwjgl.opengl.GL33.glVertexAttribDivisor;

import java.util.ArrayDeque;

final class NativeClientState {
    /**
     * working is 0 when no vertex copy was made, and pop uses that to decide whether to restore
     * the bindings.
     */
    private record Scope(int vao, int buffer, int working, boolean pixels) {}

    private static final ThreadLocal<ArrayDeque<Scope>> scopes = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<ArrayDeque<Integer>> freeVertexArrays = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Bit 2 selects the vertex copy and bit 1 the pixel state; a mask of 3 does both, and a mask
     * of 0 only records a scope with nothing to restore.
     */
    static void push(int mask) {
        boolean vertices = (mask & 2) != 0;
        boolean pixels = (mask & 1) != 0;
        int vao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
        int buffer = glGetInteger(GL_ARRAY_BUFFER_BINDING);
        int working = 0;
        if (vertices) {
            // Copy the current vertex attribute setup into a spare vertex array object.
            working = freeVertexArrays.get().isEmpty() ? glGenVertexArrays() : freeVertexArrays.get().pop();
            // Each row of states holds, in order, buffer, size, type, normalized, stride, enabled
            // and divisor for one attribute, matching the enums array.
            int attributes = glGetInteger(GL_MAX_VERTEX_ATTRIBS);
            // The element buffer binding is part of vertex array state, so it is read from the
            // current array and rebound after switching to the copy.
            int indices = glGetInteger(GL_ELEMENT_ARRAY_BUFFER_BINDING);
            int[][] states = new int[attributes][7];
            long[] pointers = new long[attributes];
            int[] enums = {GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, GL_VERTEX_ATTRIB_ARRAY_SIZE,
                    GL_VERTEX_ATTRIB_ARRAY_TYPE, GL_VERTEX_ATTRIB_ARRAY_NORMALIZED,
                    GL_VERTEX_ATTRIB_ARRAY_STRIDE, GL_VERTEX_ATTRIB_ARRAY_ENABLED,
                    GL_VERTEX_ATTRIB_ARRAY_DIVISOR};
            for (int index = 0; index < attributes; index++) {
                for (int item = 0; item < enums.length; item++) {
                    states[index][item] = glGetVertexAttribi(index, enums[item]);
                }
                pointers[index] = glGetVertexAttribPointer(index, GL_VERTEX_ATTRIB_ARRAY_POINTER);
            }
            glBindVertexArray(working);
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, indices);
            for (int index = 0; index < attributes; index++) {
                int[] state = states[index];
                // Pointer setup is replayed only for attributes with a buffer attached; a buffer
                // of 0 leaves the copy's default pointer.
                if (state[0] != 0) {
                    glBindBuffer(GL_ARRAY_BUFFER, state[0]);
                    glVertexAttribPointer(index, state[1], state[2],
                            state[3] != 0, state[4], pointers[index]);
                }
                if (state[5] != 0) glEnableVertexAttribArray(index);
                else glDisableVertexAttribArray(index);
                glVertexAttribDivisor(index, state[6]);
            }
            // The per-attribute binds changed the global array buffer binding, so the original is
            // put back before returning.
            glBindBuffer(GL_ARRAY_BUFFER, buffer);
        }
        if (pixels) GraphicsState.pushPixels();
        scopes.get().push(new Scope(vao, buffer, working, pixels));
    }

    static void pop() {
        Scope scope = scopes.get().pop();
        if (scope.pixels) GraphicsState.popPixels();
        // Only scopes that made a vertex copy rebind the saved array and buffer, and the copy is
        // pooled without being deleted.
        if (scope.working != 0) {
            glBindVertexArray(scope.vao);
            glBindBuffer(GL_ARRAY_BUFFER, scope.buffer);
            freeVertexArrays.get().push(scope.working);
        }
    }

    private NativeClientState() {}
}
